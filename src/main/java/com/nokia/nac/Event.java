/*
 * Holds one event record: a numeric type, a name, a screen, a timestamp shifted by the device time
 * zone, an optional session id and a Vector of CustomParameter entries. The constructor fixes the
 * time zone and timestamp and copies the caller's Hashtable into that Vector. Setters let other
 * code overwrite the timestamp, zone and session id afterwards, and addCustomParameter appends
 * further entries. The static strings name screens and messages.
 */
package com.nokia.nac;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class Event {    
    
    static String SCREEN_OPT_IN = "optIn";
    
    static String SCREEN_OPT_OUT = "optOut";
    
    static String SCREEN_UNFINISHED_SESSION = "unfinishedSession";
    
    static String SCREEN_MEMORY_FULL = "F";
    
    static String MESSAGE_SESSION_START = "sessionStart";
        
    static String MESSAGE_OPT_IN = "optIn";
    
    static String MESSAGE_OPT_OUT = "optOut";
    
    static String MESSAGE_APP_CLOSE = "appClose";
    
    static String MESSAGE_SESSION_CLOSE = "sessionClose";
    
    static String MESSAGE_UNFINISHED_SESSION = "unfinishedSession";
    
    static String MESSAGE_MEMORY_FULL = "F";
    
    private int type;
    
    private String name;
    
    private String screen;
    private long timeStamp;
    private int timeZone;
    private Vector customParameters;
    private String sessionId;    
    
    Event(int type, String name, String screen, Hashtable customParams) {
        this.type = type;
        this.name = name;
        this.screen = screen;
        customParameters = new Vector();
        timeZone = DeviceUtil.getTimezone();
        // Each unit of timeZone adds 36,000 ms, so a value of 100 shifts the stored time by
        // 3,600,000 ms (one hour). A later setTimeZone does not recompute this value.
        timeStamp = System.currentTimeMillis() + (timeZone * 36 * 1000);
        // copy the custom params given by the user, if any
        if(customParams != null && customParams.size() > 0) {
            CustomParameter param;
            Enumeration keys = customParams.keys();
            String key;
            while(keys.hasMoreElements()) {
                // Every key must be a String or this cast throws ClassCastException. Hashtable
                // enumeration order is unspecified, so the parameters need not follow the caller's
                // insertion order.
                key = (String) keys.nextElement();
                param = new CustomParameter(key, customParams.get(key));
                customParameters.addElement(param);
            }
        }
        
    }
    
    int getType() {
        return type;
    }
    
    String getName()  {
        return name;
    }
    
    String getScreen() {
        return screen;
    }
    
    long getTimeStamp() {
        return timeStamp;
    }
    
    void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
    
    int getTimeZone() {
        return timeZone;
    }

    void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    String getSessionId() {
        return sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the event's own Vector, not a copy, so changes the caller makes show up in this
     * event.
     */
    Vector getCustomParameters() {
        return customParameters;
    }
    
    void addCustomParameter(CustomParameter customParameter) {
        customParameters.addElement(customParameter);
    }    
}
