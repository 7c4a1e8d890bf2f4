/*
 * Debug-only log formatting for tracking events: every public method does nothing unless
 * Debug.isDebug() is true, then writes under tag "Track" through Debug. Event data arrives as a
 * Bundle, a Map, an Order or plain values. bundleToJson and mapToJson turn keyed collections into
 * a JSONObject through putValue, and buildMessage joins the manager name, a text label and that
 * JSON into one line. When building JSON throws a JSONException, the affected key or the whole
 * params part is dropped and the line is still written.
 */
package com.lorvonor.engine.track;

import android.os.Bundle;

import com.lorvonor.entity.Order;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.utils.Debug;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TrackLogger {
    private static final String MANAGER_NAME = "TrackManager";
    private static final String TAG = "Track";

    /**
     * Produces for example "[AdTracker] event=purchase params={"sku":"a1"}"; a null or empty
     * Bundle logs no params part.
     */
    public static void logBundle(String managerName, String eventName, Bundle params) {
        if (Debug.isDebug()) {
            StringBuilder sb = new StringBuilder();
            sb.append("event=");
            sb.append(eventName);
            Debug.d(TAG, buildMessage(managerName, sb.toString(), bundleToJson(params)));
        }
    }

    public static void logMap(String managerName, String eventName, Map params) {
        if (Debug.isDebug()) {
            StringBuilder sb = new StringBuilder();
            sb.append("event=");
            sb.append(eventName);
            Debug.d(TAG, buildMessage(managerName, sb.toString(), mapToJson(params)));
        }
    }

    public static void logIncoming(String managerName, TrackManager.TrackEvent event) {
        if (Debug.isDebug()) {
            StringBuilder sb = new StringBuilder();
            sb.append("incoming event=");
            sb.append(event.getName());
            sb.append(" tag=");
            sb.append(event.getTag());
            Debug.d(TAG, buildMessage(managerName, sb.toString(), mapToJson(event.getParams())));
        }
    }

    public static void logInit(String managerName, Map config) {
        if (Debug.isDebug()) {
            Debug.d(TAG, buildMessage(managerName, "init", mapToJson(config)));
        }
    }

    /**
     * Logs the inputs of a payment threshold check under the fixed manager name "AdTracker". A NaN
     * or infinite reached or paySum makes JSONObject.put throw, and the line is then logged
     * without params.
     */
    public static void logPayReached(double reached, Order order, boolean report) {
        if (Debug.isDebug()) {
            try {
                JSONObject json = new JSONObject();
                json.put("reached", reached);
                json.put("paySum", order.getPaySum());
                json.put("amount", order.getAmount());
                json.put("report", report);
                Debug.d(TAG, buildMessage("AdTracker", "payReachedCheck", json));
            } catch (JSONException ignored) {
                Debug.d(TAG, buildMessage("AdTracker", "payReachedCheck", null));
            }
        }
    }

    /**
     * Timestamps are logged as the raw ints passed in, under "AdTracker" and the label
     * "retentionCheck".
     */
    public static void logRetention(int day, int createTime, int lastLoginTime, int loginTime, boolean report) {
        if (Debug.isDebug()) {
            try {
                JSONObject json = new JSONObject();
                json.put("retention", day);
                json.put("createAt", createTime);
                json.put("lastLoginAt", lastLoginTime);
                json.put("loginAt", loginTime);
                json.put("report", report);
                Debug.d(TAG, buildMessage("AdTracker", "retentionCheck", json));
            } catch (JSONException ignored) {
                Debug.d(TAG, buildMessage("AdTracker", "retentionCheck", null));
            }
        }
    }

    public static void logMessage(String managerName, String label, String message) {
        if (Debug.isDebug()) {
            Debug.d(TAG, "[" + managerName + "] " + label + " message=" + message);
        }
    }

    /**
     * Any failure, such as a null list or a non-String element hitting the cast, is caught and
     * logs a bare "init" line instead.
     */
    public static void logTrackers(List list) {
        if (Debug.isDebug()) {
            try {
                JSONArray arr = new JSONArray();
                for (String name : (List<String>) list) {
                    arr.put(name);
                }
                Debug.d(TAG, buildMessage(MANAGER_NAME, "init trackers=" + arr.toString(), null));
            } catch (Exception ignored) {
                Debug.d(TAG, buildMessage(MANAGER_NAME, "init", null));
            }
        }
    }

    /**
     * Uses Debug.w rather than Debug.d. The summary line shows "null" for a missing exception, and
     * the exception itself is passed on only when one exists.
     */
    public static void logError(String managerName, String methodName, Exception exception) {
        if (Debug.isDebug()) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append(managerName);
            sb.append("] ");
            sb.append(methodName);
            sb.append(" error=");
            sb.append(null != exception ? exception.toString() : "null");
            Debug.w(TAG, sb.toString());
            if (null != exception) {
                Debug.w(exception);
            }
        }
    }

    /**
     * Format is "[manager] text", plus " params=<json>" only when params is non-null and has at
     * least one key, so empty maps add nothing.
     */
    private static String buildMessage(String managerName, String text, JSONObject params) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(managerName);
        sb.append("] ");
        sb.append(text);
        if (params != null && params.length() > 0) {
            sb.append(" params=");
            sb.append(params.toString());
        }
        return sb.toString();
    }

    private static JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String next : bundle.keySet()) {
                putValue(json, next, bundle.get(next));
            }
        }
        return json;
    }

    private static JSONObject mapToJson(Map map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            // Keys are cast to String before putValue runs, so a non-String key throws
            // ClassCastException out of mapToJson rather than being skipped.
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                putValue(json, (String) entry.getKey(), entry.getValue());
            }
        }
        return json;
    }

    /**
     * Nulls become JSONObject.NULL so the key still appears. Boolean, Integer, Long, Double and
     * Float stay typed, and anything else, including nested maps or lists, is logged as its
     * String.valueOf text. A JSONException, such as for a NaN Double, is swallowed and that key is
     * simply left out.
     */
    private static void putValue(JSONObject json, String key, Object value) {
        try {
            if (value == null) {
                json.put(key, JSONObject.NULL);
            } else if ((value instanceof Boolean) || (value instanceof Integer) || (value instanceof Long) || (value instanceof Double) || (value instanceof Float)) {
                json.put(key, value);
            } else {
                json.put(key, String.valueOf(value));
            }
        } catch (JSONException ignored) {
        }
    }
}
