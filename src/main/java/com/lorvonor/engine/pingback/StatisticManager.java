package com.lorvonor.engine.pingback;

import com.lorvonor.network.EventRequest;
import com.lorvonor.utils.Debug;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports statistics to the message server, each as one EventRequest. A numbered event goes as
 * its event_id; a named one goes as event_id 0 with its category and name. The parameters of the
 * map are sent beside them.
 */
public class StatisticManager {
    private static final String TAG = "StatisticManager";

    /**
     * extDatas may be null.
     */
    public void report(int eventId, Map extDatas) {
        send(eventId, null, null, extDatas);
    }

    public void sendAction(String category, String action, HashMap params) {
        send(0, category, action, params);
    }

    /**
     * Its one caller passes false; the flag does not change how the event is sent.
     */
    public void sendEvent(String name, Map<String, String> args, boolean flag) {
        send(0, null, name, args);
    }

    public void logEvent(String category, String type, HashMap<String, String> params) {
        send(0, category, type, params);
    }

    private void send(final int eventId, String category, final String name, Map params) {
        EventRequest request = new EventRequest(eventId) {
            @Override
            protected void onSuccess(JSONObject data) {
                Debug.d(TAG, "report " + eventId + " " + name + " success");
            }

            @Override
            protected void onError(int code, String info) {
                Debug.w(TAG, "report " + eventId + " " + name + " failed : " + code + " " + info);
            }
        };
        if (category != null) {
            request.addParam("event_category", category);
        }
        if (name != null) {
            request.addParam("event_name", name);
        }
        if (params != null) {
            request.getParams().putAll(params);
        }
        request.execute();
    }
}
