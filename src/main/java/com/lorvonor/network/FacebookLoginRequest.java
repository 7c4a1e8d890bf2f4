/*
 * Sends a Facebook access token to the v1 login path with login type 3, plus optional extra data
 * as JSON text. The shared V1LoginResponseUtil parses the reply. Success is forwarded to the
 * subclass together with the third-party fields, and a REGISTER tracking event is sent only for
 * new users. Failures reach the subclass only as a display message and are also logged.
 */
package com.lorvonor.network;

import app.TivicloudController;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;
import net.gardanex.NetworkException;

import java.util.Map;

import org.json.JSONObject;

public abstract class FacebookLoginRequest extends SdkRequest {

    public FacebookLoginRequest(String tpName, String accessToken, Map extraData) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.v1LoginPath);
        addParam("login_type", String.valueOf(3));
        addParam("access_token", accessToken);
        // extra_data is sent only when a map is given, as the JSON text of that map.
        if (extraData != null) {
            String extraDataText = new JSONObject(extraData).toString();
            addParam("extra_data", extraDataText);
        }
        loadingMessage = TivicloudString.network_loading_login;
        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                V1LoginResponseUtil.parseLoginResponse(result, new V1LoginResponseUtil.LoginCallback() {
                    @Override
                    public void onSuccess(V1LoginResponseUtil.LoginData loginData) {
                        // The subclass receives the login data first; the REGISTER event is
                        // tracked only after that call returns.
                        FacebookLoginRequest.this.onSuccess(loginData.userId, loginData.displayName, loginData.loginToken, loginData.thirdPlatformName,
                                loginData.thirdPlatformUserId, loginData.extraData, loginData.isNewUser);
                        // 统计注册事件
                        if (loginData.isNewUser) {
                            // The event carries the third-party user id and platform name, not the
                            // account userId.
                            TivicloudController.getInstance().getTrackManager()
                                    .trackEvent(new TrackManager.TrackEvent("REGISTER")
                                                    .put("userId", loginData.thirdPlatformUserId)
                                                    .put("tpName", loginData.thirdPlatformName)
                                    );
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        // The subclass gets only the message built from the code; the raw code and
                        // server text go to the log alone.
                        FacebookLoginRequest.this.onFailure(NetworkUtil.getCommonErrorMessage(code, msg));
                        Debug.e(new NetworkException("FacebookLoginRequest", msg, code));
                    }
                });
            }
        });
    }

    protected abstract void onSuccess(String userId, String displayName, String loginToken, String thirdPlatformName, String thirdPlatformUserId, Map extraData, boolean isNewUser);

    protected abstract void onFailure(String errorMessage);

}
