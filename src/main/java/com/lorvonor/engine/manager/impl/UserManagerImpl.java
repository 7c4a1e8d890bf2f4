/*
 * User manager that signs in through the login screen and handles logout and user switching. The
 * constructor sets up Google sign-in with the controller's current context, cast to Activity, and
 * also sets up Facebook sign-in. Logout and switch both sign out of Facebook first. Switching
 * saves the guest state through the session and then does one of two things: for a user with an id
 * and a token it runs a SwitchUserTask; without such a user it clears the session, reports
 * NOT_LOGIN and opens the login screen.
 */
package com.lorvonor.engine.manager.impl;

import app.UserSession;

import android.app.Activity;

import app.TivicloudController;

import com.lorvonor.engine.manager.AbstractUserManager;
import com.lorvonor.entity.User;
import com.lorvonor.event.UserLogoutEvent;
import com.lorvonor.event.handler.SwitchUserHandler;
import com.lorvonor.event.handler.UserInfoHandler;
import com.lorvonor.event.handler.UserLoginHandler;

public class UserManagerImpl extends AbstractUserManager {

    GoogleSignInHelper googleSignInHelper;
    FacebookSignInHelper facebookSignInHelper;

    public UserManagerImpl() {
        super();
        googleSignInHelper = new GoogleSignInHelper();
        // The current context must be an Activity at construction time, or this cast throws
        // ClassCastException.
        googleSignInHelper.init((Activity) TivicloudController.getInstance().getCurrentContext());

        facebookSignInHelper = new FacebookSignInHelper();
        facebookSignInHelper.init();

    }


    @Override
    protected void doLogin() {

        TivicloudController.getInstance().getActivityManager().startLogin(getActivityContext());

    }

    @Override
    protected void doLogout() {

        facebookSignInHelper.logOutFacebook();
        TivicloudController.getInstance().getUserSession().requestLogout();
    }

    @Override
    protected void doSwitchUser() {

        facebookSignInHelper.logOutFacebook();
        final UserSession session = TivicloudController.getInstance().getUserSession();
        User currentUser = session.getActiveUser();

        // The active user is preferred; the session's current user is used only when the active
        // one is null or lacks a token or a user id.
        if (currentUser == null || currentUser.getToken() == null || currentUser.getUserId() == null) {
            currentUser = session.getCurrentUser();
        }

        if (currentUser == null || currentUser.getToken() == null || currentUser.getUserId() == null) {
            // Neither user is usable, so no server logout is made: the session is cleared,
            // NOT_LOGIN is dispatched and the login screen is opened directly.
            session.saveGuestThen(new Runnable() {
                @Override
                public void run() {
                    session.clearSession();
                    TivicloudController.getInstance().getEventManager().dispatchEvent(
                            new UserLogoutEvent(UserLogoutEvent.NOT_LOGIN, null)
                    );
                    TivicloudController.getInstance().getActivityManager().openLoginScreen(getActivityContext());
                }
            });
            return;
        }

        // Example: an active user with both an id and a token is passed on, and the task clears
        // the session and logs that user out on the server.
        session.saveGuestThen(new SwitchUserTask(this, session, currentUser));
    }

    public FacebookSignInHelper getFacebookSignInHelper(){
        return facebookSignInHelper;
    }

    public GoogleSignInHelper getGoogleSignInHelper(){
        return googleSignInHelper;
    }

    @Override
    public void requestLogin(Activity activity, UserLoginHandler eventHandler) {
        // While a login is showing, the request is dropped without the handler being called, so no
        // second login flow starts from it.
        if (TivicloudController.getInstance().getActivityManager().isLoginShowing()) {
            return;
        }
        super.requestLogin(activity, eventHandler);
    }

    @Override
    public void requestSwitchUser(Activity activity, SwitchUserHandler eventHandler) {
        // Same guard as requestLogin: a switch requested during a showing login is ignored and its
        // handler never hears back.
        if (TivicloudController.getInstance().getActivityManager().isLoginShowing()) {
            return;
        }
        super.requestSwitchUser(activity, eventHandler);
    }

    @Override
    public void requestUserCenter(Activity activity, UserInfoHandler handler) {
        super.requestUserCenter(activity, handler);
    }
}
