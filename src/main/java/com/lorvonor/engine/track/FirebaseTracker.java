/*
 * Turns the app's tracking events into Firebase Analytics events. The constructor pairs each ga_
 * key with a Firebase parameter name and obtains the FirebaseAnalytics instance. trackEvent then
 * switches on the event name and fills a fresh Bundle from several sources: the active user
 * session, the platform's app and channel ids, the event's own params and, for order events, an
 * Order loaded from ObjectPrefs by the event's orderId. It then logs the Bundle under one or more
 * event names. The four payment-failure cases share reportPayFailed, which adds a numeric reason
 * code. trackPayReached and trackRetention are overrides that log small bundles built from the
 * active user.
 */
package com.lorvonor.engine.track;

import android.os.Bundle;

import app.TivicloudController;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.entity.Order;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.utils.Debug;

import app.security.ObjectPrefs;

import java.util.Map;

public class FirebaseTracker extends AdTracker {

    private static final String TAG = "FirebaseTracker";

    /**
     * Set in the constructor and used by every handler, both to log events and to set the Firebase
     * user id.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseTracker(Map<String, String> params) {
        super(params);

        TrackLogger.logInit(TAG, params);

        // Pairs each ga_ key that the handlers later pass to getEventParam with a Firebase-side
        // parameter name. For example, ga_content_id is paired with item_id and ga_revenue with
        // _valueToSum.
        setEventParam("ga_price", "price");
        setEventParam("ga_revenue", "_valueToSum");
        setEventParam("ga_content_type", "content_type");
        setEventParam("ga_content_id", "item_id");
        setEventParam("ga_currency", "currency");
        setEventParam("ga_quantity", "quantity");
        setEventParam("ga_order_id", "gfb_order_id");
        setEventParam("ga_user_id", "gfb_user_id");
        setEventParam("ga_tp_name", "gfb_tp_name");
        setEventParam("ga_pay_way", "gfb_pay_way");
        setEventParam("ga_app_id", "gfb_app_id");
        setEventParam("ga_channel_id", "gfb_channel_id");
        setEventParam("ga_game_server_id", "gfb_game_server_id");
        setEventParam("ga_game_server_name", "gfb_game_server_name");
        setEventParam("ga_game_user_id", "gfb_game_user_id");
        setEventParam("ga_game_user_name", "gfb_game_user_name");
        setEventParam("ga_created_at", "gfb_created_at");
        setEventParam("ga_updated_at", "gfb_updated_at");
        setEventParam("ga_created_date", "gfb_created_date");
        setEventParam("ga_updated_date", "gfb_updated_date");
        setEventParam("ga_reason", "gfb_reason");

        setEventParam("ga_complete_registration_method", "gfb_complete_registration_method");
        setEventParam("ga_payment_info_available", "gfb_payment_info_available");

        setEventParam("ga_game_user_level","gfb_game_user_level");
        setEventParam("ga_game_user_vip_level","gfb_game_user_vip_level");
        setEventParam("ga_game_role_created_at","gfb_game_role_created_at");

        // Takes the context from the controller's active context; all logEvent and setUserId calls
        // below go through the instance obtained here.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(TivicloudController.getInstance().getActiveContext());
        }
    }

    /**
     * Logs an event whose name getPayReachedTagFire derives from reached. The bundle holds only
     * the active user's id under a fixed gfb_user_id key, so nothing from order goes out.
     */
    @Override
    void trackPayReached(double reached, Order order) {
        Bundle bundle = new Bundle();
        bundle.putString("gfb_user_id", TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());

        mFirebaseAnalytics.logEvent(getPayReachedTagFire(reached), bundle);
        TrackLogger.logBundle(TAG, getPayReachedTag(reached), bundle);
    }

    /**
     * Logs an event whose name getRetentionTagFire derives from days. The bundle holds the active
     * user's id and third-party name, looked up through getEventParam. The same name is passed to
     * TrackLogger.
     */
    @Override
    void trackRetention(int days, TrackManager.TrackEvent event) {
        Bundle bundle = new Bundle();
        bundle.putString(getEventParam("ga_user_id"), TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
        bundle.putString(getEventParam("ga_tp_name"), TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName());

        mFirebaseAnalytics.logEvent(getRetentionTagFire(days), bundle);

        TrackLogger.logBundle(TAG, getRetentionTagFire(days), bundle);
    }

    /**
     * Builds one fresh Bundle per call and logs one or more Firebase events chosen by the event
     * name. Any exception thrown while filling or logging is handed to TrackLogger.logError and is
     * not rethrown, so a manager looping over trackers still reaches the next one.
     */
    @Override
    public void trackEvent(TrackManager.TrackEvent event) {

        TrackLogger.logIncoming(TAG, event);

        try {

            Bundle bundle = new Bundle();

            // The order is loaded only when the event carries an orderId; otherwise it stays null.
            // With a null order, CREATE_ORDER, FINISH_ORDER and the reportPayFailed cases all log
            // nothing.
            Order order = null;
            if (event.getParam("orderId") != null) {
                order = (Order) ObjectPrefs.getObject(TivicloudController.getInstance().getAppContext(), event.getParam("orderId"));
            }

            switch (event.getName()) {
                // Listed with no body so the event is ignored rather than reaching default, which
                // would forward it to Firebase under its own name.
                case "VERIFIED_ORDER":
                    break;
                case "CREATE_ORDER":
                    if (order == null) {
                        break;
                    }
                    // Fields come from the stored order, the active user and the platform
                    // instance. ga_payment_info_available is always 1 for this event.
                    bundle.putString(getEventParam("ga_user_id"), TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
                    bundle.putString(getEventParam("ga_tp_name"), TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName());
                    // The amount is turned into a string by concatenation. Quantity and the
                    // created and updated times go in as ints.
                    bundle.putString(getEventParam("ga_price"), order.getAmount() + "");
                    bundle.putString(getEventParam("ga_content_type"), order.getProductName());
                    bundle.putString(getEventParam("ga_content_id"), order.getProductId());
                    bundle.putString(getEventParam("ga_currency"), order.getCurrency());
                    bundle.putInt(getEventParam("ga_quantity"), order.getCount());
                    bundle.putInt(getEventParam("ga_payment_info_available"), 1);

                    bundle.putString(getEventParam("ga_pay_way"), order.getPayWay());
                    bundle.putString(getEventParam("ga_order_id"), order.getOrderId());
                    bundle.putString(getEventParam("ga_app_id"), TivicloudPlatform.getInstance().getAppID());
                    bundle.putString(getEventParam("ga_channel_id"), TivicloudPlatform.getInstance().getChannel());
                    bundle.putString(getEventParam("ga_game_server_id"), order.getServerId());
                    bundle.putString(getEventParam("ga_game_server_name"), order.getServerName());
                    bundle.putString(getEventParam("ga_game_user_id"), order.getGameUserId());
                    bundle.putString(getEventParam("ga_game_user_name"), order.getGameUsername());
                    bundle.putInt(getEventParam("ga_created_at"), order.getCreatedAt());
                    bundle.putString(getEventParam("ga_created_date"), order.getCreatedDate());
                    bundle.putInt(getEventParam("ga_updated_at"), order.getUpdatedAt());
                    bundle.putString(getEventParam("ga_updated_date"), order.getUpdatedDate());
                    mFirebaseAnalytics.logEvent("fireb_mobile_initiated_checkout", bundle);
                    TrackLogger.logBundle(TAG, "fireb_mobile_initiated_checkout", bundle);
                    break;
                // No order was made, so product and game fields come from the event params.
                // Quantity goes out as a string, not an int. Reason 1 marks this case, and reasons
                // 2 to 5 come from reportPayFailed.
                case "CREATE_ORDER_FAILED":
                    bundle.putString(getEventParam("ga_user_id"), TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
                    bundle.putString(getEventParam("ga_tp_name"), TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName());
                    // The price slot is filled from the event's ga_revenue param, not from a
                    // ga_price param.
                    bundle.putString(getEventParam("ga_price"), event.getParam("ga_revenue"));
                    bundle.putString(getEventParam("ga_content_type"), event.getParam("ga_content_type"));
                    bundle.putString(getEventParam("ga_content_id"), event.getParam("ga_content_id"));
                    bundle.putString(getEventParam("ga_currency"), event.getParam("ga_currency"));
                    bundle.putString(getEventParam("ga_quantity"), event.getParam("ga_quantity"));
                    bundle.putInt(getEventParam("ga_payment_info_available"), 1);
                    bundle.putString(getEventParam("ga_app_id"), TivicloudPlatform.getAppID());
                    bundle.putString(getEventParam("ga_channel_id"), TivicloudPlatform.getChannelID());
                    bundle.putString(getEventParam("ga_game_server_id"), event.getParam("ga_game_server_id"));
                    bundle.putString(getEventParam("ga_game_server_name"), event.getParam("ga_game_server_name"));
                    bundle.putString(getEventParam("ga_game_user_id"), event.getParam("ga_game_user_id"));
                    bundle.putString(getEventParam("ga_game_user_name"), event.getParam("ga_game_user_name"));
                    bundle.putInt(getEventParam("ga_reason"), 1);
                    mFirebaseAnalytics.logEvent("ggproject_purchase_failed", bundle);
                    TrackLogger.logBundle(TAG, "ga_purchase_failed", bundle);
                    break;
                // Each payment-failure event maps to its own reason code: cancel 2, pay failure 3,
                // update failure 4, check failure 5. All of them go out under the one event name
                // that reportPayFailed uses.
                case "CANCEL_PAY":
                    reportPayFailed(bundle, order, 2);
                    break;
                case "PAY_FAILED":
                    reportPayFailed(bundle, order, 3);
                    break;
                case "UPDATE_FAILED":
                    reportPayFailed(bundle, order, 4);
                    break;
                case "CHECK_FAILED":
                    reportPayFailed(bundle, order, 5);
                    break;
                // The level, VIP level and role creation time are copied through as strings. This
                // bundle is logged only under the names that ga_game_type selects below, and it is
                // not passed to TrackLogger.
                case "UPDATE_GAME_USER_INFO":
                    bundle.putString(getEventParam("ga_user_id"), TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
                    bundle.putString(getEventParam("ga_tp_name"), TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName());
                    bundle.putString(getEventParam("ga_app_id"), TivicloudPlatform.getAppID());
                    bundle.putString(getEventParam("ga_channel_id"), TivicloudPlatform.getChannelID());
                    bundle.putString(getEventParam("ga_game_server_id"), event.getParam("ga_game_server_id"));
                    bundle.putString(getEventParam("ga_game_server_name"), event.getParam("ga_game_server_name"));
                    bundle.putString(getEventParam("ga_game_user_id"), event.getParam("ga_game_user_id"));
                    bundle.putString(getEventParam("ga_game_user_name"), event.getParam("ga_game_user_name"));
                    bundle.putString(getEventParam("ga_game_role_created_at"), event.getParam("ga_game_role_created_at"));

                    bundle.putString(getEventParam("ga_game_user_level"), event.getParam("ga_game_user_level"));
                    bundle.putString(getEventParam("ga_game_user_vip_level"), event.getParam("ga_game_user_vip_level"));

                    // Only these five levels produce a milestone event, and the match is plain
                    // string equality. So a level of 20 logs LevelUp_20, while 15 or 020 logs
                    // nothing.
                    String[] numLevel = new String[]{"5","10","20","30","50"};
                    // ga_game_type has to be present, because calling equals on a null param
                    // throws. The catch at the end of the method then logs the error, and no game
                    // event is sent.
                    if(event.getParam("ga_game_type").equals("LevelUp")) {
                        for (int k = 0; k < 5; k++) {
                            String level = numLevel[k];
                            if (event.getParam("ga_game_user_level").equals(level)) {
                                mFirebaseAnalytics.logEvent("LevelUp_"+level, bundle);
                            }
                        }
                    }
                    // The three type checks are independent of each other. A type other than
                    // LevelUp, CreateRole or EnterServer builds the bundle but logs nothing.
                    if(event.getParam("ga_game_type").equals("CreateRole")){
                        mFirebaseAnalytics.logEvent("CreateRole", bundle);
                    }
                    if(event.getParam("ga_game_type").equals("EnterServer")){
                        mFirebaseAnalytics.logEvent("EnterServer", bundle);
                    }

                    break;
                // Sets the Firebase user id and logs gfb_login with tpName exactly as given, with
                // no default. It then passes the event to reportRetentionEvent. The plain LOGIN
                // case below fills in a default name and does not report retention.
                case "LOGIN_TP":
                    mFirebaseAnalytics.setUserId(event.getParam("userId"));
                    bundle.putString("gfb_user_id", event.getParam("userId"));
                    bundle.putString("gfb_tp_name", event.getParam("tpName"));
                    mFirebaseAnalytics.logEvent("gfb_login", bundle);

                    TrackLogger.logBundle(TAG, "gfb_login", bundle);

                    reportRetentionEvent(event);
                    break;
                case "LOGIN":

                    // A missing tpName falls back to a fixed platform name, as it also does in
                    // OPEN and REGISTER.
                    String tpName = event.getParam("tpName") == null ? "Tivicloud" : event.getParam("tpName");

                    mFirebaseAnalytics.setUserId(event.getParam("userId"));

                    bundle.putString("gfb_user_id", event.getParam("userId"));
                    bundle.putString("gfb_tp_name", tpName);
                    mFirebaseAnalytics.logEvent("gfb_login", bundle);

                    TrackLogger.logBundle(TAG, "gfb_login", bundle);

                    break;
                // The braces give oTpName its own scope inside the switch. This case sets the user
                // id before logging gfb_app_opened.
                case "OPEN": {

                    String oTpName = event.getParam("tpName") == null ? "Tivicloud" : event.getParam("tpName");

                    bundle.putString("gfb_user_id", event.getParam("userId"));
                    bundle.putString("gfb_tp_name", oTpName);

                    mFirebaseAnalytics.setUserId(event.getParam("userId"));
                    mFirebaseAnalytics.logEvent("gfb_app_opened", bundle);
                    TrackLogger.logBundle(TAG, "gfb_app_opened", bundle);
                }
                break;
                case "REGISTER": {

                    String rTpName = event.getParam("tpName") == null ? "Tivicloud" : event.getParam("tpName");

                    bundle.putString("gfb_user_id", event.getParam("userId"));
                    bundle.putString("gfb_tp_name", rTpName);
                    // The registration method is the same third-party name that goes into
                    // gfb_tp_name.
                    bundle.putString("gfb_complete_registration_method", rTpName);

                    mFirebaseAnalytics.setUserId(event.getParam("userId"));
                    mFirebaseAnalytics.logEvent("gfb_complete_registration", bundle);
                    TrackLogger.logBundle(TAG, "gfb_complete_registration", bundle);
                }
                break;
                // A missing order ends trackEvent here with only a debug log, so none of the
                // purchase events below are sent.
                case "FINISH_ORDER":
                    if (order == null) {
                        Debug.e(" FB FINISH_ORDERR  order == null");
                        return;
                    }
                    // Unlike the other order events, this one mixes fixed gfb_ keys and
                    // item_category with names from getEventParam. It also puts the order id under
                    // e_id.
                    bundle.putString("gfb_user_id", TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
                    bundle.putString("gfb_tp_name", TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName());
                    bundle.putString("gfb_revenue", order.getAmount() + "");
                    bundle.putString("item_category", order.getProductName());
                    bundle.putString("gfb_content_id", order.getProductId());
                    bundle.putString("gfb_currency", order.getCurrency());
                    bundle.putInt("gfb_quantity", order.getCount());
                    bundle.putString(getEventParam("ga_pay_way"), order.getPayWay());
                    bundle.putString("e_id", order.getOrderId());
                    bundle.putString(getEventParam("ga_app_id"), TivicloudPlatform.getAppID());
                    bundle.putString(getEventParam("ga_channel_id"), TivicloudPlatform.getChannelID());
                    bundle.putString(getEventParam("ga_game_server_id"), order.getServerId());
                    bundle.putString(getEventParam("ga_game_server_name"), order.getServerName());
                    bundle.putString(getEventParam("ga_game_user_id"), order.getGameUserId());
                    bundle.putString(getEventParam("ga_game_user_name"), order.getGameUsername());
                    bundle.putInt(getEventParam("ga_created_at"), order.getCreatedAt());
                    bundle.putString(getEventParam("ga_created_date"), order.getCreatedDate());
                    bundle.putInt(getEventParam("ga_updated_at"), order.getUpdatedAt());
                    bundle.putString(getEventParam("ga_updated_date"), order.getUpdatedDate());

                    //send the event
                    mFirebaseAnalytics.logEvent("gfb_purchase", bundle);

                    TrackLogger.logBundle(TAG, "gfb_purchase", bundle);

                    // update the reached
                    reportPayReachedEvent(order);

                    // getPaySum is read after reportPayReachedEvent has run. For example, an
                    // amount of 4.99 with a pay sum of 0 sends gfb_first_purchase, while a pay sum
                    // of 10 skips it. The first-purchase event and every event after it go out
                    // without gfb_revenue.
                    if((order.getPaySum() == 0) && (order.getAmount() > 0)) {
                        //first Purchase
                        bundle.remove("gfb_revenue");
                        mFirebaseAnalytics.logEvent("gfb_first_purchase", bundle);
                    }

                    //积累次数回传：累计充值
                    bundle.remove("gfb_revenue");
                    // This event fires on every finished order. The item event after it encodes
                    // the amount in hundredths, rounded; for example, an amount of 4.99 gives
                    // gfb_purchase_item_499.
                    mFirebaseAnalytics.logEvent("gfb_purchase_double", bundle);

                    //充值金额单价回传：根据充值金额区分
                    mFirebaseAnalytics.logEvent("gfb_purchase_item_"+ Math.round(order.getAmount()*100), bundle);

                    break;
                default: {
                    // any other event is forwarded with its own name and params
                    Map<String, String> params = event.getParams();
                    // Each value is put as a string under its original key, with no getEventParam
                    // mapping. The Firebase event therefore carries the TrackEvent's own name and
                    // keys.
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                    mFirebaseAnalytics.logEvent(event.getName(), bundle);
                }
                break;
            }

        } catch (Exception e) {
            TrackLogger.logError(TAG,"trackEvent",e);
        }


    }

    /**
     * Shared by the four payment-failure cases. It fills the same order, user and platform fields
     * as CREATE_ORDER into the empty bundle that trackEvent created, adds the reason, and logs
     * ggproject_purchase_failed. A null order returns before anything is added or logged.
     */
    private void reportPayFailed(Bundle bundle, Order order, int reason) {
        if (order == null) {
            return;
        }
        bundle.putString(getEventParam("ga_user_id"), TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
        bundle.putString(getEventParam("ga_tp_name"), TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName());
        bundle.putString(getEventParam("ga_price"), order.getAmount() + "");
        bundle.putString(getEventParam("ga_content_type"), order.getProductName());
        bundle.putString(getEventParam("ga_content_id"), order.getProductId());
        bundle.putString(getEventParam("ga_currency"), order.getCurrency());
        bundle.putInt(getEventParam("ga_quantity"), order.getCount());
        bundle.putInt(getEventParam("ga_payment_info_available"), 1);
        bundle.putString(getEventParam("ga_pay_way"), order.getPayWay());
        bundle.putString(getEventParam("ga_order_id"), order.getOrderId());
        bundle.putString(getEventParam("ga_app_id"), TivicloudPlatform.getInstance().getAppID());
        bundle.putString(getEventParam("ga_channel_id"), TivicloudPlatform.getInstance().getChannel());
        bundle.putString(getEventParam("ga_game_server_id"), order.getServerId());
        bundle.putString(getEventParam("ga_game_server_name"), order.getServerName());
        bundle.putString(getEventParam("ga_game_user_id"), order.getGameUserId());
        bundle.putString(getEventParam("ga_game_user_name"), order.getGameUsername());
        bundle.putInt(getEventParam("ga_created_at"), order.getCreatedAt());
        bundle.putString(getEventParam("ga_created_date"), order.getCreatedDate());
        bundle.putInt(getEventParam("ga_updated_at"), order.getUpdatedAt());
        bundle.putString(getEventParam("ga_updated_date"), order.getUpdatedDate());
        bundle.putInt(getEventParam("ga_reason"), reason);
        mFirebaseAnalytics.logEvent("ggproject_purchase_failed", bundle);
        TrackLogger.logBundle(TAG, "ggproject_purchase_failed", bundle);
    }
}
