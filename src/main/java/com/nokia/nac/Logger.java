/*
 * Forwards log messages to the one listener set through setDebugLogListener, and drops every
 * message while no listener is set. Debug messages also pass only while DEBUG is true.
 */
package com.nokia.nac;

class Logger {

    private static boolean DEBUG = false;

    private static DebugLogListener logListener = null;

    static void setDebugLogListener(DebugLogListener logListener) {
        Logger.logListener = logListener;
    }

    static void debug(String msg) {
        if (DEBUG == true) {
            Logger.log(msg);
        }
    }

    static void log(String msg) {
    	if( Logger.logListener != null ) {
    	    Logger.logListener.notifyEvent(msg);
    	}
    }

    static void log(String msg, Exception ex) {
    	if( Logger.logListener != null ) {
    	    Logger.logListener.notifyException(msg, ex);
    	}
    }
}
