package com.nokia.nac;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.microemu.app.Common;

import stub.OpenCountRecordStoreManager;

/**
 * Runs each test on a fresh MIDP host: empty record stores, the device properties a phone sets,
 * and Analytics' static state as a new run finds it.
 */
public abstract class HostTestCase {

    private static Common emulator;

    @Before
    public void freshHost() throws Exception {
        System.setProperty("microedition.platform", "TestPhone/05.50");
        if (emulator == null) {
            emulator = new Common(null);
            emulator.setRecordStoreManager(new OpenCountRecordStoreManager());
        }
        // what an earlier test left running finishes on the old stores
        Analytics.dataDisabled();
        stored();
        synchronized (Analytics.mutex) {
            emulator.setRecordStoreManager(new OpenCountRecordStoreManager());
        }
        Analytics.setSessionCache(SessionCacheAsynchronuous.getSessionCache());
        Analytics.mustSendData = false;
        Analytics.isCDBConfigured = false;
        HttpSender.resetErrorCount();
        Logger.setDebugLogListener(null);
    }

    static void assertRefused(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(AnalyticsException.class, call).getMessage());
    }

    /**
     * The sessions in the record stores, with their events and parameters, once the cache worker
     * has stored what was queued. An event past the cache maximum queues the trimming, which queues
     * a memory-full event: the third round sees both done.
     */
    static Vector stored() throws SessionCacheException {
        Analytics.sessionCache.getAllSessionsAsync();
        Analytics.sessionCache.getAllSessionsAsync();
        return Analytics.sessionCache.getAllSessionsAsync();
    }

    static Session onlySession() throws SessionCacheException {
        Vector sessions = stored();
        if (sessions.size() != 1) {
            throw new AssertionError("expected one stored session, found " + sessions.size());
        }
        return (Session) sessions.elementAt(0);
    }

    /**
     * The session's events as "type name screen", in the order they were stored.
     */
    static String events(Session session) {
        TreeMap<Integer, String> byId = new TreeMap<>();
        for (Object element : session.getEvents()) {
            RMSEvent event = (RMSEvent) element;
            byId.put(event.getId(), event.getType() + " " + event.getName() + " " + event.getScreen());
        }
        return String.join(", ", byId.values());
    }

    /**
     * Each stored session's events, by session id.
     */
    static Map<String, String> storedEvents() throws SessionCacheException {
        Map<String, String> bySession = new HashMap<>();
        for (Object session : stored()) {
            bySession.put(((Session) session).getSessionId(), events((Session) session));
        }
        return bySession;
    }

    /**
     * Custom parameters as "key=value", sorted.
     */
    static String parameters(Vector customParameters) {
        TreeMap<String, Object> byKey = new TreeMap<>();
        for (Object element : customParameters) {
            CustomParameter parameter = (CustomParameter) element;
            byKey.put(parameter.getKey(), parameter.getValue());
        }
        return byKey.toString();
    }
}
