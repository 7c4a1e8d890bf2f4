/*
 * Base class for exit listeners: its private @Handle(ExitEvent.class) method maps the event's
 * result to onExit or onCancel, and any other result calls neither hook.
 */
package com.lorvonor.event.handler;

import com.lorvonor.event.ExitEvent;
import com.lorvonor.event.Handle;

/**
 * 退出事件
 */

public abstract class ExitHandler implements OnceEventHandler {
    @Handle(ExitEvent.class)
    private void onExit0(ExitEvent event) {
        switch (event.getResult()) {
            case ExitEvent.EXIT:
                // 退出成功
                onExit();
                break;
            case ExitEvent.CANCEL:
                // 退出取消
                onCancel();
                break;
        }
    }


    /**
     * 退出
     */
    protected abstract void onExit();


    /**
     * 取消退出
     */
    protected abstract void onCancel();
}
