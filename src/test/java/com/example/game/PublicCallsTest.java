/*
 * Checks, under Robolectric, the SDK's public calls as a game uses them. It covers the events the
 * trackers receive, the statistics that reach the server, handlers registered on the platform,
 * release, and the install referrer. Each test gets a running game from App.ready, drives it by
 * clicking its buttons or calling the platform, then reads the recorded tracker lists or polls the
 * server's statistics. GlobalConfig.statServiceEnabled is static, so every test that switches it
 * on resets it in a finally block; otherwise it would leak into later tests.
 */
package com.example.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import app.GlobalConfig;
import app.TivicloudController;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.event.Handle;
import com.lorvonor.event.UserLoginEvent;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.service.StatService;
import com.lorvonor.ui.user.OriginalUserCenterWebActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stat.EventStore;

/** The public calls of tracking, statistics, event handlers and release, through the game's buttons. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    public void trackersGetTheStartTheLoginAndTheGamesEvents() {
        App app = App.ready();
        // The list is cleared first, so only events that come after the game is ready are counted.
        FirebaseAnalytics.loggedEvents.clear();
        // Robolectric's main looper runs posted work only when idled. Advancing its clock two
        // seconds lets delayed tasks run, and afterwards exactly one Firebase event is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the start's OPEN
        assertEquals(List.of("gfb_app_opened"), names(FirebaseAnalytics.loggedEvents));

        AppsFlyerLib.loggedEvents.clear();
        app.loginAsGuest();   // a new guest: REGISTER, then LOGIN
        // The active user's id is read after the login, so it can be matched against the LOGIN
        // event. That event is at index 1 because registration is logged first.
        String userId = TivicloudController.getInstance().getUserSession().getActiveUser().getUserId();
        assertEquals(List.of("af_complete_registration", "af_login"), names(AppsFlyerLib.loggedEvents));
        assertEquals(userId, AppsFlyerLib.loggedEvents.get(1).second.get("ga_user_id"));

        FirebaseAnalytics.loggedEvents.clear();
        AppEventsLogger.loggedEvents.clear();
        app.click("Game user info");   // LevelUp to level 10
        app.click("Custom event");
        // The AppsFlyer list was not cleared after the login, so it still starts with the two
        // login events. The Firebase and Facebook lists were cleared.
        assertEquals(List.of("af_complete_registration", "af_login", "levelup_10", "tutorial_done"), names(AppsFlyerLib.loggedEvents));
        assertEquals(List.of("LevelUp_10", "tutorial_done"), names(FirebaseAnalytics.loggedEvents));
        // Facebook gets the level-up but not the custom tutorial_done event.
        assertEquals(List.of("levelup_10"), names(AppEventsLogger.loggedEvents));
        // Index 1 is tutorial_done, whose Bundle carries the custom event's stage parameter as the
        // string "1".
        assertEquals("1", FirebaseAnalytics.loggedEvents.get(1).second.getString("stage"));
    }

    @Test
    public void actionInfoAndLifecycleStatisticsReachTheServer() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The service is built but not yet created, so its binder can be wired to the bind intent
        // before anything binds.
        ServiceController<StatService> stats = Robolectric.buildService(StatService.class);
        Intent bind = new Intent(application, StatService.class);
        // What Android hands the binding: the service's onBind.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(application, StatService.class), stats.get().onBind(bind));
        // The flag is switched on before App.ready, so the start of this game runs with the stat
        // service enabled.
        GlobalConfig.statServiceEnabled = true;
        try {
            App app = App.ready();
            // Creating the service comes after App.ready and before the login whose statistics are
            // checked.
            stats.create();
            app.loginAsGuest();
            String userId = TivicloudController.getInstance().getUserSession().getActiveUser().getUserId();
            // A pause followed by a resume yields the onPause and onResume statistics checked
            // below.
            TivicloudPlatform.onActivityPause();
            TivicloudPlatform.onActivityResume();
            app.click("Action info");
            // Each stat call polls the server until a matching record appears, so these asserts
            // also wait for the upload.
            assertEquals(userId, stat(app, "event_name", "onPause").getString("user_id"));
            assertEquals("lifecycle", stat(app, "event_name", "onResume").getString("event_category"));
            // event_detail holds the custom event's parameters as a JSON string, not as a nested
            // object.
            assertEquals("{\"stage\":\"1\"}", stat(app, "event_name", "tutorial_done").getString("event_detail"));
            assertEquals("game", stat(app, "event_name", "tutorial_done").getString("event_category"));
            // Only the wait matters here: a statistic with event_id 2 must arrive.
            stat(app, "event_id", "2");   // the start (openApp)
            App.waitFor("heartbeat", () -> new EventStore(application).readLast() != null);   // before the service closes its store
        } finally {
            GlobalConfig.statServiceEnabled = false;
            // The service is destroyed in finally, so it does not outlive a failing test.
            stats.destroy();
        }
    }

    @Test
    public void handlersHearTheSdkUntilUnregistered() {
        App app = App.ready();
        List<String> heard = new ArrayList<>();
        // The handler's method is private and marked with @Handle, so the platform must find it
        // through the annotation.
        EventHandler logins = new EventHandler() {
            @Handle(UserLoginEvent.class)
            private void onLogin(UserLoginEvent event) {
                heard.add("login");
            }
        };
        TivicloudPlatform.getInstance().registerEventHandler(logins);
        app.loginAsGuest();
        TivicloudPlatform.getInstance().unRegisterEventHandler(logins);
        // The second login comes after unregistering, so it must add nothing and heard keeps a
        // single entry.
        app.loginAsGuest();
        assertEquals(List.of("login"), heard);

        app.click("Account events");
        app.click("User centre");
        // App.next returns the next activity the game started, as the given type. Switching the
        // account there must reach the game's account events as a change.
        App.next(app.game, OriginalUserCenterWebActivity.class).onSwitchAccount("1");
        assertEquals("account: change", app.status("account: "));
    }

    @Test
    public void releaseReleasesTheManagersAndUnbindsTheServices() {
        GlobalConfig.statServiceEnabled = true;
        try {
            App app = App.ready();
            // With the stat service enabled, release unbinds exactly one service connection and
            // clears both singletons.
            TivicloudPlatform.release();
            assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
            assertNull(TivicloudController.getInstance());
            assertNull(TivicloudPlatform.getInstance());
        } finally {
            GlobalConfig.statServiceEnabled = false;
        }
    }

    @Test
    public void theInstallReferrerIsReportedOrKeptForTheStart() throws Exception {
        // Releasing first leaves no platform instance when the broadcast arrives. The referrer is
        // then reported with the start's statistic, event_id 2.
        TivicloudPlatform.release();   // no SDK running: the referrer waits for the start
        // The extra is URL-encoded. The statistic must carry it decoded: "utm_source%3Dads"
        // becomes "utm_source=ads".
        RuntimeEnvironment.getApplication().sendBroadcast(referrer("utm_source%3Dads"));
        shadowOf(Looper.getMainLooper()).idle();
        App app = App.ready();
        assertEquals("2", stat(app, "android_referrer", "utm_source=ads").getString("event_id"));

        // With the SDK running, a later referrer is reported at once as its own install_referrer
        // event.
        RuntimeEnvironment.getApplication().sendBroadcast(referrer("utm_source%3Dmail"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=mail", stat(app, "event_name", "install_referrer").getString("referrer"));
    }

    /**
     * Limiting the broadcast to the app's package makes it reach that package's receivers only.
     */
    private static Intent referrer(String value) {
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Waits for the statistic whose key has that value. */
    private static JSONObject stat(App app, String key, String value) {
        // A one-element array lets the polling lambda store its result, because a lambda can only
        // capture effectively final locals.
        JSONObject[] found = {null};
        App.waitFor("statistic " + key + "=" + value, () -> {
            // Every poll rescans the whole statistics list and keeps the last match. A record
            // without the key gives "" from optString and so does not match.
            for (JSONObject stat : app.server.statistics()) {
                if (value.equals(stat.optString(key))) {
                    found[0] = stat;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static <T> List<String> names(List<Pair<String, T>> events) {
        List<String> names = new ArrayList<>();
        // The list is locked while it is copied, so appends made under the same lock cannot
        // interleave with the iteration.
        synchronized (events) {
            for (Pair<String, T> e : events) {
                names.add(e.first);
            }
        }
        return names;
    }
}
