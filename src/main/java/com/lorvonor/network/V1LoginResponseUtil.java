/*
 * Turns a v1 login response into a LoginData or a failure, shared with the v1 login requests
 * through LoginCallback. parseLoginResponse reads msg first and fails at once on a non-zero code.
 * Otherwise it builds LoginData and passes it to onSuccess. A code-0 body that lacks a required
 * field becomes a CODE_ERROR failure.
 */
package com.lorvonor.network;

import com.lorvonor.utils.Debug;
import com.lorvonor.utils.VerifyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * V1登录响应处理工具类
 */
public abstract class V1LoginResponseUtil {
    
    /**
     * 登录响应解析结果
     */
    public static class LoginData {
        /**
         * These fields are filled by parseLoginData. The two third-party fields stay null when
         * extra_data is absent or when notEmpty rejects a value.
         */
        public String userId;
        public String displayName;
        public String loginToken;
        public boolean isNewUser;
        public String thirdPlatformName;
        public String thirdPlatformUserId;
        /**
         * The map is created per instance, so each parse gets its own map, holding the four keys
         * added in parseLoginData.
         */
        public Map extraData = new HashMap();
    }
    
    /**
     * 登录响应回调接口
     */
    public interface LoginCallback {
        void onSuccess(LoginData loginData);
        void onFailed(int errorCode, String errorMessage);
    }
    
    /**
     * 解析V1登录响应数据
     * @param result 网络请求结果
     * @param callback 回调接口，处理成功或失败
     */
    public static void parseLoginResponse(Response.Result result, LoginCallback callback) {
        int code = result.getCode();
        JSONObject data = result.getData();
        // msg is extracted before the code check, so it is also read on success, where it goes
        // unused.
        String msg = extractErrorMessage(data);
        
        if (code != NetworkCode.NO_ERROR) {
            callback.onFailed(code, NetworkUtil.getCommonErrorMessage(code, msg));
            return;
        }
        
        try {
            LoginData loginData = parseLoginData(data);
            callback.onSuccess(loginData);
        } catch (JSONException e) {
            Debug.w("V1LoginResponseUtil", "JSONException");
            Debug.w(e);
            callback.onFailed(NetworkCode.CODE_ERROR, 
                    NetworkUtil.getCommonErrorMessage(NetworkCode.CODE_ERROR, "JSONException"));
        }
    }
    
    private static LoginData parseLoginData(JSONObject data) throws JSONException {
        LoginData loginData = new LoginData();
        
        // 基本登录信息
        loginData.userId = data.getString("user_id");
        loginData.displayName = data.getString("display_name");
        loginData.loginToken = data.getString("login_token");
        // Only 2 marks a new user, and a missing key defaults to 1. So 2 gives true, while 0, 1 or
        // an absent key gives false.
        loginData.isNewUser = data.optInt("is_new_user", 1) == 2;
        
        // 构建元数据
        loginData.extraData.put("create_at", data.opt("create_at") + "");
        loginData.extraData.put("last_login_at", data.opt("last_login_at") + "");
        loginData.extraData.put("login_at", data.opt("login_at") + "");
        loginData.extraData.put("device_id", data.opt("device_id") + "");
        
        // 第三方平台信息处理
        JSONObject extraDataJson = data.optJSONObject("extra_data");
        if (extraDataJson != null) {
            loginData.thirdPlatformName = extraDataJson.optString("tp_name", null);
            loginData.thirdPlatformUserId = extraDataJson.optString("tp_uid", null);
            
            if (!VerifyUtil.notEmpty(loginData.thirdPlatformName)) {
                loginData.thirdPlatformName = null;
            }
            if (!VerifyUtil.notEmpty(loginData.thirdPlatformUserId)) {
                loginData.thirdPlatformUserId = null;
            }
        }
        
        return loginData;
    }
    
    /**
     * Returns null for null data, a missing msg, or a msg that getString cannot read. In the last
     * case the JSONException is logged.
     */
    private static String extractErrorMessage(JSONObject data) {
        if (data == null) {
            return null;
        }
        
        try {
            if (data.has("msg")) {
                return data.getString("msg");
            }
        } catch (JSONException e) {
            Debug.w(e);
        }
        
        return null;
    }
}
