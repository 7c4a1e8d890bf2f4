package com.lorvonor.event.exevent;

import com.lorvonor.event.Event;

/**
 * Activity 启动事件
 */

public class ActivityStartEvent implements Event {
}
