package com.lorvonor.event.handler;

/**
 * 单个事件
 */

public interface OnceEventHandler extends EventHandler {
}
