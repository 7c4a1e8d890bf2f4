/*
 * Base class for invitation listeners: a private @Handle(InvitationEvent.class) method switches on
 * the event's result and calls one of three abstract hooks.
 */
package com.lorvonor.event.handler;

import com.lorvonor.event.Handle;
import com.lorvonor.event.InvitationEvent;

import java.util.List;

/**
 * 邀请事件
 */

public abstract class InvitationHandler implements OnceEventHandler {
    @Handle(InvitationEvent.class)
    private void onUserInvitation(InvitationEvent event) {
        switch (event.getResult()) {
            case InvitationEvent.SUCCESS:
                // 邀请完成
                onInvitationSuccess(event.getData());
                break;
            case InvitationEvent.FAILED:
                // 邀请失败
                onInvitationFailed();
                break;
            case InvitationEvent.USER_CANCEL:
                // 取消邀请
                onInvitationCancel();
                break;
        }
    }


    /**
     * Invitation Success
     */
    protected abstract void onInvitationSuccess(List data);


    /**
     * Invitation Failed
     */
    protected abstract void onInvitationFailed();


    /**
     * Invitation Cancel
     */
    protected abstract void onInvitationCancel();
}
