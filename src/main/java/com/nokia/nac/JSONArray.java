/*
 * Keeps values in put order and writes them as a JSON array, each element rendered by
 * JSONUtil.valueToString.
 */
package com.nokia.nac;

import java.util.Vector;

/**
 * JSON array of values in the order they were put.
 */
final class JSONArray extends JSONStructure {

    private Vector values = new Vector();

    void put(Object value) {
        values.addElement(value);
    }

    int length() {
        return values.size();
    }

    public JSONType getType() {
        return JSONType.ARRAY;
    }

    public String toString() {
        StringBuffer json = new StringBuffer("[");
        for (int i = 0; i < values.size(); i++) {
            // A comma goes before every element except the first, so empty and one-element arrays
            // need no trimming.
            if (i > 0) {
                json.append(',');
            }
            json.append(JSONUtil.valueToString(values.elementAt(i)));
        }
        return json.append(']').toString();
    }
}
