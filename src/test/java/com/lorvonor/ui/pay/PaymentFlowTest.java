/*
 * Runs the game's pay buttons and direct TivicloudPlatform.requestPay calls through the Google
 * Play, pay page, web payment and token app flows. It checks the game's status line, the local
 * server's order state, the PaymentHandler callbacks and the events each tracker library logged.
 * The static helpers build a logged-in App, purchases, requests and recording handlers, and the
 * waiting helpers block until a screen is started or a page is loaded. The token app helpers work
 * as a pair: payAppLink describes the package, signing certificate and APK digest, and
 * installPayApp and PAY_APP supply exactly those.
 */
package com.lorvonor.ui.pay;

import static com.lorvonor.engine.track.TrackerRulesTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import app.TivicloudController;
import app.security.Md5Util;
import app.security.OrderPrefs;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.example.game.App;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.event.handler.PaymentHandler;
import com.lorvonor.manager.PaymentManager;
import com.lorvonor.utils.TR;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformServer;

/** The game's pay buttons, through each pay flow, to the game's PaymentHandler and the trackers. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest {

    /** Launches the game with the pay type the server's ggtype gives ("1" Google, "2" pay page) and logs in as a guest. */
    static App loggedIn(String payType) throws Exception {
        // pay_info nests the pay type under custom.app.res as bundleId_paytype.
        App app = App.launch("check.privacy_url", "", "notices", new JSONArray(),
                "pay_info", new JSONObject().put("custom.app.res", new JSONObject().put("bundleId_paytype", payType)));
        // The init line is awaited before logging in.
        app.status("init: ");
        app.loginAsGuest();
        // The AppsFlyer events are cleared after login, so tracked() only holds events from the
        // test's own payments.
        AppsFlyerLib.loggedEvents.clear();
        return app;
    }

    /** Names of the events the AppsFlyer tracker sent (it sends order events only for an order stored under the event's orderId). */
    static List<String> tracked() {
        List<String> names = new ArrayList<>();
        // The copy is made while holding the list's monitor, so an event added at the same time
        // cannot disturb the iteration.
        synchronized (AppsFlyerLib.loggedEvents) {
            AppsFlyerLib.loggedEvents.forEach(e -> names.add(e.first));
        }
        return names;
    }

    static Purchase purchase(String googleOrderId, String productId) throws Exception {
        // For example, purchase("GPA.1", "gem_100") gets the purchase token "t-GPA.1" and
        // purchaseState 0, with the fixed signature "sig".
        return new Purchase("{\"orderId\":\"" + googleOrderId + "\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"t-"
                + googleOrderId + "\",\"purchaseState\":0}", "sig");
    }

    static PaymentManager.PaymentRequest request(String productId) {
        // Every request is for one unit of Gems at 0.99 USD; tests change the product and, where
        // they need to, the amount.
        PaymentManager.PaymentRequest request = new PaymentManager.PaymentRequest();
        request.setProductId(productId);
        request.setProductName("Gems");
        request.setCurrency("USD");
        request.setAmount(0.99f);
        request.setCount(1);
        return request;
    }

    /** A game handler that writes "name outcome" to heard. */
    static PaymentHandler recorder(final String name, final List<String> heard) {
        // For example, recorder("first", heard) adds "first failed" on a failure, and
        // onUserTokenUnavailable adds "first login again".
        return new PaymentHandler() {
            protected void onPaySuccess(String orderId, String productId) { heard.add(name + " paid"); }
            protected void onPayFailed(String orderId, String productId) { heard.add(name + " failed"); }
            protected void onPayCancel(String orderId, String productId) { heard.add(name + " cancelled"); }
            protected void onPayProcessing(String orderId, String productId) { heard.add(name + " processing"); }
            protected void onUserTokenUnavailable() { heard.add(name + " login again"); }
        };
    }

    /** The pay screen that the pay flow started from the game once its order was made. */
    static <T extends Activity> T started(App app, Class<T> type) {
        // Depending on the flow, the screen start may be queued on the application or on the game
        // activity, so both are checked before App.next takes it.
        App.waitFor(type.getSimpleName(), () -> screenStarted(app));
        return App.next(app.game, type);
    }

    static boolean screenStarted(App app) {
        // Peeking leaves the queued start in place for App.next to take.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || shadowOf(app.game).peekNextStartedActivity() != null;
    }

    static String page(Activity screen) {
        WebView view = screen.findViewById(TR.id.gg_webview_payment);
        // The pay screen loads HTML with a base URL into its WebView; the wait ends once that has
        // happened, and the loaded data is returned.
        App.waitFor("page", () -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work of the positive button run before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void googlePlayPurchaseIsVerifiedAndTracked() throws Exception {
        App app = loggedIn("1");
        // This sets the price, the response code and the purchase that the billing flow returns
        // for gem_100.
        BillingClient.registerTestProduct("gem_100", "$0.99", BillingClient.BillingResponseCode.OK, purchase("GPA.1", "gem_100"));
        app.click("Pay");
        String line = app.status("pay: ");
        // lastOrderId is the order the server created for this payment.
        String orderId = app.server.lastOrderId();
        assertEquals("pay: paid " + orderId, line);
        assertEquals(PlatformServer.PAID, app.server.orderStatus(orderId));
        // Once the purchase is consumed, the order stored for GPA.1 reads back as the blank
        // marker.
        App.waitFor("consumed", () -> OrderPrefs.getOrderId("GPA.1").equals("sevenga_order_id_is_blank"));
        assertTrue(tracked().toString(), tracked().containsAll(List.of("af_initiated_checkout", "af_purchase")));

        // Then 4.99: each tracker names the item by the amount in hundredths, rounded.
        BillingClient.registerTestProduct("gem_200", "$4.99", BillingClient.BillingResponseCode.OK, purchase("GPA.2", "gem_200"));
        PaymentManager.PaymentRequest large = request("gem_200");
        // 4.99f is held as about 4.9899998, so its hundredths come to about 498.99998, which
        // rounds to 499; 0.99f gives 99 the same way.
        large.setAmount(4.99f);
        TivicloudPlatform.requestPay(app.game, large, null);
        // The wait ends when Facebook's event for the second amount appears.
        App.waitFor("second purchase", () -> !names(AppEventsLogger.loggedEvents, "fb_mobile_purchase_4").isEmpty());
        // AppsFlyer's item events are exactly these two, in this order; Firebase and Facebook are
        // only checked to contain them.
        assertEquals(List.of("ga_purchase_item_99", "ga_purchase_item_499"), names(AppsFlyerLib.loggedEvents, "ga_purchase_item_"));
        assertTrue(names(FirebaseAnalytics.loggedEvents, "gfb_purchase_item_").containsAll(List.of("gfb_purchase_item_99", "gfb_purchase_item_499")));
        assertTrue(names(AppEventsLogger.loggedEvents, "fb_mobile_purchase_").containsAll(List.of("fb_mobile_purchase_99", "fb_mobile_purchase_499")));
    }

    @Test
    public void payPageReportsItsResultAndTheOrderIsChecked() throws Exception {
        App app = loggedIn("2");
        app.click("Pay");
        // Pay type "2" starts PayActivity, whose page shows the new order.
        PayActivity pay = started(app, PayActivity.class);
        String orderId = app.server.lastOrderId();
        assertTrue(page(pay).contains("Order " + orderId));
        // The server marks the order paid before the page reports it, so the order check that
        // follows finds it paid.
        app.server.payOrder(orderId);
        // payResult takes the page's JSON report, and here ret 0 reports success for orderId.
        pay.payResult("{\"ret\":0,\"msg\":\"Payment complete\",\"orderId\":\"" + orderId + "\",\"type\":\"gem_100\"}");
        assertEquals("pay: paid " + orderId, app.status("pay: "));
        App.waitFor("order check", () -> tracked().contains("af_purchase"));
        assertTrue(pay.isFinishing());

        app.click("Pay");
        // Closing the dialog without a result reports the order as failed.
        started(app, PayActivity.class).closeDialog();
        // The longer prefix skips the earlier "pay: paid" line.
        assertEquals("pay: failed " + app.server.lastOrderId(), app.status("pay: failed"));

        app.click("Pay");
        pay = started(app, PayActivity.class);
        pay.findViewById(TR.id.gg_btn_close).performClick();
        // Close asks for confirmation, and confirming reports a cancel and finishes the screen.
        confirm();
        assertEquals("pay: cancelled " + app.server.lastOrderId(), app.status("pay: cancelled"));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void webPaymentPageShowsItsResultAndTheOrderIsChecked() throws Exception {
        App app = loggedIn("1");
        app.click("Web pay");
        WebPaymentActivity web = App.next(app.game, WebPaymentActivity.class);
        assertTrue(page(web).contains("100 Gems"));
        // webPay has the server create an order for the active user and gems_100, and returns its
        // id.
        String orderId = app.server.webPay(TivicloudController.getInstance().getUserSession().getActiveUser().getUserId(), "gems_100");
        web.payResult("{\"ret\":0,\"msg\":\"Payment complete\",\"orderId\":\"" + orderId + "\"}");
        App.waitFor("order check", () -> tracked().contains("af_purchase"));
        // This user's first purchase also logs ga_first_purchase.
        assertTrue(tracked().contains("ga_first_purchase"));
        // A success shows the page's message in an alert, and confirming that alert closes the
        // screen.
        assertEquals("Payment complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertTrue(web.isFinishing());

        app.click("Web pay");
        web = App.next(app.game, WebPaymentActivity.class);
        // closeDialog finishes the web screen without any confirmation.
        web.closeDialog();
        App.waitFor("closed", web::isFinishing);

        app.click("Web pay");
        web = App.next(app.game, WebPaymentActivity.class);
        web.findViewById(TR.id.gg_btn_close).performClick();
        confirm();
        assertTrue(web.isFinishing());
    }

    @Test
    public void tokenAppIsDownloadedInstalledAndPays() throws Exception {
        App app = loggedIn("2");
        app.click("Pay");
        PayActivity pay = started(app, PayActivity.class);
        String orderId = app.server.lastOrderId();
        // The permission is granted so the download can write to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView view = pay.findViewById(TR.id.gg_webview_payment);
        // The link is handed to the WebView client as if the page had navigated to it.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, payAppLink());

        // Not installed: download it, as the dialog offers; DownloadManager then reports the file.
        confirm();
        // The download id is saved under download_id; -1 would mean none was stored.
        long download = pay.getSharedPreferences("download_id", 0).getLong("download_id", -1);
        File file = new File(Environment.getExternalStorageDirectory(), "Download/payapp.apk");
        file.getParentFile().mkdirs();
        // The file holds PAY_APP, whose MD5 is the one the link carries.
        Files.write(file.toPath(), PAY_APP);
        // The broadcast carries the saved id, so it names this download.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(pay).getNextStartedActivity();
        // The install intent points at the file through the app's file provider, with the APK MIME
        // type.
        assertEquals("content://custom.app.res.fileProvider/download/payapp.apk " + "application/vnd.android.package-archive",
                install.getData() + " " + install.getType());

        // Installed: the retry opens the app, which pays the order and returns its result.
        installPayApp(pay);
        // Confirming the dialog again retries, and with the package now installed as the link
        // describes, the app is opened for a result.
        confirm();
        Intent open = shadowOf(pay).getNextStartedActivityForResult().intent;
        // The link's Intent fragment sets this scheme.
        assertEquals("gavegamepay", open.getScheme());
        app.server.payOrder(orderId);
        // Result extras with code 0, orderID and productID report the order as paid.
        shadowOf(pay).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("code", 0).putExtra("orderID", orderId).putExtra("productID", "gem_100"));
        assertEquals("pay: paid " + orderId, app.status("pay: "));
        App.waitFor("order check", () -> tracked().contains("af_purchase"));
    }

    @Test
    public void tokenAppLeftWithoutAResultEndsTheWebPayment() throws Exception {
        App app = loggedIn("1");
        List<String> heard = new CopyOnWriteArrayList<>();
        // The handler is registered on the platform itself, and the web flow reports its outcome
        // there.
        TivicloudPlatform.getInstance().registerEventHandler(recorder("web", heard));
        app.click("Web pay");
        WebPaymentActivity web = App.next(app.game, WebPaymentActivity.class);
        // The app is installed first, so the link opens it at once and no download dialog appears.
        installPayApp(web);
        WebView view = web.findViewById(TR.id.gg_webview_payment);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, payAppLink());
        Intent open = shadowOf(web).getNextStartedActivityForResult().intent;
        // The player backs out of the token app: it returns no data.
        shadowOf(web).receiveResult(open, Activity.RESULT_CANCELED, null);
        App.waitFor("pay result", () -> !heard.isEmpty());
        // Exactly one callback, a failure, reaches the handler.
        assertEquals(List.of("web failed"), heard);
        assertTrue(web.isFinishing());
    }

    static final byte[] PAY_APP = "the pay app".getBytes(StandardCharsets.UTF_8);
    /**
     * The link's package_sign is computed from these certificate bytes, and installPayApp signs
     * the package with the same signature.
     */
    static final Signature PAY_APP_SIGNATURE = new Signature("0a1b2c3d");

    /** The pay page's link to the token app: its download, package, signature and the MD5 of its APK. */
    static String payAppLink() throws Exception {
        StringJoiner fingerprint = new StringJoiner(":");
        // This is the SHA-1 of the certificate bytes, with each byte as two uppercase hex digits,
        // joined by colons; for example, a byte 0x0a becomes "0A".
        for (byte b : MessageDigest.getInstance("SHA1").digest(PAY_APP_SIGNATURE.toByteArray())) {
            fingerprint.add(String.format("%02X", b));
        }
        // Uri.encode keeps the download URL's own colons and slashes from splitting the query.
        // package_sign is Md5Util.md5 of the colon fingerprint. inclusions_signature is the APK's
        // MD5 as 32 lowercase hex digits, where %032x restores any leading zeros that BigInteger
        // drops.
        return "intent://pay?packgae_download_url=" + Uri.encode("https://sdk.local/download/payapp.apk") + "&package=com.example.payapp"
                + "&package_sign=" + Md5Util.md5(fingerprint.toString()) + "&inclusions_signature=" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(PAY_APP)))
                + "#Intent;scheme=gavegamepay;end";
    }

    /** Installs the token app, signed as the link says, with an activity for its gavegamepay links. */
    static void installPayApp(Activity screen) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.payapp";
        // The package carries the same certificate that payAppLink fingerprinted.
        info.signatures = new Signature[]{PAY_APP_SIGNATURE};
        shadowOf(screen.getPackageManager()).installPackage(info);
        ComponentName payApp = new ComponentName("com.example.payapp", "com.example.payapp.Pay");
        // VIEW plus BROWSABLE with the gavegamepay scheme lets the package manager resolve the pay
        // link to this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("gavegamepay");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(payApp);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(payApp, filter);
    }

    @Test
    public void onePaymentAtATimeAndEveryOutcomeEndsIt() throws Exception {
        App app = App.ready();
        List<String> heard = new CopyOnWriteArrayList<>();
        // Before any login, the request fails and only its own handler hears it.
        TivicloudPlatform.requestPay(app.game, request("gem_100"), recorder("no user", heard));
        app.loginAsGuest();

        TivicloudPlatform.requestPay(app.game, request("gem_500"), recorder("first", heard));
        // The second request, made while the first is still open, is refused with a toast and its
        // handler is never called, as the final list shows.
        TivicloudPlatform.requestPay(app.game, request("gem_500"), recorder("second", heard));
        App.waitFor("refused", () -> ShadowToast.showedToast("Payment Processing, Try Later"));
        // heard reaches 2 once the first request ends as a failure.
        App.waitFor("first", () -> heard.size() == 2);

        // With an empty product id, the order is refused and the handler hears a failure.
        TivicloudPlatform.requestPay(app.game, request(""), recorder("no product", heard));
        App.waitFor("order refused", () -> heard.size() == 3);
        // After server.reset(), the session's token is refused and the handler is asked to log in
        // again through onUserTokenUnavailable.
        app.server.reset();
        TivicloudPlatform.requestPay(app.game, request("gem_500"), recorder("old token", heard));
        App.waitFor("token refused", () -> heard.size() == 4);
        assertEquals(List.of("no user failed", "first failed", "no product failed", "old token login again"), heard);
    }
}
