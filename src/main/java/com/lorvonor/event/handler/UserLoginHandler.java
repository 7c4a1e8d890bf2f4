/*
 * Turns a UserLoginEvent into one of four abstract callbacks chosen by its result code; a subclass
 * implements the callbacks and never reads the event. The routing method is private and marked
 * @Handle for UserLoginEvent, so subclasses cannot override it or change which code reaches which
 * callback.
 */
package com.lorvonor.event.handler;

import com.lorvonor.entity.User;
import com.lorvonor.event.Handle;
import com.lorvonor.event.UserLoginEvent;

/**
 * 登录事件
 */

public abstract class UserLoginHandler implements OnceEventHandler {
    @Handle(UserLoginEvent.class)
    private void onUserLogin0(UserLoginEvent event) {
        // Codes other than 0 to 3 reach no callback.
        switch (event.getResult()) {
            // Only success passes the user on; the cancel and plain failure callbacks get nothing.
            case UserLoginEvent.SUCCESS:
                // 登录成功
                onLoginSuccess(event.getUser());
                break;
            case UserLoginEvent.USER_CANCEL:
                // 取消登录
                onUserCancel();
                break;
            case UserLoginEvent.FAILED:
                // 登录失败
                onLoginFailed();
                break;
            // The third-party failure alone forwards a reason, taken from the event's getReason.
            case UserLoginEvent.TP_FAILED:
                // 第三方登录失败
                onTPLoginFailed(event.getReason());
                break;
        }
    }


    /**
     * Login Success
     */
    protected abstract void onLoginSuccess(User user);


    /**
     * Login Failed
     */
    protected abstract void onLoginFailed();


    /**
     * Third Platform Login Failed
     */
    protected abstract void onTPLoginFailed(String reasons);


    /**
     * Login Cancel
     */
    protected abstract void onUserCancel();
}
