/*
 * Pairs an operation type code with an untyped payload object. The codes are grouped by tens per
 * area: sessions, events, opt-out, record store, custom parameters and initialization. Readers
 * must cast getData according to the type.
 */
package com.nokia.nac;

class AsynchronousOperation {

	static final int ADD_SESSION = 1;
	static final int CLOSE_SESSION = 2;
	static final int GET_ALL_SESSIONS = 3;
	static final int ADD_EVENT = 11;
	static final int GET_CACHED_EVENTS_AMOUNT = 12;
	static final int OPT_OUT = 21;
	static final int CLEAR_RECORD_STORE_SPACE = 31;
	static final int ADD_APP_CUSTOM_PARAMETER = 41;
	static final int INITIALIZE_RECORSTORES = 51;
	private int type;
	private Object data;

	AsynchronousOperation(final int type, final Object data) {
		this.type = type;
		this.data = data;
	}

	int getType() {
		return this.type;
	}

	Object getData() {
		return this.data;
	}
}
