/*
 * Event holding an exit result int, with EXIT 0 and CANCEL 1; other values pass unchecked.
 */
package com.lorvonor.event;

public final class ExitEvent implements Event {
    public static final int CANCEL = 1;
    public static final int EXIT = 0;
    private int result;

    public ExitEvent(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
