package com.nokia.nac;

import java.util.Vector;

/**
 * JSON object whose keys keep the order in which they were first added. A later value under a key
 * replaces the earlier one.
 */
final class JSONObject extends JSONStructure {

    private Vector keys = new Vector();
    private Vector values = new Vector();

    void add(String key, Object value) throws JSONException {
        put(key, value);
    }

    void put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("JSON key must not be null");
        }
        int index = keys.indexOf(key);
        if (index >= 0) {
            values.setElementAt(value, index);
        } else {
            keys.addElement(key);
            values.addElement(value);
        }
    }

    Object get(String key) {
        int index = keys.indexOf(key);
        return (index >= 0) ? values.elementAt(index) : null;
    }

    /**
     * Returns the value's text, or null when the key is absent.
     */
    String getAsString(String key) {
        Object value = get(key);
        return (value != null) ? value.toString() : null;
    }

    int length() {
        return keys.size();
    }

    public JSONType getType() {
        return JSONType.OBJECT;
    }

    public String toString() {
        StringBuffer json = new StringBuffer("{");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append(JSONUtil.quote((String) keys.elementAt(i))).append(':');
            json.append(JSONUtil.valueToString(values.elementAt(i)));
        }
        return json.append('}').toString();
    }
}
