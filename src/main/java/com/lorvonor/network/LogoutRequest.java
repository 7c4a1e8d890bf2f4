/*
 * Ends a session by posting the user id and login token to the logout path with the version name
 * appended. Code 0 calls onSuccess. Any other code calls onFailure with the code and a display
 * message, and logs a NetworkException.
 */
package com.lorvonor.network;

import app.GlobalConfig;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;
import net.gardanex.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LogoutRequest extends SdkRequest {

    public LogoutRequest(String userId, String loginToken) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.logoutPath+ GlobalConfig.versionName);
        addParam("user_id", userId);
        addParam("login_token", loginToken);
        loadingMessage = TivicloudString.network_loading_loading;
        setCallback(new Response() {

            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                JSONObject data = result.getData();

                if (code == 0)
                    onSuccess();
                else {

                    // msg stays null unless data holds a readable "msg"; a read error is only
                    // printed.
                    String msg = null;

                    if (data != null && data.has("msg")) {
                        try {
                            msg = data.getString("msg");
                            Debug.e(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The server text is not passed on directly; getCommonErrorMessage builds the
                    // message from the code and msg.
                    onFailure(code, NetworkUtil.getCommonErrorMessage(code, msg));
                    Debug.e(new NetworkException("LogoutRequest", msg, result.getCode()));
                }
            }
        });

    }


    protected abstract void onSuccess();

    protected abstract void onFailure(int statusCode, String msg);


}
