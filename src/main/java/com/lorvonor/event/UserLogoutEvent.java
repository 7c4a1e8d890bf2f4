package com.lorvonor.event;

import com.lorvonor.entity.User;

/**
 * result is SUCCESS 0 (user is the one logged out) or NOT_LOGIN 1 (no user, or the logout
 * failed; user is null).
 */
public final class UserLogoutEvent implements Event {
    public static final int SUCCESS = 0;
    public static final int NOT_LOGIN = 1;

    private int result;
    private User user;

    public UserLogoutEvent(int result, User user) {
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
