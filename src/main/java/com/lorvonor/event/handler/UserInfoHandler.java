/*
 * Base class for user-info listeners: a private @Handle(UserGetInfoEvent.class) method calls
 * onGetInfoSuccess with the event's User on SUCCESS, or onGetInfoFailed on FAILED.
 */
package com.lorvonor.event.handler;

import com.lorvonor.entity.User;
import com.lorvonor.event.Handle;
import com.lorvonor.event.UserGetInfoEvent;

/**
 * 获取用户信息
 */

public abstract class UserInfoHandler implements OnceEventHandler {
    @Handle(UserGetInfoEvent.class)
    private void onUserGetInfo0(UserGetInfoEvent event) {
        // Any other result code falls through the switch and neither hook runs, so a subclass
        // waiting on one of them gets no callback.
        switch (event.getResult()) {
            case UserGetInfoEvent.FAILED:
                onGetInfoFailed();
                break;
            case UserGetInfoEvent.SUCCESS:
                onGetInfoSuccess(event.getUser());
                break;
        }
    }


    /**
     * Get User Info Success
     *
     * @param userInfo UserInfo
     */
    protected abstract void onGetInfoSuccess(User userInfo);


    /**
     * Get User Info Failed
     */
    protected abstract void onGetInfoFailed();
}
