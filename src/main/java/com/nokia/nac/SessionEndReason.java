package com.nokia.nac;

/**
 * Represents the reason of ending a session. Possible values are {@link SessionEndReason}.REASON_SESSION_CLOSE,
 * {@link SessionEndReason}.REASON_APP_CLOSE
 */
public class SessionEndReason {

    /**
     * The private constructor means only the two constants exist.
     */
    private int reason;

    private String message;
    
    /**
     * Each constant pairs a numeric code with a text label; here the code is 0 and the label
     * "sessionClose".
     */
    public static final SessionEndReason REASON_SESSION_CLOSE = new SessionEndReason(0, Event.MESSAGE_SESSION_CLOSE);

    public static final SessionEndReason REASON_APP_CLOSE = new SessionEndReason(1, Event.MESSAGE_APP_CLOSE);

    private SessionEndReason(int reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    int getReason() { return reason; }

    String getMessage() { return message; }
}
