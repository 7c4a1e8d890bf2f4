/*
 * Starts the in-app PayActivity for a payment and turns its result, delivered as an
 * ActivityPayResultEvent, into the success, failure, cancel or processing notifications of
 * AbstractPaymentManager. requestTivicloudPay packs the request, the active user id, the order id
 * and the screen orientation into the intent. The handler registered in the constructor maps the
 * returned result code using the TIVICLOUD_RESPONSE_RESULT constants.
 */
package com.lorvonor.engine.manager.impl;

import android.content.Context;
import android.content.Intent;

import app.TivicloudController;
import com.lorvonor.engine.manager.AbstractPaymentManager;
import com.lorvonor.entity.User;
import com.lorvonor.event.Handle;
import com.lorvonor.event.exevent.ActivityPayResultEvent;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.manager.PaymentManager;
import com.lorvonor.ui.pay.PayActivity;
import com.lorvonor.utils.Debug;

/**
 * Open classic tivicloud payment activity.
 */
public class TivicloudPaymentManagerImpl extends AbstractPaymentManager {

    private static final String TAG = "TivicloudPaymentManager";

    private static final String TIVICLOUD_PLATFORM_NAME = "tivicloud";

    private Context mContext;

    public TivicloudPaymentManagerImpl(Context context){
        mContext = context;
        // Registered once in the constructor and never unregistered here, so each instance created
        // handles every ActivityPayResultEvent dispatched afterwards.
        TivicloudController.getInstance().getEventManager().registerEventHandler(new EventHandler() {
            @Handle(ActivityPayResultEvent.class)
            private void onActivityPayResult(ActivityPayResultEvent event){
                int resultCode = event.getResultCode();
                // Codes outside the four constants fall to default; for example code 3, which no
                // constant uses, is reported as a failure.
                switch (resultCode){
                    case TivicloudPaymentManagerImpl.TIVICLOUD_RESPONSE_RESULT_OK:
                        Debug.w(TAG, "onActivityResult returns result ok.");
                        notifyPaySuccess(event.getOrderId(), event.getProductId());
                        break;
                    case TivicloudPaymentManagerImpl.TIVICLOUD_RESPONSE_RESULT_FAILED:
                        Debug.w(TAG, "onActivityResult returns result failed.");
                        notifyPayFailed(event.getOrderId(), event.getProductId());
                        break;
                    case TivicloudPaymentManagerImpl.TIVICLOUD_RESPONSE_RESULT_CANCELED:
                        Debug.w(TAG, "onActivityResult returns result cancel.");
                        notifyCancelPay(event.getOrderId(), event.getProductId());
                        break;
                    case TivicloudPaymentManagerImpl.TIVICLOUD_RESPONSE_RESULT_PROCESSING:
                        Debug.w(TAG, "onActivityResult returns result processing.");
                        notifyPayProcessing(event.getOrderId(), event.getProductId());
                        break;
                    default:
                        notifyPayFailed(event.getOrderId(), event.getProductId());
                        break;
                }
            }
        });
    }

    @Override
    protected void doPay(PaymentManager.PaymentRequest request) {

    }

    @Override
    public void notifyActivityPayResult(final int resultCode, final String orderId, final String productId) {

    }

    /**
     * Any exception while building or starting the intent, including one from the user session
     * lookup, is caught and reported as a failure for orderId with no product id; otherwise the
     * result arrives only later through the event handler.
     */
    public void requestTivicloudPay(PaymentManager.PaymentRequest request, final String orderId) {
        try {
            Intent intent = new Intent(mContext, PayActivity.class);
            User activeUser = TivicloudController.getInstance().getUserSession().getActiveUser();
            // The request is stored as an intent extra, so PaymentRequest must be a type putExtra
            // accepts, such as Serializable or Parcelable.
            intent.putExtra("request", request);
            intent.putExtra("userId", activeUser.getUserId());
            intent.putExtra("orderId", orderId);
            intent.putExtra("screen_orientation", TivicloudController.getInstance().getScreenOrientation());
            mContext.startActivity(intent);
        } catch (Exception e) {
            Debug.w(TAG, "requestTivicloudPay throws Exception " + " , orderId = " + orderId + " , notifyPayFailed");
            Debug.w(e);
            notifyPayFailed(orderId, null);
        }
    }

    /**
     * Result codes expected in ActivityPayResultEvent; 3 is not among them.
     */
    public static final int TIVICLOUD_RESPONSE_RESULT_OK = 0;

    public static final int TIVICLOUD_RESPONSE_RESULT_FAILED = 1;

    public static final int TIVICLOUD_RESPONSE_RESULT_CANCELED = 2;

    public static final int TIVICLOUD_RESPONSE_RESULT_PROCESSING = 4;
}
