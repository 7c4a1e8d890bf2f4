/*
 * Checks two Android services under Robolectric. One is the floating toolbar service, which the
 * game binds to and shows or hides through its own buttons; the other is the Firebase messaging
 * service, which turns a push into a notification. The toolbar test registers the service's own
 * binder with the shadow application, so the game's bind lands on the very instance the test
 * inspects. It then follows that one service through the logged-out state, login, a drag, a tap
 * and the platform's release. Another test swaps in a window manager that refuses overlays, and
 * the push test reads the posted notification back from the shadow NotificationManager.
 */
package com.lorvonor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.example.game.App;
import com.example.game.MainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.ui.user.OriginalUserCenterWebActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The floating user centre icon and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Test
    public void theToolbarIsAFloatingIconThatOpensTheUserCentre() {
        App app = App.ready();
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, SuspensionWindowService.class);
        // create() runs only onCreate; the binding the game will ask for is wired by hand just
        // below.
        ServiceController<SuspensionWindowService> service = Robolectric.buildService(SuspensionWindowService.class, intent).create();
        SuspensionWindowService window = service.get();
        // What Android hands the binding: the service's onBind.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, SuspensionWindowService.class), window.onBind(intent));

        app.click("Show toolbar");
        // Idling the main looper lets the bind, and whatever it posts, run before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, window.floatLayout.getVisibility());   // nobody logged in
        window.floatIcon.performClick();
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());

        app.loginAsGuest();
        app.click("Show toolbar");
        assertEquals(View.VISIBLE, window.floatLayout.getVisibility());
        // A drag along one edge is not a tap; a touch that stays put is.
        View.OnTouchListener touch = shadowOf(window.floatIcon).getOnTouchListener();
        // Down at x 10 and up at x 400 is a 390 px move along the same row, so it counts as a drag
        // and the listener consumes it by returning true.
        touch.onTouch(window.floatIcon, event(MotionEvent.ACTION_DOWN, 10, 500));
        touch.onTouch(window.floatIcon, event(MotionEvent.ACTION_MOVE, 200, 500));
        assertTrue(touch.onTouch(window.floatIcon, event(MotionEvent.ACTION_UP, 400, 502)));
        // Down at (10, 500) and up at (13, 503) moves only 3 px each way, so it is a tap: the
        // listener returns false and leaves it to click handling.
        touch.onTouch(window.floatIcon, event(MotionEvent.ACTION_DOWN, 10, 500));
        assertFalse(touch.onTouch(window.floatIcon, event(MotionEvent.ACTION_UP, 13, 503)));

        window.floatIcon.performClick();
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(OriginalUserCenterWebActivity.class.getName(), opened.getComponent().getClassName());
        // Opening the user centre also hides the floating layout.
        assertEquals(View.GONE, window.floatLayout.getVisibility());
        app.click("Show toolbar");
        app.click("Hide toolbar");
        assertEquals(View.GONE, window.floatLayout.getVisibility());

        TivicloudPlatform.release();
        // Releasing the platform leaves exactly one unbound connection, the one made when the
        // game's button bound the service.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        service.destroy();
    }

    @Test
    public void withoutTheOverlayPermissionTheToolbarServiceStopsAndEnds() {
        Application application = RuntimeEnvironment.getApplication();
        WindowManager windows = application.getSystemService(WindowManager.class);
        // What Android answers an overlay window when draw-over-other-apps is not granted.
        shadowOf(application).setSystemService(Context.WINDOW_SERVICE, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                    // Only addView is refused; every other window manager call is forwarded to the
                    // real one.
                    if (method.getName().equals("addView")) {
                        throw new WindowManager.BadTokenException("permission denied for window type 2038");
                    }
                    try {
                        return method.invoke(windows, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause passes on the real manager's own exception rather
                        // than the reflective wrapper.
                        throw e.getCause();
                    }
                }));
        ServiceController<SuspensionWindowService> service = Robolectric.buildService(SuspensionWindowService.class).create();
        // onCreate has to survive the refused addView and stop the service itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void aPushShowsANotificationThatOpensTheGame() {
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The message has a notification part with only a body and no data payload.
        push.onMessageReceived(new RemoteMessage("sender", null, new RemoteMessage.Notification("Double gems today")));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Each test runs in a fresh Robolectric environment, so the first posted notification is
        // the one this push produced.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Double gems today", shadowOf(shown).getContentText());
        assertNotNull(shown.getSmallIcon());
        // The intent saved inside the PendingIntent shows where a tap on the notification leads.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        push.onNewToken("token-1");
        // onNewToken stores the token in a static field of the service class, which is where the
        // test reads it.
        assertEquals("token-1", MyFirebaseMessagingService.token);
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment and the meta state is 0; only the action
        // and position differ from call to call.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
