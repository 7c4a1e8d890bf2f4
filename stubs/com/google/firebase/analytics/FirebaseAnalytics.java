// Stand-in for Firebase Analytics (com.google.firebase.analytics); the real library is not available here.
// Nothing leaves the machine: every event is kept in loggedEvents (name and parameters) and written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    /** Every event logged, in order: its name and parameters. For tests to read. */
    public static final List<Pair<String, Bundle>> loggedEvents = Collections.synchronizedList(new ArrayList<>());

    private static FirebaseAnalytics instance;

    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        Bundle kept = params == null ? new Bundle() : new Bundle(params);
        loggedEvents.add(Pair.create(name, kept));
        Log.d(TAG, "logEvent " + name + " " + kept + " userId=" + userId);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.d(TAG, "setUserId " + id);
    }
}
