/*
 * Base class for account-change listeners: a private method marked @Handle(AccountEvent.class)
 * reads the event's result code and calls one of three abstract hooks, so subclasses implement the
 * hooks and never see the event itself.
 */
package com.lorvonor.event.handler;

import com.lorvonor.event.AccountEvent;
import com.lorvonor.event.Handle;

/**
 * 监听账号变化事件
 */

public abstract class AccountEventHandler implements EventHandler {
    @Handle(AccountEvent.class)
    private void onAccountEvent0(AccountEvent event) {
        // No default branch: a result code matching none of the three constants calls no hook.
        switch (event.getResult()) {
            case AccountEvent.ACCOUNT_LOGOUT:
                // 登出账户
                onAccountLogout();
                break;
            case AccountEvent.ACCOUNT_LOGIN:
                // 登录账户
                onAccountLogin();
                break;
            case AccountEvent.ACCOUNT_CHANGE:
                // 切换账户
                onAccountChange();
                break;
        }
    }


    /**
     * Account Logout
     */
    protected abstract void onAccountLogout();


    /**
     * Account Login
     */
    protected abstract void onAccountLogin();


    /**
     * Account Change
     */
    protected abstract void onAccountChange();
}
