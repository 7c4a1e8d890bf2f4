/*
 * Server verification request for one Google purchase; it extends NewUpdateOrderRequest and
 * reports its outcome back to NewGooglePaymentManagerImpl. On success it notifies payment success,
 * consumes the purchase and tracks FINISH_ORDER. On a signature error it tracks UPDATE_FAILED,
 * consumes the purchase and reports failure; on any other error it schedules a
 * RetryVerifyRunnable.
 */
package com.lorvonor.engine.manager.impl;

import com.android.billingclient.api.Purchase;
import app.TivicloudController;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.network.NewUpdateOrderRequest;
import com.lorvonor.utils.Debug;

import java.util.Map;

class VerifyPurchaseRequest extends NewUpdateOrderRequest {

    /**
     * Package-visible so that RetryVerifyRunnable can rebuild the same verification from these
     * three fields.
     */
    final NewGooglePaymentManagerImpl paymentManager;
    final String orderId;
    final Purchase purchase;

    VerifyPurchaseRequest(NewGooglePaymentManagerImpl paymentManager,
                          String action, int method, Map<String, String> postValues,String orderId,Purchase purchase) {
        super(action, method, postValues);
        this.paymentManager = paymentManager;
        this.orderId = orderId;
        this.purchase = purchase;
    }

    @Override
    protected void onFailure(int code, String msg) {
        Debug.i("GooglePaymentManagerImplnew", "verifyPurchase Failed orderId : " + orderId);

        // Any code other than -19032 retries after 60 * 1000 = 60000 ms through verifyPurchase,
        // which creates a new request; this code sets no limit on the number of retries.
        if (code != -19032) { // 返回码-19032，验签错误
            // 服务器或网络出错。
            Debug.i("GooglePaymentManagerImplnew", "Server or network error , Try to update it one minute later.");
            // 1分钟后重新发起校验
            TivicloudController.getInstance().runDelayed(new RetryVerifyRunnable(this), 60 * 1000);

        } else { // 验签错误
            Debug.i("GooglePaymentManagerImplnew", "Sign error , Consume this purchase.");
            TivicloudController.getInstance().getTrackManager().trackEvent(
                    new TrackManager.TrackEvent("UPDATE_FAILED")
                            .addParam("orderId", orderId)
            );
            // 清除本地数据，消耗本次购买的商品
            paymentManager.consumePurchase(purchase);
            paymentManager.onPurchaseRejected(orderId);
        }
    }

    @Override
    protected void onSuccess() {
        Debug.i("GooglePaymentManagerImplnew", "onUpdateOrderSuccess orderId : " + orderId);

        // 服务器验证通过，通知支付成功
        paymentManager.onPurchaseVerified(orderId);

        // 消耗本地订单将购买的商品
       paymentManager.consumePurchase(purchase);

        // 上报订单完成事件
        TivicloudController.getInstance().getTrackManager().trackEvent(
                new TrackManager.TrackEvent("FINISH_ORDER")
                        .addParam("orderId", orderId)
        );
    }

}
