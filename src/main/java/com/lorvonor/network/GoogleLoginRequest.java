/*
 * Logs in with a third-party token at the Google login path, which has the version name appended.
 * It sends the app, locale, channel and device id along with optional extra data. The response is
 * read here rather than through V1LoginResponseUtil: code 0 is unpacked into user fields,
 * third-party ids and login timestamps for onSuccess. Any other code becomes a display message for
 * onFailure.
 */
package com.lorvonor.network;

import android.util.Log;

import app.GlobalConfig;
import app.TivicloudController;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;
import net.gardanex.NetworkException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoogleLoginRequest extends SdkRequest {
    public GoogleLoginRequest(String tpName, String tpToken, Map extraData) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.googleLoginPath+ GlobalConfig.versionName);
        addParam("tp_name", tpName);
        addParam("app_id", TivicloudController.getInstance().getAppId());
        addParam("lang", TivicloudController.getInstance().getLocale());
        addParam("access_token", tpToken);
        if (extraData != null) {
            String extraDataText = new JSONObject(extraData).toString();
            addParam("extra_data", extraDataText);
        }

        addParam("channel_id", TivicloudController.getInstance().getChannelId());
        addParam("udid", TivicloudController.getInstance().getSystemInfo().udid);
        loadingMessage = TivicloudString.network_loading_login;
        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                JSONObject data = result.getData();

                // Only code 0 counts as success. Then user_id, display_name, login_token and
                // is_new_user must all be present; if one is missing, getString or getInt throws
                // and the catch reports CODE_ERROR instead.
                if (code == 0) {

                    try {
                        String userId = data.getString("user_id");
                        String displayName = data.getString("display_name");
                        String loginToken = data.getString("login_token");
                        int isNewUser = data.getInt("is_new_user");

                        // tp_name and tp_uid come from the optional extra_data object; if the
                        // object or a key is missing, they stay null.
                        JSONObject extraData = data.optJSONObject("extra_data");
                        String tpName = null, tpUid = null;
                        if (extraData!=null) {
                            tpName = extraData.optString("tp_name", null);
                            tpUid = extraData.optString("tp_uid", null);
                        }
                        Log.e("Apps",tpName+" "+tpUid);

                        // A missing timestamp becomes the text "null", because opt returns null
                        // and appending "" turns it into that string.
                        Map otherData = new HashMap();
                        otherData.put("create_at", data.opt("create_at") + "");
                        otherData.put("last_login_at", data.opt("last_login_at") + "");
                        otherData.put("login_at", data.opt("login_at") + "");

                        // is_new_user is an integer flag, and only the value 2 counts as new; 0 or
                        // 1 both give false.
                        onSuccess(userId, displayName, loginToken,tpName,tpUid,otherData,isNewUser == 2);
                    } catch (JSONException e) {
                        onFailure(NetworkUtil.getCommonErrorMessage(NetworkCode.CODE_ERROR, "JSONException"));
                        Debug.w("GoogleLoginRequest", "JSONException");
                        Debug.w(e);
                    }
                } else {
                    // msg stays null when data is missing or has no "msg", so
                    // getCommonErrorMessage gets only the code.
                    String msg = null;
                    if (data != null && data.has("msg")) {

                        try {
                            msg = data.getString("msg");
                            Debug.e(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    onFailure(NetworkUtil.getCommonErrorMessage(code,msg));
                    Debug.e(new NetworkException("GoogleLoginRequest",msg, result.getCode()));
                }
            }
        });

    }

    protected abstract void onSuccess(String userId, String displayName, String loginToken, String thirdPlatformName, String thirdPlatformUserId, Map extraData, boolean isNewUser);

    protected abstract void onFailure(String errorMessage);
}
