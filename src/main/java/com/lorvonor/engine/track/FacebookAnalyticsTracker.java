/*
 * Turns tracking events into Facebook App Events through one AppEventsLogger. The constructor maps
 * generic "ga_" param names to Facebook keys through setEventParam, and getEventParam later
 * resolves every name used when a Bundle is filled. trackEvent loads the stored Order when the
 * event has an "orderId", then picks a case by action. Each case fills a Bundle from the order,
 * the active user session, platform ids or the event's own params, logs it to Facebook and mirrors
 * it to TrackLogger. Completed purchases also go to reportPayReachedEvent and third-party logins
 * to reportRetentionEvent, while trackPayReached and trackRetention log events named by
 * getPayReachedTag and getRetentionTag.
 */
package com.lorvonor.engine.track;

import android.os.Bundle;

import app.TivicloudController;
import app.security.ObjectPrefs;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.entity.Order;
import com.lorvonor.manager.TrackManager;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class FacebookAnalyticsTracker extends AdTracker {
    private static final String TAG = "FacebookAnalytics";

    public FacebookAnalyticsTracker(Map<String, String> data) {
        super(data);

        TrackLogger.logInit(TAG, data);

        // Each call registers the key that getEventParam returns for a "ga_" name; names not
        // registered here, such as ga_user_id or ga_order_id's siblings ga_pay_way and ga_reason,
        // resolve to whatever the base class holds for them.
        setEventParam("ga_price", "af_price");
        setEventParam("ga_revenue", "_valueToSum");
        setEventParam("ga_content_type", "fb_content_type");
        setEventParam("ga_content_id", "fb_content_id");
        setEventParam("ga_currency", "fb_currency");
        setEventParam("ga_quantity", "fb_num_items");
        setEventParam("ga_order_id", "fb_order_id");
        setEventParam("ga_payment_info_available", "fb_payment_info_available");
        setEventParam("ga_complete_registration_method", "fb_registration_method");

        // Debug mode plus the APP_EVENTS logging behavior make the Facebook SDK print the app
        // events it sends.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        // Field initializers run after super() and before this body, so logger is still null here
        // and one logger is created per tracker, bound to the controller's active context.
        if (logger == null) logger = AppEventsLogger.newLogger(TivicloudController.getInstance().getActiveContext());
    }

    /**
     * Shared by every logging method below, so none of them may run before the constructor has set
     * it.
     */
    private AppEventsLogger logger = null;

    /**
     * Fills the same purchase fields as CREATE_ORDER plus a reason code, then logs
     * ga_purchase_failed. The callers pass 2 for CANCEL_PAY, 3 for PAY_FAILED, 4 for UPDATE_FAILED
     * and 5 for CHECK_FAILED, and CREATE_ORDER_FAILED uses 1. A null order returns without logging
     * anything.
     */
    private void reportPayFailed(Bundle bundle, Order order, int reason) {
        if (order == null) return;
        bundle.putString(getEventParam("ga_user_id"), TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
        bundle.putString(getEventParam("ga_tp_name"), TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName());
        // String concatenation renders the double amount, so 4.99 becomes "4.99" and 5 becomes
        // "5.0".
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

        logger.logEvent("ga_purchase_failed", bundle);
        TrackLogger.logBundle(TAG, "ga_purchase_failed", bundle);
    }

    @Override
    public void trackEvent(TrackManager.TrackEvent event) {
        TrackLogger.logIncoming(TAG, event);
        try {
            Bundle bundle = new Bundle();

            // The order stays null when the event has no "orderId", so order-free actions such as
            // LOGIN still reach their case.
            Order order = null;
            if (event.getParam("orderId") != null)
                order = (Order) ObjectPrefs.getObject(TivicloudController.getInstance().getAppContext(), event.getParam("orderId"));
            String action = event.getAction();
            switch (action) {

                case "FINISH_ORDER": {
                    // A purchase without a stored order is dropped silently, with nothing logged.
                    if (order == null) return;

                    bundle.putString(getEventParam("ga_user_id"), TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
                    bundle.putString(getEventParam("ga_tp_name"), TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName());
                    // Through the constructor's mapping this key is "_valueToSum", which holds the
                    // amount as a string.
                    bundle.putString(getEventParam("ga_revenue"), order.getAmount() + "");
                    bundle.putString(getEventParam("ga_content_type"), order.getProductName());
                    bundle.putString(getEventParam("ga_content_id"), order.getProductId());
                    bundle.putString(getEventParam("ga_currency"), order.getCurrency());
                    bundle.putInt(getEventParam("ga_quantity"), order.getCount());

                    bundle.putString(getEventParam("ga_pay_way"), order.getPayWay());
                    bundle.putString(getEventParam("ga_order_id"), order.getOrderId());
                    bundle.putString(getEventParam("ga_app_id"), TivicloudPlatform.getAppID());
                    bundle.putString(getEventParam("ga_channel_id"), TivicloudPlatform.getChannelID());

                    bundle.putString(getEventParam("ga_channel_id"), TivicloudPlatform.getChannelID());
                    bundle.putString(getEventParam("ga_game_server_id"), order.getServerId());
                    bundle.putString(getEventParam("ga_game_server_name"), order.getServerName());
                    bundle.putString(getEventParam("ga_game_user_id"), order.getGameUserId());
                    bundle.putString(getEventParam("ga_game_user_name"), order.getGameUsername());
                    bundle.putInt(getEventParam("ga_created_at"), order.getCreatedAt());
                    bundle.putString(getEventParam("ga_created_date"), order.getCreatedDate());
                    bundle.putInt(getEventParam("ga_updated_at"), order.getUpdatedAt());
                    bundle.putString(getEventParam("ga_updated_date"), order.getUpdatedDate());

                    // BigDecimal(double) keeps the exact binary value of the amount, and
                    // Currency.getInstance throws for a code that is not ISO 4217. That exception
                    // lands in the catch below and skips every purchase event after this line.
                    logger.logPurchase(new BigDecimal(order.getAmount()), Currency.getInstance(order.getCurrency()), bundle);

                    TrackLogger.logBundle(TAG, "fb_mobile_purchase", bundle);

                    // The base class decides from the order whether a pay-reached event follows.
                    reportPayReachedEvent(order);

                    // A first purchase is one with no earlier paid sum and a positive amount. The
                    // revenue key is removed first, so this event carries no value to sum and the
                    // bundle keeps that removal for the events below.
                    if (order.getPaySum() == 0 && order.getAmount() > 0) {
                        bundle.remove(getEventParam("ga_revenue"));
                        logger.logEvent("ga_first_purchase", bundle);
                    }

                    // Removing an absent key does nothing, so this holds whether or not the
                    // first-purchase branch ran, and both events below go out without the revenue
                    // key.
                    bundle.remove(getEventParam("ga_revenue"));
                    logger.logEvent("fb_mobile_purchase_double", bundle);

                    // The event name holds the amount in hundredths, rounded, so 4.99 gives
                    // fb_mobile_purchase_499.
                    logger.logEvent("fb_mobile_purchase_" + Math.round(100 * order.getAmount()), bundle);

                    break;
                }
                case "CREATE_ORDER": {
                    if (order == null) return;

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

                    // Unlike FINISH_ORDER, this passes the amount as the event's value to sum and
                    // puts it under the price key instead of the revenue key.
                    logger.logEvent("fb_mobile_initiated_checkout", order.getAmount(), bundle);

                    TrackLogger.logBundle(TAG, "fb_mobile_initiated_checkout", bundle);

                    break;
                }
                case "CREATE_ORDER_FAILED": {
                    // No order was made, so every field below comes from the event's own params.
                    bundle.putString(getEventParam("ga_user_id"), TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
                    bundle.putString(getEventParam("ga_tp_name"), TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName());
                    // The price comes from the event's "ga_revenue" param, and every value stays
                    // the raw param string.
                    bundle.putString(getEventParam("ga_price"), event.getParam("ga_revenue"));
                    bundle.putString(getEventParam("ga_content_type"), event.getParam("ga_content_type"));
                    bundle.putString(getEventParam("ga_content_id"), event.getParam("ga_content_id"));
                    bundle.putString(getEventParam("ga_currency"), event.getParam("ga_currency"));
                    // Quantity goes in as a string here, where the order-based cases put an int.
                    bundle.putString(getEventParam("ga_quantity"), event.getParam("ga_quantity"));
                    bundle.putInt(getEventParam("ga_payment_info_available"), 1);

                    bundle.putString(getEventParam("ga_app_id"), TivicloudPlatform.getAppID());
                    bundle.putString(getEventParam("ga_channel_id"), TivicloudPlatform.getChannelID());
                    bundle.putString(getEventParam("ga_game_server_id"), event.getParam("ga_game_server_id"));
                    bundle.putString(getEventParam("ga_game_server_name"), event.getParam("ga_game_server_name"));
                    bundle.putString(getEventParam("ga_game_user_id"), event.getParam("ga_game_user_id"));
                    bundle.putString(getEventParam("ga_game_user_name"), event.getParam("ga_game_user_name"));

                    // Reason code 1 marks a failure before any order existed.
                    bundle.putInt(getEventParam("ga_reason"), 1);
                    logger.logEvent("ga_purchase_failed", bundle);

                    TrackLogger.logBundle(TAG, "ga_purchase_failed", bundle);

                    break;
                }
                case "REGISTER": {
                    // A missing "tpName" param defaults to "Tivicloud", and that name also fills
                    // the registration-method key.
                    String tpName = event.getParam("tpName") == null ? "Tivicloud" : event.getParam("tpName");

                    // These two keys are put exactly as written, without going through
                    // getEventParam.
                    bundle.putString("ga_user_id", event.getParam("userId"));
                    bundle.putString("ga_tp_name", tpName);
                    bundle.putString(getEventParam("ga_complete_registration_method"), tpName);
                    // setUserID is static on AppEventsLogger, so the id applies to all later
                    // events from this app, not just this one.
                    AppEventsLogger.setUserID(event.getParam("userId"));
                    logger.logEvent("fb_mobile_complete_registration", bundle);
                    TrackLogger.logBundle(TAG, "fb_mobile_complete_registration", bundle);
                    break;
                }
                case "LOGIN": {
                    String tpName = event.getParam("tpName") == null ? "Tivicloud" : event.getParam("tpName");

                    AppEventsLogger.setUserID(event.getParam("userId"));
                    bundle.putString(getEventParam("ga_user_id"), event.getParam("userId"));
                    bundle.putString(getEventParam("ga_tp_name"), tpName);
                    logger.logEvent("ga_login", bundle);
                    TrackLogger.logBundle(TAG, "ga_login", bundle);

                    break;
                }
                case "VERIFIED_ORDER": {

                    break;
                }
                // Unlike LOGIN, there is no default third-party name here, so a missing "tpName"
                // is stored as null.
                case "LOGIN_TP": {
                    AppEventsLogger.setUserID(event.getParam("userId"));
                    bundle.putString(getEventParam("ga_user_id"), event.getParam("userId"));
                    bundle.putString(getEventParam("ga_tp_name"), event.getParam("tpName"));
                    logger.logEvent("ga_login", bundle);
                    TrackLogger.logBundle(TAG, "ga_login", bundle);

                    // This login also goes to the base class's retention handling, which LOGIN and
                    // REGISTER do not.
                    reportRetentionEvent(event);

                    break;
                }
                case "PAY_FAILED": {
                    // Each failure case shares the bundle-filling code and differs only in the
                    // reason code.
                    reportPayFailed(bundle, order, 3);
                    break;
                }
                case "CHECK_FAILED": {
                    reportPayFailed(bundle, order, 5);
                    break;
                }
                case "UPDATE_FAILED": {
                    reportPayFailed(bundle, order, 4);
                    break;
                }
                case "CANCEL_PAY": {
                    reportPayFailed(bundle, order, 2);
                    break;
                }

                // User and platform ids come from the session and platform, while the game fields
                // and levels are copied from the event's params as strings.
                case "UPDATE_GAME_USER_INFO": {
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

                    // Level milestones that get their own event
                    String[] uplevels = new String[]{"5", "10", "20", "30", "50"};

                    // A missing "ga_game_type" or "ga_game_user_level" param throws here, and the
                    // catch then ends the method with nothing logged.
                    if (event.getParam("ga_game_type").equals("LevelUp")) {
                        for (int i = 0; i < 5; i++) {
                            String level = uplevels[i];
                            // The match is an exact string match, so level "10" logs levelup_10
                            // while "11" or "010" logs nothing.
                            if (event.getParam("ga_game_user_level").equals(level)) {
                                logger.logEvent("levelup_" + level, bundle);
                            }
                        }
                    }

                    // When the type is "EnterServer", the same bundle is logged as logingame; any
                    // other type only fills the bundle.
                    if (event.getParam("ga_game_type").equals("EnterServer")) {
                        logger.logEvent("logingame", bundle);
                    }

                    break;
                }

                default:
                    break;
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so one bad event never stops the caller from
            // tracking the next.
            TrackLogger.logError(TAG, "trackEvent", e);
        }
    }

    /**
     * Logs only the active user's id under the tag that getPayReachedTag derives from the amount;
     * the order argument is not read.
     */
    @Override
    void trackPayReached(double amount, Order order) {
        Bundle bundle = new Bundle();
        bundle.putString("ga_user_id", TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
        logger.logEvent(getPayReachedTag(amount), bundle);

        TrackLogger.logBundle(TAG, getPayReachedTag(amount), bundle);
    }

    @Override
    void trackRetention(int retention, TrackManager.TrackEvent event) {
        Bundle bundle = new Bundle();
        bundle.putString("ga_user_id", TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
        bundle.putString("ga_tp_name", TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName());
        logger.logEvent(getRetentionTag(retention), bundle);
        TrackLogger.logBundle(TAG, getRetentionTag(retention), bundle);
    }
}
