/*
 * Runs Google Play in-app purchases for one-time products: after a successful user login the
 * billing client is built and connected, requestGooglePay looks up the product and launches the
 * billing flow, and the outcome comes back through the PurchasesUpdatedListener. Purchased items
 * are handed to verifyPurchase as VerifyPurchaseRequest objects, and the callbacks of those
 * objects report success or rejection through onPurchaseVerified and onPurchaseRejected and then
 * consume the item. The field sevengaOrderId, set by requestGooglePay, is the order id every later
 * callback reports under. OrderPrefs maps each Google order id back to that id, so
 * queryPurchasesAsync can verify owned, unconsumed items again.
 */
package com.lorvonor.engine.manager.impl;

import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import app.TivicloudController;
import app.security.OrderPrefs;
import com.lorvonor.engine.manager.AbstractPaymentManager;
import com.lorvonor.event.Handle;
import com.lorvonor.event.UserLoginEvent;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.manager.PaymentManager;
import com.lorvonor.utils.Debug;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NewGooglePaymentManagerImpl extends AbstractPaymentManager {
    private static final String TAG = "GooglePaymentManagerImplnew";//支付
    /**
     * Set true only when onBillingSetupFinished reports OK, and false on setup failure or
     * disconnect; requestGooglePay and the login handler read it through isAvailable to decide
     * whether to pay or reconnect.
     */
    private AtomicBoolean available = new AtomicBoolean(false);
    /**
     * Null until the first initGoogleBillingClient call after login; the query, launch and consume
     * methods dereference it, so they must not run before that.
     */
    private BillingClient billingClient;

    /**
     * Holds only the order id of the latest requestGooglePay call; the purchase listener, the
     * product query and launchBillingFlow all report under this value, not under an id carried
     * with each purchase.
     */
    private String sevengaOrderId;

    public NewGooglePaymentManagerImpl() {
        init();
    }

    /**
     * Builds the client at most once but calls startConnection on every invocation, so a reconnect
     * after a disconnect reuses the same client and listener.
     */
    private void initGoogleBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(getActivityContext())
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                            // Receives the outcome of each launchBillingFlow. For example, OK with
                            // a null list does not match the first branch, falls through to the
                            // final else and reports failure.
                            Debug.i(TAG, "onPurchasesUpdated result = " + billingResult.getResponseCode());
                            if (billingResult.getResponseCode() == BillingResponseCode.OK
                                    && list != null) {

                                for (Purchase purchase : list) {
                                    // 把sevengaOrderId与GoogleOrderId绑定一下（google order id相当于支付流水号）
                                    OrderPrefs.saveOrderId(sevengaOrderId, purchase.getOrderId());
                                    // A purchase in any state other than PURCHASED or PENDING is
                                    // only recorded in OrderPrefs and triggers no notification.
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        // 向我们服务器的发验证支付请求，验证通过后再通知支付成功
                                        verifyPurchase(sevengaOrderId, purchase);
                                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                        notifyPayProcessing(sevengaOrderId, null);
                                    }
                                }
                            } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                                Debug.i(TAG, "onPurchasesUpdated  USER_CANCELED =" + BillingResponseCode.USER_CANCELED);
                                notifyCancelPay(sevengaOrderId, null);
                                showToast("user canceled");
                            } else if (billingResult.getResponseCode() == BillingResponseCode.SERVICE_DISCONNECTED) {
                                Debug.i(TAG, "onPurchasesUpdated SERVICE_DISCONNECTED="+BillingResponseCode.SERVICE_DISCONNECTED);
                                notifyPayFailed(sevengaOrderId, null);
                                showToast("service disconnected");
                            }else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                                // This branch sends no pay notification; the query it starts
                                // verifies owned PURCHASED items, and that verification reports
                                // under the order id stored for each of them.
                                Debug.i(TAG, "onPurchasesUpdated ITEM_ALREADY_OWNED="+BillingResponseCode.ITEM_ALREADY_OWNED);
                                showToast("item already owned，Please try in later");
                                queryPurchasesAsync(); // 刷新是否有未消耗的库存商品

                            } else {
                                // Every response code not handled above reports the current order
                                // as failed.
                                Debug.i(TAG, "payment is response  code= " + billingResult.getResponseCode());
                                notifyPayFailed(sevengaOrderId, null);
                                showToast("payment is response    code= " + billingResult.getResponseCode());
                            }
                        }
                    })
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    // 开启一次性商品的待处理交易支持
                    .build();
        }

        // Setup runs asynchronously; until onBillingSetupFinished reports OK, isAvailable stays
        // false and requestGooglePay takes its reconnect branch.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Debug.i(TAG, "google Service link failure");
                // A disconnect only clears the flag; reconnection happens later through
                // requestGooglePay or another successful login.
                available.set(false);
                showToast("google Service link ServiceDisconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Debug.i(TAG, "onBillingSetupFinished, BillingResponseCode : " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    available.set(true);
                } else {
                    showToast("billing client disconnect");
                    available.set(false);
                }
            }
        });
    }

    /**
     * Copies the Google order id, the original JSON receipt, the purchase token, the signature and
     * the developer payload into the platform_* form fields, and wraps them with the purchase in a
     * VerifyPurchaseRequest whose onSuccess and onFailure call back into this manager.
     * RetryVerifyRunnable also re-enters here, so every retry builds a new request.
     */
    final void verifyPurchase(final String orderId, final Purchase purchase) {
        Map<String, String> currentParams = new HashMap<>();
        currentParams.put("platform_orderid", purchase.getOrderId()); //platform_orderid
        currentParams.put("platform_reciept", purchase.getOriginalJson()); //platform_reciept
        currentParams.put("platform_purchasetoken", purchase.getPurchaseToken()); //platform_purchasetoken
        currentParams.put("platform_signature", purchase.getSignature());//platform_signature
        currentParams.put("platform_developerpayload", purchase.getDeveloperPayload());

        new VerifyPurchaseRequest(
                this,
                orderId,// SevengaOrderId
                3,
                currentParams,
                orderId,
                purchase
        ).cancel();
    }

    /**
     * Invoked from VerifyPurchaseRequest.onSuccess before consumePurchase, so the success
     * notification does not wait for consumption to finish.
     */
    final void onPurchaseVerified(String orderId) {
        notifyPaySuccess(orderId, null);
    }

    /**
     * Called only from VerifyPurchaseRequest.onFailure, when the server rejects the purchase.
     */
    final void onPurchaseRejected(String orderId) {
        notifyPayFailed(orderId, null);
    }

    /**
     * 发起支付
     *
     * @param id：商品id
     * @param orderId（订单号）
     */
    public void queryProductDetailsAsync(String id, String orderId) {
        Debug.i(TAG, "QueryProductDetailsAsync  id=" + id);
        // Queries exactly one INAPP product by id; a product that is not found comes back in the
        // unfetched list rather than as an error code.
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                Collections.singletonList(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(id)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         QueryProductDetailsResult productDetailsResult) {
                        Debug.i(TAG, "onProductDetailsResponse code=" + billingResult.getResponseCode());
                        // billing 查询商品成功
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {

                            // An OK result with no details, for example for an unknown product id,
                            // reports failure; otherwise each returned detail starts its own
                            // billing flow.
                            if (productDetailsResult.getProductDetailsList().size() > 0) {
                                // 查询到商品信息
                                for (ProductDetails productDetails : productDetailsResult.getProductDetailsList()) {
                                    Debug.d(TAG, "queryProductDetailsAsync productName = " + productDetails.getName());
                                    Debug.d(TAG, "queryProductDetailsAsync price = " + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                    launchBillingFlow(productDetails);
                                }
                            } else {
                                showToast("queryProductDetails result  is null");
                                notifyPayFailed(sevengaOrderId,null);
                            }
                            // 未获取到的商品信息
                            for (UnfetchedProduct product : productDetailsResult.getUnfetchedProductList()) {
                                Debug.d(TAG, "queryProductDetailsAsync getProductId = " + product.getProductId());
                                Debug.d(TAG, "queryProductDetailsAsync getStatusCode = " + product.getStatusCode());
                            }
                        } else {
                            notifyPayFailed(sevengaOrderId, null);
                            showToast("queryProductDetailsAsync failed, is response code =" +billingResult.getResponseCode());

                        }
                    }
                }
        );
    }

    /**
     * 消耗库存中的支付完成的商品
     */
    public void consumePurchase(Purchase purchase) {

        Debug.d(TAG, "consumePurchase DeveloperPayload" + purchase.getDeveloperPayload());
        Debug.d(TAG, "consumePurchase OriginalJson" + purchase.getOriginalJson());
        Debug.d(TAG, "consumePurchase getPurchaseToken" + purchase.getPurchaseToken());
        Debug.d(TAG, "consumePurchase getOrderId" + purchase.getOrderId());
        Debug.d(TAG, "consumePurchase getSignature" + purchase.getSignature());

        // Consumption is keyed by the purchase token; once it succeeds, the same product can be
        // bought again.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {

            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                // The OrderPrefs mapping is removed only on OK. After any other result it stays,
                // and a later queryPurchasesAsync finds the still-owned purchase and verifies it
                // again.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    // 成功消耗的清除对应的订单号
                    OrderPrefs.removeOrderId(purchase.getOrderId());
                    Debug.d(TAG, "onConsumeResponse getOrderId" + purchase.getOrderId());
                    Debug.d(TAG, "consumePurchase removeOrderId getOrderId=" +
                            OrderPrefs.getOrderId(purchase.getOrderId()));

                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * 注册登录事件，登录成功后初始化支付客户端
     */
    public void init() {
        // Billing setup waits for a UserLoginEvent with SUCCESS; each such login connects only
        // when the client is not yet available, so repeated logins after a successful setup start
        // no extra connections.
        TivicloudController.getInstance().getEventManager()
                .registerEventHandler(new EventHandler() {
                    @Handle(UserLoginEvent.class)
                    private void onUserLogin(UserLoginEvent event) {
                        if (event.getResult() == UserLoginEvent.SUCCESS) {
                            Debug.w(TAG, "billingClient : init ");
                            if (!isAvailable())
                                initGoogleBillingClient();
                        }
                    }
                });
    }

    public boolean isAvailable() {
        return available.get();
    }

    /**
     * 查询到商品信息后开始支付
     */
    public void launchBillingFlow(ProductDetails productDetails) {
        Debug.d(TAG, "launchBillingFlow " + productDetails.toString());
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                                productDetailsParamsList)
                        .build();
        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(getActivityContext(), billingFlowParams);
        // OK here only means the Google purchase screen opened; the purchase outcome arrives later
        // in onPurchasesUpdated, so this method reports only a non-OK launch.
        Debug.i(TAG, "launchBillingFlow billingResult =" + billingResult.getResponseCode());
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            // 未启动google支付，直接支付失败
            notifyPayFailed(sevengaOrderId, null);
            showToast("launch google payment failed, is response code =" + billingResult.getResponseCode());

        }
    }

    /**
     * 查询库存商品
     */
    public void queryPurchasesAsync() {
        // Lists the INAPP purchases Google still holds as owned, which includes items bought but
        // not yet consumed.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            for (Purchase purchase : list) {
                                // Pending purchases are skipped here and are picked up by a later
                                // query once they become PURCHASED.
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    continue;
                                }
                                Debug.d(TAG, "onQueryPurchasesResponse getOrderId" + purchase.getOrderId());
                                Debug.d(TAG, "onPurchasesUpdated SharedPreferencesConfig getOrderId=" + OrderPrefs.getOrderId(purchase.getOrderId()));
                                // 库存中未消耗的商品发起验证，验证通过后通知支付成功
                                verifyPurchase(OrderPrefs.getOrderId(purchase.getOrderId()), purchase);

                            }
                        }
                    }
                }
        );
    }

    @Override
    public void notifyActivityPayResult(int resultCode, String orderId, String productId) {

    }

    @Override
    protected void doPay(PaymentManager.PaymentRequest request) {

    }

    /**
     * Records the order id for all later callbacks. It then either queries the product or, when
     * billing is not connected, restarts the connection and fails this order at once; the caller
     * must request again after setup finishes.
     */
    public void requestGooglePay(PaymentManager.PaymentRequest request, String sevengaOrderId) {
        this.sevengaOrderId = sevengaOrderId;
        if (isAvailable()) {
            // 查询这个商品id支付
            queryProductDetailsAsync(request.getProductId(), sevengaOrderId);
        } else {
            showToast("Google Service connect failure, try to re-connect service ，" +
                    " plz try on later");
            // google 服务未连接成功或者连接中断
            initGoogleBillingClient();
            notifyPayFailed(sevengaOrderId, null);
        }
    }

    protected void showToast(final String message) {
        // Toasts must be shown on the main thread, so the toast is posted there; the active
        // context is looked up when the runnable runs, not when showToast is called.
        TivicloudController.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Context activeContext =TivicloudController.getInstance().getActiveContext();
                Toast.makeText(activeContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

}
