/*
 * Wraps an Intent given at construction; with no setter, getData returns that same reference for
 * the event's whole life.
 */
package com.lorvonor.event.exevent;

import android.content.Intent;

import com.lorvonor.event.Event;

/**
 * Activity onNewIntent 事件
 */

public class ActivityNewIntentEvent implements Event {
    private Intent data;


    public ActivityNewIntentEvent(Intent data) {
        this.data = data;
    }


    public Intent getData() {
        return data;
    }
}
