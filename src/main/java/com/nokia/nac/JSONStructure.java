/*
 * Common base for parsed JSON values. Each subclass reports its JSONType.
 */
package com.nokia.nac;

abstract class JSONStructure {
    
    public abstract JSONType getType();
}
