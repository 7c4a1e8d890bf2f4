/*
 * Event reporting a login outcome together with the resulting User and an optional reason text.
 */
package com.lorvonor.event;

import com.lorvonor.entity.User;

public final class UserLoginEvent implements Event{
    public static final int FAILED = 2;
    public static final int SUCCESS = 0;
    public static final int TP_FAILED = 3;
    public static final int USER_CANCEL = 1;

    private String reason;
    private int result;
    private User user;

    /**
     * Leaves reason null, so callers must treat getReason as optional. The codes are SUCCESS 0,
     * USER_CANCEL 1, FAILED 2 and TP_FAILED 3.
     */
    public UserLoginEvent(int result,User user){
        this.result = result;
        this.user = user;
    }

    public String getReason() {
        return this.reason;
    }

    public int getResult() {
        return this.result;
    }

    public User getUser(){
        return this.user;
    }

    public UserLoginEvent(int result,User user,String reason){
        this.result = result;
        this.user = user;
        this.reason = reason;
    }
}
