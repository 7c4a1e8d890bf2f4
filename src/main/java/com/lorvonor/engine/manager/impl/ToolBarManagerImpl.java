/*
 * Shows and hides a floating toolbar window provided by a bound SuspensionWindowService. On first
 * use, show binds the service through the application context, and the connection callback stores
 * the service and makes its window visible. Later show and hide calls toggle visibility directly,
 * and release unbinds and resets the state so that the next show binds again.
 */
package com.lorvonor.engine.manager.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorvonor.engine.manager.AbstractToolBarManager;
import com.lorvonor.event.handler.AccountEventHandler;
import com.lorvonor.service.SuspensionWindowService;

import java.lang.ref.SoftReference;

public final class ToolBarManagerImpl extends AbstractToolBarManager {
    private SuspensionWindowService window;
    /**
     * Non-null from the bind request until release; while window is still null, it marks a bind in
     * progress and stops show from binding twice.
     */
    private Context bindContext;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            window = ((SuspensionWindowService.LocalBinder) service).getService();
            // Binding hides the window; only setWindowVisible(true) shows it.
            window.setWindowVisible(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            window = null;
        }
    };

    public ToolBarManagerImpl(Context context) {
        // Casts directly, so the constructor throws ClassCastException when given a context that
        // is not an Activity.
        activityRef = new SoftReference<Activity>((Activity) context);
    }

    @Override
    public void registerAccountEvent(Activity activity, AccountEventHandler accountEventHandler) {
        activityRef = new SoftReference<Activity>(activity);
        super.registerAccountEvent(activity, accountEventHandler);
    }

    /**
     * The toolbar is SuspensionWindowService's floating icon; the first call binds the service.
     */
    @Override
    public void show() {
        if (window != null) {
            window.setWindowVisible(true);
        } else if (bindContext == null) {
            // The application context is used so that the binding is not tied to the lifetime of
            // the activity.
            bindContext = getActivityContext().getApplicationContext();
            bindContext.bindService(new Intent(bindContext, SuspensionWindowService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void hide() {
        // While a bind is pending, window is null, so hide does nothing and onServiceConnected
        // still shows the window.
        if (window != null) {
            window.setWindowVisible(false);
        }
    }

    @Override
    public void release() {
        if (bindContext != null) {
            bindContext.unbindService(connection);
            bindContext = null;
            window = null;
        }
    }
}
