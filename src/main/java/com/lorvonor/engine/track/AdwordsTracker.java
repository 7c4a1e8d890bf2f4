/*
 * Receives tracking events and logs each one on arrival. Events without an orderId return at once,
 * and the rest are matched against six event names, none of which sends anything further. Any
 * exception is logged under the trackEvent name.
 */
package com.lorvonor.engine.track;

import com.lorvonor.manager.TrackManager;

import java.util.Map;

public class AdwordsTracker implements Tracker {
    private static final String TAG = "AdwordsTracker";

    public AdwordsTracker(Map<String, String> config) {
        TrackLogger.logInit(TAG, config);
    }

    @Override
    public void trackEvent(TrackManager.TrackEvent event) {
        TrackLogger.logIncoming(TAG, event);

        try {
            if (event.getParam("orderId") == null)
                return;

            switch (event.getEventName()){
                case "REGISTER":
                    break;
                case "LOGIN":
                    break;
                case "LOGIN_TP":
                    break;
                case "VERIFIED_ORDER":
                    break;
                case "CREATE_ORDER":
                    break;
                case "FINISH_ORDER":
                    break;
            }
        } catch (Exception e){
            TrackLogger.logError(TAG, "trackEvent", e);
        }
    }
}
