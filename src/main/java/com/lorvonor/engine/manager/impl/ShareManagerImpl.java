/*
 * Routes share requests to a named third-party platform from the platform manager and reports
 * outcomes as ShareEvents through the event manager. requestShare swaps in the caller's handler,
 * makes the given activity active, and then either forwards the request to the platform or
 * dispatches PLATFORM_DISABLED. The protected notify methods dispatch the other outcomes.
 */
package com.lorvonor.engine.manager.impl;

import android.app.Activity;

import app.TivicloudController;
import com.lorvonor.event.ShareEvent;
import com.lorvonor.event.handler.ShareHandler;
import com.lorvonor.manager.ShareManager;

import java.util.List;

public class ShareManagerImpl implements ShareManager {
    
    /**
     * The handler registered by the previous requestShare; it is unregistered before the next one
     * is registered, so at most one handler set from here is registered at a time.
     */
    protected ShareHandler lastHandler;

    @Override
    public List<String> getEnabledPlatformNames() {
        return TivicloudController.getInstance().getThirdPlatformManager().getPlatformNames();
    }

    @Override
    public boolean isPlatformEnabled(String platformName) {
        return TivicloudController.getInstance().getThirdPlatformManager().hasPlatform(platformName);
    }

    /**
     * Share result codes: 0 success (carries the post id), 1 failed, 2 platform disabled, 3 not
     * supported.
     */
    protected void notifyPlatformDisabled() {
        TivicloudController.getInstance().getEventManager().dispatchEvent(new ShareEvent(ShareEvent.PLATFORM_DISABLED, null));
    }

    protected void notifyPlatformNotSupport() {
        TivicloudController.getInstance().getEventManager().dispatchEvent(new ShareEvent(ShareEvent.NOT_SUPPORT, null));
    }

    protected void notifyShareFailed() {
        TivicloudController.getInstance().getEventManager().dispatchEvent(new ShareEvent(ShareEvent.FAILED, null));
    }

    protected void notifyShareSuccess(String postId) {
        TivicloudController.getInstance().getEventManager().dispatchEvent(new ShareEvent(ShareEvent.SUCCESS, postId));
    }

    @Override
    public void requestShare(Activity activity, String platformName, ShareManager.ShareRequest request, ShareHandler handler) {
        // With a null handler the previous one is still unregistered, and lastHandler keeps its
        // reference until a non-null handler replaces it.
        if (lastHandler != null)
            TivicloudController.getInstance().getEventManager().unregisterEventHandler(lastHandler);

        if (handler != null) {
            TivicloudController.getInstance().getEventManager().registerEventHandler(handler);
            lastHandler = handler;
        }

        // The active activity is set before the platform check, so it changes even when the
        // platform turns out to be disabled.
        TivicloudController.getInstance().getActivityManager().setActiveActivity(activity);
        if (TivicloudController.getInstance().getThirdPlatformManager().hasPlatform(platformName)) {
            TivicloudController.getInstance().getThirdPlatformManager().findPlatform(platformName).requestShare(request);
        } else {
            notifyPlatformDisabled();
        }
    }

}
