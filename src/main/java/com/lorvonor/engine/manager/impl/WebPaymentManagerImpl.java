/*
 * Payment manager for web orders that checks order status. checkPurchase builds a
 * CheckOrderRequest for an order id. On a success response, it rebuilds the Order from the
 * response fields, adds it to OrderStore and tracks FINISH_ORDER or CHECK_FAILED depending on
 * status. A failed check is only logged.
 */
package com.lorvonor.engine.manager.impl;

import app.TivicloudController;

import storage.OrderStore;

import com.lorvonor.engine.manager.AbstractPaymentManager;
import com.lorvonor.entity.Order;
import com.lorvonor.manager.PaymentManager;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.network.CheckOrderRequest;
import com.lorvonor.utils.Debug;

import org.json.JSONObject;

public class WebPaymentManagerImpl extends AbstractPaymentManager {
    /**
     * Tivicloud Payment Type
     */
    private final int TYPE_WEB = 3;

    @Override
    protected void checkPurchase(final String orderId) {

        new CheckOrderRequest(orderId, null){
            @Override
            protected void onCheckOrderSuccess(JSONObject data) {
                try {
                    Debug.i("WebPaymentManagerImpl", "onCheckOrderSuccess");
                    // Every field is taken from the response rather than from a local request, and
                    // the payment type is always TYPE_WEB.
                    Order order = new Order();
                    order.setOrderId(orderId);
                    order.setPayWay(data.optString("payment_type"));
                    order.setPaymentType(TYPE_WEB);
                    order.setPaySum(data.optDouble("pay_sum"));
                    // Integer and Float parsing throws on a missing or non-numeric field, which
                    // lands in the catch below: the order is not stored and CHECK_FAILED is
                    // tracked.
                    order.setCreatedAt(Integer.parseInt(data.optString("create_at")));
                    order.setUpdatedAt(Integer.parseInt(data.optString("update_at")));

                    order.setAmount(Float.parseFloat(data.optString("amount")));
                    order.setProductId(data.optString("product_id"));
                    order.setProductName(data.optString("product_name"));
                    order.setProductDescription(data.optString("product_description"));
                    order.setCurrency(data.optString("currency"));
                    order.setCount(Integer.parseInt(data.optString("count")));
                    order.setOrderId(orderId);
                    order.setCreatedAt(Integer.parseInt(data.optString("create_at")));
                    order.setUpdatedAt(Integer.parseInt(data.optString("update_at")));

                    // Stored before the status is read, so an order whose status does not parse is
                    // kept but still tracked as CHECK_FAILED.
                    OrderStore.getInstance().addOrder(order);

                    /**
                     * Check status
                     * If status >= 100 the payment succeeded
                     */
                    int status = Integer.valueOf(data.optString("status"));
                    // Example: a status of "100" or "150" tracks FINISH_ORDER, while "99" tracks
                    // CHECK_FAILED.
                    if (status >= 100) {
                        // Runs after addOrder, so it changes the Order object after that object
                        // was handed to the store.
                        order.setUpdatedAt(Integer.valueOf(data.optString("update_at")));
                        TivicloudController.getInstance().getTrackManager().trackEvent(
                                new TrackManager.TrackEvent("FINISH_ORDER")
                                        .addParam("orderId", orderId)
                        );
                    } else {
                        TivicloudController.getInstance().getTrackManager().trackEvent(
                                new TrackManager.TrackEvent("CHECK_FAILED")
                                        .addParam("orderId", orderId)
                        );
                    }
                } catch (Exception e){
                    // A parse error tracks CHECK_FAILED with the order id, the same event a low
                    // status produces.
                    Debug.w("WebPaymentManagerImpl","checkPurchase throw exception");
                    Debug.w(e);
                    TivicloudController.getInstance().getTrackManager().trackEvent(
                            new TrackManager.TrackEvent("CHECK_FAILED")
                                    .addParam("orderId", orderId)
                    );
                }
            }

            @Override
            protected void onCheckOrderFailed(int errorCode, String errorMessage) {
                // A request failure is only logged; unlike a parse error, it tracks no event.
                Debug.w("WebPaymentManagerImpl","checkPurchase : failed to checkPurchase "+errorCode+" , "+errorMessage);

            }
        }.cancel();

    }

    @Override
    protected void doPay(PaymentManager.PaymentRequest request) {

    }

    @Override
    public void notifyActivityPayResult(int resultCode, String orderId, String productId) {

    }
}
