/*
 * Starts a guest login on the v1 login path with login type 2 and no other parameters. The reply
 * is parsed by V1LoginResponseUtil. Success goes to the subclass, and a REGISTER event with the
 * account userId is tracked for new users. Failures are passed on with the raw code and message.
 */
package com.lorvonor.network;

import app.TivicloudController;
import com.lorvonor.manager.TrackManager;

import java.util.Map;

public abstract class GuestLoginRequest extends SdkRequest {


    public GuestLoginRequest() {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.v1LoginPath);
        addParam("login_type", String.valueOf(2));
        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                V1LoginResponseUtil.parseLoginResponse(result, new V1LoginResponseUtil.LoginCallback() {
                    @Override
                    public void onSuccess(V1LoginResponseUtil.LoginData loginData) {
                        // The subclass signature puts loginToken before displayName, which is not
                        // the order used by the other login requests.
                        GuestLoginRequest.this.onSuccess(loginData.userId, loginData.loginToken, loginData.displayName, loginData.extraData, loginData.isNewUser);
                        // 统计注册事件
                        if (loginData.isNewUser) {
                            TivicloudController.getInstance().getTrackManager()
                                    .trackEvent(new TrackManager.TrackEvent("REGISTER").put("userId", loginData.userId));
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        // Unlike the other requests, the failure is not turned into a common
                        // message and is not logged.
                        GuestLoginRequest.this.onFailure(code, msg);
                    }
                });
            }
        });

    }

    protected abstract void onSuccess(String userId, String loginToken, String displayName, Map extraData, boolean isNewUser);

    protected abstract void onFailure(int statusCode, String msg);


}
