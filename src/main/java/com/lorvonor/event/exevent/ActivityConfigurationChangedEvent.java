/*
 * Carries the Configuration passed at construction; the field is set only in the constructor and
 * read through its getter, with no setter to replace it.
 */
package com.lorvonor.event.exevent;

import android.content.res.Configuration;

import com.lorvonor.event.Event;

/**
 * Activity 配置变化事件
 */

public class ActivityConfigurationChangedEvent implements Event {
    private Configuration newConfig;


    public ActivityConfigurationChangedEvent(Configuration newConfig) {
        this.newConfig = newConfig;
    }


    public Configuration getNewConfig() {
        return newConfig;
    }
}
