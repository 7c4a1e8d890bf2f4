package com.lorvonor.event;

import com.lorvonor.entity.User;

/**
 * Sent after every successful login. oldUser is null when no user was active before it.
 */
public final class SwitchUserEvent implements Event {
    private User oldUser;
    private User newUser;

    public SwitchUserEvent(User oldUser, User newUser) {
        this.oldUser = oldUser;
        this.newUser = newUser;
    }

    public User getOldUser() {
        return oldUser;
    }

    public User getNewUser() {
        return newUser;
    }
}
