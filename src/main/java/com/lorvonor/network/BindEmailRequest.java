/*
 * Binds an email and password to the account given by user id and login token. The constructor
 * builds the parameters and installs a callback that calls one of the two abstract hooks a
 * subclass supplies. Code 0 succeeds and hands back the email that was sent. Any other code fails
 * with the server's msg, or with the code as text when msg is absent or unreadable.
 */
package com.lorvonor.network;

import app.GlobalConfig;
import com.lorvonor.utils.Debug;

import net.gardanex.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BindEmailRequest extends SdkRequest {

    protected abstract void onBindFailed(int errorCode,String errorMsg);

    protected abstract void onBindSuccess(String email);

    /**
     * email is final because the callback captures it to report success.
     */
    public BindEmailRequest(String userId, String token, final String email, String password) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.bindAccountPath + GlobalConfig.versionName);
        addParam("user_id",userId);
        addParam("email",email);
        addParam("password",password);
        addParam("login_token",token);
        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                JSONObject data = result.getData();

                if (code != 0) {
                    String msg = null;
                    if (data != null && data.has("msg")) {
                        try {
                            msg = data.getString("msg");
                            Debug.e(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    onBindFailed(code,NetworkUtil.getCommonErrorMessage(code,msg));
                    // This is logged after onBindFailed returns, so a hook that throws skips the
                    // report.
                    Debug.e(new NetworkException("BindEmailRequest",msg,result.getCode()));
                }else {
                    onBindSuccess(email);
                }
            }
        });
    }

}
