/*
 * Key/value pair attached to a session or an event. It carries a type tag taken from the value's
 * class and an optional parent id.
 */
package com.nokia.nac;

class CustomParameter {
	static final protected int TYPE_INTEGER = 1;
	static final protected int TYPE_STRING = 2;

	private String key;
	private Object value;
	private int valueType;
	private String parentId;

	CustomParameter(String key, Object value, String parentId) {
		this.key = key;
		this.setValue(value);
		this.parentId = parentId;
	}

	CustomParameter(String key, Object value) {
		this(key, value, null);
	}

	String getKey() {
		return this.key;
	}

	int getValueType() {
		return this.valueType;
	}

	Object getValue() {
		return this.value;
	}

	/**
	 * A value that is neither a String nor an Integer, including null, leaves valueType at its
	 * default of 0.
	 */
	private void setValue(Object value) {
		if (value instanceof String) {
			this.valueType = TYPE_STRING;
		} else if (value instanceof Integer) {
			this.valueType = TYPE_INTEGER;
		}

		this.value = value;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentId() {
		return this.parentId;
	}
}
