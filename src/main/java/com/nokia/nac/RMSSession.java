/*
 * Copies a session through Session's copy constructor and adds an integer id.
 */
package com.nokia.nac;

class RMSSession extends Session {

    private int id;


    RMSSession(Session session, int id) {
        super(session);
        this.id = id;
    }

    int getId() {
        return id;
    }

}
