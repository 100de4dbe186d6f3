/*
 * Event created with an explicit timestamp, timezone and integer id. These are set after the
 * superclass constructor takes type, name, screen and custom parameters.
 */
package com.nokia.nac;

import java.util.Hashtable;

class RMSEvent extends Event {

    private int id;


    RMSEvent(int type, String name, String screen, int id, long timestamp, int timezone, Hashtable customParams) {
        super(type, name, screen, customParams);
        setTimeStamp(timestamp);
        setTimeZone(timezone);
        this.id = id;
    }

    int getId() {
        return id;
    }
}
