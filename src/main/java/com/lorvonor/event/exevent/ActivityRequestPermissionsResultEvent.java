/*
 * Wraps the arguments of an Android activity's onRequestPermissionsResult in one Event; the two
 * arrays are stored and returned as given, not copied, so a change through any reference shows
 * everywhere.
 */
package com.lorvonor.event.exevent;

import com.lorvonor.event.Event;

/**
 * Activity onRequestPermissionsResult 事件
 */

public class ActivityRequestPermissionsResultEvent implements Event {
    private int requestCode;
    private String[] permissions;
    private int[] grantResults;


    /**
     * As in Android's callback, grantResults[i] is the outcome for permissions[i].
     */
    public ActivityRequestPermissionsResultEvent(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }


    public int getRequestCode() {
        return requestCode;
    }


    public String[] getPermissions() {
        return permissions;
    }


    public int[] getGrantResults() {
        return grantResults;
    }
}
