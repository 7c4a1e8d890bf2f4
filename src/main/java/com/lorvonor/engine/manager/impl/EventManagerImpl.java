package com.lorvonor.engine.manager.impl;

import com.lorvonor.engine.TivicloudRunConfig;
import com.lorvonor.engine.manager.EventManager;
import com.lorvonor.event.Event;
import com.lorvonor.event.Handle;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.event.handler.OnceEventHandler;
import com.lorvonor.utils.Debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls every method annotated @Handle(X.class) of each registered handler, for an event of type
 * X. Methods of any visibility are found, up the whole class chain, since handlers declare them
 * private in abstract bases. A OnceEventHandler is dropped once it has received an event.
 */
public class EventManagerImpl implements EventManager {
    private static final String TAG = "EventManager";

    /**
     * Made here, not in init: handlers are registered from constructors that run before init.
     * Dispatch walks a snapshot, so handlers may register, unregister and dispatch while it runs,
     * from any thread.
     */
    private final CopyOnWriteArrayList<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

    @Override
    public <T extends Event> void dispatchEvent(T event) {
        for (EventHandler handler : handlers) {
            List<Method> methods = new ArrayList<Method>();
            for (Class c = handler.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    Handle handle = method.getAnnotation(Handle.class);
                    if (handle != null && handle.value().isInstance(event)) {
                        methods.add(method);
                    }
                }
            }
            if (methods.isEmpty()) {
                continue;
            }
            // A once handler is removed before it is called, so two threads never both deliver
            // to it.
            if (handler instanceof OnceEventHandler && !handlers.remove(handler)) {
                continue;
            }
            for (Method method : methods) {
                invoke(handler, method, event);
            }
        }
    }

    private void invoke(EventHandler handler, Method method, Event event) {
        try {
            method.setAccessible(true);
            method.invoke(handler, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            // A handler that throws is logged, and the others still receive the event.
            Debug.w(TAG, "Handler " + handler.getClass().getName() + " threw on " + event.getClass().getSimpleName());
            Debug.w(TAG, e);
        } catch (IllegalAccessException e) {
            Debug.w(TAG, e);
        }
    }

    @Override
    public void registerEventHandler(EventHandler eventHandler) {
        handlers.addIfAbsent(eventHandler);
    }

    /**
     * Removing a handler that is not registered does nothing.
     */
    @Override
    public void unregisterEventHandler(EventHandler eventHandler) {
        handlers.remove(eventHandler);
    }

    /**
     * Keeps the handlers registered before it.
     */
    @Override
    public void init(TivicloudRunConfig config) {

    }

    @Override
    public void release() {
        handlers.clear();
    }
}
