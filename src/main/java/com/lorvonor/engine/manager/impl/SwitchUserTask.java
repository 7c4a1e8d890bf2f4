/*
 * Runnable that UserManagerImpl.doSwitchUser hands to saveGuestThen. It clears the session and
 * builds a SwitchUserLogoutRequest from the switched user's id and token, and that request reads
 * user and owner back from this task in its callbacks.
 */
package com.lorvonor.engine.manager.impl;

import app.UserSession;

import com.lorvonor.entity.User;

class SwitchUserTask implements Runnable {
    final User user;
    final UserSession session;
    final UserManagerImpl owner;

    SwitchUserTask(UserManagerImpl owner, UserSession session, User user) {
        this.owner = owner;
        this.session = session;
        this.user = user;
    }

    @Override
    public void run() {
        // The session is cleared first; the id and token are then read from the User object this
        // task keeps, not from the session.
        session.clearSession();
        SwitchUserLogoutRequest logoutRequest = new SwitchUserLogoutRequest(this, user.getUserId(), user.getToken());
        logoutRequest.cancel();
    }
}
