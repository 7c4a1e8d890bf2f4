/*
 * Carries JSON messages both ways between native code and a user-center page shown in a WebView.
 * sendInit and sendBindFacebookResult build an object with action, payload and an optional
 * request_id. runScript queues it onto the WebView, and buildScript wraps it in a script that
 * hands it to the first receiver the page defines. dispatchMessage goes the other way: it parses a
 * JSON string from the page and calls the one BridgeListener method that matches its action,
 * turning user_info_updated payloads into UserInfo. No state is kept between calls.
 */
package com.lorvonor.ui.user;

import android.webkit.WebView;

import com.lorvonor.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心网页与 App 的桥接工具（JSON 消息）。
 */
public abstract class UcenterWebBridge {
    /**
     * Used only for the log lines written by sendBindFacebookResult and dispatchMessage.
     */
    private static final String TAG = "UcenterWebBridge";

    /** 原生→Web 的 init 消息 */
    public static void sendInit(WebView webView, String ucenterToken,
                                String appId, String channelId,
                                String userId, String lang) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ucenter_token", ucenterToken);
            payload.put("app_id", appId);
            payload.put("channel_id", channelId);
            // userId is added only when non-null, so the page finds no user_id key rather than a
            // null value.
            if (userId != null) payload.put("user_id", userId);
            payload.put("lang", lang);
            JSONObject msg = new JSONObject();
            msg.put("action", "init");
            msg.put("payload", payload);
            runScript(webView, msg);
        } catch (JSONException e) {
            // On a JSON error the warning is logged and nothing is sent to the page.
            Debug.w(e);
        }
    }

    /**
     * 绑定 Facebook 结果回执网页。
     * @param requestId 对应 bind_facebook 的 request_id，可为 null
     */
    public static void sendBindFacebookResult(WebView webView, String requestId, boolean success, String socialIdentifier) {
        try {
            JSONObject payload = new JSONObject();
            // success travels as 1 or 0, not a boolean, and social_identifier is included only for
            // a successful bind with a known identifier.
            payload.put("success", success ? 1 : 0);
            payload.put("social_provider", "facebook");
            if (success && socialIdentifier != null) {
                payload.put("social_identifier", socialIdentifier);
            }
            JSONObject msg = new JSONObject();
            msg.put("action", "bind_facebook_result");
            msg.put("payload", payload);
            // request_id sits at the top level beside action, not inside payload, so the page can
            // match this reply to its own bind_facebook request.
            if (requestId != null) msg.put("request_id", requestId);
            Debug.d(TAG, "sendBindFacebookResult: " + msg);
            runScript(webView, msg);
        } catch (JSONException e) {
            Debug.w(e);
        }
    }

    // 辅助方法：注入JSON脚本
    private static void runScript(WebView webView, JSONObject message) {
        // A null view or message is dropped without any log.
        if (webView == null || message == null)
            return;

        final String script = buildScript(message);
        if (script == null)
            return;

        // WebView methods must run on its UI thread, so posting lets the send methods be called
        // from any thread; the script's return value is ignored (null callback).
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    // 构造 JavaScript 代码（发送 JSON 携带 action、payload、request_id）
    private static String buildScript(JSONObject message) {
        if (message == null)
            return null;

        String json = message.toString();
        // JSONObject.quote turns the JSON text into a JavaScript string literal for JSON.parse, so
        // {"action":"init"} becomes "{\"action\":\"init\"}". The message then goes to exactly one
        // receiver, tried in this order: ucenterInit with the payload (init only), the bridge's
        // callHandler('ucenter') with the string, its _handleMessageFromObjC,
        // ucenterBridgeMessage, ucenterInit with the whole message (bind_facebook_result only),
        // __dispatchUcenterNativeMessage, and finally a 'ucenter-native' event whose detail is the
        // message. Errors inside the page are swallowed.
        return "(function(){"
                + "try{"
                + "var msg=JSON.parse(" + JSONObject.quote(json) + ");"
                + "var jsonStr=JSON.stringify(msg);"
                + "if(msg.action==='init'&&typeof window.ucenterInit==='function'){window.ucenterInit(msg.payload||msg);return;}"
                + "if(window.WebViewJavascriptBridge){"
                + "if(typeof window.WebViewJavascriptBridge.callHandler==='function'){window.WebViewJavascriptBridge.callHandler('ucenter',jsonStr,function(){});return;}"
                + "if(typeof window.WebViewJavascriptBridge._handleMessageFromObjC==='function'){window.WebViewJavascriptBridge._handleMessageFromObjC(jsonStr);return;}"
                + "}"
                + "if(typeof window.ucenterBridgeMessage==='function'){window.ucenterBridgeMessage(msg);return;}"
                + "if(msg.action==='bind_facebook_result'&&typeof window.ucenterInit==='function'){window.ucenterInit(msg);return;}"
                + "if(typeof window.__dispatchUcenterNativeMessage==='function'){window.__dispatchUcenterNativeMessage(msg);return;}"
                + "document.dispatchEvent(new CustomEvent('ucenter-native',{detail:msg}));"
                + "}catch(e){}"
                + "})()";
    }

    /** Web→原生：解析并回调（action、request_id 与 payload 均由 JSON 解析得到） */
    public static void dispatchMessage(String json, BridgeListener listener) {
        // Without a listener the message is not even parsed.
        if (listener == null)
            return;
        try {
            // Text that is not a JSON object throws JSONException, which is caught below and
            // logged as an invalid message.
            JSONObject message = new JSONObject(json);
            // A missing action becomes "" and falls through to the unknown-action warning.
            String action = message.optString("action", "");
            String requestId = message.optString("request_id", null);
            // payload is null when the key is absent or not an object; user_info_updated then
            // delivers a null UserInfo, and the reason-reading branches deliver a null reason.
            JSONObject payload = message.optJSONObject("payload");

            if ("bind_facebook".equals(action)) {
                listener.onBindFacebook(requestId);
                return;
            }
            if ("user_info_updated".equals(action)) {
                listener.onUserInfoUpdated(requestId, UserInfo.fromJson(payload));
                return;
            }
            if ("need_relogin".equals(action)) {
                listener.onNeedRelogin(requestId, payload != null ? payload.optString("reason", null) : null);
                return;
            }
            if ("switch_account".equals(action)) {
                listener.onSwitchAccount(requestId);
                return;
            }
            if ("close_page".equals(action)) {
                listener.onClosePage(requestId, payload != null ? payload.optString("reason", null) : null);
                return;
            }
            Debug.w(TAG, "unknown action: " + action);
        } catch (JSONException e) {
            Debug.w(TAG, "invalid bridge message");
            Debug.w(e);
        }
    }

    /**
     * Has one callback per recognised action, each given the request_id (possibly null) so the
     * reply can echo it, as sendBindFacebookResult does.
     */
    public interface BridgeListener {
        void onBindFacebook(String requestId);

        void onUserInfoUpdated(String requestId, UserInfo userInfo);

        void onNeedRelogin(String requestId, String reason);

        void onSwitchAccount(String requestId);

        void onClosePage(String requestId, String reason);
    }

    public static final class UserInfo {
        public String userId;
        public String username;
        public String email;
        public String mobile;
        public String createAt;
        public String socialProvider;
        public String socialIdentifier;
        public String deviceId;

        public static UserInfo fromJson(JSONObject json) {
            // A null payload yields a null UserInfo, which dispatchMessage passes straight to
            // onUserInfoUpdated.
            if (json == null) return null;
            UserInfo info = new UserInfo();
            // String.valueOf also accepts a numeric id, so 1024 becomes "1024". A JSON null is
            // skipped, which leaves userId null; so it is for every field (optString would give "null").
            if (json.has("user_id") && !json.isNull("user_id")) {
                info.userId = String.valueOf(json.opt("user_id"));
            }
            // isNull is true both for a missing key and for JSON null, so absent fields also stay
            // null; a numeric value is turned into text, so 123 becomes "123".
            info.username = json.isNull("username") ? null : json.optString("username");
            info.email = json.isNull("email") ? null : json.optString("email");
            info.mobile = json.isNull("mobile") ? null : json.optString("mobile");
            info.createAt = json.isNull("create_at") ? null : json.optString("create_at");
            info.socialProvider = json.isNull("social_provider") ? null : json.optString("social_provider");
            info.socialIdentifier = json.isNull("social_identifier") ? null : json.optString("social_identifier");
            info.deviceId = json.isNull("device_id") ? null : json.optString("device_id");
            return info;
        }
    }
}
