/*
 * Holds a parsed string or bare token after passing it through JSONUtil.sanitiseJSONString, and
 * always reports the STRING type.
 */
package com.nokia.nac;

final class JSONString extends JSONStructure {
    
    public JSONString(String inValue) {
        
        value = JSONUtil.sanitiseJSONString(inValue);
    }
    private String value;
    
    public String getValue() {
        return value;
    }
    
    public JSONType getType() {
        return JSONType.STRING;
    }
    
    public String toString() {
        return value;
    }
}
