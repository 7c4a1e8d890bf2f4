/*
 * Registers an account by posting an email and password to the register path with the version name
 * appended. Code 0 with a user_id calls onSuccess. Any other code calls onFailure with a display
 * message and logs a NetworkException.
 */
package com.lorvonor.network;

import app.GlobalConfig;
import com.lorvonor.utils.Debug;
import net.gardanex.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RegisterRequest extends SdkRequest {

    public RegisterRequest( final String email, final String password) {
        setUrl(NetworkUtil.getBaseUrl()+ UrlPaths.registerPath+GlobalConfig.versionName);
        addParam("email", email);
        // The password is sent as given, while EmailLoginRequest sends its MD5.
        addParam("password", password);

        setCallback(new Response() {

            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                JSONObject data = result.getData();

                if (code == 0) {

                    try {
                        String userId = data.getString("user_id");
                        // The email is passed as both userName and loginName.
                        onSuccess(email,password,userId,email);
                    } catch (JSONException e) {
                        Debug.w("RegisterRequest", "JSONException");
                        Debug.w(e);
                    }

                } else {
                    // msg stays null unless data holds a readable top-level "msg".
                    String msg = null;

                    if (data != null && data.has("msg")) {
                        try {
                            msg = data.getString("msg");
                            Debug.e(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    onFailure(code, NetworkUtil.getCommonErrorMessage(code, msg));
                    Debug.e(new NetworkException("RegisterRequest",msg, code));
                }
            }
        });
    }



    protected abstract void onSuccess( String userName, String password, String userId, String loginName);

    protected abstract void onFailure(int statusCode,  String msg);

}
