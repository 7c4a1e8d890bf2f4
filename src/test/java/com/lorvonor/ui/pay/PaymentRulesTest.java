/*
 * Robolectric tests of the rules behind a payment: which pay type an order gets, how Google Play
 * billing outcomes reach the game, and what happens when verification fails. Each test logs in
 * through the PaymentFlowTest helpers and registers stub billing products with a chosen response
 * code and purchase. Some tests also set the stub server's pay_info, then call
 * TivicloudPlatform.requestPay and compare the first outcome the game heard. Failure reasons are
 * read back from the events the AppsFlyerLib stub logged. The heard list is shared by pay and the
 * retry test, and it is cleared before each payment.
 */
package com.lorvonor.ui.pay;

import static com.lorvonor.ui.pay.PaymentFlowTest.loggedIn;
import static com.lorvonor.ui.pay.PaymentFlowTest.purchase;
import static com.lorvonor.ui.pay.PaymentFlowTest.recorder;
import static com.lorvonor.ui.pay.PaymentFlowTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import app.security.OrderPrefs;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.example.game.App;
import com.lorvonor.engine.TivicloudPlatform;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.PlatformServer;

/** The rules the pay flows rest on: the pay type an order gets, the billing outcomes, and verification failures. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    /**
     * A copy-on-write list lets the test thread read the outcomes while they are being added.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /** Pays productId and returns what the game heard ("page" when the pay page opened, which is then closed). */
    private String pay(App app, String productId) {
        // Clearing first makes heard.get(0) the outcome of this payment rather than of an earlier
        // one.
        heard.clear();
        TivicloudPlatform.requestPay(app.game, request(productId), recorder("", heard));
        // Nothing is heard while the pay page is open, so the wait also ends as soon as that page
        // has started.
        App.waitFor("outcome", () -> !heard.isEmpty() || PaymentFlowTest.screenStarted(app));
        if (heard.isEmpty()) {
            // Closing the page is what produces the outcome in the page case, so the method waits
            // for it again before returning.
            App.next(app.game, PayActivity.class).closeDialog();
            App.waitFor("closed", () -> !heard.isEmpty());
            return "page";
        }
        // The recorder's entries carry a leading space (the retry test hears " paid"), so trimming
        // turns them into "paid", "failed" or "cancelled".
        return heard.get(0).trim();
    }

    /** Reasons of the purchase failures the AppsFlyer tracker sent (2 cancel, 3 failed, 4 verification failed). */
    private static List<Object> failureReasons() {
        List<Object> reasons = new ArrayList<>();
        // Holds the list's lock while streaming it, so that no event is added during the
        // iteration.
        synchronized (AppsFlyerLib.loggedEvents) {
            // Keeps only the ga_purchase_failed events in the order they were logged and takes
            // each one's ga_reason.
            AppsFlyerLib.loggedEvents.stream().filter(e -> e.first.equals("ga_purchase_failed")).forEach(e -> reasons.add(e.second.get("ga_reason")));
        }
        return reasons;
    }

    /**
     * Checks the precedence in pay_info: the product's paytype, then the app version's, then the
     * package's, and Google Play billing when the package is absent. Product "2" for gem_700 opens
     * the pay page. gem_800 has no product entry, so it falls to version "1" and reaches billing,
     * which cancels. With only the package's "3" the payment fails, and a pay_info naming another
     * package leaves billing in place.
     */
    @Test
    public void payTypeIsTheProductsThenTheVersionsThenThePackagesInGgtype() throws Exception {
        App app = loggedIn("1");
        // Version keys in pay_info are the versionCode of custom.app.res, written as a string.
        String version = "" + app.game.getPackageManager().getPackageInfo("custom.app.res", 0).versionCode;
        // Both products cancel in billing, so "cancelled" shows that billing was reached rather
        // than the pay page.
        BillingClient.registerTestProduct("gem_700", "$1.99", BillingClient.BillingResponseCode.USER_CANCELED, null);
        BillingClient.registerTestProduct("gem_800", "$2.99", BillingClient.BillingResponseCode.USER_CANCELED, null);
        app.server.set("pay_info", new JSONObject().put("custom.app.res", new JSONObject().put("bundleId_paytype", "2")
                .put(version, new JSONObject().put("version_paytype", "1").put("gem_700", new JSONObject().put("product_paytype", "2")))));
        assertEquals("page", pay(app, "gem_700"));
        assertEquals("cancelled", pay(app, "gem_800"));
        app.server.set("pay_info", new JSONObject().put("custom.app.res", new JSONObject().put("bundleId_paytype", "3")));
        assertEquals("failed", pay(app, "gem_800"));
        app.server.set("pay_info", new JSONObject().put("other.game", new JSONObject().put("bundleId_paytype", "2")));
        assertEquals("cancelled", pay(app, "gem_800"));
    }

    @Test
    public void googlePlayCancelAndFailureReachTheGame() throws Exception {
        App app = loggedIn("1");
        BillingClient.registerTestProduct("gem_300", "$2.99", BillingClient.BillingResponseCode.USER_CANCELED, null);
        assertEquals("cancelled", pay(app, "gem_300"));
        // Registering gem_300 again replaces its response, here with a code other than cancel,
        // which ends "failed".
        BillingClient.registerTestProduct("gem_300", "$2.99", 6, null);
        assertEquals("failed", pay(app, "gem_300"));
        // An unregistered product also ends "failed" and is logged as a failure.
        assertEquals("failed", pay(app, "gem_unknown"));
        // One cancel (2) and two failures (3), in the order the three payments ran.
        assertEquals(List.of(2, 3, 3), failureReasons());
    }

    @Test
    public void rejectedPurchaseFailsAndIsConsumedOtherFailuresAreRetried() throws Exception {
        App app = loggedIn("1");
        // The purchase handed back names gem_999 while gem_400 is being paid, and the payment ends
        // failed.
        BillingClient.registerTestProduct("gem_400", "$3.99", BillingClient.BillingResponseCode.OK, purchase("GPA.4", "gem_999"));
        assertEquals("failed", pay(app, "gem_400"));
        // The purchase is still consumed: its stored order id becomes the blank marker.
        App.waitFor("consumed", () -> OrderPrefs.getOrderId("GPA.4").equals("sevenga_order_id_is_blank"));
        // The first failure logged carries reason 4, verification failed.
        assertEquals(4, failureReasons().get(0));

        // No network when the purchase is verified: verification is tried again a minute later.
        heard.clear();
        BillingClient.registerTestProduct("gem_400", "$3.99", BillingClient.BillingResponseCode.OK, purchase("GPA.5", "gem_400"));
        ConnectivityManager connectivity = (ConnectivityManager) app.game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A new last order id on the server shows that this payment's order has been created.
        String before = app.server.lastOrderId();
        TivicloudPlatform.requestPay(app.game, request("gem_400"), recorder("", heard));
        // Polls until the order exists, so the network is cut during verification and not before
        // the order is placed.
        while (before.equals(app.server.lastOrderId())) {
            Thread.sleep(10);
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Waits until the main looper holds a task due more than 50 seconds ahead, which is the
        // minute-later retry being scheduled.
        App.waitFor("retry", () -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 50000);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network is restored before the clock moves 61 seconds, so the retry finds a
        // connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        App.waitFor("retried", () -> !heard.isEmpty());
        // Exactly one outcome is heard, so the retry does not report the payment twice.
        assertEquals(List.of(" paid"), heard);
        assertEquals(PlatformServer.PAID, app.server.orderStatus(app.server.lastOrderId()));
    }

    @Test
    public void ownedPurchaseWithNoStoredOrderDoesNotPayTheOrderBeingPaid() throws Exception {
        App app = loggedIn("1");
        // Billing answers ITEM_ALREADY_OWNED with purchase GPA.6, for which no order is stored.
        BillingClient.registerTestProduct("gem_600", "$5.99", BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, purchase("GPA.6", "gem_600"));
        assertEquals("failed", pay(app, "gem_600"));
        // The order just created for this payment must not become PAID from the owned purchase.
        assertNotEquals(PlatformServer.PAID, app.server.orderStatus(app.server.lastOrderId()));
    }
}
