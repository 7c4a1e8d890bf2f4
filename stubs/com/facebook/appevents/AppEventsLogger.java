// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents); the real SDK is not available here.
// Nothing leaves the machine: every event is kept in loggedEvents (name and parameters) and written to the log.
// A value to sum is kept as parameter "_valueToSum"; a purchase is event "fb_mobile_purchase" with its amount
// as the value to sum and its currency as "fb_currency", as the SDK sends them.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    /** Every event logged, in order: its name and parameters. For tests to read. */
    public static final List<Pair<String, Bundle>> loggedEvents = Collections.synchronizedList(new ArrayList<>());

    private static String userId;

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static synchronized void setUserID(String userID) {
        userId = userID;
        Log.d(TAG, "setUserID " + userID);
    }

    public void logEvent(String eventName, Bundle parameters) {
        keep(eventName, parameters == null ? new Bundle() : new Bundle(parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Bundle kept = parameters == null ? new Bundle() : new Bundle(parameters);
        kept.putDouble("_valueToSum", valueToSum);
        keep(eventName, kept);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle kept = parameters == null ? new Bundle() : new Bundle(parameters);
        kept.putString("fb_currency", currency.getCurrencyCode());
        logEvent("fb_mobile_purchase", purchaseAmount.doubleValue(), kept);
    }

    private static void keep(String eventName, Bundle parameters) {
        loggedEvents.add(Pair.create(eventName, parameters));
        synchronized (AppEventsLogger.class) {
            Log.d(TAG, "logEvent " + eventName + " " + parameters + " userID=" + userId);
        }
    }
}
