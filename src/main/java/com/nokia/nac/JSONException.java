package com.nokia.nac;

/**
 * Raised when a JSON structure cannot take a key.
 */
class JSONException extends Exception {

    JSONException(String msg) {
        super(msg);
    }
}
