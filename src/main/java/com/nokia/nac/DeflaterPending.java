/*
 * PendingBuffer built with the size argument 65536 and nothing else.
 */
package com.nokia.nac;

class DeflaterPending extends PendingBuffer {
	public DeflaterPending() {
		super(65536);
	}

}
