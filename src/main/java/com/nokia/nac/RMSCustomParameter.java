/*
 * Custom parameter that also carries an integer id, given alongside key, value and event id.
 */
package com.nokia.nac;

class RMSCustomParameter extends CustomParameter {

    private int id;

    RMSCustomParameter( String key, Object value, String eventid, int id) {
        super(key, value, eventid);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
