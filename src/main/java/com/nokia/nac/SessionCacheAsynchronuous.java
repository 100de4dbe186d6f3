/*
 * Runs the record-store session cache's writes on one background worker so callers need not wait
 * for them. Each mutating call appends an AsynchronousOperation to a FIFO queue and notifies the
 * shared monitor. The worker, started when the singleton is created, drains the queue through
 * getNextOperation and calls the matching superclass method. closeSession,
 * getCachedEventsAmountAsync and getAllSessionsAsync also queue a marker and block until the
 * worker reaches it, so everything queued before it has been processed. Errors on the worker are
 * logged, not passed back.
 */
package com.nokia.nac;

import java.util.Random;
import java.util.Vector;

class SessionCacheAsynchronuous extends SessionCacheRMS {

    /**
     * Pending operations in arrival order. Producers append, and only getNextOperation removes,
     * always from the head.
     */
    private Vector queue = new Vector();

    /**
     * Built lazily by getSessionCache; building it starts the worker thread.
     */
    private static SessionCacheAsynchronuous instance = null;
    
    boolean savingThreadStopped = false;
    
    /**
     * The worker waits on this while the queue is empty, and every enqueuing method notifies it
     * after appending.
     */
    Object monitor = new Object();
    
    /**
     * There is one monitor and one completion flag per blocking call. The worker sets the flag and
     * notifies; the caller waits only while the flag is still false.
     */
    Object closeSessionMonitor = new Object();
    Object getAllSessionsMonitor = new Object();
    Object getCachedEventsAmountMonitor = new Object();
    
    boolean allSessionsEventExecuted = false;
    boolean closedSession = false;
    boolean getCachedEventsAmountExecuted = false;

    private SessionCacheAsynchronuous() {
        Thread savingThread = new Thread(){
            public void run() {
                while( savingThreadStopped == false ) {
                	
                	AsynchronousOperation nextOperation;
	            	while( ( nextOperation = getNextOperation() ) != null ) {
	                    
	                    // Unknown codes are ignored.
	                    switch (nextOperation.getType()) {
	                        // The session already carries its id and creation time, set by
	                        // addSession on the caller's thread. A failure here is only logged,
	                        // since the caller has already received 0.
	                        case AsynchronousOperation.ADD_SESSION: {
	                            try {
	                                SessionCacheAsynchronuous.super.addSession((Session) nextOperation.getData());
	                            } catch (SessionCacheException e) {
	                                Logger.log(e.getMessage(), e);
	                            }
	                            break;
	                        }
	                        // The flag is set even when closing failed, so a caller blocked in
	                        // closeSession is always woken.
	                        case AsynchronousOperation.CLOSE_SESSION: {
	                        	try {
	                            	SessionCacheAsynchronuous.super.closeSession();
	                        	} catch( SessionCacheException scex ) {
	                        	    Logger.log(scex.getMessage(), scex);
	                        	}
	                        	
	                            synchronized ( closeSessionMonitor ) {
	                                closedSession = true;
	                                closeSessionMonitor.notifyAll();
                                }
                                break;
	                        }
	                        // Does no cache work. Reaching this marker means all earlier
	                        // operations have run, which is what getAllSessionsAsync waits for.
	                        case AsynchronousOperation.GET_ALL_SESSIONS: {
	                            synchronized (getAllSessionsMonitor) {
	                                allSessionsEventExecuted = true;
	                                getAllSessionsMonitor.notifyAll();
	                            }
	                            break;
	                        }
	                        case AsynchronousOperation.ADD_EVENT: {
	                            try {
	                                AsynchronousEvent eventHolder = (AsynchronousEvent) nextOperation.getData();
	                                SessionCacheAsynchronuous.super.addEvent(eventHolder.getEvent(), eventHolder.getSessionId());

	                                // getCachedEventsAmount is not overridden here, so the count
	                                // is computed directly on the worker right after the event is
	                                // stored.
	                                if (SessionCacheAsynchronuous.getSessionCache().getCachedEventsAmount() > SettingsCacheRMS.getMaxCacheSize()) {
	                                    // This calls this class's override, which only queues
	                                    // CLEAR_RECORD_STORE_SPACE. The clearing runs later on this
	                                    // same thread.
	                                    SessionCacheAsynchronuous.this.clearRecordStoreSpace();
	                                }
	                            } catch (SessionCacheException e) {
	                                Logger.log(e.getMessage(), e);
	                            } catch (SettingsException e) {
	                                Logger.log(e.getMessage(), e);
	                            }
	                            break;
	                        }
	                        // Marker for getCachedEventsAmountAsync, handled like
	                        // GET_ALL_SESSIONS.
	                        case AsynchronousOperation.GET_CACHED_EVENTS_AMOUNT: {
	                            synchronized (getCachedEventsAmountMonitor) {
	                                getCachedEventsAmountExecuted = true;
	                                getCachedEventsAmountMonitor.notifyAll();
	                            }
	                            break;
	                        }
	                        case AsynchronousOperation.OPT_OUT: {
	                            try {
	                                SessionCacheAsynchronuous.super.optOut();
	                            } catch (SessionCacheException e) {
	                                Logger.log(e.getMessage(), e);
	                            }
	                            break;
	                        }
	                        case AsynchronousOperation.CLEAR_RECORD_STORE_SPACE: {
	                        	try {
		                            SessionCacheAsynchronuous.super.clearRecordStoreSpace();
	                            } catch (SessionCacheException e) {
	                        	    Logger.log(e.getMessage(), e);
	                            }
	                            break;
	                        }
	                        case AsynchronousOperation.ADD_APP_CUSTOM_PARAMETER: {
	                            try {
	                                AsynchronousCustomParameter parameterHolder = (AsynchronousCustomParameter) nextOperation.getData();
	                                SessionCacheAsynchronuous.super.addApplicationCustomParameters(parameterHolder.getCustomParameter(), parameterHolder.getSessionId());
	                            } catch (SessionCacheException e) {
	                        	    Logger.log(e.getMessage(), e);
	                            }
	                            break;
	                        }
	                        // Initializes the record stores through the static SessionCacheRMS
	                        // method on this thread.
	                        case AsynchronousOperation.INITIALIZE_RECORSTORES: {
	                            try {
	                                SessionCacheRMS.initialize();
	                            } catch (SessionCacheException e) {
	                                Logger.log(e.getMessage(), e);
	                            }
	                            break;
	                        }
	                    }	                    
	            	}
	            	
                	// The queue is checked again under the monitor: an operation queued after the
                	// drain above notifies only once the worker waits, so its notify is not lost.
                	synchronized( monitor ) {
                		// An interrupt only ends the wait, and the outer loop then drains the
                		// queue again.
                		try {
                			if (queue.isEmpty()) {
                				monitor.wait();
                			}
                		} catch( InterruptedException iex ) {
                			//do nothing
                		}
                	}
                }
            }
        };
        
        savingThread.start();
    }

    /**
     * The first call builds the instance and so starts the worker; later calls return that same
     * instance.
     */
    static SessionCacheAsynchronuous getSessionCache() {
        if (instance == null) {
            instance = new SessionCacheAsynchronuous();
        }

        return instance;
    }

    /**
     * Overrides the superclass so the clearing is only queued and this returns at once, even when
     * called from the ADD_EVENT branch on the worker.
     */
    void clearRecordStoreSpace() throws SessionCacheException {
    	
    	queue.addElement(new AsynchronousOperation(AsynchronousOperation.CLEAR_RECORD_STORE_SPACE, null));
    	synchronized( monitor ) {
    		monitor.notify(); 
    	}
    }
    
    /**
     * Sets the creation time and a fresh id on the caller's thread before queueing, so
     * session.getSessionId() is usable as soon as this returns. The stored write happens later,
     * and the return value is always 0.
     */
    synchronized int addSession(Session session) throws SessionCacheException {
	
    session.setCreationTime(System.currentTimeMillis());
    String sessionId = computeUniqueSessionID();
    session.setSessionId(sessionId);

    queue.addElement(new AsynchronousOperation(AsynchronousOperation.ADD_SESSION, session));
    synchronized( monitor ) {
    	monitor.notify(); 
    }
    return 0;
    }

    /**
     * Blocks until the worker has run this close, and with it everything queued before. The flag
     * must be cleared before queueing: if it were cleared afterwards, it could wipe out a true
     * already set by the worker, and the caller would wait with no notify to come.
     */
    void closeSession() throws SessionCacheException {
    	
    	//the callback might be executed before the sync operation 
    	closedSession = false;
    	queue.addElement(new AsynchronousOperation(AsynchronousOperation.CLOSE_SESSION, null));
    	
    	synchronized( monitor ) {
    		monitor.notify(); 
    	}

        // Checking the flag under the monitor covers a worker that finished before this block was
        // entered. An interrupt ends the wait early.
        synchronized ( closeSessionMonitor ) {
            if ( closedSession == false ) {
                try {
                    closeSessionMonitor.wait();
                } catch( InterruptedException iex ) {}
            }
        }
    }

    synchronized int addEvent(Event event, String sessionId) throws SessionCacheException {
    	queue.addElement(new AsynchronousOperation(AsynchronousOperation.ADD_EVENT, new AsynchronousEvent(event, sessionId)));
    	
        synchronized( monitor ) {
        	monitor.notify(); 
        }
        
        return 0;
    }
    
    /**
     * Waits for the marker, then counts on the caller's thread through the superclass, so
     * operations queued before this call are included. If interrupted, it prints the trace and
     * counts without waiting further.
     */
    int getCachedEventsAmountAsync() throws SessionCacheException {
    	//the callback might be executed before the sync operation 
    	getCachedEventsAmountExecuted = false;
    	queue.addElement(new AsynchronousOperation(AsynchronousOperation.GET_CACHED_EVENTS_AMOUNT, null));
    	synchronized( monitor ) {
    		monitor.notify(); 
    	}

        synchronized (getCachedEventsAmountMonitor) {
            if (!getCachedEventsAmountExecuted) {
                try {
                    getCachedEventsAmountMonitor.wait();
                } catch (InterruptedException iex) {
                    iex.printStackTrace();
                }
            }
        }       
    	
    	return super.getCachedEventsAmount(); 
    }
    
    /**
     * Same scheme as getCachedEventsAmountAsync: once the worker reaches the marker, the sessions
     * are read through the superclass on the caller's thread.
     */
    Vector getAllSessionsAsync() throws SessionCacheException {
    	//the callback might be executed before the sync operation 
    	allSessionsEventExecuted = false;
    	queue.addElement(new AsynchronousOperation(AsynchronousOperation.GET_ALL_SESSIONS, null));
    	synchronized( monitor ) {
    		monitor.notify(); 
    	}

        synchronized (getAllSessionsMonitor) {
            if (!allSessionsEventExecuted) {
                try {
                    getAllSessionsMonitor.wait();
                } catch (InterruptedException iex) {
                    iex.printStackTrace();
                }
            }
        }       
    	
    	return super.getSessions(); 
    }
    
    /**
     * Queues the parameter with its session id; the worker applies it through
     * addApplicationCustomParameters.
     */
    synchronized void addAppCustomParameter(CustomParameter customParameter, String sessionId) throws SessionCacheException {
    	queue.addElement(new AsynchronousOperation(AsynchronousOperation.ADD_APP_CUSTOM_PARAMETER, new AsynchronousCustomParameter(customParameter, sessionId)));
    	
        synchronized( monitor ) {
        	monitor.notify(); 
        }
    }
    
    /**
     * Queues the opt-out, which runs after any operations already waiting.
     */
    synchronized void optOut() throws SessionCacheException {
	queue.addElement(new AsynchronousOperation(AsynchronousOperation.OPT_OUT, null));
	
        synchronized( monitor ) {
    	    monitor.notify(); 
        }
    }

    /**
     * Removes and returns the head of the queue, or null when it is empty, which ends the worker's
     * drain loop. It holds the same instance lock as the synchronized enqueue methods.
     */
    final synchronized AsynchronousOperation getNextOperation() {

	if (queue.size() > 0) {
            AsynchronousOperation nextOperation = (AsynchronousOperation)queue.elementAt(0);
            queue.removeElementAt(0);
            return nextOperation;
        }
        return null;
    }
    
    /**
     * One Random for every id, so sessions added in the same millisecond still get other values.
     */
    private final Random random = new Random( System.currentTimeMillis() );

    /**
     * Hashes a string built from the current time and several values from that Random.
     */
    private String computeUniqueSessionID() {
	String seed = System.currentTimeMillis() +""+ random.nextLong() + random.nextInt() + random.nextLong() + random.nextLong() + random.nextLong() + random.nextLong() + random.nextLong();

	return HashUtil.getHash( seed );
    }
}
