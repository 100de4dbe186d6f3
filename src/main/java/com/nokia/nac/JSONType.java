/*
 * Fixed set of JSON value kinds, each holding an opening character, a closing character and a
 * display name. The parser classifies values by their first character through these lookups. OTHER
 * has no delimiters, so its characters stay at char zero. It is left out of TYPES, so neither
 * lookup matches or returns it.
 */
package com.nokia.nac;

final class JSONType {
    public static final JSONType ARRAY = new JSONType('[', ']', "Array");
    public static final JSONType OBJECT = new JSONType('{', '}', "Object");
    public static final JSONType STRING = new JSONType('\"', '\"', "String");    
    public static final JSONType OTHER = new JSONType("Other");
    
    private static final JSONType[] TYPES = { ARRAY, OBJECT, STRING };
    
    private char startChar;
    private char endChar;
    private String name;
    
    private JSONType(String inName) {
        this.name = inName;
    }
    
    private JSONType(char inStartChar, char inEndChar, String inName) {
        this.startChar = inStartChar;
        this.endChar = inEndChar;
        this.name = inName;
    }
    
    char getEndChar() {
        return endChar;
    }
    
    char getStartChar() {
        return startChar;
    }
    
    public String toString() {
        return name;
    }
    
    static boolean isEnclosingChar(char startChar) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].getStartChar() == startChar) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns null for any character other than '[', '{' or '"'. Callers check isEnclosingChar
     * first.
     */
    static JSONType getTypeByChar(char startChar) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].getStartChar() == startChar) {
                return TYPES[i];
            }
        }
        
        return null;
    }
}
