/*
 * Short key strings for the analytics JSON message, grouped as header and common session fields,
 * per-event fields and device fields. The fields are static but not final.
 */
package com.nokia.nac;

/**
 * Keys for analytics JSON messages
 */
class AnalyticsJSONKeys {
    /**
     * Also the form field name of the POST body in Analytics.sendReportingData.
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
    
    /**
     * Per-event keys follow.
     */
    static String EVENT_INFORMATION = "b";
    static String EVENT_TIMESTAMP = "ts";
    static String EVENT_TIMEZONE = "tz";
    static String EVENT_SCREEN = "s";
    static String EVENT_TYPE = "et";
    static String EVENT_NAME = "ev";
    static String EVENT_SESSIONID = "si";
    /**
     * Event custom parameters and application custom parameters share the key string tt.
     */
    static String EVENT_CUSTOM_PARAMETERS = "tt";
    static String CUSTOM_APPLICATION_PARAMETERS = "tt";
    
    /**
     * Device and network keys follow.
     */
    static String USER_IMEI = "ui";
    static String PLATFORM_NAME = "pn";
    static String PLATFORM_VERSION = "pv";
    static String CELL_ID = "cid";
    static String LAC = "lac";
    
}
