package com.nokia.nac;

/**
 * Type-safe constants. The constructor is private, so only the instances below exist and they can
 * be compared by identity.
 */
public class EventType {

    private int type;

    /**
     * Error type event.
     * @see Logger
     *
     */
    public static final EventType TYPE_ERROR = new EventType(2);

    /**
     * Activity type event
     */
    public static final EventType TYPE_ACTIVITY = new EventType(3);

    /**
     * Session start event
     */
    static final EventType TYPE_SESSION_START = new EventType(8);

    /**
     * Session end event
     */
    static final EventType TYPE_SESSION_END = new EventType(9);

    /**
     * System type event
     */
    static final EventType TYPE_SYSTEM = new EventType(10);

    private EventType(int type) {
        this.type = type;
    }

    int getType() {
        return type;
    }
}
