// Stand-in for Google Play Billing's UnfetchedProduct (com.android.billingclient.api): a queried product id
// the store does not know.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    static final int PRODUCT_NOT_FOUND = 2;

    private final String productId;
    private final int statusCode;

    UnfetchedProduct(String productId, int statusCode) {
        this.productId = productId;
        this.statusCode = statusCode;
    }

    public String getProductId() {
        return productId;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
