/*
 * Reports a logout request's result to the session: a failure dispatches a logout event with no
 * user, and a success one carries the logged-out user.
 */
package app;

import com.lorvonor.network.LogoutRequest;

class SessionLogoutRequest extends LogoutRequest {

    final LogoutRunnable runnable;

    SessionLogoutRequest(LogoutRunnable runnable, String userId, String token) {
        super(userId, token);
        this.runnable = runnable;
    }

    @Override
    protected void onFailure(int code, String message) {
        runnable.session.notifyLogout();
    }

    @Override
    protected void onSuccess() {
        runnable.session.notifyLogout(runnable.user);
    }
}
