// Stand-in for the AppsFlyer SDK's AppsFlyerLib (com.appsflyer); the real SDK is not available here. Nothing
// leaves the machine: every event is kept in loggedEvents (name and values) and written to the log. start()
// succeeds once init() was given a dev key, and then reports the session ready.
package com.appsflyer;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.appsflyer.share.SessionReadyListener;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    /** The SDK's error code for a start without a dev key. */
    private static final int NO_DEV_KEY = 41;

    /** Every event logged, in order: its name and values. For tests to read. */
    public static final List<Pair<String, Map<String, Object>>> loggedEvents =
            Collections.synchronizedList(new ArrayList<>());

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private boolean debugLog;
    private String devKey;
    private String customerUserId;
    private final List<SessionReadyListener> sessionReadyListeners = new ArrayList<>();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized void setDebugLog(boolean shouldEnable) {
        debugLog = shouldEnable;
    }

    public synchronized void registerSessionReadyListener(SessionReadyListener listener) {
        sessionReadyListeners.add(listener);
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        devKey = key;
        return this;
    }

    public void start(AppsFlyerRequestListener listener) {
        List<SessionReadyListener> ready;
        synchronized (this) {
            if (devKey == null || devKey.isEmpty()) {
                listener.onError(NO_DEV_KEY, "No dev key");
                return;
            }
            ready = new ArrayList<>(sessionReadyListeners);
        }
        log("start devKey=" + devKey);
        listener.onSuccess();
        for (SessionReadyListener sessionReadyListener : ready) {
            sessionReadyListener.onSessionReady();
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> kept = eventValues == null ? new HashMap<String, Object>() : new HashMap<>(eventValues);
        loggedEvents.add(Pair.create(eventName, kept));
        log("logEvent " + eventName + " " + kept + " customerUserId=" + customerUserId);
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
        log("setCustomerUserId " + id);
    }

    private synchronized void log(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        } else {
            Log.i(TAG, message);
        }
    }
}
