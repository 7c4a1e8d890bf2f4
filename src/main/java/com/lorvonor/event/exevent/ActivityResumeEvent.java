package com.lorvonor.event.exevent;

import com.lorvonor.event.Event;

/**
 * Activity 重新回到前台事件
 */

public class ActivityResumeEvent implements Event {
}
