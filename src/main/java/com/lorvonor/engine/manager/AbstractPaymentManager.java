package com.lorvonor.engine.manager;

import android.app.Activity;

import app.TivicloudController;
import com.lorvonor.event.PaymentEvent;
import com.lorvonor.event.handler.PaymentHandler;
import com.lorvonor.manager.PaymentManager;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.utils.Debug;

import java.lang.ref.SoftReference;

/**
 * Every outcome goes out as a PaymentEvent, the one thing that ends a payment for the pay managers
 * and the game's handler. Success, cancel and failure are also tracked for the order, by orderId.
 */
public abstract class AbstractPaymentManager implements PaymentManager {
    protected SoftReference<Activity> activityRef;

    /**
     * Falls back to the controller's current context when no activity is held; the cast fails if
     * that context is not an Activity.
     */
    protected Activity getActivityContext() {
        if (activityRef == null) {
            return (Activity) TivicloudController.getInstance().getCurrentContext();
        }
        // A soft reference can be cleared under memory pressure, so fall back here too.
        if (activityRef.get() == null) {
            return (Activity) TivicloudController.getInstance().getCurrentContext();
        }
        return activityRef.get();
    }

    @Override
    public void requestPay(Activity activity, PaymentManager.PaymentRequest request, PaymentHandler handler) {
        activityRef = new SoftReference<Activity>(activity);
        if (handler != null) {
            TivicloudController.getInstance().getEventManager().registerEventHandler(handler);
        }
        try {
            doPay(request);
        } catch (RuntimeException e) {
            // A payment that cannot start (no user logged in) still ends with an outcome.
            notifyPayFailed();
            throw e;
        }
    }

    protected abstract void doPay(PaymentManager.PaymentRequest request);

    /**
     * Empty by default; a manager that can look up an order's state overrides it.
     */
    protected void checkPurchase(String orderId) {

    }

    protected void notifyPaySuccess(String orderId, String productId) {
        Debug.i("AbstractPaymentManager", "notify Pay Success , orderId = " + orderId);
        trackOrder("VERIFIED_ORDER", orderId);
        dispatchPaymentEvent(PaymentEvent.SUCCESS, orderId, productId);
    }

    protected void notifyPayFailed(String orderId, String productId) {
        Debug.i("AbstractPaymentManager", "notify Pay Failed , orderId = " + orderId);
        trackOrder("PAY_FAILED", orderId);
        dispatchPaymentEvent(PaymentEvent.FAILED, orderId, productId);
    }

    /**
     * A failure with no order to name.
     */
    protected void notifyPayFailed() {
        notifyPayFailed(null, null);
    }

    protected void notifyCancelPay(String orderId, String productId) {
        Debug.i("AbstractPaymentManager", "notify Cancel Pay , orderId = " + orderId);
        trackOrder("CANCEL_PAY", orderId);
        dispatchPaymentEvent(PaymentEvent.CANCEL, orderId, productId);
    }

    protected void notifyPayProcessing(String orderId, String productId) {
        Debug.i("AbstractPaymentManager", "notify Pay Processing , orderId = " + orderId);
        dispatchPaymentEvent(PaymentEvent.PROCESSING, orderId, productId);
    }

    /**
     * The server refused the login token; no order was made.
     */
    protected void notifyUserTokenUnavailable() {
        Debug.i("AbstractPaymentManager", "notify User Token Unavailable");
        dispatchPaymentEvent(PaymentEvent.USER_TOKEN_UNAVAILABLE, null, null);
    }

    private void trackOrder(String name, String orderId) {
        TivicloudController.getInstance().getTrackManager().trackEvent(
                new TrackManager.TrackEvent(name)
                        .addParam("orderId", orderId)
        );
    }

    private void dispatchPaymentEvent(int result, String orderId, String productId) {
        TivicloudController.getInstance().getEventManager().dispatchEvent(new PaymentEvent(result, orderId, productId));
    }
}
