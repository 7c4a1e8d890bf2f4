package com.lorvonor.event;

/**
 * result is SUCCESS 0, FAILED 1, CANCEL 2, USER_TOKEN_UNAVAILABLE 3 or PROCESSING 4, the codes
 * the pay screens report. orderId and productId may be null.
 */
public final class PaymentEvent implements Event {
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int CANCEL = 2;
    public static final int USER_TOKEN_UNAVAILABLE = 3;
    public static final int PROCESSING = 4;

    private int result;
    private String orderId;
    private String productId;

    public PaymentEvent(int result, String orderId, String productId) {
        this.result = result;
        this.orderId = orderId;
        this.productId = productId;
    }

    public int getResult() {
        return result;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }
}
