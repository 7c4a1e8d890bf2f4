/*
 * Wraps the arguments of an Android activity's onActivityResult (request code, result code and
 * returned Intent) in one Event that readers get back unchanged.
 */
package com.lorvonor.event.exevent;

import android.content.Intent;

import com.lorvonor.event.Event;

/**
 * Activity onActivityResult 事件
 */

public class ActivityResultEvent implements Event {
    private int requestCode;
    private int resultCode;
    private Intent data;


    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }


    public int getRequestCode() {
        return requestCode;
    }


    public int getResultCode() {
        return resultCode;
    }


    /**
     * Null when the finished activity sent back no Intent.
     */
    public Intent getData() {
        return data;
    }
}
