/*
 * Runs a single analytics session each time the MIDlet starts and then ends the MIDlet at once.
 * The MIDlet is also the library's debug listener and prints each message and exception to
 * standard output. If any call inside the try throws, the remaining calls are skipped and the
 * failure goes through the same printing path as the library's own errors.
 */
package org.example;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import com.nokia.nac.Analytics;
import com.nokia.nac.AnalyticsException;
import com.nokia.nac.DebugLogListener;
import com.nokia.nac.EventType;
import com.nokia.nac.SessionEndReason;

/**
 * What an app does with the analytics library: one session with a custom parameter, a session
 * parameter, an activity event with parameters and an error event, then the session's close.
 */
public class ExampleMIDlet extends MIDlet implements DebugLogListener {

    protected void startApp() {
        // Registered before any other call, so messages from every later call reach notifyEvent.
        Analytics.setDebugLogListener(this);
        Analytics.dataEnabled();
        try {
            Hashtable sessionParameters = new Hashtable();
            sessionParameters.put("origin", "home screen");
            Analytics.start("MainMenu", "example-app-key", "1.0", sessionParameters);
            Analytics.setCustomAppParameter("theme", "dark");

            Hashtable eventParameters = new Hashtable();
            eventParameters.put("item", "umbrella");
            eventParameters.put("quantity", new Integer(2));
            Analytics.logEvent("Shop", "buy", EventType.TYPE_ACTIVITY, eventParameters);
            Analytics.logEvent("Shop", "paymentFailed", EventType.TYPE_ERROR);

            Analytics.stop("Shop", SessionEndReason.REASON_SESSION_CLOSE);
        } catch (AnalyticsException e) {
            notifyException("Analytics call failed", e);
        }
        // Reached whether a call failed or not, so each start of the MIDlet makes one run and
        // exits.
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void notifyEvent(String message) {
        System.out.println("[analytics] " + message);
    }

    public void notifyException(String message, Exception exception) {
        System.out.println("[analytics] " + message + " (" + exception + ")");
    }
}
