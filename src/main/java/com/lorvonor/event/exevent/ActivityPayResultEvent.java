/*
 * Holds a payment outcome: an int result code plus order and product identifiers, all set by the
 * constructor and read through getters.
 */
package com.lorvonor.event.exevent;

import com.lorvonor.event.Event;

/**
 * 支付结果事件
 */

public class ActivityPayResultEvent implements Event {
    /** 支付结果码 */
    private int resultCode;
    /** 订单号 */
    private String orderId;
    /** 商品编号 */
    private String productId;


    public ActivityPayResultEvent(int resultCode, String orderId, String productId) {
        this.resultCode = resultCode;
        this.orderId = orderId;
        this.productId = productId;
    }


    public String getOrderId() {
        return orderId;
    }


    public String getProductId() {
        return productId;
    }


    public int getResultCode() {
        return resultCode;
    }


    /**
     * Only the result code can change after construction; order and product identifiers have no
     * setters, so this alters what getResultCode returns for anyone holding this object.
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
