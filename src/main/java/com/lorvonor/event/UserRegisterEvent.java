package com.lorvonor.event;

import com.lorvonor.entity.User;

/**
 * Sent when an account is created. The user may carry "NO_UID" and "NO_TOKEN" placeholders.
 */
public final class UserRegisterEvent implements Event {
    private User user;

    public UserRegisterEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
