/*
 * Payment request extended with order state: identifier, paid sum, pay way, payment type, and
 * creation and update times as Unix seconds. The copy constructor seeds an Order from a
 * PaymentRequest and leaves the order-specific fields at their defaults until setters fill them.
 * The date getters render the stored seconds as GMT text.
 */
package com.lorvonor.entity;

import com.lorvonor.manager.PaymentManager;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Order extends PaymentManager.PaymentRequest implements Serializable {
    /**
     * Integer codes 1 to 5 kept as constants on this class; nothing in the class itself reads
     * them.
     */
    public static final int CHECK_FAILED = 5;
    public static final int CREATE_ORDER_FAILED = 1;
    public static final int PAY_CANCEL = 2;
    public static final int PAY_FAILED = 3;
    public static final int UPDATE_FAILED = 4;

    private int createdAt = 0;
    private String orderId;
    private double paySum;
    private String payWay;
    private int paymentType;
    private int updatedAt = 0;

    public Order() {
    }

    /**
     * The int seconds are widened to long before multiplying by 1000, because 3,000,000 seconds
     * times 1000 already exceeds int range. For example, 86400 yields "1970-01-02 00:00:00". A
     * fresh formatter per call means no SimpleDateFormat is shared between threads.
     */
    private String timeStamp2Date(int timestamp) {
        Date d = new Date(((long) timestamp) * 1000);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(d);
    }

    public int getCreatedAt() {
        return this.createdAt;
    }

    /**
     * With createdAt still 0 this returns "1970-01-01 00:00:00".
     */
    public String getCreatedDate() {
        return timeStamp2Date(this.createdAt);
    }

    public String getOrderId() {
        return this.orderId;
    }

    public double getPaySum() {
        return this.paySum;
    }

    public String getPayWay() {
        return this.payWay;
    }

    public int getPaymentType() {
        return this.paymentType;
    }

    public int getUpdatedAt() {
        return this.updatedAt;
    }

    public String getUpdatedDate() {
        return timeStamp2Date(this.updatedAt);
    }

    public void setCreatedAt(int createdAt) {
        this.createdAt = createdAt;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaySum(double paySum) {
        this.paySum = paySum;
    }

    public void setPayWay(String payWay) {
        this.payWay = payWay;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setUpdatedAt(int updatedAt) {
        this.updatedAt = updatedAt;
    }


    /**
     * Copies the twelve request fields through setters. orderId and payWay stay null, paySum and
     * paymentType stay zero, and both timestamps stay 0.
     */
    public Order(PaymentManager.PaymentRequest request) {
        this.setAmount(request.getAmount());
        this.setCurrency(request.getCurrency());
        this.setGameUserId(request.getGameUserId());
        this.setGameUsername(request.getGameUsername());
        this.setGameUserLevel(request.getGameUserLevel());
        this.setGameCoinAmount(request.getGameCoinAmount());
        this.setProductDescription(request.getProductDescription());
        this.setProductId(request.getProductId());
        this.setProductName(request.getProductName());
        this.setServerId(request.getServerId());
        this.setServerName(request.getServerName());
        this.setCount(request.getCount());
    }

}
