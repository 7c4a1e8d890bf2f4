/*
 * Contract each analytics backend implements to receive dispatched events.
 */
package com.lorvonor.engine.track;

import com.lorvonor.manager.TrackManager;
import com.lorvonor.utils.NotProguard;

public interface Tracker extends NotProguard {
    void trackEvent(TrackManager.TrackEvent event);
}
