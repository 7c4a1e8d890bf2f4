/*
 * Asks the server to email a verification code for a numeric scene chosen by the caller. On code 0
 * it reports the email back. On any other code it passes the server msg, or the code as text, to
 * onEmailCodeFailed and logs a NetworkException.
 */
package com.lorvonor.network;

import com.lorvonor.utils.Debug;

import net.gardanex.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取邮箱验证码请求
 *
 */
public abstract class V1GetEmailCodeRequest extends SdkRequest {

    protected abstract void onEmailCodeSuccess(String email);

    protected abstract void onEmailCodeFailed(int errorCode, String errMsg);

    public V1GetEmailCodeRequest(String email, int scene) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.v1EmailCodePath);
        
        // A null email, or one that fails isValidEmail, is left out, and the request still goes
        // out with only scene. The success hook then receives that same email unchanged, even
        // null.
        if (email != null && isValidEmail(email)) {
            addParam("email", email);
        }
        addParam("scene", String.valueOf(scene));
        
        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                if (code == 0) {
                    // email is captured by the callback, so it must stay effectively final.
                    onEmailCodeSuccess(email);
                } else {
                    JSONObject data = result.getData();
                    String msg = null;
                    if (data != null && data.has("msg")) {
                        try {
                            msg = data.getString("msg");
                        } catch (JSONException e) {
                            Debug.w(e);
                        }
                    }
                    onEmailCodeFailed(code, NetworkUtil.getCommonErrorMessage(code, msg));
                    Debug.e(new NetworkException("V1GetEmailCodeRequest", msg, code));
                }
            }
        });
    }
}
