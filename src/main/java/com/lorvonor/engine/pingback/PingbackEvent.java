/*
 * Carries a pingback event as a name, a value string and an optional integer code, each read back
 * through a getter.
 */
package com.lorvonor.engine.pingback;

public class PingbackEvent {


    private String eventName;
    private String eventValue;
    private int code;

    /**
     * Leaves code at the int default of 0, so getCode cannot tell this case from an explicit 0.
     */
    public PingbackEvent(String eventName, String eventValue) {
        this.eventName = eventName;
        this.eventValue = eventValue;
    }

    public String getEventValue(){
        return eventValue;
    }

    public int getCode(){
        return this.code;
    }

    public String getEventName(){
        return this.eventName;
    }

    public PingbackEvent(int code,String eventName, String eventValue) {
        this.code = code;
        this.eventName = eventName;
        this.eventValue = eventValue;
    }
}
