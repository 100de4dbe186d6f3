/*
 * Holds a custom parameter together with the id of its session; both are fixed at construction and
 * have no setters.
 */
package com.nokia.nac;

class AsynchronousCustomParameter {

	private CustomParameter customParameter;
	private String sessionId;

	AsynchronousCustomParameter(final CustomParameter customParameter, final String sessionId) {
		this.customParameter = customParameter;
		this.sessionId = sessionId;
	}

	CustomParameter getCustomParameter() {
		return this.customParameter;
	}

	String getSessionId() {
		return this.sessionId;
	}
}
