/*
 * Contract for reporting pingback events, holding a current event, and releasing.
 */
package com.lorvonor.engine.pingback;

public interface PingbackReporter {

    void report(PingbackEvent event);

    void setEvent(PingbackEvent event);

    PingbackEvent getEvent();

    void release();
}
