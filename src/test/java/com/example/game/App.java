package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.ui.SplashActivity;
import com.lorvonor.ui.origin.OriginalLoginActivity;
import com.lorvonor.utils.TR;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.PlatformServer;

/**
 * Starts the app as a device would: the Application (Robolectric makes it from the manifest),
 * SplashActivity from the launcher intent, then the activity it starts, against the stand-in server.
 */
public final class App {
    public final PlatformServer server;
    public MainActivity game;

    private App(PlatformServer server) {
        this.server = server;
    }

    /** Starts the server with its data file's settings; {@code settings} are path/value pairs applied before the launch. */
    public static App launch(Object... settings) {
        PlatformServer server = PlatformServer.start();
        server.reset();
        for (int i = 0; i < settings.length; i += 2) {
            server.set((String) settings[i], settings[i + 1]);
        }
        return new App(server).start();
    }

    /** Starts the app again, as after its process ended: the same server, and what the app saved. */
    public App restart() {
        TivicloudPlatform.release();
        return new App(server).start();
    }

    private App start() {
        freshProcess();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        print("splash", splash.get());
        // The splash plays each image for the set duration, then starts the game's activity.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the splash started no activity");
        }
        game = (MainActivity) Robolectric.buildActivity(MainActivity.class, next).setup().get();
        return this;
    }

    /**
     * Logs in as a guest as a player does: the game's Login button, the history, its guest row ("Play as guest"
     * until a guest is stored); waits for the game's status.
     */
    public void loginAsGuest() {
        click("Login");
        Activity login = next(game, OriginalLoginActivity.class);
        login.findViewById(TR.id.gg_fl_username_history).performClick();
        ListView history = history(login);
        for (int i = 0; i < history.getCount(); i++) {
            TextView row = history.getAdapter().getView(i, null, history).findViewById(TR.id.gg_tv_username);
            String label = row.getText().toString();
            if (label.equals(login.getString(TR.string.gg_guest_login)) || label.startsWith(login.getString(TR.string.gg_guest_account_label, ""))) {
                row.performClick();
                waitFor("guest login", () -> login.isFinishing() && game.status().toString().startsWith("login: "));
                return;
            }
        }
        throw new AssertionError("no guest row in the login history");
    }

    /** The list of the login history that the login screen's history button dropped down. */
    public static ListView history(Activity login) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(login.getWindowManager())).getViews();
        return windows.get(windows.size() - 1).findViewById(TR.id.gg_lv_usernames);
    }

    /** The controller's login type is static and outlives a test in the same sandbox; a new process starts without one. */
    private static void freshProcess() {
        try {
            java.lang.reflect.Field loginType = app.TivicloudController.class.getDeclaredField("loginType");
            loginType.setAccessible(true);
            loginType.set(null, "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches with no privacy gate and no notices, and waits for the init result. */
    public static App ready() {
        App app = launch("check.privacy_url", "", "notices", new JSONArray());
        app.status("init: ");
        return app;
    }

    /** Runs the main looper until the condition holds (the SDK's requests answer on their own threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the game's status line to start with the given text and returns the whole line. */
    public String status(String prefix) {
        waitFor("status " + prefix, () -> game.status().toString().startsWith(prefix));
        return game.status().toString();
    }

    /** Clicks the game's button with that label. */
    public void click(String label) {
        game.button(label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that {@code from} started last, as Android would, and returns it. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Prints what an activity shows: its texts, buttons, images and pages. */
    public static void print(String name, Activity activity) {
        StringBuilder out = new StringBuilder("== " + name + " (" + activity.getClass().getSimpleName() + ")\n");
        describe(activity.getWindow().getDecorView(), out);
        System.out.print(out);
    }

    /** Prints what a dialog shows: its title, message and buttons. */
    public static void print(String name, android.app.Dialog dialog) {
        StringBuilder out = new StringBuilder("== " + name + " (dialog)\n");
        describe(dialog.getWindow().getDecorView(), out);
        System.out.print(out);
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            out.append("  [page] ").append(((WebView) view).getUrl() != null ? ((WebView) view).getUrl() : shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null ? "html from the server" : "(empty)").append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.append("  [image]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
