package com.nokia.nac;

/**
 * Text helpers for the JSON classes.
 */
final class JSONUtil {

    private static final String ESCAPED = "\"\\/bfnrt";
    private static final String UNESCAPED = "\"\\/\b\f\n\r\t";

    /**
     * Turns the JSON escapes in raw string text into their characters. Other text, and a backslash
     * that starts no known escape, is kept as it is.
     */
    static String sanitiseJSONString(String text) {
        if (text.indexOf('\\') < 0) {
            return text;
        }
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                int index = ESCAPED.indexOf(next);
                if (index >= 0) {
                    result.append(UNESCAPED.charAt(index));
                    i++;
                    continue;
                }
                if (next == 'u' && i + 5 < text.length()) {
                    try {
                        result.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                        i += 5;
                        continue;
                    } catch (NumberFormatException e) {
                        // not an escape: kept as written
                    }
                }
            }
            result.append(c);
        }
        return result.toString();
    }

    static boolean isEmpty(String text) {
        return (text == null) || (text.length() == 0);
    }

    /**
     * Numbers are written bare, objects and arrays as their JSON text, anything else as a quoted
     * string.
     */
    static String valueToString(Object value) {
        if (value == null) {
            return "null";
        }
        if ((value instanceof Long) || (value instanceof Integer)
                || (value instanceof JSONObject) || (value instanceof JSONArray)) {
            return value.toString();
        }
        return quote(value.toString());
    }

    static String quote(String text) {
        StringBuffer result = new StringBuffer(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = UNESCAPED.indexOf(c);
            if (index >= 0 && c != '/') {
                result.append('\\').append(ESCAPED.charAt(index));
            } else if (c < ' ') {
                result.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            } else {
                result.append(c);
            }
        }
        return result.append('"').toString();
    }
}
