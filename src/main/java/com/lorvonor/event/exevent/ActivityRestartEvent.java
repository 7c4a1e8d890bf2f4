package com.lorvonor.event.exevent;

import com.lorvonor.event.Event;

/**
 * Activity 重启事件
 */

public class ActivityRestartEvent implements Event {
}
