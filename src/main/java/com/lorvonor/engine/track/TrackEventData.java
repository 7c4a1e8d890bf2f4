/*
 * Immutable holder pairing an event name with its untyped parameter map, both fixed at
 * construction.
 */
package com.lorvonor.engine.track;

import java.util.Map;

public class TrackEventData {
    private String name;
    private Map params;

    public TrackEventData(String name, Map params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return this.name;
    }

    public Map getParams() {
        return this.params;
    }
}
