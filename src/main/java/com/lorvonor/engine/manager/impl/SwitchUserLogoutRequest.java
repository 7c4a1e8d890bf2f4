/*
 * Logout request made during a user switch. It reports the outcome as a UserLogoutEvent and then,
 * in either case, opens the login screen from the owning user manager's activity context.
 */
package com.lorvonor.engine.manager.impl;

import app.TivicloudController;

import com.lorvonor.event.UserLogoutEvent;
import com.lorvonor.network.LogoutRequest;

class SwitchUserLogoutRequest extends LogoutRequest {
    final SwitchUserTask switchTask;

    SwitchUserLogoutRequest(SwitchUserTask switchTask, String userId, String userToken) {
        super(userId, userToken);
        this.switchTask = switchTask;
    }

    /**
     * On success the event carries the user this switch task was built for, which is the user
     * being switched out.
     */
    @Override
    protected void onSuccess() {
        TivicloudController.getInstance().getEventManager().dispatchEvent(
                new UserLogoutEvent(UserLogoutEvent.SUCCESS, switchTask.user)
        );
        TivicloudController.getInstance().getActivityManager().openLoginScreen(switchTask.owner.getActivityContext());
    }

    /**
     * On failure the event is NOT_LOGIN with a null user, but the login screen still opens, so the
     * switch carries on.
     */
    @Override
    protected void onFailure(int errorCode, String errorMessage) {
        TivicloudController.getInstance().getEventManager().dispatchEvent(
                new UserLogoutEvent(UserLogoutEvent.NOT_LOGIN, null)
        );
        TivicloudController.getInstance().getActivityManager().openLoginScreen(switchTask.owner.getActivityContext());
    }
}
