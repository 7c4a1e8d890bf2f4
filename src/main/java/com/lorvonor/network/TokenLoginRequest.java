/*
 * Logs in again with a stored user id and login token, sending the app, channel, locale and device
 * id from the controller singleton. On code 0 the callback reads the required identity fields and
 * resolves the third-party name and user id from extra_data, falling back to the active user's
 * values. It then gathers four timestamp and device fields into a string map and calls
 * onLoginSuccess. Any other code calls onLoginFailed with the raw msg. This class parses the body
 * itself instead of using V1LoginResponseUtil.
 */
package com.lorvonor.network;

import app.GlobalConfig;
import app.TivicloudController;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;
import com.lorvonor.utils.VerifyUtil;

import net.gardanex.NetworkException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TokenLoginRequest extends SdkRequest {

    protected abstract void onLoginSuccess(String userId, String username, String token, String thirdPlatformName, String thirdPlatformUserId, Map extraData);

    protected abstract void onLoginFailed(int errorCode, String msg);

    public TokenLoginRequest(String userId, String loginToken) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.loginPath + GlobalConfig.versionName);
        addParam("user_id", userId);
        addParam("login_token", loginToken);
        addParam("app_id", TivicloudController.getInstance().getAppId());
        addParam("lang", TivicloudController.getInstance().getLocale());
        addParam("channel_id", TivicloudController.getInstance().getChannelId());
        addParam("udid", TivicloudController.getInstance().getSystemInfo().udid);

        loadingMessage = TivicloudString.network_loading_login;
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
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // msg is passed raw, not through getCommonErrorMessage, so onLoginFailed may
                    // receive null.
                    onLoginFailed(code, msg);
                    Debug.e(new NetworkException("TokenLoginRequest", msg, code));
                } else {
                    try {
                        // These three fields are required. If any is missing, the JSONException is
                        // logged and reported through onLoginFailed with CODE_ERROR.
                        String userId = data.getString("user_id");
                        // display_name is handed to the hook as its username argument.
                        String nickname = data.getString("display_name");
                        String loginToken = data.getString("login_token");
                        String thirdPlatformName = null;
                        String thirdPlatformUserId = null;
                        JSONObject extraDataJson = data.optJSONObject("extra_data");
                        if (extraDataJson != null) {
                            String name = extraDataJson.optString("tp_name", null);
                            String uId = extraDataJson.optString("tp_uid", null);
                            // A value that VerifyUtil.notEmpty rejects is dropped, leaving that
                            // field null so the fallback below can fill it.
                            if (VerifyUtil.notEmpty(name)) {
                                thirdPlatformName = name;
                            }
                            if (VerifyUtil.notEmpty(uId)) {
                                thirdPlatformUserId = uId;
                            }
                        }
                        // extra_data 中缺少时，沿用当前用户的第三方平台信息
                        if ((thirdPlatformName == null || thirdPlatformUserId == null)
                                && TivicloudController.getInstance().getUserSession().getActiveUser() != null) {
                            // Each field falls back on its own. For example, extra_data with only
                            // tp_name keeps that name and takes tp_uid from the active user. With
                            // no active user, both may stay null.
                            if (thirdPlatformName == null) {
                                thirdPlatformName = TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName();
                            }
                            if (thirdPlatformUserId == null) {
                                thirdPlatformUserId = TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformUserId();
                            }
                        }

                        Map extraData = new HashMap<>();
                        // opt returns null for an absent key, and concatenating it with "" stores
                        // the text "null". Each of the four keys is therefore present, for example
                        // a missing device_id maps to "null".
                        extraData.put("create_at", data.opt("create_at") + "");
                        extraData.put("last_login_at", data.opt("last_login_at") + "");
                        extraData.put("login_at", data.opt("login_at") + "");
                        extraData.put("device_id", data.opt("device_id") + "");

                        onLoginSuccess(userId, nickname, loginToken, thirdPlatformName, thirdPlatformUserId,extraData);
                    } catch (JSONException e) {
                        Debug.w("TokenLoginRequest", "JSONException");
                        Debug.w(e);
                        onLoginFailed(NetworkCode.CODE_ERROR, "JSONException");
                    }
                }
            }
        });
    }
}
