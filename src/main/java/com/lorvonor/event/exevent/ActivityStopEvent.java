package com.lorvonor.event.exevent;

import com.lorvonor.event.Event;

/**
 * Activity 停止事件
 */

public class ActivityStopEvent implements Event {
}
