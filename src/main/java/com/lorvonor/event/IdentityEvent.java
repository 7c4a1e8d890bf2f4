/*
 * Event holding an identity check result: SUCCESS 0, FAILED 1, UNDERAGE 2. Any other int is stored
 * unchanged.
 */
package com.lorvonor.event;

public final class IdentityEvent implements Event{
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int UNDERAGE = 2;

    private int result;

    public IdentityEvent(int result){
        this.result = result;
    }

    public int getResult(){
        return result;
    }
}
