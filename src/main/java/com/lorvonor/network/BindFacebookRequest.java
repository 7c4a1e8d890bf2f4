/*
 * Links a third-party account to the given user. It sends the access token, the app and channel
 * ids taken from the controller singleton, and extraMap serialized as a JSON string. The callback
 * calls onBindSuccess with the same token on code 0, and otherwise calls onBindFailed with the
 * server msg or the numeric code as text. Unlike the email bind, it only warns when msg cannot be
 * read and logs no NetworkException.
 */
package com.lorvonor.network;

import app.GlobalConfig;
import app.TivicloudController;
import com.lorvonor.utils.Debug;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BindFacebookRequest extends SdkRequest {

    protected abstract void onBindFailed(int errorCode,String errorMsg);

    protected abstract void onBindSuccess(String accessToken);

    public BindFacebookRequest(String userId, Map extraMap, final String accessToken) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.bindFacebookPath + GlobalConfig.versionName);
        addParam("app_id", TivicloudController.getInstance().getAppId());
        addParam("channel_id", TivicloudController.getInstance().getChannelId());
        addParam("user_id",userId);
        // new JSONObject(extraMap) turns the map entries into JSON fields, and the resulting text
        // travels as a single string parameter.
        addParam("extra_data",new JSONObject(extraMap).toString());
        addParam("access_token",accessToken);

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
                            Debug.w("BindFacebookRequest", "parse msg failed");
                            Debug.w(e);
                        }
                    }
                    onBindFailed(code,NetworkUtil.getCommonErrorMessage(code,msg));
                }else {
                    onBindSuccess(accessToken);
                }
            }
        });
    }

}
