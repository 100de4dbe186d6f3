package com.nokia.nac;

/**
 * Raised when an HTTP request to a server fails or is refused.
 */
class HttpSenderException extends Exception {

    HttpSenderException(String msg) {
        super(msg);
    }

    HttpSenderException(String msg, Throwable cause) {
        // Kept in an own field, as AnalyticsException does.
        super(msg);
        this.cause = cause;
    }

    private Throwable cause;

    public Throwable getCause() {
        return cause;
    }
}
