/*
 * Asks the server for the status of an order, authenticated with the active user's id and login
 * token. On code 0 the whole data object of the response goes to onCheckOrderSuccess. On any other
 * code onCheckOrderFailed gets the server msg or the code as text. The request turns the loading
 * indicator off, though it still sets a payment loading message.
 */
package com.lorvonor.network;

import app.GlobalConfig;
import app.TivicloudController;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TivicloudString;

import net.gardanex.NetworkException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheckOrderRequest extends SdkRequest {

    protected abstract void onCheckOrderSuccess(JSONObject orderInfo);

    protected abstract void onCheckOrderFailed(int errorCode, String msg);

    public CheckOrderRequest(String orderId, Map extraData) {
        // An active user is required, because getActiveUser() is dereferenced here without a
        // check.
        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.checkPath + GlobalConfig.versionName);
        String userId = TivicloudController.getInstance().getUserSession().getActiveUser().getUserId();
        String token = TivicloudController.getInstance().getUserSession().getActiveUser().getToken();
        addParam("order_id", orderId);
        // Each entry of extraData becomes a parameter of its own. Keys and values must be Strings,
        // or the casts throw ClassCastException before the request is built. A null map adds
        // nothing.
        if (extraData != null) {
            for (Object obj : extraData.entrySet()) {
                Map.Entry entry = (Map.Entry) obj;
                addParam((String) entry.getKey(), (String) entry.getValue());
            }
        }
        addParam("user_id", userId);
        addParam("login_token", token);

        showLoading = false;
        loadingMessage = TivicloudString.network_loading_pay;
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
                            e.printStackTrace();
                        }

                    }
                    onCheckOrderFailed(code,NetworkUtil.getCommonErrorMessage(code,msg));
                    Debug.e(new NetworkException("CheckOrderRequest",msg,code));
                } else {
                    // The subclass receives the full data object, not a single field of it.
                    onCheckOrderSuccess(data);
                }
            }
        });
    }

}
