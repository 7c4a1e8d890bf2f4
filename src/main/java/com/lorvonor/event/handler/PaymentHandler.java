package com.lorvonor.event.handler;

import com.lorvonor.event.Handle;
import com.lorvonor.event.PaymentEvent;

/**
 * 支付事件
 */

public abstract class PaymentHandler implements OnceEventHandler {
    @Handle(PaymentEvent.class)
    private void onPayment0(PaymentEvent event) {
        // Codes other than 0 to 4 reach no callback.
        switch (event.getResult()) {
            case PaymentEvent.SUCCESS:
                // 支付成功
                onPaySuccess(event.getOrderId(), event.getProductId());
                break;
            case PaymentEvent.FAILED:
                // 支付失败
                onPayFailed(event.getOrderId(), event.getProductId());
                break;
            case PaymentEvent.CANCEL:
                // 取消支付
                onPayCancel(event.getOrderId(), event.getProductId());
                break;
            case PaymentEvent.USER_TOKEN_UNAVAILABLE:
                // 登录已失效
                onUserTokenUnavailable();
                break;
            case PaymentEvent.PROCESSING:
                // 支付处理中
                onPayProcessing(event.getOrderId(), event.getProductId());
                break;
        }
    }


    /**
     * Pay Success
     */
    protected abstract void onPaySuccess(String orderId, String productId);


    /**
     * Pay Failed
     */
    protected abstract void onPayFailed(String orderId, String productId);


    /**
     * Pay Cancel
     */
    protected abstract void onPayCancel(String orderId, String productId);


    /**
     * Pay Processing, the result comes later
     */
    protected abstract void onPayProcessing(String orderId, String productId);


    /**
     * The login token is no longer valid; the user has to log in again
     */
    protected abstract void onUserTokenUnavailable();
}
