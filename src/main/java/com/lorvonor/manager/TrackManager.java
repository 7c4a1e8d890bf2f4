package com.lorvonor.manager;

import com.lorvonor.engine.manager.BaseManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A BaseManager, so the controller's initManagers builds the trackers through init.
 */
public interface TrackManager extends BaseManager {

    void trackEvent(TrackEvent event);

    /**
     * A named event with string parameters. getName, getEventName and getAction all return the
     * name given to the constructor.
     */
    class TrackEvent {
        private String name;
        private String tag;
        private Map<String, String> params = new HashMap<String, String>();

        public TrackEvent(String name) {
            this.name = name;
        }

        public TrackEvent addParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        /**
         * The same as addParam.
         */
        public TrackEvent put(String key, String value) {
            return addParam(key, value);
        }

        /**
         * Null when the parameter was never added.
         */
        public String getParam(String key) {
            return params.get(key);
        }

        public Map<String, String> getParams() {
            return params;
        }

        public String getName() {
            return name;
        }

        public String getEventName() {
            return name;
        }

        public String getAction() {
            return name;
        }

        /**
         * Nothing sets a tag, so this is null; it only appears in log lines.
         */
        public String getTag() {
            return tag;
        }
    }
}
