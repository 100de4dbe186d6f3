package com.nokia.nac;

/**
 * A parsed value and the index of its last character in the parsed text. A new result holds no
 * value.
 */
final class JSONResult {

    private JSONStructure value;
    private int endIndex;

    JSONStructure getValue() {
        return value;
    }

    void setValue(JSONStructure value) {
        this.value = value;
    }

    int getEndIndex() {
        return endIndex;
    }

    void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }
}
