/*
 * Event pairing an invitation result code (SUCCESS 0, FAILED 1, USER_CANCEL 2) with a raw List of
 * data, stored as given with no null check.
 */
package com.lorvonor.event;

import java.util.List;

public final class InvitationEvent implements Event{
    public static final int FAILED = 1;
    public static final int SUCCESS = 0;
    public static final int USER_CANCEL = 2;

    private List data;
    private int result;

    public InvitationEvent(int result,List data){
        this.result = result;
        this.data = data;
    }

    public List getData() {
        return data;
    }

    public int getResult(){
        return result;
    }
}
