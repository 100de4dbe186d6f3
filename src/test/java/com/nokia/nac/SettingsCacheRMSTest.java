/*
 * Checks when a saved configuration counts as expired: on fresh empty stores it already does, it
 * stays valid until more minutes than its delta have passed since its save time, and a delta of 0
 * expires it at once.
 */
package com.nokia.nac;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class SettingsCacheRMSTest extends HostTestCase {

    private static final long MINUTE = 60000;

    @Test
    public void theConfigurationExpiresAfterItsDeltaInMinutes() throws Exception {
        assertTrue(SettingsCacheRMS.isCSSDeltaExpired());

        // With a 30-minute delta, a save 29 minutes old is still inside the window, while 31
        // minutes is past it.
        saveConfiguration("30", System.currentTimeMillis() - 29 * MINUTE);
        assertFalse(SettingsCacheRMS.isCSSDeltaExpired());

        saveConfiguration("30", System.currentTimeMillis() - 31 * MINUTE);
        assertTrue(SettingsCacheRMS.isCSSDeltaExpired());

        saveConfiguration("0", System.currentTimeMillis());
        assertTrue(SettingsCacheRMS.isCSSDeltaExpired());
    }

    /**
     * The save time is stored as epoch milliseconds in text.
     */
    private static void saveConfiguration(String expirationDelta, long dateSaved) throws SettingsException {
        Vector settings = new Vector();
        settings.addElement(new Setting(CSSRequestJSON.EXPIRATION_DELTA, expirationDelta, Setting.TYPE_EXPIRATION_DELTA));
        settings.addElement(new Setting(CSSRequestJSON.DATE_SAVED, String.valueOf(dateSaved), Setting.TYPE_EXPIRATION_DELTA));
        SettingsCacheRMS.saveSettings(settings);
    }
}
