/*
 * Turns a JSON text into a tree of JSONStructure values wrapped in a JSONResult that also records
 * where parsing stopped. The public parse strips whitespace outside string literals, then hands
 * off to the recursive parse. That parse classifies a value by its first character, finds the
 * value's last index with getStructureEndIndex, and recurses into array elements and object
 * members. Strings lose their quotes. Numbers, booleans and other bare tokens become JSONString
 * values holding their text.
 */
package com.nokia.nac;

final class JSONParser {
    
    /**
     * Parse JSON string.
     * 
     * @param data
     *            json string
     * @return json structure hierarchy
     */
    static JSONResult parse(String data) {
        // Null or empty input returns a JSONResult with no value set, instead of throwing.
        if ((data == null) || data.equals("")) {
            return new JSONResult();
        }
        
        String internalData = removeWhiteSpace(data);
        return parse(internalData, 0);
        
    }
    
    /**
     * Returns the value that starts at startIndex, with endIndex on its last character. For
     * example, `[1,"a"]` gives end 6, element "1" ending at 1, then parseIndex 2 is ',', so "a" is
     * parsed from 3 and ends at 5. Next comes ']' instead of ',', so the loop stops.
     */
    private static JSONResult parse(String data, int startIndex) {
        JSONResult mainResult = new JSONResult();
        // aux objects
        JSONResult subResult = null;
        JSONStructure mainStructure = null;
        JSONType type = null;
        
        int parseIndex = startIndex;
        char startChar = data.charAt(parseIndex);
        int endIndex = getStructureEndIndex(data, parseIndex);
        
        // determine data structure type.
        if (JSONType.isEnclosingChar(startChar)) {
            type = JSONType.getTypeByChar(startChar);
        } else {
            type = JSONType.OTHER;
        }
        
        // start parsing
        if (JSONType.ARRAY.equals(type)) {
            
            mainStructure = new JSONArray();
            JSONArray array = (JSONArray) mainStructure;
            
            // Start and end are adjacent only for "[]", which yields an empty JSONArray.
            if (startIndex + 1 != endIndex) {
                do {
                    parseIndex++;
                    subResult = parse(data, parseIndex);
                    array.put(subResult.getValue());
                    parseIndex = subResult.getEndIndex() + 1;
                } while ((subResult.getEndIndex() < endIndex) && (data.charAt(parseIndex) == ','));
            } else {
                parseIndex = endIndex + 1;
            }
            
        } else if (JSONType.OBJECT.equals(type)) {
            
            mainStructure = new JSONObject();
            JSONObject obj = (JSONObject) mainStructure;
            JSONResult valueResult = null;
            
            do {
                parseIndex++;
                // parse key
                JSONResult keyResult = parse(data, parseIndex);
                // Keys must parse to a JSONString, either quoted or bare. An array or object in
                // key position throws ClassCastException.
                JSONString key = (JSONString) keyResult.getValue();
                
                // For an empty object the first key parse begins on the closing brace. That gives
                // "}", so a dummy value ending there stops the loop.
                if (!key.getValue().equals("}")) {
                    parseIndex = keyResult.getEndIndex() + 1;
                    
                    if (':' != data.charAt(parseIndex)) {
                        throw new RuntimeException(
                                "Invalid JSON structure, expected key value separator ':' at position " + parseIndex);
                    }
                    
                    // parse value
                    parseIndex++;
                    valueResult = parse(data, parseIndex);
                    
                    try {
                        obj.add(key.getValue(), valueResult.getValue());
                    } catch (JSONException e) {
                        // A JSONException from add is only printed, and parsing goes on with the
                        // next member.
                        e.printStackTrace();
                    }
                    parseIndex = valueResult.getEndIndex() + 1;
                } else {
                    valueResult = new JSONResult();
                    valueResult.setValue(new JSONString(""));                    
                    valueResult.setEndIndex(parseIndex);
                }
            } while ((valueResult.getEndIndex() < endIndex) && (data.charAt(parseIndex) == ','));
            
        } else if (JSONType.STRING.equals(type)) {
            // Drops the surrounding quotes. Escape sequences inside are left to JSONString.
            mainStructure = new JSONString(data.substring(parseIndex + 1, endIndex));
        } else {
            // A bare token keeps its text from the start through endIndex inclusive, such as "12"
            // or "true".
            mainStructure = new JSONString(data.substring(parseIndex, endIndex + 1).trim());
        }
        
        mainResult.setValue(mainStructure);
        mainResult.setEndIndex(endIndex);
        return mainResult;
    }
    
    /**
     * For an enclosed value, returns the index of its closing character. For a simple value,
     * returns the last index before the next ',', '}' or ']'. Returns -1 if no closing quote is found.
     */
    private static int getStructureEndIndex(String data, int startIndex) {
        JSONType type = null;
        
        // simple value, either string or number
        if (!JSONType.isEnclosingChar(data.charAt(startIndex))) {
            for (int i = startIndex + 1; i < data.length(); i++) {
                char currentChar = data.charAt(i);
                
                if ((',' == currentChar) || ('}' == currentChar) || (']' == currentChar)) {
                    return i - 1;
                }
            }
            
            // A bare value with no delimiter after it runs to the end of the data.
            return data.length() - 1;
            
        } else {
            type = JSONType.getTypeByChar(data.charAt(startIndex));
        }
        
        char startChar = type.getStartChar();
        char endChar = type.getEndChar();
        int endOfData = data.length();
        
        // more robust parsing structures with different start/end character
        if (startChar != endChar) {
            
            int startCount = 1;
            int endCount = 0;
            // Brackets inside strings are not counted. An escaped quote does not end a string.
            boolean insideString = false;
            boolean escaped = false;
            
            // Counts nesting and ignores brackets inside strings. It returns when the counts
            // balance, or at the last character if the input ends unbalanced.
            for (int index = startIndex + 1; (endCount < startCount) && (index < endOfData); index++) {
                char currentChar = data.charAt(index);
                
                if ((currentChar == '\"') && !escaped) {
                    insideString = !insideString;
                }
                // A backslash escapes only the next character: after "\\" the flag is back to
                // false, so a following quote does end the string.
                escaped = insideString && !escaped && (currentChar == '\\');
                if (!insideString && (currentChar == startChar)) {
                    startCount++;
                }
                if (!insideString && (currentChar == endChar)) {
                    endCount++;
                }
                
                if ((startCount == endCount) || (endOfData == index + 1)) {
                    return index;
                }
            }
        }
        
        // find the first unescaped end character; a backslash escapes only the character after it
        boolean escaped = false;
        // Reached by quoted strings, where start and end are the same character, and by a bracket
        // with nothing after it.
        for (int i = startIndex + 1; i < endOfData; i++) {
            if ((data.charAt(i) == endChar) && !escaped) {
                return i;
            }
            escaped = !escaped && (data.charAt(i) == '\\');
        }
        
        return -1;
    }
    
    /**
     * Only these four characters are removed. Any other whitespace outside strings is kept.
     */
    private final static char[] WHITE_SPACE = { ' ', '\n', '\r', '\t' };
    
    private static String removeWhiteSpace(String originalData) {
        StringBuffer result = new StringBuffer(originalData.trim());
        
        // The loop starts at 1, so the first character's quote state is set here.
        boolean insideString = (result.charAt(0) == '\"');
        boolean escaped = false;
        for (int i = 1; i < result.length();) {
            char currentChar = result.charAt(i);
            
            if ((('\"' == currentChar) && !escaped)) {
                insideString = !insideString;
            }
            escaped = insideString && !escaped && ('\\' == currentChar);
            
            if (!insideString && isWhiteSpace(currentChar)) {
                // The index is not advanced after a deletion, because the next character has moved
                // into position i.
                result.deleteCharAt(i);
            } else {
                i++;
            }
        }
        
        return result.toString();
    }
    
    private static boolean isWhiteSpace(char currentChar) {
        for (int i = 0; i < WHITE_SPACE.length; i++) {
            if (WHITE_SPACE[i] == currentChar) {
                return true;
            }
        }
        
        return false;
    }
}
