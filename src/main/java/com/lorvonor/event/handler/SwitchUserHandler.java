package com.lorvonor.event.handler;

import com.lorvonor.entity.User;
import com.lorvonor.event.Handle;
import com.lorvonor.event.SwitchUserEvent;

/**
 * 切换账号事件
 */

public abstract class SwitchUserHandler implements OnceEventHandler {
    @Handle(SwitchUserEvent.class)
    private void onSwitchUser0(SwitchUserEvent event) {
        onSwitchSuccess(event.getOldUser(), event.getNewUser());
    }


    /**
     * Switch Success; oldUser is null when no user was active before the new login
     */
    protected abstract void onSwitchSuccess(User oldUser, User newUser);
}
