/*
 * Creates a payment order on the server from a PaymentRequest and a payment type, then reports the
 * order id the server assigns. The constructor copies the product, price, count and game identity
 * from the request into parameters, together with the active user's id and token. It also reads
 * the request's private extraMap by reflection. On code 0 the callback reads the order id and the
 * optional extra_data and calls onCreateOrderSuccess. On any other code it calls
 * onCreateOrderFailed. The two fields keep the inputs for subclasses.
 */
package com.lorvonor.network;

import app.GlobalConfig;
import app.TivicloudController;
import com.lorvonor.manager.PaymentManager;
import com.lorvonor.utils.Debug;

import net.gardanex.NetworkException;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CreateOrderRequest extends SdkRequest {

    protected PaymentManager.PaymentRequest paymentRequest;
    protected String paymentType;

    protected abstract void onCreateOrderSuccess(String orderId, JSONObject extraData);

    protected abstract void onCreateOrderFailed(int errorCode, String msg);

    public CreateOrderRequest(final String paymentType, PaymentManager.PaymentRequest paymentRequest) {
        this.paymentType = paymentType;
        this.paymentRequest = paymentRequest;

        String userId = TivicloudController.getInstance().getUserSession().getActiveUser().getUserId();
        String token = TivicloudController.getInstance().getUserSession().getActiveUser().getToken();

        setUrl(NetworkUtil.getBaseUrl() + UrlPaths.createOrderPath + GlobalConfig.versionName);
        addParam("user_id", userId);
        addParam("login_token", token);
        addParam("product_id", paymentRequest.getProductId());
        addParam("product_name", paymentRequest.getProductName());
        addParam("product_description", paymentRequest.getProductDescription());
        addParam("currency", paymentRequest.getCurrency());
        // Both money amounts are sent with exactly two decimals, for example 4.5f becomes "4.50"
        // and 0.999f becomes "1.00".
        addParam("amount", formatAmount(paymentRequest.getAmount()));
        addParam("game_coin_amount", formatAmount(paymentRequest.getGameCoinAmount()));
        addParam("count", paymentRequest.getCount() + "");
        addParam("server_id", paymentRequest.getServerId());
        addParam("game_user_id", paymentRequest.getGameUserId());
        addParam("game_user_name", paymentRequest.getGameUsername());

        // 用反射读取参数
        Field extraMapField = null;
        try {
            // The field is looked up by name, so renaming extraMap in PaymentRequest makes this
            // throw NoSuchFieldException. That failure, and any other, such as a map that is not a
            // HashMap, is only logged, and the order is then sent without extra_data.
            extraMapField = PaymentManager.PaymentRequest.class.getDeclaredField("extraMap");
            extraMapField.setAccessible(true);
            HashMap extraMap = (HashMap) extraMapField.get(paymentRequest);
            if (extraMap != null) {
                addParam("extra_data", new JSONObject(extraMap).toString());
            }
        } catch (Exception e) {
            Debug.w("CreateOrderRequest", "Cannot get extraMap field.");
            Debug.w(e);
        }

        // game_extra is sent only when present, just as a null extraMap adds no extra_data.
        if (paymentRequest.getGameExtra() != null) {
            addParam("game_extra", paymentRequest.getGameExtra());
        }
        addParam("payment_type", paymentType);

        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                JSONObject data = result.getData();
                if (result.getCode() != 0) {
                    String msg = null;
                    if (data != null && data.has("msg")) {
                        try {
                            msg = data.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Unlike most requests here, the raw msg is passed without
                    // getCommonErrorMessage, so the subclass may receive null.
                    onCreateOrderFailed(result.getCode(), msg);
                    Debug.e(new NetworkException("CreateOrderRequest", msg, result.getCode()));
                } else {
                    try {
                        // If a code-0 body lacks the order id, getString throws JSONException. The
                        // exception is only logged, and neither hook is called.
                        String orderId = data.getString("sevenga_order_id");
                        JSONObject extraData = data.optJSONObject("extra_data");
                        onCreateOrderSuccess(orderId, extraData);
                    } catch (JSONException e) {
                        Debug.w(e);
                        Debug.e(new NetworkException("CreateOrderRequest " + e.getMessage()));
                    }
                }
            }
        });
    }


    /**
     * Locale.US fixes the decimal separator as a dot whatever the device locale, so 12.5 gives
     * "12.50" and never "12,50".
     */
    private String formatAmount(float amount) {
        return String.format(Locale.US, "%.2f", amount);
    }
}
