/*
 * Re-verifies a failed purchase by calling verifyPurchase again with the order id and purchase of
 * the request it holds.
 */
package com.lorvonor.engine.manager.impl;

class RetryVerifyRunnable implements Runnable {

    final VerifyPurchaseRequest request;

    RetryVerifyRunnable(VerifyPurchaseRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        request.paymentManager.verifyPurchase(request.orderId, request.purchase);
    }

}
