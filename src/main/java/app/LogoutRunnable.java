/*
 * Clears the session, then sends a logout request carrying the user's id and token, captured
 * before clearing empties the session.
 */
package app;

import com.lorvonor.entity.User;

class LogoutRunnable implements Runnable {

    final UserSession session;
    final User user;

    LogoutRunnable(UserSession session, User user) {
        this.session = session;
        this.user = user;
    }

    @Override
    public void run() {
        session.clearSession();
        new SessionLogoutRequest(this, user.getUserId(), user.getToken()).cancel();
    }
}
