package com.nokia.nac;

/**
 * Public callback for NAC diagnostics. Exceptions and plain event messages arrive through separate
 * methods.
 */
public interface DebugLogListener {

	/**
	 * This method notifies a debug listener about exception happened in NAC
	 * 
	 * @param message - exception description
	 * @param exception - throwed exception object
	 */
	void notifyException(String message, Exception exception);

	/**
	 * This method notifies a debug listener about any events in NAC
	 * 
	 * @param message - event description
	 */
	void notifyEvent(String message);
}
