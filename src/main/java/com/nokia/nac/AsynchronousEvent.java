/*
 * Mutable holder that pairs an event with the id of its session; both fields can be replaced after
 * construction through the setters.
 */
package com.nokia.nac;

class AsynchronousEvent {

	private Event event;
	private String sessionId;

	AsynchronousEvent(final Event event, final String sessionId) {
		this.event = event;
		this.sessionId = sessionId;
	}

	Event getEvent() {
		return this.event;
	}

	void setEvent(final Event event) {
		this.event = event;
	}

	String getSessionId() {
		return this.sessionId;
	}

	void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}
}
