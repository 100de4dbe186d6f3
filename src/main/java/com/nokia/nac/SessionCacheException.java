package com.nokia.nac;

/**
 * Raised when the session cache cannot read or write its record stores.
 */
class SessionCacheException extends Exception {

    SessionCacheException(String msg) {
        super(msg);
    }

    SessionCacheException(String msg, Throwable cause) {
        // Kept in an own field, as AnalyticsException does.
        super(msg);
        this.cause = cause;
    }

    private Throwable cause;

    public Throwable getCause() {
        return cause;
    }
}
