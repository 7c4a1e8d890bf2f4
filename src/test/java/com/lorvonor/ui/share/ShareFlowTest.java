/*
 * Robolectric tests of Facebook sharing and game requests started from the game, the share preview
 * screen and the share list web page. Stub Facebook dialogs are given their next result with
 * setNextResult, and finishDialog hands the started dialog's result back to the activity that
 * started it. Outcomes are read from the game's status line or from a recording ShareHandler.
 * Invitation events are counted by a handler registered on the controller's event manager. The
 * share page test drives the page's JavaScript bridge directly and waits for the HTML the activity
 * loads into its WebView.
 */
package com.lorvonor.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.TextView;

import app.TivicloudController;

import com.example.game.App;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.event.Handle;
import com.lorvonor.event.InvitationEvent;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.event.handler.ShareHandler;
import com.lorvonor.manager.ShareManager;
import com.lorvonor.network.NetworkUtil;
import com.lorvonor.utils.TR;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Facebook share and game requests from the game, and the share list page. */
@RunWith(RobolectricTestRunner.class)
public class ShareFlowTest {

    /** Plays the Facebook screen that {@code host} started for result: hands its result back as Android would. */
    private static void finishDialog(Activity host) {
        // Takes the intent of the last activity that host started for result, that is, the stub
        // Facebook screen.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // The same intent serves as the request to match and as the result data. A dialog with no
        // result set ends cancelled, as the second test shows.
        shadowOf(host).receiveResult(intent, Activity.RESULT_OK, intent);
    }

    @Test
    public void shareFromTheGameHandsBackThePostId() {
        App app = App.ready();
        // The stub share dialog reports this post id as the result of its next share.
        ShareDialog.setNextResult("post-1");
        app.click("Share");
        finishDialog(app.game);
        assertEquals("share: post-1", app.status("share: "));
    }

    @Test
    public void sharePictureOrEndCancelledFailedOrDisabled() {
        App app = App.ready();
        // No result is set here, so the share ends "cancelled".
        app.click("Share");
        finishDialog(app.game);
        assertEquals("share: cancelled", app.status("share: "));

        final List<String> outcomes = new ArrayList<>();
        // Records each callback as a word, so the order of outcomes across the four requests can
        // be checked.
        ShareHandler handler = new ShareHandler() {
            protected void onShareSuccess(String postId) { outcomes.add("success " + postId); }
            protected void onShareFailed() { outcomes.add("failed"); }
            protected void onPlatformDisabled() { outcomes.add("disabled"); }
            protected void onPlatformNotSupport() { outcomes.add("not supported"); }
            protected void onUserCancel() { outcomes.add("cancelled"); }
        };
        // A picture when there is no link.
        ShareManager.ShareRequest picture = new ShareManager.ShareRequest();
        // A small 4×4 bitmap is enough to serve as a picture source.
        picture.setPictureSource(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ShareDialog.setNextResult("post-3");
        // This share opens a dialog, so its result is delivered through finishDialog on the game.
        TivicloudPlatform.requestShare(app.game, "Facebook", picture, handler);
        finishDialog(app.game);
        // Neither a link nor a picture: an error without a dialog.
        TivicloudPlatform.requestShare(app.game, "Facebook", new ShareManager.ShareRequest(), handler);
        // A platform the settings do not name, through the manager the game can get.
        TivicloudPlatform.getInstance().getShareManager().requestShare(app.game, "Twitter", new ShareManager.ShareRequest(), handler);
        // The controller hands out the same manager.
        TivicloudController.getInstance().getShareManager().requestShare(app.game, "Twitter", new ShareManager.ShareRequest(), handler);
        // The first share succeeds with the picture, the empty request fails, and both Twitter
        // requests are disabled.
        assertEquals(Arrays.asList("success post-3", "failed", "disabled", "disabled"), outcomes);
    }

    @Test
    public void sharePreviewShowsTheRequestAndItsShareButtonShares() {
        App app = App.ready();
        app.click("Share preview");
        // App.next gives the ShareActivity that the click started from the game.
        ShareActivity preview = App.next(app.game, ShareActivity.class);
        App.print("share preview", preview);
        assertEquals("Come and play", text(preview, TR.id.gg_et_share));
        assertEquals("Collect gems with your friends", text(preview, TR.id.gg_tv_share_description));
        assertEquals("Free to play", text(preview, TR.id.gg_tv_share_caption));
        // The app name row shows the application's label from the package manager.
        assertEquals(preview.getApplicationInfo().loadLabel(preview.getPackageManager()).toString(), text(preview, TR.id.gg_tv_share_appname));
        ShareDialog.setNextResult("post-5");
        // Clicking share closes the preview and starts the Facebook dialog on the game, not on the
        // preview.
        preview.findViewById(TR.id.gg_tv_sharebtn).performClick();
        assertTrue(preview.isFinishing());
        finishDialog(app.game);
        assertEquals("share: post-5", app.status("share: "));

        // Made again after a configuration change, the preview has no request left: it closes and
        // the share ends cancelled.
        app.click("Share preview");
        // recreate() destroys and rebuilds the activity from the same intent, as a configuration
        // change does.
        ShareActivity again = Robolectric.buildActivity(ShareActivity.class, preview.getIntent()).setup().recreate().get();
        assertTrue(again.isFinishing());
        // The share the preview was opened for ends "cancelled".
        assertEquals("share: cancelled", app.status("share: cancelled"));
    }

    private static String text(Activity activity, int id) {
        // Assumes the view with this id is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void inviteHandsBackTheRecipientsOncePerRequest() {
        App app = App.ready();
        app.click("Invite");
        finishDialog(app.game);
        assertEquals("invite: cancelled", app.status("invite: "));

        // A one-element array lets the anonymous handler increment the count.
        final int[] events = {0};
        // The event manager calls the private method because of its @Handle(InvitationEvent.class)
        // annotation.
        TivicloudController.getInstance().getEventManager().registerEventHandler(new EventHandler() {
            @Handle(InvitationEvent.class)
            private void count(InvitationEvent event) { events[0]++; }
        });
        GameRequestDialog.setNextResult(Arrays.asList("fb-a", "fb-b"));
        app.click("Invite");
        finishDialog(app.game);
        assertEquals("invite: [fb-a, fb-b]", app.status("invite: ["));
        // The handler was registered after the cancelled invite, so the successful invite brings
        // exactly one event.
        assertEquals(1, events[0]);
        assertNotNull(TivicloudPlatform.getInstance().getInvitationManager());
        // The controller hands out the same manager.
        GameRequestDialog.setNextResult(Arrays.asList("fb-c"));
        // An invitation requested through the controller's manager, with a null handler, still
        // raises an event.
        TivicloudController.getInstance().getInvitationManager().requestInvitation(app.game, "Join me", "Come and play", null);
        finishDialog(app.game);
        assertEquals(2, events[0]);
    }

    @Test
    public void sharePageAfterARestartSharesInvitesAndSwitchesTabs() {
        App app = App.ready();
        app.loginAsGuest();
        // The restarted app uses the saved login instead of logging in again.
        app = app.restart();   // the saved login, not logged in again
        app.status("init: ");
        app.click("Share page");
        ShareWebActivity page = App.next(app.game, ShareWebActivity.class);
        final WebView web = page.findViewById(TR.id.gg_webview_share);
        // The page's content arrives through loadDataWithBaseURL, so waitForPage looks in that
        // HTML.
        waitForPage(web, "Shares so far: 0");
        App.print("share page", page);

        // The page's buttons call the bridge it was given as js2java.
        ShareWebActivity bridge = (ShareWebActivity) shadowOf(web).getJavascriptInterface("js2java");
        ShareDialog.setNextResult("post-2");
        // A store link passed to resultData starts a share with that link.
        bridge.resultData("https://play.google.com/store/apps/details?id=" + page.getPackageName());
        // The share dialog opens on the share page, not on the game behind it.
        assertSame(page, TivicloudController.getInstance().getActiveContext());
        // The result goes back to the page, because the dialog was started from it.
        finishDialog(page);
        // After the share the page is loaded again with the count increased to 1.
        waitForPage(web, "Shares so far: 1");

        // Selecting tab "1" and then refreshing loads that tab's content, which starts with the
        // invite section.
        bridge.resultTab("1");
        page.findViewById(TR.id.gg_btn_share_refresh).performClick();
        waitForPage(web, "<div id=\"t1\"><p>Invite");

        GameRequestDialog.setNextResult(Arrays.asList("fb-a", "fb-b"));
        // Sends a game request with this title and message, and the two recipients raise the
        // invited count to 2.
        bridge.result("Play with me", "Join me in the game!");
        finishDialog(page);
        waitForPage(web, "Friends invited so far: 2");

        // A link to another site opens in the browser, not in the page that has the bridge; the
        // platform's own pages open in the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/");
        assertNotEquals("https://www.example.com/", web.getUrl());
        assertEquals("https://www.example.com/", shadowOf(page).getNextStartedActivity().getDataString());
        // A URL under NetworkUtil.getBaseUrl() is loaded into the WebView itself.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, NetworkUtil.getBaseUrl() + "/privacy/user");
        assertEquals(NetworkUtil.getBaseUrl() + "/privacy/user", web.getUrl());

        page.findViewById(TR.id.gg_btn_close_share).performClick();
        assertTrue(page.isFinishing());
    }

    private static void waitForPage(final WebView web, final String text) {
        // The null check comes first because nothing has been loaded before the first page
        // arrives.
        App.waitFor("page with " + text, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text));
    }
}
