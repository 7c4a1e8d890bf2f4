// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api); the real library is not
// available here. It connects at once, knows no product and completes no purchase unless a test registered
// the product and the outcome of its next purchase with registerTestProduct. Answers are posted to the main
// thread, as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    /** Products known to the store, by product id. */
    private static final Map<String, ProductDetails> products = new HashMap<>();
    /** Outcome of the next purchase of each product: the response code, and the purchase (may be null). */
    private static final Map<String, Integer> nextCodes = new HashMap<>();
    private static final Map<String, Purchase> nextPurchases = new HashMap<>();
    /** Purchases handed out and not consumed yet. */
    private static final List<Purchase> owned = new ArrayList<>();

    /**
     * For tests: makes productId known to the store, and sets the outcome of its next purchase: the
     * response code PurchasesUpdatedListener gets and the purchase it gets with OK. A purchase given is
     * owned until consumed, and queryPurchasesAsync lists it.
     */
    public static synchronized void registerTestProduct(String productId, String formattedPrice,
                                                        int responseCode, Purchase purchase) {
        products.put(productId, new ProductDetails(productId, ProductType.INAPP, formattedPrice));
        nextCodes.put(productId, responseCode);
        nextPurchases.put(productId, purchase);
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        final List<UnfetchedProduct> unfetched = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = products.get(product.productId);
                if (details != null && details.productType.equals(product.productType)) {
                    found.add(details);
                } else {
                    unfetched.add(new UnfetchedProduct(product.productId, UnfetchedProduct.PRODUCT_NOT_FOUND));
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
                        new QueryProductDetailsResult(found, unfetched));
            }
        });
    }

    /** Without a registered outcome the purchase ends as cancelled by the user. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.productId;
        int code = BillingResponseCode.USER_CANCELED;
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (nextCodes.containsKey(productId)) {
                code = nextCodes.remove(productId);
                purchase = nextPurchases.remove(productId);
                if (purchase != null) {
                    owned.add(purchase);
                }
            }
        }
        final BillingResult result = new BillingResult(code);
        final List<Purchase> purchases = (code == BillingResponseCode.OK && purchase != null)
                ? Collections.singletonList(purchase) : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final String token = params.purchaseToken;
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
                String ownedToken = it.next().getPurchaseToken();
                if (ownedToken != null && ownedToken.equals(token)) {
                    it.remove();
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final BillingResult result = new BillingResult(code);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result, token);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
