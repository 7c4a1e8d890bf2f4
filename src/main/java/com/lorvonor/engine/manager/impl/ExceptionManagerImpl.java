package com.lorvonor.engine.manager.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorvonor.engine.TivicloudRunConfig;
import com.lorvonor.manager.ExceptionManager;
import com.lorvonor.ui.ExceptionActivity;
import com.lorvonor.utils.Debug;

/**
 * In a debug run (the run config's debug), from init to release, an uncaught exception on any thread
 * opens ExceptionActivity with its stack trace, then goes on to the handler that was installed before.
 */
public class ExceptionManagerImpl implements ExceptionManager, Thread.UncaughtExceptionHandler {
    private static final String TAG = "ExceptionManager";

    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    public void init(TivicloudRunConfig config) {
        if (!config.isDebug()) {
            return;
        }
        context = config.getContext().getApplicationContext();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Intent intent = new Intent(context, ExceptionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("Exception", Log.getStackTraceString(throwable));
            context.startActivity(intent);
        } catch (Exception e) {
            Debug.w(TAG, e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            // What the VM itself does when no handler is installed.
            throwable.printStackTrace();
        }
    }

    @Override
    public void release() {
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }
}
