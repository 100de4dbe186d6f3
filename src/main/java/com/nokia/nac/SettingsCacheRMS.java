/*
 * Keeps the library's settings on the device, each kind in its own named record store that is
 * opened with creation on every call and closed again before the call returns. Single-value
 * settings such as logging, anonymity, bundle size and location mode are kept as one record each,
 * which writes overwrite and reads decode. A stored server settings list sits alongside them and
 * takes precedence over the local values in several getters. The class also keeps the pending
 * opt-in or opt-out event, the app key and version, and a device identifier that is generated and
 * stored on first request.
 */
package com.nokia.nac;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All members are static, so every call goes straight to the record stores and nothing is cached
 * in memory between calls.
 */
class SettingsCacheRMS {

    private static final String RECORD_STORE_LOGGING = "NACLogging";
    private static final String RECORD_STORE_OPTINOPTOUT = "NACOptInOptOut";
    private static final String RECORD_STORE_MINIMUM_BUNDLE_SIZE = "NACMinBundleSize";
    private static final String RECORD_STORE_MAXIMUM_CACHE_SIZE = "NACMaxCacheSize";
    private static final String RECORD_STORE_ANONYMOUS = "NACAnonymous";
    private static final String RECORD_STORE_UUID = "NACUUID";
    private static final String RECORD_STORE_OPTOUT_STATE = "NACOPTOUTSTATE";
    private static final String RECORD_STORE_SETTINGS = "NACSettings";
    private static final String RECORD_STORE_COLLECT_LOCATION = "NACLocation";
    private static final String RECORD_STORE_APP_INFO = "NACAppInfo";
    private static final String RECORD_STORE_SESSION_LOGGING_FREQUENCY = "NACLoggingFrequency";
    /**
     * Holds every store name that initialize creates and deleteRecordStores removes; a new store
     * name left out of this array is neither pre-created nor cleared by those two methods.
     */
    private static final String[] RECORD_STORES = {RECORD_STORE_LOGGING,
        RECORD_STORE_OPTINOPTOUT, RECORD_STORE_MINIMUM_BUNDLE_SIZE,
        RECORD_STORE_MAXIMUM_CACHE_SIZE, RECORD_STORE_ANONYMOUS, RECORD_STORE_UUID, RECORD_STORE_OPTOUT_STATE,
        RECORD_STORE_SETTINGS, RECORD_STORE_COLLECT_LOCATION, RECORD_STORE_APP_INFO, RECORD_STORE_SESSION_LOGGING_FREQUENCY
    };
    /**
     * Used as the record names inside the app info store; getApplicationInfo matches a lookup key
     * against them.
     */
    static final String APP_KEY = "appKey";
    static final String APP_VERSION = "appVersion";
    /**
     * Fallbacks used only when neither the stored server settings nor a local record give a value.
     */
    private static final int DEFAULT_MINIMUM_BUNDLE_SIZE = 20;
    private static final int DEFAULT_MAXIMUM_CACHE_SIZE = 25;

    /**
     * Opening with creation and then closing at once makes sure every listed store exists, so
     * later reads find an empty store rather than none.
     */
    static void initialize() throws SettingsException {
        // create or assure existence of RecordStores
        final long start = System.currentTimeMillis();
        Logger.log("Creating record stores for settings");
        // Slots stay null past the first failed open, which is why the closing loop in the finally
        // block stops at the first null entry.
        final RecordStore[] stores = new RecordStore[RECORD_STORES.length];
        try {
            for (int i = 0; i < RECORD_STORES.length; i++) {
                stores[i] = openRecordStore(RECORD_STORES[i]);
            }
        } finally {
            // also when an open failed: the stores opened before it are closed
            for (int i = 0; i < stores.length && stores[i] != null; i++) {
                closeRecordStore(stores[i]);
            }
        }
        Logger.log("Done creating Settings Recordstores in :" + (System.currentTimeMillis() - start) + " millis");
    }

    /**
     * Looks the name up in the existing list first, so a store that does not exist is skipped
     * instead of raising a not-found error; other failures are logged and rethrown as
     * SettingsException.
     */
    private static void deleteRecordStore(final String recordstoreName)
            throws SettingsException {
        try {
            // Under MIDP this returns null when the suite owns no stores at all, hence the null
            // check.
            final String[] recordStores = RecordStore.listRecordStores();
            if (recordStores != null) {
                for (int i = 0; i < recordStores.length; i++) {
                    if (recordStores[i].equals(recordstoreName)) {
                        RecordStore.deleteRecordStore(recordStores[i]);
                    }
                }
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage());
        }
    }

    /**
     * Removes only the stores named in RECORD_STORES that exist now; any other store of the suite
     * is left alone.
     */
    static void deleteRecordStores() throws SettingsException {
        try {
            final String[] recordStores = RecordStore.listRecordStores();
            if (recordStores != null) {
                for (int i = 0; i < recordStores.length; i++) {
                    // Each existing store name is compared with every known name, so the cost is
                    // the product of the two list lengths, which stays small here.
                    for (int j = 0; j < RECORD_STORES.length; j++) {
                        if (RECORD_STORES[j].equals(recordStores[i])) {
                            RecordStore.deleteRecordStore(recordStores[i]);
                        }
                    }
                }
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage());
        }
    }

    /**
     * Passing true creates the store when it is missing, so this only fails on storage errors; the
     * cause is dropped and just the store name is reported.
     */
    private static RecordStore openRecordStore(final String recordStoreName)
            throws SettingsException {
        try {
            return RecordStore.openRecordStore(recordStoreName, true);
        } catch (final RecordStoreException e) {
            throw new SettingsException("Could not open RecordStore: " + recordStoreName);
        }
    }

    /**
     * Every opened store is closed through here in a finally block, so no store stays open between
     * calls; MIDP refuses to delete a store that is still open.
     */
    private static void closeRecordStore(final RecordStore recordStore)
            throws SettingsException {
        try {
            recordStore.closeRecordStore();
        } catch (final RecordStoreException e) {
            throw new SettingsException("Could not close RecordStore");
        }
    }

    /*
     * *************************Logging settings*********************
     */
    static void setLoggingEnabled(boolean enabled)
            throws SettingsException {
        // Written as a single boolean record that replaces any earlier value.
        saveBooleanToRecordStore(enabled, RECORD_STORE_LOGGING);
    }

    /**
     * With no stored value, logging counts as enabled.
     */
    static boolean isLoggingEnabled()
            throws SettingsException {
        return getBooleanFromRecordStore(RECORD_STORE_LOGGING, true);
    }
    /*
     * *************************OptOut State*********************
     */

    static void setUnsentOptOutEvent(boolean enabled)
            throws SettingsException {
        // Uses the same single-record boolean layout as the logging flag, but in its own store.
        saveBooleanToRecordStore(enabled, RECORD_STORE_OPTOUT_STATE);
    }

    /**
     * Defaults to false, so an unwritten store reports no unsent event.
     */
    static boolean hasUnsentOptOutEvent()
            throws SettingsException {
        return getBooleanFromRecordStore(RECORD_STORE_OPTOUT_STATE, false);
    }

    /**
     * Pairs the opt-in message with the session-start type; the pair is read back by
     * getPendingOptinOptoutEvent.
     */
    static void savePendingOptInEvent() throws SettingsException {
        savePendingOptinOptoutEvent(Event.MESSAGE_OPT_IN, EventType.TYPE_SESSION_START.getType());
    }

    /**
     * Pairs the opt-out message with the session-end type, replacing any pending opt-in, since the
     * store holds just one event.
     */
    static void savePendingOptOutEvent() throws SettingsException {
        savePendingOptinOptoutEvent(Event.MESSAGE_OPT_OUT, EventType.TYPE_SESSION_END.getType());
    }

    /*
     * OptIn or OptOut
     */
    private static void savePendingOptinOptoutEvent(String name, int type)
            throws SettingsException {
        // Opened outside the try, so an open failure skips the finally block and no close is
        // attempted on a store that was never opened.
        final RecordStore optInOptOutRecordStore = openRecordStore(RECORD_STORE_OPTINOPTOUT);

        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream outputStream = new DataOutputStream(baos);

            // Layout is a four-byte int type followed by a length-prefixed UTF string;
            // getPendingOptinOptoutEvent reads them back in this same order.
            outputStream.writeInt(type);
            outputStream.writeUTF(name);

            final byte[] bytes = baos.toByteArray();
            // When a record exists it is overwritten in place, so the store keeps one event at
            // most and the newest call wins.
            if (optInOptOutRecordStore.getNumRecords() > 0) {
                optInOptOutRecordStore.setRecord(optInOptOutRecordStore.enumerateRecords(null, null, false).
                        nextRecordId(), bytes,
                        0, bytes.length);
            } else {
                optInOptOutRecordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage(), e);
        } finally {
            closeRecordStore(optInOptOutRecordStore);
        }
    }

    /**
     * Returns the pending event as a name/value pair with the message as name and the type boxed
     * as an Integer, or null when no event is stored.
     */
    static NameValue getPendingOptinOptoutEvent()
            throws SettingsException {
        final RecordStore optInOptOutRecordStore = openRecordStore(RECORD_STORE_OPTINOPTOUT);

        try {
            // With no filter or comparator the enumeration order is left to the implementation;
            // that does not matter while the store holds one record.
            if (optInOptOutRecordStore.getNumRecords() > 0) {
                final ByteArrayInputStream optInOptOutByteArrayInputStream =
                        new ByteArrayInputStream(optInOptOutRecordStore.enumerateRecords(null, null, false).nextRecord());
                DataInputStream inputStream = new DataInputStream(optInOptOutByteArrayInputStream);

                int type = inputStream.readInt();
                String message = inputStream.readUTF();
                // For example, after savePendingOptOutEvent this yields the opt-out message paired
                // with the session-end type.
                return (new NameValue(message, new Integer(type)));
            } else {
                // The finally block still closes the store after this return.
                return null;
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage(), e);
        } finally {
            closeRecordStore(optInOptOutRecordStore);
        }
    }

    /**
     * Deletes only the first record the enumeration returns, which empties the store as long as it
     * holds one event.
     */
    static void deletePendingOptinOptoutEvent() throws SettingsException {
        final RecordStore optInOptOutRecordStore = openRecordStore(RECORD_STORE_OPTINOPTOUT);

        try {
            // An empty store is a no-op, so calling this twice is harmless.
            if (optInOptOutRecordStore.getNumRecords() > 0) {
                final int id = optInOptOutRecordStore.enumerateRecords(null, null, false).
                        nextRecordId();
                optInOptOutRecordStore.deleteRecord(id);
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage(), e);
        } finally {
            closeRecordStore(optInOptOutRecordStore);
        }
    }

    /*
     * *************************Settings*****************************
     */
    static void setMinBundleSize(int size)
            throws SettingsException {
        // The accepted range is 1 to 100 inclusive; for example 0 or 101 throws and leaves the
        // stored value unchanged.
        if (size >= 1 && size <= 100) {
            saveIntToRecordStore(size, RECORD_STORE_MINIMUM_BUNDLE_SIZE);
        } else {
            throw new SettingsException("Invalid value for Minimum Bundle Size!");
        }
    }

    /**
     * Precedence is the stored server value, then the local record, then 20.
     */
    static int getMinBundleSize()
            throws SettingsException {
        // This reads and decodes the whole settings store on every call.
        int serverSideSetting = getLastMinBundleSize();

        // -1 marks an absent or unparsable server value, so a server value of -1 itself also falls
        // through to the local one.
        if (serverSideSetting != -1) {
            return serverSideSetting;
        }

        return getIntFromRecordStore(RECORD_STORE_MINIMUM_BUNDLE_SIZE,
                DEFAULT_MINIMUM_BUNDLE_SIZE);
    }

    /**
     * Unlike the bundle size, no range check is made here; any int is stored.
     */
    static void setMaxCacheSize(int size)
            throws SettingsException {
        saveIntToRecordStore(size, RECORD_STORE_MAXIMUM_CACHE_SIZE);
    }

    /**
     * Same precedence as getMinBundleSize: a parsable server value wins, then the local record,
     * then 25.
     */
    static int getMaxCacheSize()
            throws SettingsException {
        int serverSideSetting = getLastMaxCacheSize();

        if (serverSideSetting != -1) {
            return serverSideSetting;
        }

        return getIntFromRecordStore(RECORD_STORE_MAXIMUM_CACHE_SIZE,
                DEFAULT_MAXIMUM_CACHE_SIZE);
    }

    /**
     * The local flag only decides when the server settings do not force anonymity.
     */
    static void setAnonymous(boolean enabled)
            throws SettingsException {
        saveBooleanToRecordStore(enabled, RECORD_STORE_ANONYMOUS);
    }

    /**
     * The server value can only force true; a server false does not override a local true, and
     * with nothing stored locally the result is true.
     */
    static boolean isAnonymous()
            throws SettingsException {
        boolean serverSideSetting = getLastIsAlwaysAnonymous();

        // A server true returns at once without opening the local store.
        if (serverSideSetting) {
            return serverSideSetting;
        }

        return getBooleanFromRecordStore(RECORD_STORE_ANONYMOUS, true);
    }

    /**
     * The mode is stored as a plain int, with no check against the known modes.
     */
    static void setCollectingLocation(int collectMode)
            throws SettingsException {
        saveIntToRecordStore(collectMode, RECORD_STORE_COLLECT_LOCATION);
    }

    /**
     * A server-side disable overrides the local choice; otherwise the stored mode is returned, or
     * 0 when nothing is stored.
     */
    static int getCollectingLocation()
            throws SettingsException {
        boolean serverSideSetting = getLastDisableLocation();

        // Returns the OFF mode's number rather than the local value, whatever that value is.
        if (serverSideSetting) {
            return LocationCollectingMode.OFF.getMode();
        }

        return getIntFromRecordStore(RECORD_STORE_COLLECT_LOCATION, 0);
    }

    /**
     * Negative values pass this check and are stored.
     */
    static void setSessionEventLoggingFrequency(int frequency)
            throws SettingsException {
        // start() divides by the frequency, so 0 is rejected without being stored.
        if (frequency == 0) {
            throw new SettingsException("Invalid value for Session Event Logging Frequency!");
        }
        saveIntToRecordStore(frequency, RECORD_STORE_SESSION_LOGGING_FREQUENCY);
    }

    /**
     * Defaults to 1 when nothing has been stored.
     */
    static int getSessionEventLoggingFrequency()
            throws SettingsException {
        return getIntFromRecordStore(RECORD_STORE_SESSION_LOGGING_FREQUENCY, 1);
    }

    /*
     * *******************************AppInfo**********************************
     */
    static void saveAppInfo(String key, String version) throws SettingsException {
        // delete app info
        deleteRecordStore(RECORD_STORE_APP_INFO);

        // The store was deleted just above, so this open recreates it empty and the two records
        // added below are the only ones in it.
        final RecordStore appInfoRecordStore = openRecordStore(RECORD_STORE_APP_INFO);

        try {
            // save app info
            final NameValue appKey = new NameValue(APP_KEY, key);
            // Both values go through nameValueToBytes, which casts the value to String, so key and
            // version are stored as two UTF strings.
            final NameValue appVersion = new NameValue(APP_VERSION, version);
            final byte[] appKeyByteArray = nameValueToBytes(appKey);
            appInfoRecordStore.addRecord(appKeyByteArray, 0, appKeyByteArray.length);
            final byte[] appVersionByteArray = nameValueToBytes(appVersion);
            appInfoRecordStore.addRecord(appVersionByteArray, 0, appVersionByteArray.length);
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage(), e);
        } finally {
            closeRecordStore(appInfoRecordStore);
        }
    }

    /**
     * Scans the app info records and returns the value of the first record whose name equals the
     * key.
     */
    static String getApplicationInfo(String key) throws SettingsException {
        final RecordStore appInfoRecordStore = openRecordStore(RECORD_STORE_APP_INFO);

        try {
            final RecordEnumeration infoEnumeration = appInfoRecordStore.enumerateRecords(null, null, false);
            NameValue nameValue;
            // Each record is decoded in full before its name is compared, so a record that fails
            // to decode ends the scan with a SettingsException.
            while (infoEnumeration.hasNextElement()) {
                final int recordId = infoEnumeration.nextRecordId();
                nameValue = bytesToNameValue(appInfoRecordStore.getRecord(recordId));
                if (nameValue.getName().equals(key)) {
                    // Returning from inside the try still runs the finally block, so the store is
                    // closed.
                    return (String) nameValue.getValue();
                }
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage());
        } finally {
            closeRecordStore(appInfoRecordStore);
        }

        // With no match, or an empty store, the result is the four-character string "null", not a
        // null reference.
        return "null";
    }

    /*
     * ***************************Utilities**************************
     */
    private static void saveBooleanToRecordStore(boolean enable,
            String recordstore) throws SettingsException {
        // Shared by all boolean settings; the store name picks which setting is written.
        final RecordStore settingsRecordStore = openRecordStore(recordstore);
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream outputStream = new DataOutputStream(baos);
            // DataOutputStream writes a boolean as one byte, 1 for true and 0 for false, so the
            // record is one byte long.
            outputStream.writeBoolean(enable);

            final byte[] bytes = baos.toByteArray();
            // Reusing the first record ID keeps the store at one record, so readers can take
            // whichever record the enumeration yields first.
            if (settingsRecordStore.getNumRecords() > 0) {
                settingsRecordStore.setRecord(settingsRecordStore.enumerateRecords(null, null, false)
                        .nextRecordId(),
                        bytes, 0, bytes.length);
            } else {
                settingsRecordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage(), e);
        } finally {
            closeRecordStore(settingsRecordStore);
        }
    }

    /**
     * Reads the first record as a boolean, or returns the default when the store is empty.
     */
    private static boolean getBooleanFromRecordStore(String recordstore,
            boolean defaultValue) throws SettingsException {
        final RecordStore settingsRecordStore = openRecordStore(recordstore);

        try {
            // The null check has no effect here, since openRecordStore either returns a store or
            // throws.
            if (settingsRecordStore != null && settingsRecordStore.getNumRecords() > 0) {
                final ByteArrayInputStream settingByteArrayInputStream =
                        new ByteArrayInputStream(settingsRecordStore.enumerateRecords(null, null, false).
                        nextRecord());
                final DataInputStream inputStream = new DataInputStream(settingByteArrayInputStream);
                return inputStream.readBoolean();
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage(), e);
        } finally {
            closeRecordStore(settingsRecordStore);
        }
        // Reached only when the store holds no records; a read failure throws instead.
        return defaultValue;
    }

    /**
     * Same one-record overwrite scheme as the boolean helper, but the record is a four-byte
     * big-endian int.
     */
    private static void saveIntToRecordStore(int size, String recordStore)
            throws SettingsException {
        final RecordStore settingsRecordStore = openRecordStore(recordStore);
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream outputStream = new DataOutputStream(baos);
            // For example 20 is stored as the bytes 0, 0, 0, 20.
            outputStream.writeInt(size);

            final byte[] bytes = baos.toByteArray();
            if (settingsRecordStore.getNumRecords() > 0) {
                settingsRecordStore.setRecord(settingsRecordStore.enumerateRecords(null, null, false)
                        .nextRecordId(),
                        bytes, 0, bytes.length);
            } else {
                settingsRecordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage(), e);
        } finally {
            closeRecordStore(settingsRecordStore);
        }
    }

    /**
     * Reads back the four-byte int written by saveIntToRecordStore; a record shorter than four
     * bytes raises an EOFException, which surfaces as a SettingsException.
     */
    private static int getIntFromRecordStore(String recordStore,
            int defaultValue) throws SettingsException {
        final RecordStore settingsRecordStore = openRecordStore(recordStore);

        try {
            if (settingsRecordStore.getNumRecords() > 0) {
                final ByteArrayInputStream settingByteArrayInputStream =
                        new ByteArrayInputStream(settingsRecordStore.enumerateRecords(null, null, false).
                        nextRecord());
                DataInputStream inputStream = new DataInputStream(settingByteArrayInputStream);
                return inputStream.readInt();
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage(), e);
        } finally {
            closeRecordStore(settingsRecordStore);
        }
        // Only an empty store yields the default; a stored value always wins, even if it is 0.
        return defaultValue;
    }

    /*
     * ***************************UUID**************************
     */
    static String getUUID() {
        // Load failures are logged and treated the same as no stored value, so a new identifier is
        // generated and saved.
        String UUID = null;
        try {
            // loadUUID opens with creation, so after resetUUID the store is recreated empty and
            // this yields null.
            UUID = loadUUID();
        } catch (SettingsException e) {
            Logger.log("There was an error while loading the UUID", e);
        }
        // The identifier is the hash of generateIMEI's result, so its form depends on HashUtil.
        if (UUID == null) {
            UUID = HashUtil.getHash(generateIMEI());
            try {
                // A failed save is only logged; the value is still returned but not kept, so a
                // later call generates a different one.
                saveUUID(UUID);
            } catch (SettingsException e) {
                Logger.log("There was an error while saving the UUID", e);
            }
        }
        return UUID;
    }

    /**
     * Deleting the whole store makes the next getUUID build and save a fresh identifier.
     */
    static void resetUUID() throws SettingsException {
        try {
            final String[] recordStores = RecordStore.listRecordStores();
            if (recordStores != null) {
                for (int i = 0; i < recordStores.length; i++) {
                    if (recordStores[i].equals(RECORD_STORE_UUID)) {
                        RecordStore.deleteRecordStore(recordStores[i]);
                    }
                }
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage());
        }
    }

    /**
     * Overwrites the first record when one exists, so the store holds one identifier.
     */
    static void saveUUID(String UUID) throws SettingsException {
        final RecordStore settingsRecordStore = openRecordStore(RECORD_STORE_UUID);
        try {
            // Encoded with the platform default charset, matching the new String(bytes) in
            // loadUUID.
            final byte[] bytes = UUID.getBytes();
            if (settingsRecordStore.getNumRecords() > 0) {
                settingsRecordStore.setRecord(settingsRecordStore.enumerateRecords(null, null, false)
                        .nextRecordId(),
                        bytes, 0, bytes.length);
            } else {
                settingsRecordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (RecordStoreException e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException("Could not save UUID", e);
        } finally {
            closeRecordStore(settingsRecordStore);
        }
    }

    /**
     * Returns the stored identifier, or null when the store is empty.
     */
    private static String loadUUID() throws SettingsException {
        final RecordStore settingsRecordStore = openRecordStore(RECORD_STORE_UUID);

        try {
            if (settingsRecordStore != null && settingsRecordStore.getNumRecords() > 0) {
                // The bytes are decoded with the default charset, as in saveUUID.
                return new String(settingsRecordStore.enumerateRecords(null, null, false).
                        nextRecord());
            }
        } catch (RecordStoreException e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException("Could not load UUID", e);
        } finally {
            closeRecordStore(settingsRecordStore);
        }
        return null;
    }

    /**
     * Builds the input that getUUID hashes; it calls isAnonymous, which reads both the server
     * settings and the local anonymity store.
     */
    private static String generateIMEI() {
        String imei = null;
        try {
            // The device value is only requested when not anonymous; with no anonymity setting
            // stored anywhere, isAnonymous returns true and this is skipped.
            if (!isAnonymous()) {
                imei = DeviceUtil.getIMEI();
            }
        } catch (SettingsException e) {
            Logger.log("There was an error while loading the Anonymous state", e);
        }
        // Covers anonymous mode, a failed settings read and a device lookup that returned null.
        if (null == imei) {
            final Random r = new Random(System.currentTimeMillis());
            // Concatenates the current time with three random numbers from a generator seeded by
            // the time, giving a long decimal string that varies between calls.
            imei = System.currentTimeMillis() + "" + r.nextLong() + r.nextInt() + r.nextLong();
        }
        return imei;
    }

    /**
     * Decodes every record of the settings store into Setting objects; an empty store gives an
     * empty Vector, never null.
     */
    static Vector getSettings() throws SettingsException {
        final Vector settingsVector = new Vector();

        final RecordStore settingsRecordStore = openRecordStore(RECORD_STORE_SETTINGS);

        try {
            // Order follows the enumeration, which is left to the implementation, so callers must
            // search by name rather than by position.
            if (settingsRecordStore.getNumRecords() > 0) {
                final RecordEnumeration settingsEnumeration =
                        settingsRecordStore.enumerateRecords(null, null, false);
                while (settingsEnumeration.hasNextElement()) {
                    final int settingRecordId = settingsEnumeration.nextRecordId();
                    final Setting setting = bytesToSetting(settingsRecordStore.getRecord(settingRecordId));
                    settingsVector.addElement(setting);
                }
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage());
        } finally {
            closeRecordStore(settingsRecordStore);
        }
        // Returned only after the finally block has closed the store.
        return settingsVector;
    }

    /**
     * Replaces the whole stored settings list with the given one.
     */
    static void saveSettings(final Vector settingsVector) throws SettingsException {
        // A null vector leaves the stored settings untouched, while an empty vector clears them,
        // since the store is deleted and then recreated empty.
        if (settingsVector == null) {
            Logger.log("CSS Configuration is null");
            return;
        }

        Logger.log("Saving CSS Configuration");
        // delete settings
        deleteRecordStore(RECORD_STORE_SETTINGS);

        // Recreated empty because the old store was deleted just above, so no earlier setting
        // survives.
        final RecordStore settingsRecordStore = openRecordStore(RECORD_STORE_SETTINGS);
        try {
            // save settings
            if (settingsVector != null
                    && settingsVector.size() > 0) {
                // One record per Setting, written with settingToBytes; a failure partway leaves
                // the records added so far in place.
                for (int i = 0; i < settingsVector.size(); i++) {
                    Setting setting = (Setting) settingsVector.elementAt(i);
                    Logger.log("Saving settings: "
                            + setting.getName() + " : "
                            + setting.getValue());
                    final byte[] settingByteArray = settingToBytes(setting);
                    settingsRecordStore.addRecord(settingByteArray, 0, settingByteArray.length);
                }
            }
        } catch (final Exception e) {
            Logger.log(e.getMessage(), e);
            throw new SettingsException(e.getMessage());
        } finally {
            closeRecordStore(settingsRecordStore);
        }
    }

    /**
     * Returns the value of the first matching setting, or null when none is stored.
     */
    static String getLastServerURL() throws SettingsException {
        Vector settings = getSettings();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = (Setting) settings.elementAt(i);
            if (setting.getName().equals(CSSRequestJSON.LAST_USED_SERVER)) {
                return (String) setting.getValue();
            }
        }
        return null;
    }

    /**
     * Settings whose values fail to parse are skipped and the search goes on, so a later valid
     * duplicate can still be found; -1 means none was found.
     */
    static int getLastMinBundleSize() throws SettingsException {
        Vector settings = getSettings();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = (Setting) settings.elementAt(i);
            if (setting.getName().equals(CSSRequestJSON.MIN_BUNDLE_SIZE)) {
                try {
                    // The value must be a String holding a decimal int; for example "40" gives 40,
                    // while "abc" is skipped.
                    return Integer.parseInt((String) setting.getValue());
                } catch (Exception e) {
                    //ignore, settings is corrupted
                }
            }
        }
        // Callers treat -1 as no server-side value.
        return -1;
    }

    /**
     * Same search and -1 fallback as getLastMinBundleSize, for the cache size setting.
     */
    static int getLastMaxCacheSize() throws SettingsException {
        Vector settings = getSettings();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = (Setting) settings.elementAt(i);
            if (setting.getName().equals(CSSRequestJSON.MAX_CACHE_SIZE)) {
                try {
                    return Integer.parseInt((String) setting.getValue());
                } catch (Exception e) {
                    //ignore, settings is corrupted
                }
            }
        }
        return -1;
    }

    /**
     * Only the exact strings "1" and "true" count; "TRUE", "0" or a missing setting give false.
     */
    static boolean getLastIsAlwaysAnonymous() throws SettingsException {
        Vector settings = getSettings();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = (Setting) settings.elementAt(i);
            if (setting.getName().equals(CSSRequestJSON.ALWAYS_ANONYMOUS)) {
                // equals is called on the literal, so a null value does not throw and simply fails
                // to match.
                if ("1".equals(setting.getValue()) || "true".equals(setting.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same exact-string check as getLastIsAlwaysAnonymous, for the location disable setting.
     */
    static boolean getLastDisableLocation() throws SettingsException {
        Vector settings = getSettings();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = (Setting) settings.elementAt(i);
            if (setting.getName().equals(CSSRequestJSON.DISABLE_LOCATION)) {
                if ("1".equals(setting.getValue()) || "true".equals(setting.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports whether the stored settings are missing or past their lifetime, built from the save
     * date in milliseconds plus a delta in minutes.
     */
    static boolean isCSSDeltaExpired() throws SettingsException {
        Vector settingsVector = getSettings();
        long cssDelta = 0;
        long cssDate = 0;

        // Repeated names overwrite earlier ones, so the last matching setting in enumeration order
        // wins.
        if (settingsVector.size() > 0) {
            for (int i = 0; i < settingsVector.size(); i++) {
                // Both values are parsed as longs; a missing or zero value for either leaves it at
                // 0 and counts as expired.
                if (((Setting) settingsVector.elementAt(i)).getName().equals(CSSRequestJSON.EXPIRATION_DELTA)) {
                    cssDelta = Long.parseLong((String) ((Setting) settingsVector.elementAt(i)).getValue());
                } else if (((Setting) settingsVector.elementAt(i)).getName().equals(CSSRequestJSON.DATE_SAVED)) {
                    cssDate = Long.parseLong((String) ((Setting) settingsVector.elementAt(i)).getValue());
                }
            }
            // the expiration delta is given in minutes
            if (cssDelta != 0 && cssDate != 0 &&
                    System.currentTimeMillis() < (cssDate + (cssDelta * ONE_MINUTE_IN_MILLISECONDS))) {
                // css is still valid, we don't have to refresh it
                Logger.debug("CSS is still valid for " + (((cssDate + (cssDelta * ONE_MINUTE_IN_MILLISECONDS)) - System.currentTimeMillis()) / ONE_MINUTE_IN_MILLISECONDS) + " minutes");
                // For example a date of 1,000,000, a delta of 30 and a current time of 2,000,000
                // give an expiry of 2,800,000, so the result is false and the log shows 13 minutes
                // after integer division.
                return false;
            }
        }
        // Also reached when the store is empty or the current time has reached the expiry.
        Logger.log("CSS is expired or not available");
        return true;
    }

    /**
     * Reads name, then value, then type, the same order settingToBytes writes them; the arguments
     * are evaluated left to right, which keeps that order.
     */
    private static Setting bytesToSetting(final byte[] settingBytes)
            throws IOException {
        final ByteArrayInputStream settingBAIS = new ByteArrayInputStream(settingBytes);
        DataInputStream inputStream = new DataInputStream(settingBAIS);

        // The value comes back as a String whatever its type was when saved.
        return new Setting(inputStream.readUTF(), inputStream.readUTF(), inputStream.readInt());
    }

    /**
     * The value is cast to String, so a Setting holding any other kind of value throws
     * ClassCastException here.
     */
    private static byte[] settingToBytes(final Setting setting)
            throws IOException {
        final ByteArrayOutputStream settingBAOS = new ByteArrayOutputStream();
        final DataOutputStream outputStream = new DataOutputStream(settingBAOS);
        outputStream.writeUTF(setting.getName());
        // writeUTF fails with UTFDataFormatException when the encoded string exceeds 65535 bytes.
        outputStream.writeUTF((String) setting.getValue());
        outputStream.writeInt(setting.getType());
        return settingBAOS.toByteArray();
    }

    /**
     * Same two-string layout as a Setting without the type int; bytesToNameValue reads it back.
     */
    private static byte[] nameValueToBytes(final NameValue nameValue)
            throws IOException {
        final ByteArrayOutputStream nameValueBAOS = new ByteArrayOutputStream();
        final DataOutputStream outputStream = new DataOutputStream(nameValueBAOS);
        outputStream.writeUTF(nameValue.getName());
        outputStream.writeUTF((String) nameValue.getValue());
        return nameValueBAOS.toByteArray();
    }

    /**
     * Reads the name and value strings in the order nameValueToBytes writes them.
     */
    private static NameValue bytesToNameValue(final byte[] nameValueBytes)
            throws IOException {
        final ByteArrayInputStream nameValueBAIS = new ByteArrayInputStream(nameValueBytes);
        DataInputStream inputStream = new DataInputStream(nameValueBAIS);

        return new NameValue(inputStream.readUTF(), inputStream.readUTF());
    }
    /**
     * 60 seconds times 1000 milliseconds; isCSSDeltaExpired multiplies the minute delta by it and
     * divides by it for the log message.
     */
    private static long ONE_MINUTE_IN_MILLISECONDS = 60000;
}
