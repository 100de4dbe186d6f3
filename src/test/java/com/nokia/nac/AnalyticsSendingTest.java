/*
 * Drives Analytics end to end against a local HTTP server stub. startServers points the
 * configuration URL at the stub and captures every line the stub prints. The tests read those
 * lines back by prefix to see what was requested and posted. Reports are checked by polling:
 * awaitReports and awaitSendPass watch the captured text and then take Analytics.mutex, so they
 * wait until a send pass holding it has let go. After each test, data is disabled and the stub is
 * stopped under that same lock.
 */
package com.nokia.nac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import stub.AnalyticsServerStub;

/**
 * Sending cached data: the configuration from, and the reports to, the stand-in servers on
 * 127.0.0.1.
 */
public class AnalyticsSendingTest extends HostTestCase {

    /**
     * Collects the stub's printed lines; lines() splits it on newlines and filters by prefix.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private AnalyticsServerStub servers;

    private void startServers(String... settings) throws Exception {
        // The PrintStream flushes automatically, so each printed line is visible to the polling
        // helpers at once.
        servers = new AnalyticsServerStub(0, settings, new PrintStream(received, true));
        // The trailing '?' is where Analytics appends its query; the first test expects that query
        // to end in &appName=key&appVersion=1.0.
        Analytics.CSS_URL = servers.getBaseUrl() + "/config?";
    }

    @After
    public void stopServers() {
        // Disabling data first keeps another send pass from starting while the stub goes down.
        Analytics.dataDisabled();
        // Waits for a pass that holds the mutex to finish before the stub is stopped.
        synchronized (Analytics.mutex) {
            // Null when the test never started the stub.
            if (servers != null) {
                servers.stop();
            }
        }
    }

    @Test
    public void cachedSessionsAreReportedToTheConfiguredServer() throws Exception {
        // The stub's settings contradict the ones set next, so the checks after start show which
        // side won: the server's bundle size of 5 and not 10, anonymity on, and location
        // collection off.
        startServers("minBundleSize=5", "alwaysAnonymous=true", "disableLocation=true");
        Analytics.setMinBundleSize(10);
        Analytics.setAnonymous(false);
        Analytics.setLocationCollecting(LocationCollectingMode.CELL_LEVEL);
        Analytics.dataEnabled();
        Hashtable sessionParameters = new Hashtable();
        sessionParameters.put("level", "3");

        Analytics.start("Menu", "key", "1.0", sessionParameters);
        // Start alone yields the first report, holding only the session-start event with its
        // session parameter.
        String first = awaitReports(1).get(0);
        String sessionId = Analytics.currentSession.getSessionId();
        assertTrue(lines("CONFIGURATION GET /config?").get(0).endsWith("&appName=key&appVersion=1.0"));
        assertEquals(5, SettingsCacheRMS.getMinBundleSize());
        assertTrue(SettingsCacheRMS.isAnonymous());
        assertEquals(LocationCollectingMode.OFF.getMode(), SettingsCacheRMS.getCollectingLocation());
        assertEvents(first, "\\{\"ts\":\\d+,\"tz\":-?\\d+,\"s\":\"Menu\",\"et\":\"8\",\"ev\":\"sessionStart\",\"si\":\""
                + sessionId + "\",\"tt\":\\{\"level\":\"3\"\\}\\}");

        Analytics.setCustomAppParameter("theme", "dark");
        Hashtable eventParameters = new Hashtable();
        eventParameters.put("count", new Integer(2));
        Analytics.logEvent("Shop", "buy", EventType.TYPE_ACTIVITY, eventParameters);
        Analytics.stop("Exit", SessionEndReason.REASON_SESSION_CLOSE);
        // The second report carries the events logged after the first was sent.
        String second = awaitReports(2).get(1);

        // The events come in a fixed envelope whose fields are matched literally, except for a
        // 32-digit lowercase hex id; the app parameter set after start shows up in its tt block,
        // and the events sit in the b array.
        assertTrue(second, second.matches("\\{\"e\":\\{\"c\":\\{\"dt\":\"TestPhone\",\"mi\":\"[0-9a-f]{32}\",\"av\":\"1.0\","
                + "\"nv\":\"j2me 2.1.3\",\"pn\":\"S40\",\"pv\":\"05.50\"\\},\"h\":\\{\"ak\":\"key\",\"at\":\"app\"\\},"
                + "\"tt\":\\{\"theme\":\"dark\"\\},\"b\":\\[.*\\]\\}\\}"));
        // The Integer parameter is written bare as "count":2, while the session parameter above
        // stays a quoted string, as JSONUtil.valueToString renders them.
        assertEvents(second,
                "\\{\"ts\":\\d+,\"tz\":-?\\d+,\"s\":\"Shop\",\"et\":\"3\",\"ev\":\"buy\",\"si\":\"" + sessionId
                        + "\",\"tt\":\\{\"count\":2\\}\\}",
                "\\{\"ts\":\\d+,\"tz\":-?\\d+,\"s\":\"Exit\",\"et\":\"9\",\"ev\":\"sessionClose\",\"si\":\"" + sessionId + "\"\\}");
        // Events that were sent are no longer counted in the cache.
        assertEquals(0, Analytics.sessionCache.getCachedEventsAmountAsync());
    }

    @Test
    public void theConfigurationIsReadFromAFullAnswerAndNotFromAnError() throws Exception {
        // Parsed straight from text, with no server involved.
        Vector settings = CSSRequestJSON.parseJSON("{\"logging\":{\"disableLocation\":\"1\",\"alwaysAnonymous\":\"0\","
                + "\"frequencyCapping\":\"2\",\"type\":\"all\"},\"storage\":{\"minBundleSize\":\"7\","
                + "\"minSendingInterval\":\"0\",\"maxCacheSize\":\"50\"},\"server\":{\"version\":\"3\",\"expiration\":\"15\","
                + "\"uri\":\"http://localhost/report\"}}");
        StringBuilder read = new StringBuilder();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = (Setting) settings.elementAt(i);
            // The saved date changes on every run, so it is printed as "now" before the
            // comparison.
            read.append(setting.getName()).append('=')
                    .append(setting.getName().equals(CSSRequestJSON.DATE_SAVED) ? "now" : setting.getValue()).append(' ');
        }
        // Settings come out group by group in the order of the text; the server's expiration is
        // renamed expirationDelta, and date_saved is followed by the uri as last_server.
        assertEquals("disableLocation=1 alwaysAnonymous=0 frequencyCapping=2 type=all minBundleSize=7 "
                + "minSendingInterval=0 maxCacheSize=50 version=3 expirationDelta=15 date_saved=now "
                + "last_server=http://localhost/report ", read.toString());
        assertTrue(Analytics.updateClientConfiguration(settings));
        assertEquals("http://localhost/report", SettingsCacheRMS.getLastServerURL());

        // An error answer yields no settings at all.
        Vector error = CSSRequestJSON.parseJSON("{\"error\":{\"code\":\"404\",\"message\":\"Unknown application\"}}");

        assertEquals(0, error.size());
        // Even an empty list is accepted, yet the stored report URL is gone afterwards.
        assertTrue(Analytics.updateClientConfiguration(error));
        // no server to send to
        assertNull(SettingsCacheRMS.getLastServerURL());
    }

    @Test
    public void sessionsWithOtherCommonFieldsGoInSeparateReports() throws Exception {
        startServers();
        Analytics.start("Menu", "key", "1.0");
        stored(); // stop reads the ongoing session straight from the stores
        Analytics.stop("Exit", SessionEndReason.REASON_APP_CLOSE);
        // The second session differs from the first in its app version, so the two cannot share a
        // report.
        Analytics.start("Menu", "key", "2.0");

        // Data is enabled only now, so both sessions are still cached when sending begins.
        Analytics.dataEnabled();

        List<String> reports = awaitReports(2);
        // Reports may arrive in either order, so each one is picked by its app version.
        String versionOne = reports.get(0).contains("\"av\":\"1.0\"") ? reports.get(0) : reports.get(1);
        String versionTwo = reports.get(0).contains("\"av\":\"2.0\"") ? reports.get(0) : reports.get(1);
        // Each event starts with "ts":, so this counts events: two for the closed session and one
        // for the newer one.
        assertEquals(2, count(versionOne, "\"ts\":"));
        assertTrue(versionOne.contains("\"ev\":\"appClose\""));
        assertEquals(1, count(versionTwo, "\"ts\":"));
        assertTrue(versionTwo.contains("\"ev\":\"sessionStart\""));
    }

    @Test
    public void theReportNamesTheUserOrTheCellNeverBoth() throws Exception {
        // Device values read from system properties on the host; the finally block clears them so
        // later tests see none.
        System.setProperty("com.nokia.mid.imei", "490154203237518");
        System.setProperty("com.nokia.mid.cellid", "4711");
        System.setProperty("com.nokia.mid.lac", "12");
        try {
            Analytics.start("Menu", "key", "1.0");
            // Both renderings below use these same stored sessions, so the anonymity setting is
            // the only difference between them.
            Vector sessions = stored();

            Analytics.setAnonymous(false);
            Analytics.setLocationCollecting(LocationCollectingMode.CELL_LEVEL);
            String named = JsonMessageFactory.createJSON(sessions).toString();
            Analytics.setAnonymous(true);
            String located = JsonMessageFactory.createJSON(sessions).toString();

            // With anonymity off, the report names the user id and has no cell id; with anonymity
            // on, it has the cell and area code and no user id.
            assertTrue(named.contains("\"ui\":\"97a2105232ecc8756f03a029a839b97ded59207d\""));
            assertFalse(named.contains("\"cid\""));
            assertTrue(located.contains("\"cid\":\"4711\",\"lac\":\"12\""));
            assertFalse(located.contains("\"ui\""));
        } finally {
            System.clearProperty("com.nokia.mid.imei");
            System.clearProperty("com.nokia.mid.cellid");
            System.clearProperty("com.nokia.mid.lac");
        }
    }

    @Test
    public void aFailedReportKeepsItsDataAndThePendingOptOut() throws Exception {
        startServers();
        // Fetches the configuration while the stub still answers, so the report URL is known
        // before the stub stops.
        Analytics.updateClientConfiguration(Analytics.retrieveCSSConfiguration());
        // Every send after this point fails.
        servers.stop();
        final Vector failures = new Vector();
        // Records only failure messages, which the wait below looks for.
        Analytics.setDebugLogListener(new DebugLogListener() {
            public void notifyEvent(String message) {
            }

            public void notifyException(String message, Exception exception) {
                failures.addElement(message);
            }
        });
        Analytics.dataEnabled();
        Analytics.optOut();

        // the opt-out is written into this session, which is closed and sent at once
        Analytics.start("Menu", "key", "1.0");
        // Waits for the failed send, then for its pass to release the mutex.
        awaitSendPass(() -> failures.contains("Error sending reporting data."));
        // Holding the mutex keeps a new pass from changing the stores while they are read.
        synchronized (Analytics.mutex) {
            assertEquals("8 sessionStart Menu, 9 optOut optOut", events(onlySession()));
            // Both the session's events and the unsent opt-out flag survive the failed send.
            assertTrue(SettingsCacheRMS.hasUnsentOptOutEvent());
        }
    }

    @Test
    public void afterTwoFailedPostsNoMoreArePosted() throws Exception {
        startServers();
        final String reportUrl = servers.getBaseUrl() + "/report";
        // Raw form text; each of the first two posts gets a 400 answer from the stub.
        final byte[] notDeflated = "e=%7B%7D".getBytes();

        for (int i = 0; i < 2; i++) {
            assertTrue(assertThrows(HttpSenderException.class, () -> HttpSender.doPost(reportUrl, notDeflated, false))
                    .getMessage().contains("Response: 400"));
        }
        // After two failures the third post is refused with its own message.
        HttpSenderException refused = assertThrows(HttpSenderException.class,
                () -> HttpSender.doPost(reportUrl, notDeflated, true));

        assertEquals("Reached max amount of connection failures", refused.getMessage());
        // The stub logged only the two unreadable posts and accepted none.
        assertEquals(2, lines("UNREADABLE REPORT").size());
        assertEquals(0, lines("REPORT").size());
    }

    @Test
    public void nothingIsSentWhileDataIsDisabled() throws Exception {
        startServers();
        Analytics.dataEnabled();
        Analytics.start("Menu", "key", "1.0");
        // The start event is sent while data is on.
        awaitReports(1);

        Analytics.dataDisabled();
        Analytics.stop("Exit", SessionEndReason.REASON_SESSION_CLOSE);
        // Leaves time for any send to happen before the checks below.
        Thread.sleep(300);

        synchronized (Analytics.mutex) {
            // Still one report, and the close event is the only one left in the cache.
            assertEquals(1, lines("REPORT").size());
            assertEquals("9 sessionClose Exit", events(onlySession()));
        }
    }

    /**
     * Rescans the whole capture on every call, so it can be polled while lines keep arriving.
     */
    private List<String> lines(String prefix) {
        List<String> lines = new ArrayList<String>();
        for (String line : received.toString().split("\n")) {
            if (line.startsWith(prefix)) {
                lines.add(line.substring(prefix.length()));
            }
        }
        return lines;
    }

    /**
     * The reports received, once there are this many.
     */
    private List<String> awaitReports(int count) throws InterruptedException {
        awaitSendPass(() -> lines("REPORT ").size() >= count);
        List<String> reports = lines("REPORT ");
        // Fails with the whole capture shown if more reports arrived than were asked for.
        assertEquals(received.toString(), count, reports.size());
        return reports;
    }

    /**
     * Waits up to 10 s for the send pass to do what is asked, then for that pass to finish.
     */
    private static void awaitSendPass(BooleanSupplier done) throws InterruptedException {
        // 200 tries of 50 ms give the 10 s limit; if the condition never holds, the method still
        // returns and the caller's assertions fail.
        for (int wait = 0; wait < 200 && !done.getAsBoolean(); wait++) {
            Thread.sleep(50);
        }
        synchronized (Analytics.mutex) {
            // the send pass has cleaned up
        }
    }

    /**
     * The report holds exactly these events, in any order.
     */
    private static void assertEvents(String report, String... events) {
        // A report with an extra event fails here even when every pattern below matches.
        assertEquals(report, events.length, count(report, "\"ts\":"));
        for (String event : events) {
            // find rather than matches, so each pattern may sit anywhere in the report.
            assertTrue(report, Pattern.compile(event).matcher(report).find());
        }
    }

    private static int count(String text, String part) {
        int count = 0;
        // Pattern.quote makes the part literal, so quotes and colons need no escaping; matches do
        // not overlap.
        for (Matcher matcher = Pattern.compile(Pattern.quote(part)).matcher(text); matcher.find();) {
            count++;
        }
        return count;
    }
}
