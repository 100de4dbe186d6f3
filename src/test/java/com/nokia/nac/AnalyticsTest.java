/*
 * Checks the Analytics calls that only touch local storage: starting and stopping sessions,
 * logging events and parameters, opting out and in, sampling, the cache limits and the debug
 * listener. Helpers inherited from HostTestCase read what the calls left in the record stores:
 * stored, onlySession, storedEvents, events and parameters. assertRefused pairs a call with the
 * message it must fail with. Data sending is never enabled in these tests, so every session, event
 * and opt-in or opt-out marker checked here is still in the stores when it is read.
 */
package com.nokia.nac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/**
 * The jobs of Analytics that stay on the phone, read back from the record stores.
 */
public class AnalyticsTest extends HostTestCase {

    /**
     * Message shared by both size setters when the two sizes would cross; the trailing space is
     * part of it.
     */
    private static final String CACHE_SIZES_CROSSED = "MaxCacheSize should have a bigger value than MinBundleSize. ";

    @Test
    public void startStoresTheSessionWithItsStartEvent() throws Exception {
        Hashtable parameters = new Hashtable();
        parameters.put("level", "3");
        Analytics.start("Menu", "key", "1.0", parameters);

        Session session = onlySession();
        assertEquals("key 1.0 null", session.getApplicationKey() + " " + session.getApplicationVersion() + " "
                + session.getApplicationLanguage());
        // The cache records the new session as the ongoing one.
        assertEquals(session.getSessionId(), Analytics.sessionCache.getOngoingSession().getSessionId());
        assertEquals("8 sessionStart Menu", events(session));
        // Start parameters belong to the start event, not to the session.
        assertEquals("{level=3}", parameters(((Event) session.getEvents().elementAt(0)).getCustomParameters()));
        // A second start while a session is open is refused.
        assertRefused(AnalyticsException.SESSION_OPENED, () -> Analytics.start("Menu", "key", "1.0"));
    }

    @Test
    public void startRefusesABlankScreenKeyOrVersion() throws Exception {
        // A name made only of spaces counts as blank; an empty key and a null version are refused
        // too, each with its own code, and none of them stores anything.
        assertRefused(AnalyticsException.INVALID_SCREEN_NAME, () -> Analytics.start(" ", "key", "1.0"));
        assertRefused(AnalyticsException.INVALID_APP_KEY, () -> Analytics.start("Menu", "", "1.0"));
        assertRefused(AnalyticsException.INVALID_APP_VERSION, () -> Analytics.start("Menu", "key", null));
        assertEquals(0, stored().size());
    }

    @Test
    public void startEndsASessionLeftOpenByAnEarlierRun() throws Exception {
        Analytics.start("Menu", "key", "1.0");
        String earlierRun = Analytics.currentSession.getSessionId();
        stored(); // start reads the ongoing session straight from the stores
        // Installing the same cache again begins a second run in this test, while the stores still
        // mark the first session as ongoing.
        Analytics.setSessionCache(Analytics.sessionCache);

        Analytics.start("Menu", "key", "1.0");

        Map<String, String> events = storedEvents();
        assertEquals(2, events.size());
        // The earlier session is closed with an unfinishedSession event, and the new one starts on
        // its own.
        assertEquals("8 sessionStart Menu, 9 unfinishedSession unfinishedSession", events.get(earlierRun));
        assertEquals("8 sessionStart Menu", events.get(Analytics.currentSession.getSessionId()));
        assertEquals(Analytics.currentSession.getSessionId(), Analytics.sessionCache.getOngoingSession().getSessionId());
    }

    @Test
    public void stopWritesTheEndEventAndClosesTheSession() throws Exception {
        // A stop before any start is refused.
        assertRefused(AnalyticsException.NO_SESSION_OPENED, () -> Analytics.stop("Exit", SessionEndReason.REASON_APP_CLOSE));
        Analytics.start("Menu", "key", "1.0");
        stored(); // stop reads the ongoing session straight from the stores

        Analytics.stop("Exit", SessionEndReason.REASON_APP_CLOSE);

        assertEquals("8 sessionStart Menu, 9 appClose Exit", events(onlySession()));
        // Closing clears the ongoing-session marker, so a second stop is refused just like the
        // first.
        assertNull(Analytics.sessionCache.getOngoingSession());
        assertRefused(AnalyticsException.NO_SESSION_OPENED, () -> Analytics.stop("Exit", SessionEndReason.REASON_APP_CLOSE));
    }

    @Test
    public void logEventStoresTheEventWithItsParameters() throws Exception {
        // Logging needs an open session.
        assertRefused(AnalyticsException.ERROR_LOGGING_NO_SESSION,
                () -> Analytics.logEvent("Shop", "buy", EventType.TYPE_ACTIVITY));
        Analytics.start("Menu", "key", "1.0");
        Hashtable parameters = new Hashtable();
        parameters.put("count", new Integer(2));
        parameters.put("item", "pen");

        Analytics.logEvent("Shop", "buy", EventType.TYPE_ACTIVITY, parameters);
        Analytics.logEvent("Shop", "paymentFailed", EventType.TYPE_ERROR);

        Session session = onlySession();
        // Events keep the order they were logged in, and the error event has a type number
        // different from the activity event's.
        assertEquals("8 sessionStart Menu, 3 buy Shop, 2 paymentFailed Shop", events(session));
        Vector stored = event(session, "buy").getCustomParameters();
        assertEquals("{count=2, item=pen}", parameters(stored));
        // Each stored value keeps its Java class, so the Integer 2 comes back as an Integer and
        // not as the string "2".
        for (int i = 0; i < stored.size(); i++) {
            CustomParameter parameter = (CustomParameter) stored.elementAt(i);
            assertEquals(parameters.get(parameter.getKey()).getClass(), parameter.getValue().getClass());
        }
    }

    @Test
    public void setCustomAppParameterStoresItAgainstTheSession() throws Exception {
        Analytics.start("Menu", "key", "1.0");

        Analytics.setCustomAppParameter("theme", "dark");

        // An empty value is refused and leaves the stored parameter as it was.
        assertRefused(AnalyticsException.INVALID_APP_CUSTOM_PARAM, () -> Analytics.setCustomAppParameter("theme", ""));
        assertEquals("{theme=dark}", parameters(onlySession().getCustomParameters()));
    }

    @Test
    public void optOutDuringASessionKeepsOnlyItsStartAndEnd() throws Exception {
        Analytics.start("Menu", "key", "1.0");
        Analytics.logEvent("Shop", "buy", EventType.TYPE_ACTIVITY);

        Analytics.optOut();

        // The activity event logged before opting out is dropped; the session keeps only its start
        // and gains an optOut end.
        assertEquals("8 sessionStart Menu, 9 optOut optOut", events(onlySession()));
        assertNull(Analytics.sessionCache.getOngoingSession());
        // Logging is now off, and the opt-out is flagged as not yet sent.
        assertFalse(Analytics.isLoggingEnabled());
        assertTrue(SettingsCacheRMS.hasUnsentOptOutEvent());
    }

    @Test
    public void optOutWithoutASessionIsWrittenIntoTheNextStart() throws Exception {
        Analytics.optOut();
        assertFalse(Analytics.isLoggingEnabled());
        // With no session open, the opt-out waits as a pending event.
        assertEquals("optOut", SettingsCacheRMS.getPendingOptinOptoutEvent().getName());

        // The next start writes the opt-out into the new session, closes that session at once and
        // clears the pending event.
        Analytics.start("Menu", "key", "1.0");

        assertEquals("8 sessionStart Menu, 9 optOut optOut", events(onlySession()));
        assertNull(SettingsCacheRMS.getPendingOptinOptoutEvent());
        assertNull(Analytics.sessionCache.getOngoingSession());
        assertTrue(SettingsCacheRMS.hasUnsentOptOutEvent());
    }

    @Test
    public void optInDuringASessionLogsTheOptInUnderANewUuid() throws Exception {
        Analytics.optOut();
        // Kept to show that opting back in replaces the UUID.
        String uuid = SettingsCacheRMS.getUUID();
        Analytics.start("Menu", "key", "1.0");

        Analytics.optIn();

        assertTrue(Analytics.isLoggingEnabled());
        assertNotEquals(uuid, SettingsCacheRMS.getUUID());
        // Two sessions now exist: the closed opt-out one, and a new ongoing one that begins with
        // optIn instead of sessionStart.
        Map<String, String> events = storedEvents();
        assertEquals(2, events.size());
        assertEquals("8 optIn optIn", events.get(Analytics.sessionCache.getOngoingSession().getSessionId()));
    }

    @Test
    public void optInWithoutASessionIsLoggedByTheNextStart() throws Exception {
        Analytics.optOut();

        Analytics.optIn();
        Analytics.start("Menu", "key", "1.0");

        assertTrue(Analytics.isLoggingEnabled());
        // The optIn event takes the place of the session's start event.
        assertEquals("8 optIn optIn", events(onlySession()));
    }

    @Test
    public void aSessionSampledOutStoresNoEvents() throws Exception {
        // no start second before 2038 is a multiple of it
        Analytics.setSessionEventLoggingFrequency(Integer.MAX_VALUE);
        Analytics.start("Menu", "key", "1.0");

        // Not stored: a sampled-out session keeps only its start event.
        Analytics.logEvent("Shop", "buy", EventType.TYPE_ACTIVITY);

        assertEquals("8 sessionStart Menu", events(onlySession()));
    }

    @Test
    public void minBundleSizeStaysBelowMaxCacheSizeAndWithinOneToHundred() throws Exception {
        // A minimum of 25 crosses the current maximum while 24 does not; a maximum of 24, equal to
        // that minimum, is refused, so the maximum must stay strictly above the minimum.
        assertRefused(CACHE_SIZES_CROSSED, () -> Analytics.setMinBundleSize(25));
        Analytics.setMinBundleSize(24);
        assertRefused(CACHE_SIZES_CROSSED, () -> Analytics.setMaxCacheSize(24));
        Analytics.setMaxCacheSize(200);
        // With the maximum at 200, the value 101 is refused by the separate 1 to 100 range rather
        // than by the crossing check, and 0 falls below that range.
        assertRefused("Invalid value for Minimum Bundle Size!", () -> Analytics.setMinBundleSize(101));
        assertRefused("Invalid value for Minimum Bundle Size!", () -> Analytics.setMinBundleSize(0));

        // Refused calls leave the last accepted values in place.
        assertEquals(24, Analytics.getMinBundleSize());
        assertEquals(200, Analytics.getMaxCacheSize());
    }

    @Test
    public void loggingPastTheCacheMaximumTrimsTheCache() throws Exception {
        Analytics.setMinBundleSize(1);
        // Six events at most. Before the log of d, the cache holds start, a, b, c and appClose of
        // the first session plus the second session's start, which makes 6.
        Analytics.setMaxCacheSize(6);
        Analytics.start("Menu", "key", "1.0");
        log("a");
        log("b");
        log("c");
        String closed = Analytics.currentSession.getSessionId();
        Analytics.stop("Exit", SessionEndReason.REASON_APP_CLOSE);
        Analytics.start("Menu", "key", "1.0");
        String ongoing = Analytics.currentSession.getSessionId();

        // 7 events: the closed session's events give way to a memory-full event
        log("d");
        // The trim drops the closed session's logged events a, b and c, keeps its start and end,
        // and adds the event shown as 10 F F, which leaves 3 + 2 = 5 events.
        Map<String, String> events = storedEvents();
        assertEquals(2, events.size());
        assertEquals("8 sessionStart Menu, 9 appClose Exit, 10 F F", events.get(closed));
        assertEquals("8 sessionStart Menu, 3 d Shop", events.get(ongoing));

        // 7 again, with no closed session left to trim: the closed session goes
        log("e");
        log("f");
        // Removing the closed session's 3 events leaves the ongoing session's 4.
        assertEquals("8 sessionStart Menu, 3 d Shop, 3 e Shop, 3 f Shop", events(onlySession()));

        // 7 again, only the ongoing session: its oldest events go, five at most
        log("g");
        log("h");
        log("i");
        // Of the 7 events, the five oldest logged ones, d to h, go while the start event stays,
        // which leaves 2.
        assertEquals("8 sessionStart Menu, 3 i Shop", events(onlySession()));
    }

    @Test
    public void trimmingAfterTheLastStopRemovesTheOldestSessionWhole() throws Exception {
        Analytics.setMinBundleSize(1);
        Analytics.setMaxCacheSize(4);
        Analytics.start("Menu", "key", "1.0");
        stored();
        Analytics.stop("Exit", SessionEndReason.REASON_APP_CLOSE);
        Thread.sleep(2); // the oldest session is the one created first
        Analytics.start("Menu", "key", "1.0");
        log("a");

        // 5 events, with no session ongoing once the stop has closed it
        Analytics.stop("Exit", SessionEndReason.REASON_APP_CLOSE);

        // The first session's two events are removed whole, leaving the second session's three; 5
        // - 2 = 3 is within the maximum of 4.
        assertEquals("8 sessionStart Menu, 3 a Shop, 9 appClose Exit", events(onlySession()));
    }

    @Test
    public void theDebugLogListenerHearsMessagesAndExceptions() throws Exception {
        final Vector messages = new Vector();
        final Vector exceptions = new Vector();
        Analytics.setDebugLogListener(new DebugLogListener() {
            public void notifyEvent(String message) {
                messages.addElement(message);
            }

            public void notifyException(String message, Exception exception) {
                exceptions.addElement(exception);
            }
        });
        Analytics.start("Menu", "key", "1.0");
        Hashtable parameters = new Hashtable();
        parameters.put("when", new Long(1));

        // a parameter type the cache can't store
        Analytics.logEvent("Shop", "buy", EventType.TYPE_ACTIVITY, parameters);
        stored();

        // The listener hears start's progress message, and the failure over the Long parameter
        // reaches it as an IOException, while logEvent itself does not throw.
        assertTrue(messages.contains("Starting session. screen: Menu"));
        assertTrue(exceptions.elementAt(0) instanceof IOException);
        assertTrue(((Exception) exceptions.elementAt(0)).getMessage().startsWith("Invalid valueType 0"));
    }

    private static void log(String name) throws Exception {
        Thread.sleep(2); // events of one millisecond are trimmed in the stores' order
        Analytics.logEvent("Shop", name, EventType.TYPE_ACTIVITY);
        stored();
    }

    /**
     * Returns the first event with this name; an AssertionError keeps a missing event from showing
     * up later as a null pointer.
     */
    private static Event event(Session session, String name) {
        for (int i = 0; i < session.getEvents().size(); i++) {
            Event event = (Event) session.getEvents().elementAt(i);
            if (event.getName().equals(name)) {
                return event;
            }
        }
        throw new AssertionError("no event " + name);
    }
}
