/*
 * Turns a vector of cached sessions into one nested JSON object for sending. Only the first
 * session supplies the header (its application key plus a fixed "app" value), the common fields
 * (user, device, versions, network and optional location data) and the session-level custom
 * parameters. Events from every session are flattened into one array. Everything is wrapped under
 * the key held in ENVELOPE, with settings read from SettingsCacheRMS and device data from
 * DeviceUtil along the way.
 */
package com.nokia.nac;

import java.util.Vector;

class JsonMessageFactory   {
  
    /**
     * Short wire keys used in the output. EVENT_CUSTOM_PARAMETERS and
     * CUSTOM_APPLICATION_PARAMETERS both hold "tt", and only the latter is used, at both session
     * and event level.
     */
    static String ENVELOPE = "e";
    static String HEADER = "h";
    static String APP_REGISTRATION_NAME = "ak";
    static String HARDCODED_APP = "at";
    static String COMMON_FIELDS = "c";
    static String DEVICE_NAME = "dt";
    static String USER_ID = "mi";
    static String APP_REGISTRATION_VERSION = "av";
    static String HOME_MCC_MNC = "cr";
    static String CELL_MCC_MNC = "rc";
    static String APP_REGISTRATION_LANGUAGE = "al";
    static String NAC_VERSION = "nv";
    static String EVENT_INFORMATION = "b";
    static String EVENT_TIMESTAMP="ts";
    static String EVENT_TIMEZONE="tz";
    static String EVENT_SCREEN="s";
    static String EVENT_TYPE="et";
    static String EVENT_NAME="ev";
    static String EVENT_SESSIONID="si";
    static String EVENT_CUSTOM_PARAMETERS="tt";
    static String CUSTOM_APPLICATION_PARAMETERS = "tt";
    static String USER_IMEI = "ui";
    static String PLATFORM_NAME = "pn";
    static String PLATFORM_VERSION = "pv";
    static String CELL_ID = "cid";
    static String LAC = "lac";
    
    /**
     * Returns an empty object for null input, and for an empty vector an envelope holding an empty
     * content object. A JSONException or SettingsException is only logged, and the object returned
     * then has no envelope, because the envelope is attached as the very last step.
     */
    static JSONObject createJSON(Vector sessions) {
        if( sessions == null ) {
            return new JSONObject();
        }

        JSONObject nacJSONObject = new JSONObject();
        try {
            JSONObject nacJSONContent = new JSONObject();

            JSONObject headerJSONElements = new JSONObject();

            // Header and common fields come from element 0 alone; later sessions add only their
            // events.
            if (sessions.size() > 0) {
                Session session = (Session) sessions.elementAt(0);
                headerJSONElements.add(APP_REGISTRATION_NAME,session.getApplicationKey());
                headerJSONElements.add(HARDCODED_APP, "app");

                JSONObject sessionJSON = new JSONObject();
                sessionJSON.add(DEVICE_NAME, session.getUser().getDeviceName());
                sessionJSON.add(USER_ID, session.getUser().getUserId());
                sessionJSON.add(APP_REGISTRATION_VERSION, session.getApplicationVersion());

                // The home MCC/MNC is left out when it equals the DeviceUtil.NULL marker.
                if ( !session.getUser().getHomeMccMncSim1().equals(DeviceUtil.NULL)) {
                    sessionJSON.add(HOME_MCC_MNC, session.getUser().getHomeMccMncSim1());
                }

		// This read only feeds a log line, so any exception from it is swallowed. The unguarded
		// read of the same setting just below can still end the whole build with a
		// SettingsException.
		try {
		    Logger.log( "location mode: " + SettingsCacheRMS.getCollectingLocation() );
                } catch( Exception e ) {
		}
                // Any mode but OFF, that is COUNTRY_LEVEL or CELL_LEVEL, adds the cell MCC/MNC.
                if( SettingsCacheRMS.getCollectingLocation() != LocationCollectingMode.OFF.getMode()) {
                    sessionJSON.add(CELL_MCC_MNC, DeviceUtil.getCellMNCMCC());
                }

                if( !session.getApplicationLanguage().equals( DeviceUtil.NULL ) ) {
		    sessionJSON.add(APP_REGISTRATION_LANGUAGE, session.getApplicationLanguage());
		}

                sessionJSON.add(NAC_VERSION, "j2me " + Analytics.ANALYTICS_VERSION);

                // The hashed IMEI is sent only for non-anonymous users whose IMEI can be read.
                if( !SettingsCacheRMS.isAnonymous() && DeviceUtil.getIMEI() != null) {
                    sessionJSON.add( USER_IMEI, DeviceUtil.getHashedIMEI() );
                }
                
                sessionJSON.add( PLATFORM_NAME, "S40" );
                
                String platformVersion = DeviceUtil.getFirmwareVersion();
                if( platformVersion != null ) {
                    sessionJSON.add( PLATFORM_VERSION, platformVersion );
                }

                // Cell id and LAC are added only when the mode is CELL_LEVEL and the user is
                // anonymous; each is skipped if DeviceUtil returns null for it.
                if( SettingsCacheRMS.getCollectingLocation() == LocationCollectingMode.CELL_LEVEL.getMode() && SettingsCacheRMS.isAnonymous() ) {
                    String cellid = DeviceUtil.getCellID();
                    String lac = DeviceUtil.getLAC();

                    if( cellid != null ) {
                        sessionJSON.add( CELL_ID, cellid );
                    }
                    if( lac != null ) {
                        sessionJSON.add( LAC, lac );
                    }
                }

                nacJSONContent.add(COMMON_FIELDS, sessionJSON);
                nacJSONContent.add(HEADER, headerJSONElements);

                // Session custom parameters go under "tt" only if at least one was added.
                JSONObject customSessionParametersJSON = new JSONObject();
                for (int l = 0; l < session.getCustomParameters().size(); l++) {
                    CustomParameter customParameter = (CustomParameter) session.getCustomParameters().elementAt(l);
                    customSessionParametersJSON.add( customParameter.getKey(), customParameter.getValue());
                }

                if (customSessionParametersJSON.length() > 0) {
                    nacJSONContent.add(CUSTOM_APPLICATION_PARAMETERS, customSessionParametersJSON);
                }
            }

            // Events are gathered in session order, then in event order within each session.
            JSONArray nacJSONArray = new JSONArray();
            for (int i = 0; i < sessions.size(); i++) {
                Session session = (Session) sessions.elementAt(i);
                Vector events = session.getEvents();
                for (int j = 0; j < events.size(); j++) {
                    Event event = (Event) events.elementAt(j);
                    
                    JSONObject eventJSON = new JSONObject();
                    
                    // Timestamp and timezone are stored as Long objects. The next four fields
                    // become strings by concatenation with "", so a null turns into the text
                    // "null".
                    eventJSON.add(EVENT_TIMESTAMP, new Long(event.getTimeStamp()));
                    eventJSON.add(EVENT_TIMEZONE, new Long(event.getTimeZone()));

                    eventJSON.add(EVENT_SCREEN, ""+event.getScreen());
                    eventJSON.add(EVENT_TYPE, ""+event.getType());
                    eventJSON.add(EVENT_NAME, ""+event.getName());
                    eventJSON.add(EVENT_SESSIONID, ""+event.getSessionId());

                    nacJSONArray.put(eventJSON);
                    
                    JSONObject customEventParametersJSON = new JSONObject();
                    for (int l = 0; l < event.getCustomParameters().size(); l++) {
                        CustomParameter customParameter = (CustomParameter) event.getCustomParameters().elementAt(l);
                        customEventParametersJSON.add( customParameter.getKey(), customParameter.getValue());
                    }
                    
                    if (customEventParametersJSON.length() > 0) {
                        eventJSON.add( CUSTOM_APPLICATION_PARAMETERS, customEventParametersJSON);
                    }
                }
                
            }
            
            // The events array is left out when no session has events.
            if( nacJSONArray.length() > 0 ) {
                nacJSONContent.add( EVENT_INFORMATION, nacJSONArray );
            }
            nacJSONObject.put( ENVELOPE, nacJSONContent );
            
        } catch (JSONException e) {
            Logger.log(e.getMessage(), e);
        } catch (SettingsException e) {
             Logger.log(e.getMessage(), e);
        }

        return nacJSONObject;
    }    
}
