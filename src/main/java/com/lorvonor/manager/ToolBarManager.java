package com.lorvonor.manager;

import android.app.Activity;

import com.lorvonor.event.handler.AccountEventHandler;

/**
 * Not a BaseManager: the toolbar needs no run configuration.
 */
public interface ToolBarManager {

    void registerAccountEvent(Activity activity, AccountEventHandler handler);

    void show();

    void hide();

    void release();
}
