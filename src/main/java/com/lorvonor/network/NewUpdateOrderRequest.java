/*
 * Reports an order status change by posting the order id, the status and any extra header pairs to
 * the update path with the version name appended. It adds the active user's id and token, or
 * placeholders when there is none, plus app, channel and device ids. Code 0 calls onSuccess. Other
 * codes call onFailure with a display message and log a NetworkException.
 */
package com.lorvonor.network;

import app.GlobalConfig;
import app.TivicloudController;
import com.lorvonor.entity.User;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;
import net.gardanex.NetworkException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NewUpdateOrderRequest extends SdkRequest {

    public NewUpdateOrderRequest(String orderId, int status, Map headers) {
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.updateGamePath+ GlobalConfig.versionName);

        addParam("sevenga_order_id", orderId);
        addParam("status", status + "");
        if (headers != null) {
            // Each header pair becomes a plain parameter; its key and value are cast to String, so
            // other types throw ClassCastException at construction.
            for (Object o : headers.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                addParam((String) entry.getKey(), (String) entry.getValue());
            }
        }
        // Loading is turned off, even though a payment loading message is still set below.
        this.showLoading = false;
        User user = TivicloudController.getInstance().getUserSession().getActiveUser();
        // With no active user, user_id is sent as "-1" and login_token as an empty string.
        addParam("user_id", user == null ? "-1" : user.getUserId());
        addParam("app_id", TivicloudController.getInstance().getAppId());
        addParam("channel_id", TivicloudController.getInstance().getChannelId());
        addParam("udid", TivicloudController.getInstance().getSystemInfo().udid);
        addParam("login_token", user == null ? "" : user.getToken());
        loadingMessage = TivicloudString.network_loading_pay;
        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                JSONObject data = result.getData();

                if (code == 0) {
                    onSuccess();
                } else {
                    // msg comes from a top-level "msg", which the client keeps for non-zero codes;
                    // a missing or unreadable one leaves it null.
                    String msg = null;

                    if (data != null && data.has("msg")) {
                        try {
                            msg = data.getString("msg");
                            Debug.e(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The subclass gets the server code with a message built by
                    // getCommonErrorMessage, not the raw text.
                    onFailure(code, NetworkUtil.getCommonErrorMessage(code, msg));
                    Debug.e(new NetworkException("NewUpdateOrderRequest", msg, code));

                }
            }
        });

    }

    protected abstract void onSuccess();

    protected abstract void onFailure(int statusCode,  String msg);
}
