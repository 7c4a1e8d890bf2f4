package com.lorvonor.event;

import com.lorvonor.entity.User;

/**
 * result is SUCCESS 0 with the user, or FAILED 1 with no user.
 */
public final class UserGetInfoEvent implements Event {
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;

    private int result;
    private User user;

    public UserGetInfoEvent(int result, User user) {
        this.result = result;
        this.user = user;
    }

    public int getResult() {
        return result;
    }

    public User getUser() {
        return user;
    }
}
