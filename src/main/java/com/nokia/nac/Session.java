/*
 * Holds one analytics session: its id, application key, version and language, user, creation time,
 * and vectors of custom parameters and events. The copy constructor carries over the identifying
 * fields but not the events. equalsCommonFields checks whether two sessions agree on the user and
 * application fields.
 */
package com.nokia.nac;

import java.util.Vector;

class Session {

    private String sessionId;
    private String applicationKey;
    private String applicationVersion;
    private String applicationLanguage;
    private User user;
    private long creationTime;
    /**
     * Both vectors start empty rather than null.
     */
    private Vector customParameters = new Vector();
    private Vector events = new Vector();
    
    /**
     * A new session starts open and with event logging on.
     */
    private boolean shouldLogEvents = true;
    
    private boolean open = true;

    Session() { }

    /**
     * Events get a fresh empty vector and shouldLogEvents goes back to true, since neither field
     * is copied.
     */
    Session(Session session) {
        this.sessionId = session.sessionId;
        this.applicationKey = session.applicationKey;
        this.applicationVersion = session.applicationVersion;
        this.applicationLanguage = session.applicationLanguage;
        this.open = session.open;
        this.user = session.user;
        this.creationTime = session.creationTime;
        // This shares the same Vector object, so a parameter added to either session shows up in
        // both.
        this.customParameters = session.customParameters;
    }


    String getSessionId() {
        return sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    String getApplicationKey() {
        return applicationKey;
    }

    void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    String getApplicationVersion() {
        return applicationVersion;
    }

    void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    String getApplicationLanguage() {
        return applicationLanguage;
    }

    void setApplicationLanguage(String applicationLanguage) {
        this.applicationLanguage = applicationLanguage;
    }

    Vector getEvents() {
        return events;
    }

    /**
     * Replaces the vector reference; later addEvent calls append to the vector passed in here.
     */
    void setEvents(Vector events) {
        this.events = events;
    }

    void addEvent(Event event) {
        events.addElement(event);
    }

    boolean isOpen() {
        return open;
    }

    void setOpen(boolean open) {
        this.open = open;
    }

    void setUser(User user) {
        this.user = user;
    }

    User getUser() {
        return user;
    }

    void setCreationTime(long ts) {
        this.creationTime = ts;
    }

    long getCreationTime() {
        return creationTime;
    }
    
    Vector getCustomParameters() {
        return this.customParameters;
    }
    
    void addCustomParameter(CustomParameter customParameter) {
        this.customParameters.addElement(customParameter);
    }
    
    void setShouldLogEvents ( boolean shouldLogEvents ) {
        this.shouldLogEvents = shouldLogEvents;
    }
    
    boolean getShouldLogEvents() {
        return this.shouldLogEvents;
    }

    /**
     * Compares user id, device name, home MCC/MNC, application language, version and key with
     * equals, stopping at the first difference. A null argument gives false.
     */
    boolean equalsCommonFields(Session session2) {
        if( session2 == null ) {
            return false;
        }

        try {
            if( !getUser().getUserId().equals( session2.getUser().getUserId() ) ) {
                return false;
            }
            if( !getUser().getDeviceName().equals( session2.getUser().getDeviceName() ) ) {
                return false;
            }
            if( !getUser().getHomeMccMncSim1().equals( session2.getUser().getHomeMccMncSim1() ) ) {
                return false;
            }
            if( !getApplicationLanguage().equals( session2.getApplicationLanguage() ) ) {
                return false;
            }
            if( !getApplicationVersion().equals( session2.getApplicationVersion() ) ) {
                return false;
            }
            if( !getApplicationKey().equals( session2.getApplicationKey() ) ) {
                return false;
            }
        } catch (Exception ex) {
            // Any exception, such as a null field on this side or a missing user, counts as a
            // mismatch, so the method returns false instead of throwing.
            return false;
        }

        return true;
    }

}
