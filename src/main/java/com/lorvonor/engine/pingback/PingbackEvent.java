package com.lorvonor.engine.pingback;

/**
 * Built either with a numeric code or without one; the two-argument form leaves the code at 0.
 */
public class PingbackEvent {


    private String eventName;
    private String eventValue2;
    private int eventValue;

    public PingbackEvent(String eventName, String eventValue) {
        this.eventName = eventName;
        this.eventValue2 = eventValue;
    }

    /**
     * Returns the string value, not the numeric code.
     */
    public String getEventValue(){
        return eventValue2;
    }

    /**
     * Returns 0 when the two-argument constructor was used.
     */
    public int getCode(){
        return this.eventValue;
    }

    public String getEventName(){
        return this.eventName;
    }

    public PingbackEvent(int eventValue,String eventName, String eventValue2) {
        this.eventValue = eventValue;
        this.eventName = eventName;
        this.eventValue2 = eventValue2;
    }
}
