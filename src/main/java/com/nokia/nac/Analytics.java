package com.nokia.nac;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Entry point of NAC application.
 * 
 * Responsible with session lifecycle, CSS communications and data sending.
 */
public class Analytics {

	/**
	 *  Current analytics client version
	 */
	final static String ANALYTICS_VERSION = "2.1.3";
	/**
	 * A parameter to identify the analytics client 
	 */
	final static String ANALYTICS_APP_TYPE = "nokia";
	
	/**
	 * Analytics enabler url, or the system property nac.css.url when it is set
	 */
	static String CSS_URL = (System.getProperty("nac.css.url") != null) ? System.getProperty("nac.css.url") : "https://config.example/nac/analyticsEnabler?";

	/**
	 * flag to indicate if connection is permitted
	 */
	static boolean dataEnabled = false;

	/**
	 * this flag forces data sending even if the minimum bundle size is not reached
	 * it is used in stateful operations (open/close session)
	 */
	static boolean mustSendData = false;

	/**
	 * if no CDB (server url) is present then data will be cached but not sent
	 */
	static boolean isCDBConfigured = false;

	/**
	 * session cache
	 */
	static SessionCacheAsynchronuous sessionCache = SessionCacheAsynchronuous.getSessionCache();

	/**
	 * used for synchronizing sending data thread
	 */
	static Object mutex = new Object();

	/**
	 * reference to current session (may be null if not active)
	 */
	static Session currentSession = null;

	/**
	 * Prevent from instantiating this class as its class methods are present and
	 * they can be called directly in order to be used
	 */
	private Analytics()
	{
	}

	/**
	 * Replaces the session cache instance
	 */
	static void setSessionCache(SessionCacheAsynchronuous instance)
	{
		// Drops the session reference together with the old cache, so the next start() does not
		// fail with SESSION_OPENED because of a session held by the replaced cache.
		sessionCache = instance;
		currentSession=null;
	}

	/**
	 * Set debug log listener
	 * 
	 * @param listener
	 */
	public static void setDebugLogListener(final DebugLogListener listener)
	{
		Logger.setDebugLogListener(listener);
	}

    /**
     * Start NAC session.
     * Start session for application registered with backend
     * Application will be registered if appKey is unknown
     *     
     * @param screen  Starting screen name
     * @param applicationKey  Registration key
     * @param applicationVersion  Registered application version
     */
	public static void start(
		String screen, 
		String applicationKey, 
		String applicationVersion) throws AnalyticsException 
	{
		start(screen, applicationKey, null, applicationVersion, null);
	}

    /**
     * Start NAC session.
     * Start session for application registered with backend
     * Application will be registered if appKey is unknown
     *     
     * @param screen            Starting screen name
     * @param applicationKey    Registration key
     * @param applicationVersion  Registered application version
     * @param customParam       Custom session parameters
     */
	public static void start(
		String screen, 
		String applicationKey, 
		String applicationVersion,
		Hashtable customParam) throws AnalyticsException 
	{
		start(screen, applicationKey, null, applicationVersion, customParam);		
	}

    /**
     * Start NAC session.
     * Start session for application registered with backend
     * Application will be registered if appKey is unknown
     *     
     * @param screen  Starting screen name
     * @param applicationKey  Registration key
     * @param applicationLanguage application language e.g: en, us, ro etc.
     * @param applicationVersion  Registered application version
     */
	public static void start(
		String screen, 
		String applicationKey, 
		String applicationLanguage, 
		String applicationVersion) throws AnalyticsException
     {
		start(screen, applicationKey, applicationLanguage, applicationVersion, null);
	}

    /**
     * Start NAC session.
     * Start session for application registered with backend
     * Application will be registered if appKey is unknown
     *     
     * @param screen            Starting screen name
     * @param applicationKey    Registration key
     * @param applicationLanguage application language e.g: en, us, ro etc.
     * @param applicationVersion  Registered application version
     * @param customParam       Custom session parameters
     */
	public static void start(
		String screen, 
		String applicationKey, 
		String applicationLanguage, 
		String applicationVersion,
		Hashtable customParam) 
		throws AnalyticsException 
	{
		Logger.log("Starting session. screen: " + screen);
		
		// prepare custom parameters object
		if (customParam == null) {
			// An empty table replaces null here, before validation, so the start and opt-in/out
			// events built below never get a null parameter table from this method.
			customParam = new Hashtable();
		}
		
		// validate input fields
        if (isEmpty(screen))
        {
            // All three checks run before anything is written, so an invalid argument leaves RMS
            // and the current session untouched.
            throw new AnalyticsException(AnalyticsException.INVALID_SCREEN_NAME);
        }
        
        if (isEmpty(applicationKey))
        {
            throw new AnalyticsException(AnalyticsException.INVALID_APP_KEY);
        }

        if (isEmpty(applicationVersion))
        {
            throw new AnalyticsException(AnalyticsException.INVALID_APP_VERSION);
        }

        // initialize RMSs if needed
        if (!sessionCache.isInitialized())
        {
        	Logger.log("Initializing RMS");
        	
        	try
        	{
                SessionCacheRMS.initialize();
            }
                catch (SessionCacheException e)
            {
                Logger.log(e.getMessage(), e);
        		throw new AnalyticsException(AnalyticsException.ERROR_INITIALIZE);
        	}
        }
      		
		// register if needed
		try
		{
			Logger.log("Storing application info");			
		
			// App info is stored before the open-session check below, so a second start() rewrites
			// it and only then fails with SESSION_OPENED.
			SettingsCacheRMS.saveAppInfo(
				applicationKey, 
				applicationVersion);
        }
        catch (SettingsException e)
        {
    		throw new AnalyticsException(AnalyticsException.ERROR_SAVING_APP_INFO);
	    }
	    
        // use isCDBConfigured=true to have a chance to save data if needed during session start
        isCDBConfigured = true;
   
        // validate state
        if (currentSession != null)
        {
            throw new AnalyticsException(AnalyticsException.SESSION_OPENED);
        }
      
        // save previous session if needed        
        try
        {
            // A session still ongoing in the cache belongs to an earlier run. It is given a
            // synthetic end event, and the reference is then replaced by the new session below.
            currentSession = sessionCache.getOngoingSession();
            
            if (currentSession != null)
            {
            	Logger.log("UNFINISHED session detected");
    
            	Event sessionEndEvent = new Event(
            		EventType.TYPE_SESSION_END.getType(),
            		Event.MESSAGE_UNFINISHED_SESSION,
            		Event.SCREEN_UNFINISHED_SESSION,
            		null);
            	sessionCache.addEvent(sessionEndEvent, 
            		currentSession.getSessionId());
            }
        }
        catch (SessionCacheException e)
        {
            Logger.log(e.getMessage(), e);
            // the earlier run's session must not block the next start()
            currentSession = null;

            throw new AnalyticsException(AnalyticsException.ERROR_STARTING_SESSION);
        }
      
        currentSession = new Session();
        currentSession.setApplicationKey(applicationKey);
        currentSession.setApplicationVersion(applicationVersion);
        
        if(!isEmpty(applicationLanguage)){
            currentSession.setApplicationLanguage(applicationLanguage);
        }
        else{
            // A missing or blank language is stored as the four-letter string "null", not as a
            // Java null.
            currentSession.setApplicationLanguage(DeviceUtil.NULL);
        }
        
        currentSession.setUser(new User(
                SettingsCacheRMS.getUUID(), 
                DeviceUtil.getDeviceName(), 
                DeviceUtil.getMultiSimMCCMNC())); 
      
        try
        {
        	// With logging disabled, the session is stored only when a pending opt-in/out event
        	// exists. It then gets a start event and that event, and it is closed straight away.
        	// Without a pending event nothing is written, but currentSession is still set.
        	if (!SettingsCacheRMS.isLoggingEnabled())
        	{
                NameValue optinOptout = SettingsCacheRMS.getPendingOptinOptoutEvent();
        		if (optinOptout != null) {
                	// opt in/out event must be logged then erased
        			sessionCache.addSession(currentSession);
        			Event startEvent = new Event(
                			EventType.TYPE_SESSION_START.getType(), 
                			Event.MESSAGE_SESSION_START, 
                			screen,  
                			customParam);
                    sessionCache.addEvent(startEvent, currentSession.getSessionId());
        			// The pending NameValue holds the event type as an Integer value, and its name
        			// is used as both message and screen.
        			sessionCache.addEvent(new Event(((Integer)optinOptout.getValue()).intValue(), optinOptout.getName(), optinOptout.getName(), null), currentSession.getSessionId());
        			
                    SettingsCacheRMS.deletePendingOptinOptoutEvent();
    				sessionCache.optOut();
                    sessionCache.closeSession();
        		}
            }
            else
            {
                //store session
                sessionCache.addSession(currentSession);
                NameValue optinOptout = SettingsCacheRMS.getPendingOptinOptoutEvent();
                if (optinOptout != null) {
                	// opt in/out event must be logged then erased
                	sessionCache.addEvent(new Event(((Integer)optinOptout.getValue()).intValue(), optinOptout.getName(), optinOptout.getName(), customParam), currentSession.getSessionId());
                    SettingsCacheRMS.deletePendingOptinOptoutEvent();
                }
                else
                {
		            // store session start event and session context is known
		            Event startEvent = new Event(
		            		EventType.TYPE_SESSION_START.getType(), 
		            		Event.MESSAGE_SESSION_START, 
		            		screen,  
		            		customParam);
		            sessionCache.addEvent(startEvent, currentSession.getSessionId());
                    
                    // check if logging frequency is satisfied
                    int eventLoggingFrequency = SettingsCacheRMS.getSessionEventLoggingFrequency();
                    // Sampling by the start second: events are logged only when the epoch second
                    // is a multiple of the frequency. With frequency 4, a start at second 1000
                    // logs events and one at 1001 does not. The frequency is a divisor, so it must
                    // be non-zero.
                    if ((System.currentTimeMillis()/1000) % eventLoggingFrequency != 0)
                    {
                        currentSession.setShouldLogEvents(false);
                        
                        Logger.log("Session events will not be logged");
                    }
                    else
                    {
                        Logger.log("Session events will be logged");
                    }
	            }
            }
        }
        catch (SessionCacheException e)
        {
            Logger.log(e.getMessage(), e);
            
            throw new AnalyticsException(AnalyticsException.ERROR_STARTING_SESSION);
        }
        catch (SettingsException e)
        {
            Logger.log(e.getMessage(), e);
            
            throw new AnalyticsException(e.getMessage(), e);
        }
        
        // Forces sendCachedData to send even when the cached amount is below the minimum bundle
        // size.
        mustSendData = true;
        sendCachedData();

        Logger.log("Session started:" + applicationKey);
	}
  
    /**
     * Stop NAC session.
     * Close the session with given reason
     * If reason is CLOSE_SESSION then sending data is forced
     *     
     * @param screen  Starting screen name
     * @param reason  Close reason
     * @see SessionEndReason#REASON_SESSION_CLOSE
     * @see SessionEndReason#REASON_APP_CLOSE
     */
	public static void stop(String screen, SessionEndReason reason)
		throws AnalyticsException 
	{
		Logger.log("Stopping session. screen: " + screen);
			
		// validate input
		if (isEmpty(screen))
		{
			throw new AnalyticsException(AnalyticsException.INVALID_SCREEN_NAME);
		}
		
        try
        {
        	// With logging disabled, stop() succeeds without writing anything. It only drops the
        	// session reference, and so never throws NO_SESSION_OPENED in that case.
        	if (!SettingsCacheRMS.isLoggingEnabled())
        	{
        		Logger.log("Logging is disabled.");
        		if (currentSession != null) {
        			currentSession = null;           
        		}
        		
                return;
            }
        }
        catch (SettingsException e)
        {
            Logger.log(e.getMessage(), e);
            
            throw new AnalyticsException(e.getMessage(), e);
        }
          
        // validate state	
        if (currentSession == null)
        {
          Logger.log("No current session available");
          
          throw new AnalyticsException(AnalyticsException.NO_SESSION_OPENED);
        }
          
        try
        {
        	// The end event and the close are written only if the cache still holds an ongoing
        	// session. Otherwise only the in-memory reference is cleared below.
        	if(sessionCache.getOngoingSession() != null) {
            	// store event and close session if needed - could be confronted with unfinished session cached
            	// for previous application session
            	Event closeEvent = new Event(
                	    EventType.TYPE_SESSION_END.getType(), 
                	    reason.getMessage(), 
                	    screen, 
                	    null);
            	sessionCache.addEvent(closeEvent, currentSession.getSessionId());

            	sessionCache.closeSession();
        	}
        }
        catch (SessionCacheException e)
        {
            Logger.log(e.getMessage(), e);
            
            throw new AnalyticsException(AnalyticsException.ERROR_CLOSING_SESSION);
        }
        
        currentSession = null;
        
        // if session was explicitly closed then try sending data
        if (reason == SessionEndReason.REASON_SESSION_CLOSE)
        {
        	mustSendData = true;
            sendCachedData();
        }

        Logger.log("Stopped session. screen: " + screen 
                + ", reason: " + reason.getMessage());
	}
  
    /**
     * Logs a client event
     *
     * @param screen     Screen on which event occurred
     * @param eventName  Name of the event
     * @param type       Type of the event. Usually is a predefined type
     */
    public static void logEvent(String screen, String eventName, EventType type) throws AnalyticsException {
    	logEvent(screen, eventName, type, null);
    }

    /**
     * Logs a client event
     *
     * @param screen           Screen on which event occurred
     * @param eventName        Name of the event
     * @param type             Type of the event. Usually is a predefined type
     * @param customParameters Custom event parameters
     */
    public static void logEvent(
  	String screen, String eventName, 
		EventType type, Hashtable customParameters) 
		throws AnalyticsException 
	{
		Logger.log("Logging event: " + eventName);
        
        // validate input
        if (isEmpty(screen))
        {
            throw new AnalyticsException(AnalyticsException.INVALID_SCREEN_NAME);
        }
        
        try
        {
        	// While logging is disabled, calls still start a send so that a pending opt-out can be
        	// delivered. Nothing is stored and no exception is thrown.
        	if (!SettingsCacheRMS.isLoggingEnabled())
        	{
        		Logger.log("Logging is disabled.");
                
        		// try sending unsent data
        		sendCachedData();
                
        		return;
        	}
        }
        catch (SettingsException e)
        {
            Logger.log(e.getMessage(), e);
            
            throw new AnalyticsException(e.getMessage(), e);
        }
        		
        // validate state
        if (currentSession == null) {

        	Logger.log("No current session available");

        	throw new AnalyticsException(AnalyticsException.ERROR_LOGGING_NO_SESSION);        	
        }
        	
        try
        {
            // Sessions sampled out at start() drop events silently and return without starting a
            // send.
            if (currentSession.getShouldLogEvents()){
                // create event
    	        Event event = new Event(type.getType(), eventName, screen, customParameters);
                // store event
    	        sessionCache.addEvent(event, currentSession.getSessionId());
            }
			else
            {
                Logger.log("No event logged due to event logging frequency setting");
                return;
	        }
        }
        catch (SessionCacheException e)
        {
            Logger.log(e.getMessage(), e);
            
            throw new AnalyticsException(AnalyticsException.ERROR_SAVING_EVENT);
        }        
        
        sendCachedData();

        Logger.log("Logged event:" + eventName + " screen: " + screen);
	}
  
    /**
     * Sets a custom integer event parameter
     *
     * @param key    Name of the parameter to be set
     * @param value  Value of the parameter
     */
    private static void setCustomAppParameter(String key, Integer value) throws AnalyticsException {
    	doSetCustomAppParameter(key, value);
    }
    
    /**
     * Sets a custom string event parameter
     *
     * @param key    Name of the parameter to be set
     * @param value  Value of the parameter
     */
  public static void setCustomAppParameter(String key, String value) throws AnalyticsException {
	  // validate value
	  if(isEmpty(value))
	  {
		  throw new AnalyticsException(AnalyticsException.INVALID_APP_CUSTOM_PARAM);
	  }
	  
	  doSetCustomAppParameter(key, value);
  }
  
  private static void doSetCustomAppParameter(String key, Object value) throws AnalyticsException 
  {
    // validate 
    if (isEmpty(key) || value == null)
    {
      throw new AnalyticsException(AnalyticsException.INVALID_APP_CUSTOM_PARAM);
    }
    
    Logger.log("Setting parameter:" + key + " = " + value);
    
        try
        {
        	// While logging is disabled, the parameter is dropped without error, as in logEvent.
        	if (!SettingsCacheRMS.isLoggingEnabled())
        	{
        		Logger.log("Logging is disabled");
                
        		// try sending unsent data
        		sendCachedData();
                
        		return;
        	}
        }
        catch (SettingsException e)
        {
            Logger.log(e.getMessage(), e);
            
            throw new AnalyticsException(e.getMessage(), e);
        }
            
        if (currentSession == null)
        {
        	Logger.log("No current session available");
            
        	throw new AnalyticsException(AnalyticsException.ERROR_ADDING_APP_CUSTOM_PARAM_NO_SESSION);
        }
        
        try
        {
            // add parameter
            sessionCache.addAppCustomParameter(new CustomParameter(key, value), currentSession.getSessionId());
        }
        catch (SessionCacheException e)
        {
            Logger.log(e.getMessage(), e);
            
            throw new AnalyticsException(AnalyticsException.ERROR_SAVING_APP_CUSTOM_PARAMETER);
        }
        
        
        sendCachedData();

        Logger.log("Parameter added");
  }
  
    /**
     * Set optin flag
     */
	public static void optIn() throws AnalyticsException {
		
		Logger.log("Setting OptIn flag");
		
        try
        {
        	// Acts only when logging is currently disabled, so repeated calls do nothing.
        	if (!SettingsCacheRMS.isLoggingEnabled())
        	{
        		Logger.log("Enable data reporting");
		
				// Logging must be enabled before the logEvent call below, otherwise logEvent would
				// take its disabled branch and store nothing.
				SettingsCacheRMS.setLoggingEnabled(true);

                // we should get another UUID
                SettingsCacheRMS.resetUUID();
				
                // With an open session, the session is stored again and an opt-in event is logged.
                // Without one, the opt-in is saved as pending for the next start(). If an unsent
                // opt-out is still pending, the pending request is deleted instead.
                if (currentSession != null) {
                	sessionCache.addSession(currentSession);
                	logEvent(Event.SCREEN_OPT_IN, Event.MESSAGE_OPT_IN, EventType.TYPE_SESSION_START, null);
                    SettingsCacheRMS.deletePendingOptinOptoutEvent();
                } else if (!SettingsCacheRMS.hasUnsentOptOutEvent()) {
                	SettingsCacheRMS.savePendingOptInEvent();
                } else {
                	// a optin/out request is still present
                	SettingsCacheRMS.deletePendingOptinOptoutEvent();
                }
		   }
        }
        catch (SettingsException e)
        {
            Logger.log(e.getMessage(), e);
            
            throw new AnalyticsException(e.getMessage(), e);
        } catch (SessionCacheException e)
        {
        	Logger.log(e.getMessage(), e);
            
            throw new AnalyticsException(e.getMessage(), e);
        }
		
		Logger.log("OptIn flag set");

	}
  
	/**
	 * Changes the new session event logging frequency
	 * 
	 * If frequency is greater than current one, then events will be reduced till new session is started
	 * 
	 * @param oneInN New event frequency logging
	 */
	public static void setSessionEventLoggingFrequency(int oneInN) throws AnalyticsException {
        try {
            // The stored value is read at the next start(), so a change does not affect the
            // sampling of the current session.
            SettingsCacheRMS.setSessionEventLoggingFrequency(oneInN);
        } catch (SettingsException e) {
            e.printStackTrace();
            throw new AnalyticsException(e.getMessage(),e);
        }
    }

	/**
	 * Set optout flag
	 */
	public static void optOut() throws AnalyticsException {
		
		Logger.log("Setting OptOut flag");
		
        try
        {
        	// Acts only while logging is enabled, so repeated calls do nothing.
        	if (SettingsCacheRMS.isLoggingEnabled())
        	{
				Logger.log("Disable data reporting");
	    
				if (currentSession != null) {
		            // The opt-out event must be logged before logging is disabled at the end of
		            // this block, since logEvent stores nothing once logging is off.
		            logEvent(Event.SCREEN_OPT_OUT, Event.MESSAGE_OPT_OUT, EventType.TYPE_SESSION_END, null);
		            sessionCache.optOut();
		            
		            sessionCache.closeSession();
		            
		            // try sending data
		            sendCachedData();
		            
		            // close session
		            currentSession = null;
					
				} else {

		            // Without a session, the opt-out is kept pending, and start() writes it into a
		            // session even while logging is disabled.
		            SettingsCacheRMS.savePendingOptOutEvent();
				}
                
	            // disable logging
                SettingsCacheRMS.setLoggingEnabled(false);
			}
        }
        catch (SettingsException e)
        {
            Logger.log(e.getMessage(), e);
            
            throw new AnalyticsException(e.getMessage(), e);
        } catch (SessionCacheException e)
        {
        	Logger.log(e.getMessage(), e);
            
            throw new AnalyticsException(e.getMessage(), e);
        }
        
        Logger.log("OptOut flag set");
	}
  
	/**
	 * Setter for annonymous flag
	 *
	 * @param anonymous true for annonymous getDeviceInfo otherwise false
	 */
	public static void setAnonymous(boolean anonymous) throws AnalyticsException {
		try
		{
			Logger.log("Setting annonymous: " + anonymous);
			SettingsCacheRMS.setAnonymous(anonymous);
		}
		catch (SettingsException e)
		{
			Logger.log(e.getMessage(), e);

			throw new AnalyticsException(e.getMessage(), e);
		}
	}
  
    /**
     * Setter for location collecting mode
     * 
     * @param mode Location collecting mode
     */
	public static void setLocationCollecting(LocationCollectingMode mode) throws AnalyticsException {
		try
		{
			Logger.log("Setting location collecting mode: " + mode.getMode());
			SettingsCacheRMS.setCollectingLocation(mode.getMode());
		}
		catch (SettingsException e)
		{
			Logger.log(e.getMessage(), e);

			throw new AnalyticsException(e.getMessage(), e);
		}
	}
  
    /**
     * Connection was enabled again after an event that led to call of {@link #dataDisabled()} method
     */
	public static void dataEnabled() {
		Logger.log("Network enabled.");
		
		dataEnabled = true;
		
		// try sending cached data
		sendCachedData();
	}
  
    /**
     * Connection is no longer permitted. This method should be called whenever connection is no possible.
     * For example when user goes into roaming this method should be called to prevent data connection
     */
	public static void dataDisabled() {
		Logger.log("Network disabled.");
		
		dataEnabled = false;
	}
  
	/**
     * Sets the minimum cached bundle size before sending data
	 *
     * Minimum size should be less than MaxCacheSize.
     *
     * @param minBundle The minBundle size in bytes.
     */
	public static void setMinBundleSize(int minBundle) throws AnalyticsException {
		Logger.log("Setting MinBundleSize: " + minBundle);
		 try
		 {
			 // The minimum must be strictly below the maximum. With max 1000, a minimum of 1000 is
			 // rejected and 999 is accepted. This AnalyticsException is not caught by the
			 // SettingsException handler.
			 if (getMaxCacheSize() <= minBundle){
				 Logger.log("MinBundleSize (" + minBundle + ") is smaller than MaxCacheSize (" + getMaxCacheSize() + ")");
				 throw new AnalyticsException("MaxCacheSize should have a bigger value than MinBundleSize. ");
				}
			 
			 SettingsCacheRMS.setMinBundleSize(minBundle);
		 }
		 catch (SettingsException e)
		 {
			 Logger.log(e.getMessage(), e);
			 
			 throw new AnalyticsException(e.getMessage(), e);
		 }
		 
		 Logger.log("MinBundleSize set");
	}
  
    /**
     * Get the minimum cached bundle size before sending data
     */
	static int getMinBundleSize() throws AnalyticsException {
        try
		{
        	return SettingsCacheRMS.getMinBundleSize();
        }
		catch (SettingsException e)
		{
        	Logger.log(e.getMessage(), e);
            
        	throw new AnalyticsException(e.getMessage(), e);
		 }
	}
  
    /**
     * Sets the maximum size allocated to cache bundle data
     *
     * MaxCacheSize should be bigger than MinBundleSize.
     *
     * @param maxSize The maxCache size in bytes.
     */
	  public static void setMaxCacheSize(int maxSize) throws AnalyticsException {
		  
		 Logger.log("Setting MaxCacheSize: " + maxSize);
	     try
		 {
	         // Mirror of setMinBundleSize: with min 500, a maximum of 500 is rejected and 501 is
	         // accepted.
	         if (maxSize <= getMinBundleSize()){
                 Logger.log("MinBundleSize (" + getMinBundleSize() + ") is smaller than MaxCacheSize (" + maxSize + ")");
	             throw new AnalyticsException("MaxCacheSize should have a bigger value than MinBundleSize. ");
	         }     
	         SettingsCacheRMS.setMaxCacheSize(maxSize);
		 }
		 catch (SettingsException e)
		 {
		  	 Logger.log(e.getMessage(), e);
		  	 
			 throw new AnalyticsException(e.getMessage(), e);
		 }
		 
		 Logger.log("MaxCacheSize set");
	}
  
     /**
  	 * Get the maximum cached bundle data size
  	 */
	static int getMaxCacheSize() throws AnalyticsException {
	        try
			{
	        	return SettingsCacheRMS.getMaxCacheSize();
	        }
			catch (SettingsException e)
			{
	        	Logger.log(e.getMessage(), e);
	            
	        	throw new AnalyticsException(e.getMessage(), e);
			 }
	}
  
	 /**
	 * Indicates if logging data is allowed
	 */
	public static boolean isLoggingEnabled() throws AnalyticsException {
		try
		{
	    	return SettingsCacheRMS.isLoggingEnabled();
	    }
		catch (SettingsException e)
		{
	    	Logger.log(e.getMessage(), e);
	        
	    	throw new AnalyticsException(e.getMessage(), e);
		}
	}
	
    /**
     * Central point of data sending
     */
	static void sendCachedData()
	{
		// Every call starts a new thread, and the mutex makes the threads run one at a time, each
		// re-checking the send conditions itself. Callers never block on the network.
		new Thread (
		new Runnable() {
			
			public void run() {
				
			try {
				/**
				 * cache may contain events on previous session or from a possible invalid configuration
				 */
		
                // exclusive critical section
                synchronized (mutex)
                {
    				if (
                        // send data if minimum size is cached
                        (sessionCache.getCachedEventsAmountAsync() >= SettingsCacheRMS.getMinBundleSize()) ||

                        // saved opt in/out event must be sent on reporting
                        SettingsCacheRMS.hasUnsentOptOutEvent() ||

                        // also forcing of sending is allowed
                        mustSendData)
    				{
    					// Nothing is sent until dataEnabled() has been called and start() has set
    					// isCDBConfigured, since both flags start out false.
    					if (dataEnabled && isCDBConfigured)
                        {
    						// check battery status
    						if (DeviceUtil.isBatteryLevelOK())
                            {
        						// first check configuration
        						if (SettingsCacheRMS.isCSSDeltaExpired())
                                {
        							// Returns null on any failure. A failed save leaves
        							// isCDBConfigured false, so nothing is sent until start() sets
        							// it again.
        							Vector newSettings = retrieveCSSConfiguration();
        							
        							isCDBConfigured = updateClientConfiguration(newSettings);
        						}
        						
        						// saved Server url is needed!
        						if (isCDBConfigured && SettingsCacheRMS.getLastServerURL() != null)
                                {
        							// cancel flag
        							mustSendData = false;
        	
        							Logger.log("Preparing data");
        	
        							// get sessions to send from cache
        				            Vector sessionsToBeSend = sessionCache.getAllSessionsAsync();
        				            // Sends one batch per group of sessions with equal common
        				            // fields. For sessions A, B and A2, where A2 matches A, the
        				            // batches are [A, A2] and then [B].
        				            do {
        					            Vector remainingSessions = new Vector();
        					            
        					            // check if it is required that some sessions should not be send together
        					            if(sessionsToBeSend.size() > 0){
        					            	//compare first with others
        	        				    	Vector sessionsWithCommonFields = new Vector();
        					            	Session firstSession = (Session)sessionsToBeSend.elementAt(0);
        					            	for(int i = 0; i< sessionsToBeSend.size(); i++){
        				                    	Session candidate = (Session)sessionsToBeSend.elementAt(i);
        						            	if(firstSession.equalsCommonFields(candidate)){
        						            		sessionsWithCommonFields.addElement(candidate);
        						            	}else {
        						            		remainingSessions.addElement(candidate);
        						            	}
        					            	}
        				            	//Send sessions with common fields to server
        					            try {
        									// A failed POST ends this send pass, so the cleanup below
        									// runs only for sent data and the rest stays cached.
        									sendReportingData(sessionsWithCommonFields);
        								} catch (Exception e) {
        					            	Logger.log("Error sending reporting data.", e);
        					            	throw e;
        								}
        					            
        					            // cleanup session data
        					            Logger.log("Cleaning session data.");
        					            for (int i = 0; i < sessionsWithCommonFields.size(); i++)
                                        {
        					                Session session = (Session)sessionsWithCommonFields.elementAt(i);
        					                
        					                // remove cached events already sent
        					                Vector eventsToBeSend = session.getEvents();
        					                for (int j = 0; j < eventsToBeSend.size(); j++)
                                            {
        					                    Event eventInCache = (Event)eventsToBeSend.elementAt(j);
        					                    
        					                    sessionCache.removeEvent(eventInCache);
        					                }
        					                
        					                // remove sent session, the ongoing one is kept
        					                sessionCache.removeSessionButKeepOngoingSession(session);
        					            }
        	            
        					            // OptIn/Out sent
        					            if (SettingsCacheRMS.hasUnsentOptOutEvent())
                                        {
        					                // Cleared once the first batch has been sent.
        					                SettingsCacheRMS.setUnsentOptOutEvent(false); // clear flag
        					            }
					            }
        				            	// Set "sessionToBeSend" list to work in next iteration
        				            	sessionsToBeSend = remainingSessions;
        				            } while (sessionsToBeSend != null && sessionsToBeSend.size() > 0);
        					            
        				            Logger.log("DONE");
        						}
                                else
                                {
        							Logger.log("Cannot send data. No valid configuration.");
        						}
                            }
    					}
    				}
                }
			}
            catch (Exception e)
            {
				// Any failure ends this send pass. The mutex is released when the synchronized
				// block exits, so later calls can still run.
				Logger.log(e.getMessage(), e);
			}
		}
	}).start();
	}
	
    /**
     * Data sending method
     * @throws SettingsException 
     * @throws HttpSenderException 
     */
	static void sendReportingData(Vector sessionsToBeSend) throws HttpSenderException, SettingsException{
	    // create message
	    JSONObject json = JsonMessageFactory.createJSON(sessionsToBeSend);
	    String encodedJson = UrlEncoder.encode(json.toString());
	    String body = AnalyticsJSONKeys.ENVELOPE + "=" + encodedJson;
	    Logger.debug("JSON: " + json.toString());
	    // send to last server from configuration 
	    HttpSender.doPost(SettingsCacheRMS.getLastServerURL(), 
            body.getBytes(), 
            true);
	}
    
    /**
     * CSS requester
     */
	static Vector retrieveCSSConfiguration()
	{
		// get settings
		try
		{
			Logger.log("HTTP: Getting CSS Configuration");
			
			String cssResponse = HttpSender.doGet(CSSRequestJSON.getRequest(CSS_URL));
			
			return CSSRequestJSON.parseJSON(cssResponse);
		}			
		catch (Exception e)
		{
			Logger.log(e.getMessage(), e);
		}
		
		// A null result means the configuration could not be retrieved or parsed.
		return null;
	}
	  
    /**
     * Client configuration updater
     */
	static boolean updateClientConfiguration(Vector newSettings){
		// save
		Logger.log("Updating client configuration");

		try
		{
			SettingsCacheRMS.saveSettings(newSettings);

			return true;
		}
		catch (Exception e)
		{
			Logger.log( e.getMessage(), e);
            // Any failure to save makes the sender treat the client as unconfigured.
            return false;
		}
	}
    /**
     * Common routine for processing null strings
     */
	private static boolean isEmpty(String str)
	{
	  // Null, empty and whitespace-only strings all count as empty.
	  if(str == null)
	    return true;
	  if(str.trim().length() == 0)
	    return true;
	  
	  return false;
	}
}
