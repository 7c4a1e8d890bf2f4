/*
 * Loads the trackers listed in the run config and passes each tracking event on to all of them.
 */
package com.lorvonor.engine.track;

import com.lorvonor.engine.TivicloudRunConfig;
import com.lorvonor.manager.TrackManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackManagerImpl implements TrackManager {

    private List<Tracker> trackerList;

    public TrackManagerImpl() {
        trackerList = new ArrayList<Tracker>();
    }

    @Override
    public void release() {

    }

    @Override
    public void init(TivicloudRunConfig runConfig) {

        List<TrackEventData> trackerConfigs = runConfig.getTrackerList();

        for (TrackEventData oneTrackData : trackerConfigs) {
            initTracker(oneTrackData);
        }

    }

    /**
     * Builds the class name from this package, the config name and Tracker (for example, Firebase
     * gives FirebaseTracker), then calls its Map constructor with the config params. Any failure
     * is logged and rethrown as a RuntimeException, which stops init before later trackers load.
     */
    public void initTracker(TrackEventData data) {

        try {
            Class trackerClazz = Class.forName("com.lorvonor.engine.track." + data.getName() + "Tracker");

            Tracker tracker = (Tracker) trackerClazz.getDeclaredConstructor(Map.class).newInstance(data.getParams());

            this.trackerList.add(tracker);

            ArrayList<String> list = new ArrayList<>();
            for (Tracker t : trackerList) {
                list.add(t.getClass().getSimpleName());
            }

            TrackLogger.logTrackers(list);

        } catch (Exception e) {
            TrackLogger.logError("TrackManager","initTracker", e);
            throw new RuntimeException("Cannot init this Tracker : " + data.getName());
        }

    }


    @Override
    public void trackEvent(TrackEvent event) {
        // Trackers are called in the order that init added them.
        for (Tracker oneTracker : trackerList) {
            oneTracker.trackEvent(event);
        }
    }
}
