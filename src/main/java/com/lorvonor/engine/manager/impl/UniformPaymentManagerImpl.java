/*
 * Routes a pay request either to Google Play or to the Tivicloud payment manager, and allows only
 * one payment at a time. doPay claims the isPaymentProcessing flag by compare-and-set and builds a
 * create-order request. Once an order id arrives, it picks the pay type from the response's
 * encoded config, stores the order under its id and posts the purchase to the main thread. The
 * flag is cleared only when a PaymentEvent reaches the handler registered in the constructor.
 * Create-order failures are tracked and reported unless the token is invalid.
 */
package com.lorvonor.engine.manager.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.TivicloudController;
import app.security.ObjectPrefs;

import com.lorvonor.engine.manager.AbstractPaymentManager;
import com.lorvonor.entity.Order;
import com.lorvonor.event.Handle;
import com.lorvonor.event.PaymentEvent;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.event.handler.PaymentHandler;
import com.lorvonor.manager.PaymentManager;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.network.CreateOrderRequest;
import com.lorvonor.network.NetworkCode;
import com.lorvonor.utils.Debug;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class UniformPaymentManagerImpl extends AbstractPaymentManager {

    private final String TAG = "TivicloudPaymentManager";
    private final String GOOGLE_PLATFORM_NAME = "google";
    /**
     * Pay type codes read from the config; only these two have a branch in doPay, and any other
     * value fails the order.
     */
    private final int TYPE_GOOGLE = 1;
    private final int TYPE_TIVICLOUD = 2;
    private final String PAY_WAY_GOOGLE = "Google";
    private final String PAY_WAY_THIRD = "MyCard";

    private PaymentManager googlePaymentManager = null;
    private PaymentManager tivicloudPaymentManager = null;
    /**
     * Shared by the PaymentEvent handler, requestPay and doPay; it is atomic so that the
     * check-and-claim in doPay happens as a single step.
     */
    private AtomicBoolean isPaymentProcessing = new AtomicBoolean(false);
    private String _packageName;
    private int _versionCode;
    private String _versionName;

    public UniformPaymentManagerImpl(Context context){
        super();

        // Every PaymentEvent, whatever its outcome, frees the flag for the next payment.
        TivicloudController.getInstance().getEventManager().registerEventHandler(new EventHandler() {
            @Handle(PaymentEvent.class)
            public void onPayment(PaymentEvent event) {
                isPaymentProcessing.set(false);
            }
        });

        if(googlePaymentManager == null){
            googlePaymentManager = new NewGooglePaymentManagerImpl();
        }

        if(tivicloudPaymentManager == null){
            tivicloudPaymentManager = new TivicloudPaymentManagerImpl(context);
        }

    }

    /**
     * Resolves the pay type from the Base64 encoded "ggtype" config:
     * per product, else per version code, else per package.
     */
    private int switchPaymentMethod(String productId, JSONObject base64Data){
        // Example: with versionCode 12, if the package's entry has key "12" but no entry for the
        // product id, that entry's version_paytype is used; without key "12", the package's
        // bundleId_paytype is used.
        try {
            String content = base64Data.optString("ggtype");
            byte[] base64 = content.getBytes();
            byte[] out = Base64.decode(base64, Base64.DEFAULT);
            String s = new String(out);

            JSONObject jsonObject = new JSONObject(s);
            jsonObject = jsonObject.getJSONObject("gamePayInfo");
            // The package name and version code come from the running app's own application info,
            // so the lookup keys always match the installed build.
            _packageName = getActivityContext().getApplicationInfo().packageName;
            PackageInfo pInfo = getActivityContext().getPackageManager().getPackageInfo(_packageName, 0);
            _versionCode = pInfo.versionCode;
            JSONObject gamePayInfo = jsonObject.getJSONObject(_packageName);
            if(gamePayInfo.has(String.valueOf(_versionCode))){
                JSONObject gameInfo = gamePayInfo.getJSONObject(String.valueOf(_versionCode));
                if(gameInfo.has(productId)) {
                    gameInfo = gameInfo.getJSONObject(productId);
                    return Integer.valueOf(gameInfo.getString("product_paytype"));
                }
                return Integer.valueOf(gameInfo.getString("version_paytype"));
            }
            return Integer.valueOf(gamePayInfo.getString("bundleId_paytype"));
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            Debug.w(TAG, "PaymentMethod parse error");
            Debug.w(e);
        }
        // Parse errors and a missing package fall back to Google. A non-numeric paytype string
        // instead makes Integer.valueOf throw NumberFormatException, which the caller's catch
        // turns into a failed payment.
        return TYPE_GOOGLE;
    }

    /**
     * While a payment runs, doPay refuses the request; its handler is then not registered, so it
     * does not hear the running payment's outcome.
     */
    @Override
    public void requestPay(Activity activity, PaymentManager.PaymentRequest request, PaymentHandler handler) {
        super.requestPay(activity, request, isPaymentProcessing.get() ? null : handler);
    }

    @Override
    protected void doPay(final PaymentManager.PaymentRequest request) {

        // Only the caller that flips the flag from false to true creates an order; every other
        // caller gets the toast below.
        if (isPaymentProcessing.compareAndSet(false, true)) {
            CreateOrderRequest createOrderRequest = new CreateOrderRequest(GOOGLE_PLATFORM_NAME, request) {

                @Override
                protected void onCreateOrderSuccess(final String orderId, JSONObject data) {

                    try {

                        // Resolved before anything is stored, so an exception thrown here reaches
                        // the catch before the order is saved.
                        int tivicloudPayType = switchPaymentMethod(request.getProductId(),data);
                        String payWay = data.optString("pay_way");

                        // A pay_way sent by the server wins; otherwise type 1 maps to "Google" and
                        // every other type, including unknown ones, maps to "MyCard".
                        if (payWay == null || payWay.isEmpty()){
                            payWay = tivicloudPayType == TYPE_GOOGLE
                                    ? PAY_WAY_GOOGLE
                                    : PAY_WAY_THIRD;
                        }

                        Order order = new Order(request);
                        order.setOrderId(orderId);
                        order.setPayWay(payWay);
                        order.setPaymentType(tivicloudPayType);
                        order.setPaySum(data.optDouble("paysum"));
                        // A missing or non-numeric create_at or update_at throws
                        // NumberFormatException, which lands in the catch and fails the order
                        // before it is stored.
                        order.setCreatedAt(Integer.parseInt(data.optString("create_at")));
                        order.setUpdatedAt(Integer.parseInt(data.optString("update_at")));

                        // Saved under the order id before the purchase starts, so the stored order
                        // exists even when the switch below fails it.
                        ObjectPrefs.putObject(TivicloudController.getInstance().getAppContext(), orderId, order);

                        TivicloudController.getInstance().getTrackManager().trackEvent(
                                new TrackManager.TrackEvent("CREATE_ORDER")
                                        .addParam("orderId", orderId)
                        );

                        switch (tivicloudPayType) {

                            case TYPE_GOOGLE:

                                // Checked before posting. If Google Play is unavailable, the order
                                // is already stored and tracked, and the failure names it.
                                if(!((NewGooglePaymentManagerImpl)googlePaymentManager).isAvailable()){
                                    TivicloudController.getInstance().showToast("Device not support Google play.");
                                    Debug.w(TAG, "Device not support Google play , orderId = " + orderId + " , notifyPayFailed");
                                    notifyPayFailed(orderId, request.getProductId());
                                    return;
                                }

                                // Posted to the main looper, so requestGooglePay runs on the UI
                                // thread whichever thread delivers this callback.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((NewGooglePaymentManagerImpl)googlePaymentManager).requestGooglePay(request, orderId);
                                    }
                                });

                                break;


                            case TYPE_TIVICLOUD:

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TivicloudPaymentManagerImpl)tivicloudPaymentManager).requestTivicloudPay(request, orderId);
                                    }
                                });

                                break;

                            // A pay type with no branch, such as 3, fails the order with its id
                            // and product id.
                            default:
                                notifyPayFailed(orderId, request.getProductId());

                        }

                    } catch (Exception e) {
                        // Any exception in the steps above, parse errors included, reports a
                        // failure that names the order id.
                        Debug.w(TAG, "doPay throw exception , orderId = " + orderId + " , notifyPayFailed");
                        Debug.w(e);
                        notifyPayFailed(orderId, request.getProductId());
                    }
                }

                @Override
                protected void onCreateOrderFailed(int errorCode, String errorMessage) {
                    Debug.w(TAG, "onCreateOrderFailed , errorCode = " + errorCode + "orderId = null , notifyPayFailed");
                    // An invalid token skips tracking and reports the token as unavailable instead
                    // of reporting a failed payment.
                    if (errorCode != NetworkCode.TOKEN_INVALID) {

                        TivicloudController.getInstance().getTrackManager().trackEvent(
                                new TrackManager.TrackEvent("CREATE_ORDER_FAILED")
                                        .addParam("ga_revenue", "" + request.getAmount())
                                        .addParam("ga_content_id", request.getProductId())
                                        .addParam("ga_content_type", "" + request.getProductName())
                                        .addParam("ga_currency", request.getCurrency())
                                        .addParam("ga_quantity", "" + request.getCount())
                                        .addParam("ga_game_user_id", "" + request.getGameUserId())
                                        .addParam("ga_game_user_name", "" + request.getGameUsername())
                                        .addParam("ga_game_server_id", "" + request.getServerId())
                                        .addParam("ga_game_server_name", "" + request.getServerName())
                        );

                        // No order id exists on this path, so the no-argument failure notice is
                        // used.
                        notifyPayFailed();
                    } else {
                        notifyUserTokenUnavailable();
                    }

                }
            };

            createOrderRequest.cancel();

        } else {
            // A refused call gets only this toast; no failure notice is sent for it, and the
            // running payment keeps the flag.
            TivicloudController.getInstance().showToast("Payment Processing, Try Later");
        }

    }


    @Override
    public void notifyActivityPayResult(int resultCode, String orderId, String productId) {

    }

}
