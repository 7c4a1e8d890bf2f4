/*
 * Sends tracking events to AppsFlyer. The constructor remaps the generic parameter names inherited
 * from AdTracker to AppsFlyer's af_ names, then configures, initialises and starts the SDK with
 * the devKey from config. trackEvent loads the stored order named by orderId, if there is one,
 * then builds a fresh parameter map for the event name and logs one or more AppsFlyer events.
 * Login events also run the inherited retention check, and finished orders run the spend-threshold
 * check; these call back into trackRetention and trackPayReached. The payment-failure cases share
 * reportPayFailed, which adds the order details and a reason code to the same map.
 */
package com.lorvonor.engine.track;

import app.TivicloudController;
import app.security.ObjectPrefs;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.share.SessionReadyListener;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.entity.Order;
import com.lorvonor.manager.TrackManager;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerTracker extends AdTracker {
    private static final String TAG = "AppsFlyerTracker";

    /**
     * Calls super first so the name map exists before the remaps below.
     */
    public AppsFlyerTracker(Map<String, String> config) {
        super(config);
        TrackLogger.logInit(TAG, config);

        // Only these names are remapped; ga_user_id, ga_tp_name, ga_pay_way and the game and date
        // names stay as their generic ga_ keys in AppsFlyer events.
        this.setEventParam("ga_price", "af_price");
        this.setEventParam("ga_revenue", "af_revenue");
        this.setEventParam("ga_content_type", "af_content_type");
        this.setEventParam("ga_content_id", "af_content_id");
        this.setEventParam("ga_currency", "af_currency");
        this.setEventParam("ga_quantity", "af_quantity");
        this.setEventParam("ga_order_id", "af_order_id");
        this.setEventParam("ga_payment_info_available", "af_payment_info_available");
        this.setEventParam("ga_complete_registration_method", "af_registration_method");
        AppsFlyerLib.getInstance().setDebugLog(true);
        // Registered before init and start; the callback only writes a log line.
        AppsFlyerLib.getInstance().registerSessionReadyListener(new SessionReadyListener() {
            @Override
            public void onSessionReady() {
                TrackLogger.logMessage(TAG, "sdkCallback", "onSessionReady");
            }
        });
        // init comes before start, and the null second argument means no conversion listener is
        // attached.
        AppsFlyerLib.getInstance().init(config.get("devKey"), null,
                TivicloudController.getInstance().getAppContext());
        // Both callbacks only log the launch result, and a failed launch does not stop the
        // constructor.
        AppsFlyerLib.getInstance().start(new AppsFlyerRequestListener() {
            @Override
            public void onError(int i, String s) {
                TrackLogger.logMessage(TAG, "sdkCallback", "Launch failed: code=" + i + " desc=" + s);
            }

            @Override
            public void onSuccess() {
                TrackLogger.logMessage(TAG, "sdkCallback", "Launch sent successfully, got 200 response code from server");
            }
        });
    }

    @Override
    void trackPayReached(double total, Order order) {
        Map<String, Object> map = new HashMap<>();
        map.put(getEventParam("ga_user_id"),
                TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
        AppsFlyerLib.getInstance().logEvent(TivicloudController.getInstance().getAppContext(),
                getPayReachedTag(total), map);
        TrackLogger.logMap(TAG, getPayReachedTag(total), map);
    }

    @Override
    void trackRetention(int n, TrackManager.TrackEvent trackEvent) {
        // Events without tpName fall back to a fixed default name.
        String tpName = trackEvent.getParam("tpName") == null ? "Tivicloud"
                : trackEvent.getParam("tpName");

        Map<String, Object> map = new HashMap<>();
        map.put(getEventParam("ga_user_id"), trackEvent.getParam("userId"));
        map.put(getEventParam("ga_tp_name"), tpName);
        // Unlike the other events, this one is logged with the current context rather than the
        // application context.
        AppsFlyerLib.getInstance().logEvent(TivicloudController.getInstance().getCurrentContext(),
                getRetentionTag(n), map);
        TrackLogger.logMap(TAG, getRetentionTag(n), map);
    }

    @Override
    public void trackEvent(TrackManager.TrackEvent event) {
        TrackLogger.logIncoming(TAG, event);
        try {
            // A new map is made on each call, so parameters never carry over between events; the
            // failure cases hand it on to reportPayFailed.
            Map<String, Object> map = new HashMap<>();
            Order order = null;
            // order stays null when the event has no orderId, and the order cases and
            // reportPayFailed then send nothing.
            if (event.getParam("orderId") != null) {
                order = (Order) ObjectPrefs.getObject(
                        TivicloudController.getInstance().getAppContext(),
                        event.getParam("orderId"));
            }
            switch (event.getEventName()){
                case "LOGIN": {
                    String tpName = event.getParam("tpName") == null
                            ? "Tivicloud" : event.getParam("tpName");
                    // The customer user id is set before logEvent, so this login and later events
                    // carry it.
                    AppsFlyerLib.getInstance().setCustomerUserId(
                            event.getParam("userId"));
                    map.put(getEventParam("ga_user_id"), event.getParam("userId"));
                    map.put(getEventParam("ga_tp_name"), tpName);
                    AppsFlyerLib.getInstance().logEvent(
                            TivicloudController.getInstance().getAppContext(), "af_login", map);
                    // Retention needs createAt, lastLoginAt and loginAt in the event; without them
                    // it logs an error and sends nothing, while af_login has already been sent.
                    reportRetentionEvent(event);
                    TrackLogger.logMap(TAG, "af_login", map);
                }
                break;
                case "UPDATE_GAME_USER_INFO": {
                    // User and platform ids come from the active session and the platform; the
                    // game fields are copied from the event under their ga_ names.
                    map.put(getEventParam("ga_user_id"),
                            TivicloudController.getInstance().getUserSession()
                                    .getActiveUser().getUserId());
                    map.put(getEventParam("ga_tp_name"),
                            TivicloudController.getInstance().getUserSession()
                                    .getActiveUser().getThirdPlatformName());
                    map.put(getEventParam("ga_app_id"), TivicloudPlatform.getAppID());
                    map.put(getEventParam("ga_channel_id"), TivicloudPlatform.getChannelID());
                    map.put(getEventParam("ga_game_server_id"),
                            event.getParam("ga_game_server_id"));
                    map.put(getEventParam("ga_game_server_name"),
                            event.getParam("ga_game_server_name"));
                    map.put(getEventParam("ga_game_user_id"),
                            event.getParam("ga_game_user_id"));
                    map.put(getEventParam("ga_game_user_name"),
                            event.getParam("ga_game_user_name"));
                    map.put(getEventParam("ga_game_role_created_at"),
                            event.getParam("ga_game_role_created_at"));
                    map.put(getEventParam("ga_game_user_level"),
                            event.getParam("ga_game_user_level"));
                    map.put(getEventParam("ga_game_user_vip_level"),
                            event.getParam("ga_game_user_vip_level"));
                    // Only exact string matches fire: level 10 sends levelup_10, while level 12
                    // sends nothing.
                    String[] levels = {"5", "10", "15", "30", "50"};
                    // A missing ga_game_type, or a missing ga_game_user_level on a LevelUp event,
                    // throws and is caught by the outer handler, so this case sends no event.
                    if (event.getParam("ga_game_type").equals("LevelUp")) {
                        for (int i = 0; i < levels.length; i++) {
                            String level = levels[i];
                            if (event.getParam("ga_game_user_level").equals(level)) {
                                AppsFlyerLib.getInstance().logEvent(
                                        TivicloudController.getInstance().getAppContext(),
                                        "levelup_" + level, map);
                            }
                        }
                    }
                    // The two types are checked separately, and a type matching neither sends no
                    // event.
                    if (event.getParam("ga_game_type").equals("EnterServer")) {
                        AppsFlyerLib.getInstance().logEvent(
                                TivicloudController.getInstance().getAppContext(),
                                "logingame", map);
                    }
                }
                break;
                case "REGISTER": {
                    String tpName = event.getParam("tpName") == null
                            ? "Tivicloud" : event.getParam("tpName");
                    // REGISTER uses the same default name as LOGIN but neither sets the customer
                    // user id nor checks retention.
                    map.put(getEventParam("ga_user_id"), event.getParam("userId"));
                    map.put(getEventParam("ga_tp_name"), tpName);
                    // The registration method is the platform the user signed up with.
                    map.put(getEventParam("ga_complete_registration_method"), tpName);
                    AppsFlyerLib.getInstance().logEvent(
                            TivicloudController.getInstance().getAppContext(),
                            "af_complete_registration", map);
                    TrackLogger.logMap(TAG, "af_complete_registration", map);
                }
                break;
                case "CREATE_ORDER": {
                    // Nothing is sent for an order that could not be loaded; break leaves the
                    // switch.
                    if (order == null)
                        break;

                    map.put(getEventParam("ga_user_id"),
                            TivicloudController.getInstance().getUserSession()
                                    .getActiveUser().getUserId());
                    map.put(getEventParam("ga_tp_name"),
                            TivicloudController.getInstance().getUserSession()
                                    .getActiveUser().getThirdPlatformName());
                    // The price is the order amount, and payment info is always reported as
                    // available.
                    map.put(getEventParam("ga_price"), order.getAmount());
                    map.put(getEventParam("ga_content_type"), order.getProductName());
                    map.put(getEventParam("ga_content_id"), order.getProductId());
                    map.put(getEventParam("ga_currency"), order.getCurrency());
                    map.put(getEventParam("ga_quantity"), order.getCount());
                    map.put(getEventParam("ga_payment_info_available"), true);
                    map.put(getEventParam("ga_pay_way"), order.getPayWay());
                    map.put(getEventParam("ga_order_id"), order.getOrderId());
                    map.put(getEventParam("ga_app_id"), TivicloudPlatform.getAppID());
                    map.put(getEventParam("ga_channel_id"), TivicloudPlatform.getChannelID());
                    map.put(getEventParam("ga_game_server_id"), order.getServerId());
                    map.put(getEventParam("ga_game_server_name"), order.getServerName());
                    map.put(getEventParam("ga_game_user_id"), order.getGameUserId());
                    map.put(getEventParam("ga_game_user_name"), order.getGameUsername());
                    map.put(getEventParam("ga_created_at"), order.getCreatedAt());
                    map.put(getEventParam("ga_created_date"), order.getCreatedDate());
                    map.put(getEventParam("ga_updated_at"), order.getUpdatedAt());
                    map.put(getEventParam("ga_updated_date"), order.getUpdatedDate());
                    AppsFlyerLib.getInstance().logEvent(
                            TivicloudController.getInstance().getAppContext(),
                            "af_initiated_checkout", map);
                    TrackLogger.logMap(TAG, "af_initiated_checkout", map);
                }
                break;
                // Unlike LOGIN, tpName has no default here, so a missing value is put as null;
                // retention is checked after the log entry rather than before it.
                case "LOGIN_TP": {
                    AppsFlyerLib.getInstance().setCustomerUserId(
                            event.getParam("userId"));
                    map.put(getEventParam("ga_user_id"), event.getParam("userId"));
                    map.put(getEventParam("ga_tp_name"),
                            event.getParam("tpName"));
                    AppsFlyerLib.getInstance().logEvent(
                            TivicloudController.getInstance().getAppContext(), "af_login", map);
                    TrackLogger.logMap(TAG, "af_login", map);
                    reportRetentionEvent(event);
                }
                break;
                case "FINISH_ORDER": {
                    if (order == null)
                        break;

                    // These three keys are written as literals: the user id goes under
                    // af_customer_user_id instead of ga_user_id, while ga_tp_name and af_revenue
                    // match what getEventParam gives for those names, which the removals below
                    // rely on.
                    map.put("af_customer_user_id",
                            TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
                    map.put("ga_tp_name",
                            TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName());
                    map.put("af_revenue", order.getAmount());
                    map.put(getEventParam("ga_content_type"), order.getProductName());
                    map.put(getEventParam("ga_content_id"), order.getProductId());
                    map.put(getEventParam("ga_currency"), order.getCurrency());
                    map.put(getEventParam("ga_quantity"), order.getCount());
                    map.put(getEventParam("ga_pay_way"), order.getPayWay());
                    map.put(getEventParam("ga_order_id"), order.getOrderId());

                    map.put(getEventParam("ga_app_id"), TivicloudPlatform.getAppID());
                    map.put(getEventParam("ga_channel_id"),
                            TivicloudPlatform.getChannelID());

                    map.put(getEventParam("ga_game_server_id"), order.getServerId());
                    map.put(getEventParam("ga_game_server_name"), order.getServerName());
                    map.put(getEventParam("ga_game_user_id"), order.getGameUserId());
                    map.put(getEventParam("ga_game_user_name"), order.getGameUsername());
                    map.put(getEventParam("ga_created_at"), order.getCreatedAt());
                    map.put(getEventParam("ga_created_date"), order.getCreatedDate());
                    map.put(getEventParam("ga_updated_at"), order.getUpdatedAt());
                    map.put(getEventParam("ga_updated_date"), order.getUpdatedDate());
                    AppsFlyerLib.getInstance().logEvent(
                            TivicloudController.getInstance().getAppContext(),
                            "af_purchase", map);
                    TrackLogger.logMap(TAG, "af_purchase", map);
                    // Runs after af_purchase and before the first-purchase check. getPaySum is the
                    // total paid before this order, so each threshold it crosses is logged as its
                    // own event.
                    reportPayReachedEvent(order);
                    // A pay sum of zero marks the user's first payment, and that event goes out
                    // without af_revenue because the key is removed first.
                    if (order.getPaySum() == 0) {
                        map.remove(getEventParam("ga_revenue"));
                        AppsFlyerLib.getInstance().logEvent(
                                TivicloudController.getInstance().getAppContext(),
                                "ga_first_purchase", map);
                    }
                    // Removing again leaves the map unchanged if the first-purchase branch ran;
                    // either way ga_purchase_double and the item event carry no revenue.
                    map.remove(getEventParam("ga_revenue"));
                    AppsFlyerLib.getInstance().logEvent(
                            TivicloudController.getInstance().getAppContext(),
                            "ga_purchase_double", map);
                    // The amount is scaled to hundredths and rounded, so an amount of
                    // 4.99 gives ga_purchase_item_499.
                    AppsFlyerLib.getInstance().logEvent(
                            TivicloudController.getInstance().getAppContext(),
                            "ga_purchase_item_" + Math.round(100 * order.getAmount()), map);
                }
                break;
                case "CREATE_ORDER_FAILED": {
                    map.put(getEventParam("ga_user_id"),
                            TivicloudController.getInstance().getUserSession()
                                    .getActiveUser().getUserId());
                    map.put(getEventParam("ga_tp_name"),
                            TivicloudController.getInstance().getUserSession()
                                    .getActiveUser().getThirdPlatformName());
                    // No order was made, so the failure details come from the event parameters.
                    map.put(getEventParam("ga_price"), event.getParam("ga_revenue"));
                    map.put(getEventParam("ga_content_type"),
                            event.getParam("ga_content_type"));
                    map.put(getEventParam("ga_content_id"),
                            event.getParam("ga_content_id"));
                    map.put(getEventParam("ga_currency"), event.getParam("ga_currency"));
                    map.put(getEventParam("ga_quantity"), event.getParam("ga_quantity"));
                    // As in CREATE_ORDER, payment info is always reported as available, but no pay
                    // way or order id is put because no order exists.
                    map.put(getEventParam("ga_payment_info_available"), true);

                    map.put(getEventParam("ga_app_id"), TivicloudPlatform.getAppID());
                    map.put(getEventParam("ga_channel_id"),
                            TivicloudPlatform.getChannelID());

                    map.put(getEventParam("ga_game_server_id"),
                            event.getParam("ga_game_server_id"));
                    map.put(getEventParam("ga_game_server_name"),
                            event.getParam("ga_game_server_name"));
                    map.put(getEventParam("ga_game_user_id"),
                            event.getParam("ga_game_user_id"));
                    map.put(getEventParam("ga_game_user_name"),
                            event.getParam("ga_game_user_name"));
                    // Reason code 1 marks a failed order creation; codes 2 to 5 come from
                    // reportPayFailed below.
                    map.put(getEventParam("ga_reason"), 1);
                    AppsFlyerLib.getInstance().logEvent(
                            TivicloudController.getInstance().getAppContext(),
                            EVENT_PURCHASE_FAILED, map);
                    TrackLogger.logMap(TAG, EVENT_PURCHASE_FAILED, map);
                }
                break;
                // A verified order sends nothing; FINISH_ORDER reports the purchase.
                case "VERIFIED_ORDER":
                    break;
                // Each failure kind reuses the map and the order with its own ga_reason code,
                // numbered 2 to 5 in the order of these cases.
                case "CANCEL_PAY":
                    reportPayFailed(map, order, 2);
                    break;
                case "PAY_FAILED":
                    reportPayFailed(map, order, 3);
                    break;
                case "UPDATE_FAILED":
                    reportPayFailed(map, order, 4);
                    break;
                case "CHECK_FAILED":
                    reportPayFailed(map, order, 5);
                    break;
                default: {
                    // 其他事件原样转发所有参数
                    for (Map.Entry<?, ?> entry : event.getParams().entrySet()) {
                        // Keys are cast to String and put as given, without going through the name
                        // map, and the event's own name becomes the AppsFlyer event name.
                        map.put((String) entry.getKey(), entry.getValue());
                    }
                    AppsFlyerLib.getInstance().logEvent(
                            TivicloudController.getInstance().getAppContext(),
                            event.getEventName(), map);
                }
                break;
            }
        } catch (Exception e) {
            TrackLogger.logError(TAG, "trackEvent", e);
        }
    }

    /**
     * Fills the caller's map with the order's payment and game details plus the reason, then logs
     * one EVENT_PURCHASE_FAILED event; a null order sends nothing.
     */
    private void reportPayFailed(Map<String, Object> map, Order order, int reason) {
        if (order == null)
            return;

        map.put(getEventParam("ga_user_id"),
                TivicloudController.getInstance().getUserSession().getActiveUser().getUserId());
        map.put(getEventParam("ga_tp_name"),
                TivicloudController.getInstance().getUserSession().getActiveUser().getThirdPlatformName());
        map.put(getEventParam("ga_price"), order.getAmount());
        map.put(getEventParam("ga_content_type"), order.getProductName());
        map.put(getEventParam("ga_content_id"), order.getProductId());
        map.put(getEventParam("ga_currency"), order.getCurrency());
        map.put(getEventParam("ga_quantity"), order.getCount());
        map.put(getEventParam("ga_payment_info_available"), true);
        map.put(getEventParam("ga_pay_way"), order.getPayWay());
        map.put(getEventParam("ga_order_id"), order.getOrderId());

        // App and channel ids come from the platform instance's getAppID and getChannel, not from
        // the static getters used in trackEvent.
        map.put(getEventParam("ga_app_id"), TivicloudPlatform.getInstance().getAppID());
        map.put(getEventParam("ga_channel_id"),
                TivicloudPlatform.getInstance().getChannel());

        map.put(getEventParam("ga_game_server_id"), order.getServerId());
        map.put(getEventParam("ga_game_server_name"), order.getServerName());
        map.put(getEventParam("ga_game_user_id"), order.getGameUserId());
        map.put(getEventParam("ga_game_user_name"), order.getGameUsername());
        map.put(getEventParam("ga_created_at"), order.getCreatedAt());
        map.put(getEventParam("ga_created_date"), order.getCreatedDate());
        map.put(getEventParam("ga_updated_at"), order.getUpdatedAt());
        map.put(getEventParam("ga_updated_date"), order.getUpdatedDate());
        map.put(getEventParam("ga_reason"), reason);
        AppsFlyerLib.getInstance().logEvent(TivicloudController.getInstance().getAppContext(),
                EVENT_PURCHASE_FAILED, map);
        TrackLogger.logMap(TAG, EVENT_PURCHASE_FAILED, map);
    }
}
