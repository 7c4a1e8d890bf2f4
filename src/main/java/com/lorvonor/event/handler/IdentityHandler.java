/*
 * Base class for real-name verification listeners; a private method marked
 * @Handle(IdentityEvent.class) turns the event's result code into one of three parameterless
 * hooks.
 */
package com.lorvonor.event.handler;

import com.lorvonor.event.Handle;
import com.lorvonor.event.IdentityEvent;

/**
 * 实名认证事件
 */

public abstract class IdentityHandler implements OnceEventHandler {
    @Handle(IdentityEvent.class)
    private void onIdentity0(IdentityEvent event) {
        // Underage is its own case, apart from failure, so subclasses must handle it separately;
        // results outside the three cases are ignored.
        switch (event.getResult()) {
            case IdentityEvent.SUCCESS:
                // 实名认证成功
                onSuccess();
                break;
            case IdentityEvent.FAILED:
                // 实名认证失败
                onFailed();
                break;
            case IdentityEvent.UNDERAGE:
                // 未成年
                onUnderage();
                break;
        }
    }


    /**
     * 实名认证成功
     */
    protected abstract void onSuccess();


    /**
     * 实名认证失败
     */
    protected abstract void onFailed();


    /**
     * 未成年
     */
    protected abstract void onUnderage();
}
