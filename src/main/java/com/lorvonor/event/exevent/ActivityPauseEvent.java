package com.lorvonor.event.exevent;

import com.lorvonor.event.Event;

/**
 * Activity 暂停事件
 */

public class ActivityPauseEvent implements Event {
}
