/*
 * Contract for an event manager where handlers register and unregister, and dispatchEvent accepts
 * any Event subtype.
 */
package com.lorvonor.engine.manager;

import com.lorvonor.event.Event;
import com.lorvonor.event.handler.EventHandler;

public interface EventManager extends BaseManager{
    public <T extends Event> void dispatchEvent(T event);
    public void registerEventHandler(EventHandler eventHandler);
    void unregisterEventHandler(EventHandler eventHandler);
}
