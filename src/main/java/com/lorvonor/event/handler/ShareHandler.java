/*
 * Turns a ShareEvent into one of five abstract callbacks chosen by its result code, so a game
 * subclasses this and implements only the callbacks, never reading the event itself. The routing
 * method is private and marked @Handle for ShareEvent, so subclasses can neither override nor call
 * it.
 */
package com.lorvonor.event.handler;

import com.lorvonor.event.Handle;
import com.lorvonor.event.ShareEvent;

/**
 * 分享事件
 */

public abstract class ShareHandler implements OnceEventHandler {
    @Handle(ShareEvent.class)
    private void onShare0(ShareEvent event) {
        // Codes other than 0 to 4 reach no callback.
        switch (event.getResult()) {
            // Only the success callback receives the event's data, which for this code is the post
            // id.
            case ShareEvent.SUCCESS:
                // 分享成功
                onShareSuccess(event.getData());
                break;
            // Any error text a FAILED event carries in its data is dropped here, since
            // onShareFailed takes no arguments.
            case ShareEvent.FAILED:
                // 分享失败
                onShareFailed();
                break;
            case ShareEvent.PLATFORM_DISABLED:
                // 平台未启用
                onPlatformDisabled();
                break;
            case ShareEvent.NOT_SUPPORT:
                // 平台不支持
                onPlatformNotSupport();
                break;
            case ShareEvent.USER_CANCEL:
                // 取消分享
                onUserCancel();
                break;
        }
    }


    /**
     * Share Success
     */
    protected abstract void onShareSuccess(String postId);


    /**
     * Share Failed
     */
    protected abstract void onShareFailed();


    /**
     * Platform Disabled
     */
    protected abstract void onPlatformDisabled();


    /**
     * Platform Not Support
     */
    protected abstract void onPlatformNotSupport();


    /**
     * Share Cancel
     */
    protected abstract void onUserCancel();
}
