/*
 * Base class for logout listeners: a private @Handle(UserLogoutEvent.class) method maps SUCCESS to
 * onLogoutSuccess, passing the event's User, and NOT_LOGIN to onUserNotLogin.
 */
package com.lorvonor.event.handler;

import com.lorvonor.entity.User;
import com.lorvonor.event.Handle;
import com.lorvonor.event.UserLogoutEvent;

/**
 * 注销事件
 */

public abstract class UserLogoutHandler implements OnceEventHandler {
    @Handle(UserLogoutEvent.class)
    private void onUserLogout0(UserLogoutEvent event) {
        // Only these two result codes are handled; other values skip both hooks. The User is
        // passed on as the event returns it, without a null check.
        switch (event.getResult()) {
            case UserLogoutEvent.SUCCESS:
                // 注销成功
                onLogoutSuccess(event.getUser());
                break;
            case UserLogoutEvent.NOT_LOGIN:
                // 未登录
                onUserNotLogin();
                break;
        }
    }


    /**
     * 未登录
     */
    protected abstract void onUserNotLogin();


    /**
     * 注销成功
     *
     * @param userInfo UserInfo
     */
    protected abstract void onLogoutSuccess(User userInfo);
}
