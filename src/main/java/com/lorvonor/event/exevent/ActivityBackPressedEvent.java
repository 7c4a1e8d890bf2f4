package com.lorvonor.event.exevent;

import com.lorvonor.event.Event;

/**
 * Activity Back 按下事件
 */

public class ActivityBackPressedEvent implements Event {
}
