/*
 * Defines how a game asks for a payment and how the pay screens hand the result back, together
 * with the Serializable request describing the purchase. requestPay takes that request and the
 * PaymentHandler that will hear the outcome; notifyActivityPayResult is the return path. Its three
 * arguments are the same values, in the same order, as those of PaymentEvent's constructor.
 */
package com.lorvonor.manager;

import android.app.Activity;

import com.lorvonor.event.handler.PaymentHandler;

import java.io.Serializable;
import java.util.HashMap;

public interface PaymentManager {

    /**
     * The handler hears the outcome as a PaymentEvent.
     */
    void requestPay(Activity activity, PaymentRequest request, PaymentHandler handler);

    /**
     * orderId and productId come after the result code, matching PaymentEvent's constructor order.
     */
    void notifyActivityPayResult(int resultCode, String orderId, String productId);

    /**
     * What the game sells. Serializable, because it travels to the pay screens as an intent extra.
     */
    class PaymentRequest implements Serializable {
        /**
         * Every field is a String, a primitive or a HashMap of Strings, all serializable, so the
         * whole request survives the trip as an intent extra; a new field of a non-serializable
         * type would make serialization fail.
         */
        private String productId;
        private String productName;
        private String productDescription;
        private String currency;
        /**
         * Held as a float, so a price keeps only about seven significant digits: 1234567.89 is
         * stored as 1234567.875.
         */
        private float amount;
        private float gameCoinAmount;
        private int count;
        private String serverId;
        private String serverName;
        private String gameUserId;
        private String gameUsername;
        private String gameUserLevel;
        private String gameExtra;
        /**
         * Read by name through reflection in CreateOrderRequest and sent as the JSON extra_data.
         */
        private HashMap<String, String> extraMap;

        /**
         * The only constructor sets nothing, so strings and extraMap start null and amount,
         * gameCoinAmount and count start at 0 until their setters run.
         */
        public PaymentRequest() {
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public String getProductDescription() {
            return productDescription;
        }

        public void setProductDescription(String productDescription) {
            this.productDescription = productDescription;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public float getAmount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }

        public float getGameCoinAmount() {
            return gameCoinAmount;
        }

        public void setGameCoinAmount(float gameCoinAmount) {
            this.gameCoinAmount = gameCoinAmount;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getGameUserId() {
            return gameUserId;
        }

        public void setGameUserId(String gameUserId) {
            this.gameUserId = gameUserId;
        }

        public String getGameUsername() {
            return gameUsername;
        }

        public void setGameUsername(String gameUsername) {
            this.gameUsername = gameUsername;
        }

        public String getGameUserLevel() {
            return gameUserLevel;
        }

        public void setGameUserLevel(String gameUserLevel) {
            this.gameUserLevel = gameUserLevel;
        }

        /**
         * Sent as game_extra only when not null.
         */
        public String getGameExtra() {
            return gameExtra;
        }

        public void setGameExtra(String gameExtra) {
            this.gameExtra = gameExtra;
        }
    }
}
