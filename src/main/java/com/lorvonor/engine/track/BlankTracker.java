/*
 * Removes the stored order named by an event's "orderId" param when the event ends that order, and
 * does nothing else for any action. It reports nothing to an analytics service. The pay-reached
 * and retention hooks are empty, and exceptions go to TrackLogger instead of the caller.
 */
package com.lorvonor.engine.track;

import app.TivicloudController;
import app.security.ObjectPrefs;
import com.lorvonor.entity.Order;
import com.lorvonor.manager.TrackManager;

import java.util.Map;

public class BlankTracker extends AdTracker {
    private static final String TAG = "BlankTracker";

    public BlankTracker(Map<String, String> data) {
        super(data);
    }

    @Override
    public void trackEvent(TrackManager.TrackEvent event) {
        TrackLogger.logIncoming(TAG, event);
        try {
            // The event's "orderId" param is the key under which ObjectPrefs holds the serialized
            // Order.
            Order order = (Order) ObjectPrefs.getObject(TivicloudController.getInstance().getAppContext(), event.getParam("orderId"));

            // When nothing is stored under that key, the method ends here before the action is
            // read, so even LOGIN or REGISTER events stop at this point.
            if (order == null) return;

            String action = event.getAction();

            // Orders that reached a final state are dropped from local storage
            switch (action) {
                case "LOGIN": {
                    break;
                }
                case "REGISTER": {
                    break;
                }
                case "CREATE_ORDER": {
                    break;
                }
                case "CREATE_ORDER_FAILED": {
                    break;
                }
                case "FINISH_ORDER": {
                    // Removal is keyed by the loaded order's own id, not by the raw event param.
                    ObjectPrefs.remove(TivicloudController.getInstance().getAppContext(), order.getOrderId());
                    break;
                }
                case "VERIFIED_ORDER": {
                    break;
                }
                case "LOGIN_TP": {
                    break;
                }
                case "PAY_FAILED": {
                    ObjectPrefs.remove(TivicloudController.getInstance().getAppContext(), order.getOrderId());
                    break;
                }
                case "CHECK_FAILED": {
                    ObjectPrefs.remove(TivicloudController.getInstance().getAppContext(), order.getOrderId());
                    break;
                }
                case "UPDATE_FAILED": {
                    ObjectPrefs.remove(TivicloudController.getInstance().getAppContext(), order.getOrderId());
                    break;
                }
                case "CANCEL_PAY": {
                    ObjectPrefs.remove(TivicloudController.getInstance().getAppContext(), order.getOrderId());
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a failed cast or a null action reaching the switch, is logged
            // and swallowed so the caller's tracking loop continues.
            TrackLogger.logError(TAG, "trackEvent", e);
        }
    }

    @Override
    void trackPayReached(double amount, Order order) {

    }

    @Override
    void trackRetention(int retention, TrackManager.TrackEvent event) {

    }
}
