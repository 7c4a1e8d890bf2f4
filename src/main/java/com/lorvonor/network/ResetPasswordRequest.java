/*
 * Submits an email, a verification code and a new password to the password-modify endpoint. Code 0
 * calls onSuccess. Any other code calls onError with the server's "msg" text when present, then
 * logs a NetworkException carrying the same code and message.
 */
package com.lorvonor.network;

import com.lorvonor.utils.Debug;

import net.gardanex.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResetPasswordRequest extends SdkRequest {

    protected abstract void onSuccess();
    protected abstract void onError(int code, String info);
    public ResetPasswordRequest(String email, String verifyCode, String newPassword) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.v1PwdModifyPath);
        addParam("email", email);
        addParam("verify_code", verifyCode);
        addParam("new_password", newPassword);
        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int retCode = result.getCode();
                String msg = null;

                if (retCode == 0){
                    onSuccess();
                } else {

                    JSONObject data = result.getData();

                    // A missing data object or "msg" field leaves msg null, so
                    // getCommonErrorMessage receives only the code.
                    if (data != null && data.has("msg")){
                        try {
                            msg = data.getString("msg");
                        } catch (JSONException e) {
                            Debug.w(e);
                        }
                    }

                    onError(retCode, NetworkUtil.getCommonErrorMessage(retCode, msg));
                    Debug.e(new NetworkException("ResetPasswordRequest",msg,retCode));
                }
            }
        });
    }
}
