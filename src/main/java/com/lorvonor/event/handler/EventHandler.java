package com.lorvonor.event.handler;

import com.lorvonor.utils.NotProguard;

/**
 * 事件Handler
 */

public interface EventHandler extends NotProguard {
}
