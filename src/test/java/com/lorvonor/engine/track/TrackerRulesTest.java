/*
 * Checks each tracker's own rules through the controller's TrackManager: payment-reached
 * thresholds, retention spans and failure reasons. Before each test a guest logs in and the three
 * recorded event lists are cleared, so only the test's own events are counted. Orders are stored
 * in ObjectPrefs under their id, and order events name them only by the orderId parameter. The
 * trackers read the stored order, and Blank, running last, removes it. names filters a recorded
 * list by prefix, so each check sees only one rule's events.
 */
package com.lorvonor.engine.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import app.TivicloudController;
import app.security.ObjectPrefs;

import com.appsflyer.AppsFlyerLib;
import com.example.game.App;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorvonor.entity.Order;
import com.lorvonor.manager.TrackManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trackers' own rules, through the controller's TrackManager (the trackers of TivicloudSDK.xml, Blank last). */
@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {
    /**
     * Seconds in a day, because the login times are epoch seconds.
     */
    private static final int DAY = 86400;

    @Before
    public void startLoggedIn() {
        App.ready().loginAsGuest();
        AppsFlyerLib.loggedEvents.clear();
        FirebaseAnalytics.loggedEvents.clear();
        AppEventsLogger.loggedEvents.clear();
    }

    @Test
    public void payReachedFiresOnceForEachThresholdAnOrderCrosses() {
        // An order fires a threshold when the sum before it is below the threshold and the sum
        // after it is at or above it. Here 0 < 0.99, 49.5, 99.99 ≤ 100. Next, 100 < 199.98 ≤ 200.
        // For o3, 0.99 is not below 0.99, so it fires nothing.
        finish("o1", 100f, 0);      // 0 -> 100 crosses 0.99, 49.5 and 99.99
        finish("o2", 100f, 100);    // 100 -> 200 crosses 199.98 only
        finish("o3", 0.5f, 0.99);   // 0.99 was reached before
        assertEquals(List.of("ga_payment_reached_1", "ga_payment_reached_50", "ga_payment_reached_100", "ga_payment_reached_200"),
                names(AppsFlyerLib.loggedEvents, "ga_payment_reached_"));
        assertEquals(List.of("gfb_payment_reached_1", "gfb_payment_reached_50", "gfb_payment_reached_100", "gfb_payment_reached_200"),
                names(FirebaseAnalytics.loggedEvents, "gfb_payment_reached_"));
        // Every tracker read the order before Blank dropped it.
        assertEquals(3, names(AppsFlyerLib.loggedEvents, "af_purchase").size());
        assertEquals(3, names(FirebaseAnalytics.loggedEvents, "gfb_purchase_double").size());
        // The stored order o1 is gone once tracking has finished.
        assertNull(ObjectPrefs.getObject(TivicloudController.getInstance().getAppContext(), "o1"));
    }

    @Test
    public void retentionReportsOnlyTheLongestSpanThisLoginCrossed() {
        int created = 1700000000;
        // A guest login, last seen one hour and now eight days after creation. Only the 7-day span
        // ends between the two logins.
        logIn(null, created, created + 3600, created + 8 * DAY);
        assertEquals(List.of("ga_retention_7"), names(AppsFlyerLib.loggedEvents, "ga_retention_"));
        assertEquals(List.of(), names(FirebaseAnalytics.loggedEvents, "ggproject_retention_"));   // LOGIN has none there

        // A Facebook login, last seen at 8 days and now at 31. Only the 30-day span is crossed, so
        // 7 is not sent again.
        logIn("facebook", created, created + 8 * DAY, created + 31 * DAY);
        assertEquals(List.of("ga_retention_7", "ga_retention_30"), names(AppsFlyerLib.loggedEvents, "ga_retention_"));
        assertEquals(List.of("ggproject_retention_30"), names(FirebaseAnalytics.loggedEvents, "ggproject_retention_"));
        assertEquals(List.of("ga_retention_30"), names(AppEventsLogger.loggedEvents, "ga_retention_"));

        logIn("facebook", created, created + 31 * DAY, created + 40 * DAY);   // no span ends in between
        assertEquals(2, names(AppsFlyerLib.loggedEvents, "ga_retention_").size());
    }

    @Test
    public void failuresCarryTheirReason() {
        // The reason is the 1-based position in this array: CREATE_ORDER_FAILED is 1 and
        // CHECK_FAILED is 5.
        String[] events = {"CREATE_ORDER_FAILED", "CANCEL_PAY", "PAY_FAILED", "UPDATE_FAILED", "CHECK_FAILED"};
        for (int reason = 1; reason <= 5; reason++) {
            TrackManager.TrackEvent event = new TrackManager.TrackEvent(events[reason - 1]);
            if (reason > 1) {   // no order was made when creating it failed
                // Every failure after the first refers to a stored order, with amount 0.99 and
                // nothing paid yet.
                store("f" + reason, 0.99f, 0);
                event.addParam("orderId", "f" + reason);
            }
            TivicloudController.getInstance().getTrackManager().trackEvent(event);
            // AppsFlyer's parameter must be an Integer to equal the boxed reason. Firebase and
            // Facebook read it from their Bundles with getInt.
            assertEquals(reason, last(AppsFlyerLib.loggedEvents).second.get("ga_reason"));
            assertEquals(reason, last(FirebaseAnalytics.loggedEvents).second.getInt("gfb_reason"));
            assertEquals(reason, last(AppEventsLogger.loggedEvents).second.getInt("ga_reason"));
        }
        // The last event sent is CHECK_FAILED, and it is logged under each tracker's
        // purchase-failed name.
        assertEquals("ga_purchase_failed", last(AppsFlyerLib.loggedEvents).first);
        assertEquals("ggproject_purchase_failed", last(FirebaseAnalytics.loggedEvents).first);
    }

    private static void store(String orderId, float amount, double paySum) {
        Order order = new Order();
        order.setOrderId(orderId);
        order.setAmount(amount);
        order.setPaySum(paySum);
        order.setCurrency("USD");
        order.setProductId("gem_100");
        // The order is stored under its id in the controller's app context, where the trackers
        // look it up.
        ObjectPrefs.putObject(TivicloudController.getInstance().getAppContext(), orderId, order);
    }

    private static void finish(String orderId, float amount, double paySum) {
        store(orderId, amount, paySum);
        TivicloudController.getInstance().getTrackManager()
                .trackEvent(new TrackManager.TrackEvent("FINISH_ORDER").addParam("orderId", orderId));
    }

    /** The session call every login ends in, with the times a login response carries (epoch seconds). */
    private static void logIn(String tpName, int createAt, int lastLoginAt, int loginAt) {
        // The times go in as strings of epoch seconds, as a login response carries them.
        Map<String, String> times = new HashMap<>();
        times.put("create_at", "" + createAt);
        times.put("last_login_at", "" + lastLoginAt);
        times.put("login_at", "" + loginAt);
        // The third-party id is set only when a third-party name is given. A guest has neither.
        TivicloudController.getInstance().getUserSession().onLoginSuccess("100001", "Hero", "tok", tpName, tpName == null ? null : "fb-1", times);
    }

    public static <T> List<String> names(List<Pair<String, T>> events, String prefix) {
        List<String> names = new ArrayList<>();
        synchronized (events) {
            for (Pair<String, T> e : events) {
                if (e.first.startsWith(prefix)) {
                    names.add(e.first);
                }
            }
        }
        return names;
    }

    private static <T> Pair<String, T> last(List<Pair<String, T>> events) {
        // The last recorded event. It throws if the list is empty.
        return events.get(events.size() - 1);
    }
}
