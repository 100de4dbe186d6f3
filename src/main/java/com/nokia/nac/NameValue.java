/*
 * Pairs a string name with an object value; both are set only by the constructor.
 */
package com.nokia.nac;

class NameValue {

    private String name;

    private Object value;

    NameValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }
}
