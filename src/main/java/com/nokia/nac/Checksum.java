package com.nokia.nac;

/**
 * Running checksum. Each update adds to the current value until reset() restores the initial one.
 */
interface Checksum {

	/**
	 * Resets the checksum to initial value.
	 */
	void reset();

	/**
	 * Updates the current checksum with the specified byte.
	 */
	void update(int bval);

	/**
	 * Updates the current checksum with the specified array of bytes.
	 * @param buf the buffer which contains the data
	 * @param off the offset in the buffer where the data starts
	 * @param len the length of the data
	 */
	void update(byte[] buf, int off, int len);

	/**
	 * Returns the current checksum value.
	 */
	long getValue();
}
