/*
 * Exchanges a user id and login token for a ucenter session on the v1 exchange path, without a
 * loading display. Code 0 must carry ucenter_token and ucenter_url, which are wrapped in a
 * UcenterSession. Any other result calls onFailure with a display message.
 */
package com.lorvonor.network;

import com.lorvonor.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UcenterAuthRequest extends SdkRequest {



    /**
     * expiresIn is 0 when the server omits expires_in.
     */
    public static class UcenterSession {
        public String token;
        public int expiresIn;
        public String url;
    }


    public UcenterAuthRequest(String userId, String loginToken) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.v1ExchangePath);
        addParam("user_id", userId);
        addParam("login_token", loginToken);
        setShowLoading(false);
        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                JSONObject data = result.getData();

                if (code == 0) {
                    try {
                        UcenterSession session = new UcenterSession();
                        session.token = data.getString("ucenter_token");
                        session.expiresIn = data.optInt("expires_in", 0);
                        session.url = data.getString("ucenter_url");
                        onSuccess(session);
                    } catch (JSONException e) {
                        Debug.w(e);
                        // The reported code is still 0 here, while the message is built from
                        // CODE_ERROR.
                        onFailure(code, NetworkUtil.getCommonErrorMessage(NetworkCode.CODE_ERROR, "JSONException"));
                    }
                } else {
                    String msg = getErrorMessage(data);
                    onFailure(code, NetworkUtil.getCommonErrorMessage(code, msg));
                }
            }
        });
    }

    /**
     * Prefers "message" over "msg". It returns null when data is null, when neither key is
     * present, or when reading the value fails.
     */
    private static String getErrorMessage(JSONObject data) {
        if (data == null)
            return null;
        try {
            if (data.has("message"))
                return data.getString("message");
            else if (data.has("msg"))
                return data.getString("msg");
        } catch (JSONException e) {
            Debug.w(e);
        }
        return null;
    }

    protected abstract void onSuccess(UcenterSession session);

    protected abstract void onFailure(int statusCode, String msg);

}
