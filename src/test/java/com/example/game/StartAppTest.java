/*
 * Checks the app's start through the game's launcher. It covers the init result and device info,
 * the notice screens shown after init and after login, the notice web pages and their JavaScript
 * bridge, and the exit dialog. App.launch takes pairs of server keys and values, such as the
 * privacy url and the list of notices, so each test decides what the check and the notice request
 * return. The tests chain screens: they wait for the game to start an activity, take it with
 * App.next, then press its views and check the game's status line.
 */
package com.example.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.TivicloudController;

import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.ui.NotifyActivity;
import com.lorvonor.ui.NotifyFragment;
import com.lorvonor.utils.TR;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: mvn -B test -Dtest=StartAppTest prints each screen the app shows. Then the jobs of starting. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherStartsTheGameWhichInitsTheSdk() {
        // An empty privacy url lets init pass the privacy gate, and an empty notice list opens no
        // notice screen.
        App app = App.launch("check.privacy_url", "", "notices", new JSONArray());
        assertEquals("init: 0", app.status("init: "));
        App.print("game", app.game);
        app.click("Device info");
        String udid = TivicloudPlatform.getDeviceID();
        assertTrue(udid.length() > 0);
        // The status line lists the app id, channel, package, device id, guest flag and privacy
        // value. The privacy value is empty here, hence the trailing space.
        assertEquals("app 10001 channel 1 package custom.app.res device " + udid + " guest false privacy ", app.status("app "));
        assertTrue(TivicloudPlatform.getUserAgreementUrl().endsWith("/privacy/agreement"));
        assertTrue(TivicloudPlatform.getUserPrivacyUrl().endsWith("/privacy/user"));
    }

    @Test
    public void noticesOpenAfterInitAndAfterLogin() throws Exception {
        // Three notices. Ids 1 and 3 are type 15, id 2 is a type 10 redirect, and id 3 is neither
        // reported nor cancelable.
        JSONArray notices = new JSONArray()
                .put(new JSONObject("{id:1,type:15,subject:'Welcome',content:'All servers are open.',url:'',report:true,cancelable:true,action:'text',btn_name:'OK'}"))
                .put(new JSONObject("{id:2,type:10,subject:'Weekly event',content:'Double gems.',url:'/notice/event',report:true,cancelable:true,action:'redirect',btn_name:'Details'}"))
                .put(new JSONObject("{id:3,type:15,subject:'New version',content:'Please update.',url:'',report:false,cancelable:false,action:'text',btn_name:''}"));
        App app = App.launch("check.privacy_url", "", "notices", notices);
        assertEquals("init: 0", app.status("init: "));
        NotifyActivity screen = App.next(app.game, NotifyActivity.class);
        App.print("notices", screen);
        LinearLayout dots = screen.findViewById(TR.id.gg_indicator);
        // One dot per page. Two dots after init match the two type 15 notices, ids 1 and 3.
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isEnabled());
        ((ViewPager) screen.findViewById(TR.id.gg_vp)).setCurrentItem(1, false);
        assertTrue(dots.getChildAt(1).isEnabled() && !dots.getChildAt(0).isEnabled());
        // Made again after a configuration change, the screen shows the same notices.
        NotifyActivity rebuilt = Robolectric.buildActivity(NotifyActivity.class, screen.getIntent()).setup().recreate().get();
        assertEquals("Welcome", ((TextView) rebuilt.findViewById(TR.id.gg_tv_title)).getText().toString());

        // After a login, the user's notices; a redirect page's button opens its link.
        app.loginAsGuest();
        // After login the screen shows notice 2. Its confirm button, with action redirect, starts
        // an activity for its url.
        NotifyActivity afterLogin = opened(app);
        App.print("notices after login", afterLogin);
        afterLogin.findViewById(TR.id.gg_btn_notify_confirm).performClick();
        assertTrue(shadowOf(afterLogin).getNextStartedActivity().getDataString().endsWith("/notice/event"));
        // Notice 2 is cancelable, so closing it finishes only the notice screen.
        afterLogin.findViewById(TR.id.gg_btn_notify_close).performClick();
        assertTrue(afterLogin.isFinishing());
        assertFalse(app.game.isFinishing());

        // The notice marked report was reported read, so the server lists only the other one now;
        // that one can't be cancelled, so closing it also closes the game.
        TivicloudController.getInstance().requestNotify(15);
        NotifyActivity again = opened(app);
        assertEquals(1, ((LinearLayout) again.findViewById(TR.id.gg_indicator)).getChildCount());
        again.findViewById(TR.id.gg_btn_notify_close).performClick();
        assertTrue(again.isFinishing() && app.game.isFinishing());
    }

    @Test
    public void aPageNoticeGivesTheLoginOnlyToThePlatformsOwnPages() throws Exception {
        // Both notices open a page. Id 4 has a relative path on the platform, and id 5 an absolute
        // url on another host.
        JSONArray notices = new JSONArray()
                .put(new JSONObject("{id:4,type:10,subject:'Event',content:'',url:'/notice/event',report:false,cancelable:true,action:'url',btn_name:''}"))
                .put(new JSONObject("{id:5,type:10,subject:'Partner',content:'',url:'https://partner.example.com/event',report:false,cancelable:true,action:'url',btn_name:''}"));
        App app = App.launch("check.privacy_url", "", "notices", notices);
        app.status("init: ");
        app.loginAsGuest();
        NotifyActivity screen = opened(app);
        WebView own = page(screen, "/notice/event");
        // The object registered as js2java is the NotifyFragment itself. Its getInfo JSON carries
        // the active user's token as login_token.
        JSONObject info = new JSONObject(((NotifyFragment) shadowOf(own).getJavascriptInterface("js2java")).getInfo());
        assertEquals(TivicloudController.getInstance().getUserSession().getActiveUser().getToken(), info.getString("login_token"));
        // The page on the other host gets no js2java bridge at all.
        assertNull(shadowOf(page(screen, "https://partner.example.com/event")).getJavascriptInterface("js2java"));

        // A link to another site opens in the browser, not in the page that has the bridge.
        shadowOf(own).getWebViewClient().shouldOverrideUrlLoading(own, "https://partner.example.com/more");
        assertTrue(own.getUrl().endsWith("/notice/event"));
        assertEquals("https://partner.example.com/more", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /** The web view of the notice page whose url ends so. */
    private static WebView page(NotifyActivity screen, String url) {
        // Each fragment holds one notice page. Its url is set asynchronously, so the helper waits
        // for it before matching the ending.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            WebView web = fragment.getView().findViewById(TR.id.gg_webview_notify);
            App.waitFor("notice page", () -> web.getUrl() != null);
            if (web.getUrl().endsWith(url)) {
                return web;
            }
        }
        // Reached only when no fragment's page url ends with the given text.
        throw new AssertionError("no notice page " + url);
    }

    private static NotifyActivity opened(App app) {
        // The helper waits until the game has started some activity, then takes it as a
        // NotifyActivity.
        App.waitFor("notices", () -> shadowOf(app.game).peekNextStartedActivity() != null);
        return App.next(app.game, NotifyActivity.class);
    }

    @Test
    public void exitAsksThenTellsTheGame() {
        App app = App.ready();
        app.click("Exit");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        App.print("exit", dialog);
        // The negative button cancels the exit: the game's status reports it and the game keeps
        // running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("exit: cancelled", app.status("exit: "));
        assertFalse(app.game.isFinishing());

        app.click("Exit");
        // The positive button confirms the exit, and the game finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("exit: confirmed", app.status("exit: confirmed"));
        assertTrue(app.game.isFinishing());
    }
}
