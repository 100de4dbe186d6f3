package com.nokia.nac;

/**
 * Raised when a setting cannot be read from or written to its record store.
 */
class SettingsException extends Exception {

    SettingsException(String msg) {
        super(msg);
    }

    SettingsException(String msg, Throwable cause) {
        // Kept in an own field, as AnalyticsException does.
        super(msg);
        this.cause = cause;
    }

    private Throwable cause;

    public Throwable getCause() {
        return cause;
    }
}
