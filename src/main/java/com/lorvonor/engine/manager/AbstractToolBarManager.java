/*
 * Base for toolbar managers that resolves an activity from a soft reference, falling back to the
 * controller's current context. Account changes travel as ACCOUNT_CHANGE events through the
 * controller's event manager, and registerAccountEvent adds any handler before running a subclass
 * hook.
 */
package com.lorvonor.engine.manager;

import android.app.Activity;

import app.TivicloudController;
import com.lorvonor.event.AccountEvent;
import com.lorvonor.event.handler.AccountEventHandler;
import com.lorvonor.manager.ToolBarManager;
import com.lorvonor.utils.Debug;

import java.lang.ref.SoftReference;

public abstract class AbstractToolBarManager implements ToolBarManager{
    /**
     * May be null or cleared; getActivityContext handles both cases by using the controller
     * context.
     */
    protected SoftReference<Activity> activityRef;

    protected Activity getActivityContext() {
        if (activityRef == null) {
            return (Activity) TivicloudController.getInstance().getCurrentContext();
        }
        // A cleared soft reference is treated the same as an unset one.
        if (activityRef.get() == null) {
            return (Activity) TivicloudController.getInstance().getCurrentContext();
        }
        return activityRef.get();
    }

    public void notifyAccountChange() {
        Debug.i("AbstractToolBarManager", "notify Account Change");
        TivicloudController.getInstance().getEventManager().dispatchEvent(new AccountEvent(AccountEvent.ACCOUNT_CHANGE));
    }

    @Override
    public void registerAccountEvent(Activity activity, AccountEventHandler handler) {
        // A null handler skips registration, but the hook below still runs.
        if (handler != null) {
            TivicloudController.getInstance().getEventManager().registerEventHandler(handler);
        }
        doRegisterAccountEvent();
    }

    /**
     * Hook for subclasses, called after any handler registration; does nothing here.
     */
    protected void doRegisterAccountEvent() {

    }
}
