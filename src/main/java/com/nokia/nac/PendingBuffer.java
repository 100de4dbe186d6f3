package com.nokia.nac;

/**
 * Buffer of bytes waiting to be written out.
 */
class PendingBuffer {

    protected byte[] buffer;

    PendingBuffer(int bufferSize) {
        buffer = new byte[bufferSize];
    }
}
