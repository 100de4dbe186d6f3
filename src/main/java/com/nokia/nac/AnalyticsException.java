/*
 * Checked exception that Analytics throws for API misuse, bad state or storage and settings
 * failures, carrying one of the fixed message strings below or the message of a wrapped exception.
 * The wrapped exception is held in a private field and returned by the overridden getCause.
 */
package com.nokia.nac;

/**
 * Exception responsible with handling SDK usage errors
 */
public class AnalyticsException extends Exception{
	
    /**
     * Common constructor
     * @param msg 
     */
    AnalyticsException(String msg) {
        super(msg);
    }
    
    /**
     * Used when wrapping a settings or session cache failure; Analytics passes that failure's own
     * message as msg.
     */
    AnalyticsException(String msg, Throwable cause) {
        super(msg);
        this.cause = cause;
    }
   
    //error messages
    final static String INVALID_SCREEN_NAME = "Invalid screen name!";
    final static String INVALID_APP_KEY = "Invalid application key!";
    final static String INVALID_APP_VERSION = "Invalid application version!";
    final static String SESSION_OPENED = "Session is already opened!";
    final static String ERROR_STARTING_SESSION = "Error starting session!";
    final static String ERROR_CLOSING_SESSION = "Error closing session!";
    final static String ERROR_CLOSING_SESSION_UNFINISHED = "Error closing unfinished session!";
    final static String ERROR_LOGGING_NO_SESSION = "A session should be created before logging events.";
    final static String ERROR_SAVING_EVENT = "Error saving event!";
    final static String NO_SESSION_OPENED = "No opened session!";
    final static String INVALID_APP_CUSTOM_PARAM = "Invalid Application Custom Parameter!";
    final static String ERROR_ADDING_APP_CUSTOM_PARAM_NO_SESSION = "Cannot add app parameters if there is no session";
    final static String ERROR_SAVING_APP_CUSTOM_PARAMETER = "Error saving Application Custom Parameter";
    /**
     * Thrown by start when record store initialization fails.
     */
    final static String ERROR_INITIALIZE = "Error initializing recorstores!";
    final static String ERROR_SAVING_APP_INFO = "Error saving application info";
   
    /**
     * Stays null when the one-argument constructor is used, so getCause then returns null.
     */
    private Throwable cause;
    public Throwable getCause() {
        return cause;
    }
}
