package com.lorvonor.engine.manager.impl;

import android.app.Activity;
import android.content.Context;

import com.lorvonor.engine.manager.AbstractToolBarManager;
import com.lorvonor.event.handler.AccountEventHandler;

import java.lang.ref.SoftReference;

public final class ToolBarManagerImpl extends AbstractToolBarManager {

    /**
     * The context must be an Activity, otherwise the cast throws ClassCastException. A
     * SoftReference lets the activity be reclaimed.
     */
    public ToolBarManagerImpl(Context context) {
        activityRef = new SoftReference<Activity>((Activity) context);
    }

    @Override
    public void registerAccountEvent(Activity activity, AccountEventHandler accountEventHandler) {
        // Refreshed before delegating so the reference points at the activity passed to this call.
        activityRef = new SoftReference<Activity>(activity);
        super.registerAccountEvent(activity, accountEventHandler);
    }

    /**
     * The toolbar is never shown in this implementation.
     */
    @Override
    public void show() {
        // nop
    }

    @Override
    public void hide() {
        // nop
    }

    @Override
    public void release() {
        // nop
    }
}
