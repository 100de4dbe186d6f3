/*
 * Stores analytics sessions, their events and their custom parameters in five MIDP record stores,
 * each opened and closed again within every call that uses it. Every object is written field by
 * field with DataOutputStream into one byte record and linked to its parent by a key: an event
 * keeps its session ID string, an event parameter keeps the event's record ID as a decimal string,
 * and a session parameter keeps the session ID. A separate store holds the session record ID of
 * the ongoing session; addSession writes it and closeSession deletes it. Reads rebuild the object
 * graph by scanning every store and matching those keys, and deletes rely on the RMS wrapper types
 * returned by the readers, which carry their record IDs. When space runs short,
 * clearRecordStoreSpace trims the oldest data while sparing the ongoing session.
 */
package com.nokia.nac;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Has no fields, so all state lives in the record stores and every call reads or writes them
 * directly.
 */
class SessionCacheRMS {

	static final String RECORD_STORE_SESSION = "NACSession";
	static final String RECORD_STORE_APPLICATION_CUSTOM_PARAMETERS = "NACSessionCustomP";
	static final String RECORD_STORE_EVENT = "NACEvent";
	static final String RECORD_STORE_EVENT_CUSTOM_PARAMETERS = "NACEventCustomP";
	/**
	 * addSession overwrites the first record here instead of adding one, so the store holds at
	 * most one record written by this class.
	 */
	static final String RECORD_STORE_ONGOING_SESSION = "NACOngoingSession";
	/**
	 * Used as the compared ID in clearRecordStoreSpace when no session is ongoing, so the search
	 * there skips only a session whose ID equals it. initialize also opens a record store under
	 * this name.
	 */
	static final String MOCK_ONGOINGSESSION_ID = "-1";

	/**
	 * Opens with createIfNecessary set to true, so a missing store is created empty rather than
	 * reported. Any RecordStoreException becomes a SessionCacheException with the store name and
	 * without the cause.
	 */
	private static RecordStore openRecordStore(String recordStoreName)
			throws SessionCacheException {
		try {
			return RecordStore.openRecordStore(recordStoreName, true);
		} catch (RecordStoreException e) {
			throw new SessionCacheException(
					"Could not open RecordStore: " + recordStoreName);
		}
	}

	/**
	 * MIDP keeps a store open until it has been closed as many times as it was opened, so every
	 * openRecordStore in this class is paired with a call here in a finally block.
	 */
	private static void closeRecordStore(RecordStore recordStore)
			throws SessionCacheException {
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			throw new SessionCacheException("Could not close RecordStore", e);
		}
	}

	/**
	 * Reads the first record of the ongoing store, takes the 4-byte session record ID in it, and
	 * decodes that session record. Returns null when the ongoing store is empty. The session comes
	 * back without events or custom parameters, since only bytesToSession runs. Any failure,
	 * including a session record that no longer exists, is logged and rethrown as
	 * SessionCacheException.
	 */
	Session getOngoingSession() throws SessionCacheException {
		RecordStore ongoingSessionRecordStore = openRecordStore(RECORD_STORE_ONGOING_SESSION);
		RecordStore sessionRecordStore = openRecordStore(RECORD_STORE_SESSION);
		try {
			if (ongoingSessionRecordStore.getNumRecords() > 0) {
				// There can only be one in here...
				ByteArrayInputStream onGoingSessionByteArrayInputStream = new ByteArrayInputStream(
						ongoingSessionRecordStore.enumerateRecords(null, null,
								false).nextRecord());
				DataInputStream inputStream = new DataInputStream(
						onGoingSessionByteArrayInputStream);
				// The record holds only the int written by addSession, so one readInt consumes it.
				int sessionRecordId = inputStream.readInt();
				return bytesToSession(sessionRecordId,
						sessionRecordStore.getRecord(sessionRecordId));
			} else {
				return null;
			}
		} catch (Exception e) {
			Logger.log(e.getMessage(), e);
			throw new SessionCacheException(e.getMessage());
		} finally {
			closeRecordStore(ongoingSessionRecordStore);
			closeRecordStore(sessionRecordStore);
		}
	}

	/**
	 * getOngoingSession gives a bare session and getSessions gives fully loaded ones, so the
	 * loaded copy with the same session ID is swapped in. Returns null when none is ongoing, and
	 * the bare session when no stored session matches; if several match, the last one wins.
	 */
	private Session getOngoingSessionWithEvents() throws SessionCacheException {
		Session onGoingSession = getOngoingSession();
		Vector sessions = getSessions();
		for (int i = 0; onGoingSession != null && i < sessions.size(); i++) {
			if (onGoingSession.getSessionId().equals(
					((Session) sessions.elementAt(i)).getSessionId())) {
				onGoingSession = (Session) sessions.elementAt(i);
			}
		}
		return onGoingSession;
	}

	/**
	 * Rebuilds every stored session with its events, each event's parameters, and the session's
	 * parameters. For each session it rescans the whole event store, for each matching event the
	 * whole event-parameter store, and then the whole session-parameter store. With 3 sessions and
	 * 10 events that is 30 event decodes, plus one full parameter scan for each matching event.
	 */
	Vector getSessions() throws SessionCacheException {
		RecordStore sessionRecordStore = openRecordStore(RECORD_STORE_SESSION);
		RecordStore eventRecordStore = openRecordStore(RECORD_STORE_EVENT);
		RecordStore eventCustomParamsRecordStore = openRecordStore(RECORD_STORE_EVENT_CUSTOM_PARAMETERS);
		RecordStore appCustomParamsRecordStore = openRecordStore(RECORD_STORE_APPLICATION_CUSTOM_PARAMETERS);
		Vector vector = new Vector();
		try {
			// An empty session store yields an empty Vector.
			if (sessionRecordStore.getNumRecords() > 0) {
				RecordEnumeration sessionEnumeration = sessionRecordStore
						.enumerateRecords(null, null, false);
				while (sessionEnumeration.hasNextElement()) {
					int sessionRecordId = sessionEnumeration.nextRecordId();
					Session session = bytesToSession(sessionRecordId,
							sessionRecordStore.getRecord(sessionRecordId));
					// Get all events for session
					RecordEnumeration eventsEnumeration = eventRecordStore
							.enumerateRecords(null, null, false);
					while (eventsEnumeration.hasNextElement()) {
						int recordId = eventsEnumeration.nextRecordId();
						Event event = bytesToEvent(recordId,
								eventRecordStore.getRecord(recordId));
						// Events are tied to sessions by the session ID string, not by record ID.
						if (event.getSessionId().equals(session.getSessionId())) {
							// Get the custom parameters for the event
							RecordEnumeration eventCustomParamsEnumeration = eventCustomParamsRecordStore
									.enumerateRecords(null, null, false);
							while (eventCustomParamsEnumeration
									.hasNextElement()) {
								int customParamRecordId = eventCustomParamsEnumeration
										.nextRecordId();
								CustomParameter customParam = bytesToCustomParameter(
										customParamRecordId,
										eventCustomParamsRecordStore
												.getRecord(customParamRecordId));
								// An event parameter's parent ID is the event's record ID in
								// decimal, as set in addEventCustomParameters; event record 7
								// matches parent ID "7".
								if (customParam.getParentId().equals(
										String.valueOf(((RMSEvent)event).getId()) )) {
									event.addCustomParameter(customParam);
								}
							}
							session.addEvent(event);
						}
					}

					// Get the customParameters for the session
					RecordEnumeration appCustomParamsEnumeration = appCustomParamsRecordStore
							.enumerateRecords(null, null, false);
					while (appCustomParamsEnumeration.hasNextElement()) {
						int customParamRecordId = appCustomParamsEnumeration
								.nextRecordId();
						CustomParameter customParam = bytesToCustomParameter(
								customParamRecordId,
								appCustomParamsRecordStore
										.getRecord(customParamRecordId));
						// Session parameters are keyed by the session ID string set in
						// addApplicationCustomParameters.
						if (customParam.getParentId()
								.equals(session.getSessionId())) {
							session.addCustomParameter(customParam);
						}
					}
					vector.addElement(session);
				}
			}

		} catch (Exception e) {
			Logger.log(e.getMessage(), e);
			throw new SessionCacheException(e.getMessage(), e);
		} finally {
			closeRecordStore(eventRecordStore);
			closeRecordStore(sessionRecordStore);
			closeRecordStore(eventCustomParamsRecordStore);
			closeRecordStore(appCustomParamsRecordStore);
		}
		return vector;
	}

	/**
	 * Loads every event of every session, each with its own parameters matched by record ID.
	 * Events are not grouped by session here; callers filter by getSessionId.
	 */
	Vector getEvents() throws SessionCacheException {
		Vector vector = new Vector();
		RecordStore eventRecordStore = openRecordStore(RECORD_STORE_EVENT);
		RecordStore eventCustomParamsRecordStore = openRecordStore(RECORD_STORE_EVENT_CUSTOM_PARAMETERS);
		try {
			RecordEnumeration eventsEnumeration = eventRecordStore
					.enumerateRecords(null, null, false);
			while (eventsEnumeration.hasNextElement()) {
				int recordId = eventsEnumeration.nextRecordId();
				Event event = bytesToEvent(recordId,
						eventRecordStore.getRecord(recordId));
				// Get the custom parameters for the event
				RecordEnumeration eventCustomParamsEnumeration = eventCustomParamsRecordStore
						.enumerateRecords(null, null, false);
				while (eventCustomParamsEnumeration.hasNextElement()) {
					int customParamRecordId = eventCustomParamsEnumeration
							.nextRecordId();
					CustomParameter customParam = bytesToCustomParameter(
							customParamRecordId,
							eventCustomParamsRecordStore
									.getRecord(customParamRecordId));
					if (customParam.getParentId().equals(
							String.valueOf(((RMSEvent)event).getId()) )) {
						event.addCustomParameter(customParam);
					}
				}
				vector.addElement(event);
			}

		} catch (Exception e) {
			Logger.log(e.getMessage(), e);
			throw new SessionCacheException(e.getMessage());
		} finally {
			closeRecordStore(eventRecordStore);
			closeRecordStore(eventCustomParamsRecordStore);
		}
		return vector;
	}

	/**
	 * Counts every event record, session start and end events included.
	 */
	int getCachedEventsAmount() throws SessionCacheException {
		RecordStore eventRecordStore = openRecordStore(RECORD_STORE_EVENT);
		try {
			return eventRecordStore.getNumRecords();
		} catch (RecordStoreNotOpenException e) {
			Logger.log(e.getMessage(), e);
			throw new SessionCacheException(e.getMessage());
		} finally {
			closeRecordStore(eventRecordStore);
		}
	}

	/**
	 * Appends the session as a new record and makes it the ongoing session by writing its record
	 * ID as a 4-byte int to the ongoing store. Returns the record ID in the ongoing store, not the
	 * session's record ID: with the session stored as record 5 and an ongoing record 1 already
	 * present, record 1 now holds 5 and the result is 1.
	 */
	int addSession(Session session) throws SessionCacheException {
		RecordStore sessionRecordStore = openRecordStore(RECORD_STORE_SESSION);
		RecordStore ongoingSessionRecordStore = openRecordStore(RECORD_STORE_ONGOING_SESSION);
		int rmsId = -1;
		try {
			byte[] sessionByteArray = sessionToBytes(session);
			int sessionRecordId = sessionRecordStore.addRecord(
					sessionByteArray, 0, sessionByteArray.length);
			ByteArrayOutputStream sessionBAOS = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(sessionBAOS);
			outputStream.writeInt(sessionRecordId);

			Logger.debug("Amount records in session:"
					+ ongoingSessionRecordStore.getNumRecords());
			byte[] ongoingSessionByteArray = sessionBAOS.toByteArray();
			// Replacing the first record, rather than adding another, keeps the single record that
			// getOngoingSession reads.
			if (ongoingSessionRecordStore.getNumRecords() > 0) {
				rmsId = ongoingSessionRecordStore
						.enumerateRecords(null, null, false).nextRecordId();
				ongoingSessionRecordStore.setRecord(rmsId,
						ongoingSessionByteArray, 0,
						ongoingSessionByteArray.length);
			} else {
				rmsId = ongoingSessionRecordStore.addRecord(
						ongoingSessionByteArray, 0,
						ongoingSessionByteArray.length);
			}
			return rmsId;
		} catch (Exception e) {
			Logger.log(e.getMessage(), e);
			throw new SessionCacheException(e.getMessage());
		} finally {
			closeRecordStore(ongoingSessionRecordStore);
			closeRecordStore(sessionRecordStore);
		}
	}

	/**
	 * Sets the session ID on the caller's event object, then stores the event. Its parameters are
	 * stored afterwards because their parent ID is the new event record ID. Returns that record
	 * ID.
	 */
	int addEvent(Event event, String sessionId) throws SessionCacheException {
		RecordStore eventRecordStore = openRecordStore(RECORD_STORE_EVENT);
		try {
			event.setSessionId(sessionId);
			byte[] eventByteArray = eventToBytes(event);
			int eventId = eventRecordStore.addRecord(eventByteArray, 0,
					eventByteArray.length);
			// getCustomParameters must not be null here; an empty Vector skips the parameter
			// store.
			if (event.getCustomParameters().size() > 0) {
				Logger.log("Number of Custom Parameters: "
						+ event.getCustomParameters().size());
				addEventCustomParameters(event.getCustomParameters(), eventId);
			}
			return eventId;
		} catch (Exception e) {
			Logger.log(e.getMessage(), e);
			throw new SessionCacheException(e.getMessage());
		} finally {
			closeRecordStore(eventRecordStore);
		}
	}

	/**
	 * Sets the parameter's parent ID to the session ID on the caller's object before writing, so
	 * getSessions can match it later. Returns the new record ID.
	 */
	int addApplicationCustomParameters(CustomParameter customParameter,
			String sessionId) throws SessionCacheException {
		RecordStore appCustomParamsRecordStore = openRecordStore(RECORD_STORE_APPLICATION_CUSTOM_PARAMETERS);
		try {
			customParameter.setParentId(sessionId);
			Logger.log("Adding custom parameter: " + customParameter.getKey()
					+ ":" + customParameter.getValue() + " to session: "
					+ sessionId);
			byte[] customParameterByteArray = customParameterToBytes(customParameter);
			return appCustomParamsRecordStore.addRecord(customParameterByteArray, 0,
					customParameterByteArray.length);
		} catch (Exception e) {
			Logger.log(e.getMessage(), e);
			throw new SessionCacheException(e.getMessage());
		} finally {
			closeRecordStore(appCustomParamsRecordStore);
		}
	}

	/**
	 * Each parameter's parent ID is set to eventId in decimal, then the parameter is stored as its
	 * own record. A failure partway leaves the earlier records in place.
	 */
	void addEventCustomParameters(Vector customParameters, int eventId)
			throws SessionCacheException {
		RecordStore eventCustomParamsRecordStore = openRecordStore(RECORD_STORE_EVENT_CUSTOM_PARAMETERS);
		try {
			for (int i = 0; i < customParameters.size(); i++) {
				CustomParameter customParameter = (CustomParameter) customParameters
						.elementAt(i);
				customParameter.setParentId(String.valueOf(eventId));
				Logger.log("Adding custom parameter: " + customParameter.getKey()
						+ ":" + customParameter.getValue() + " to event: "
						+ eventId);
				byte[] customParameterByteArray = customParameterToBytes(customParameter);
				eventCustomParamsRecordStore.addRecord(customParameterByteArray, 0,
						customParameterByteArray.length);
			}
		} catch (Exception e) {
			Logger.log(e.getMessage(), e);
			throw new SessionCacheException(e.getMessage());
		} finally {
			closeRecordStore(eventCustomParamsRecordStore);
		}
	}

	/**
	 * Deletes the first record of the ongoing store, so getOngoingSession returns null afterwards.
	 * The session record and its events stay stored. With an empty store, nextRecordId throws and
	 * a SessionCacheException follows.
	 */
	void closeSession() throws SessionCacheException {
		RecordStore ongoingSessionRecordStore = openRecordStore(RECORD_STORE_ONGOING_SESSION);
		try {
			ongoingSessionRecordStore.deleteRecord(ongoingSessionRecordStore
					.enumerateRecords(null, null, false).nextRecordId());
		} catch (Exception e) {
			Logger.log(e.getMessage(), e);
			throw new SessionCacheException(e.getMessage());
		} finally {
			closeRecordStore(ongoingSessionRecordStore);
		}
	}

	// ----------- Serilization code -------------

	private byte[] sessionToBytes(Session session) throws IOException {
		// Layout: application key, language and version, session ID, user ID, device name and home
		// MCC/MNC as UTF, then creation time as a long. bytesToSession reads the same order.
		// writeUTF throws on a null string, so every field and the user must be set.
		ByteArrayOutputStream sessionBAOS = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(sessionBAOS);
		outputStream.writeUTF(session.getApplicationKey());
		outputStream.writeUTF(session.getApplicationLanguage());
		outputStream.writeUTF(session.getApplicationVersion());
		outputStream.writeUTF(session.getSessionId());
		outputStream.writeUTF(session.getUser().getUserId());
		outputStream.writeUTF(session.getUser().getDeviceName());
		outputStream.writeUTF(session.getUser().getHomeMccMncSim1());
		outputStream.writeLong(session.getCreationTime());
		return sessionBAOS.toByteArray();
	}

	/**
	 * User fields are read into locals because the User is built after the creation time is read.
	 * The result is wrapped in RMSSession with its record ID, which removeSession needs to delete
	 * the record.
	 */
	private Session bytesToSession(int recordId, byte[] sessionBytes)
			throws IOException {
		ByteArrayInputStream sessionByteArrayInputStream = new ByteArrayInputStream(
				sessionBytes);
		DataInputStream inputStream = new DataInputStream(
				sessionByteArrayInputStream);
		Session session = new Session();
		session.setApplicationKey(inputStream.readUTF());
		session.setApplicationLanguage(inputStream.readUTF());
		session.setApplicationVersion(inputStream.readUTF());
		session.setSessionId(inputStream.readUTF());
		String userId = inputStream.readUTF();
		String deviceName = inputStream.readUTF();
		String homeMNCMCC = inputStream.readUTF();
		session.setCreationTime(inputStream.readLong());
		session.setUser(new User(userId, deviceName, homeMNCMCC));
		return new RMSSession(session, recordId);
	}

	/**
	 * Layout: type int, name and screen UTF, timestamp long, time zone int, session ID UTF. Custom
	 * parameters live in their own store, not in this record.
	 */
	private byte[] eventToBytes(Event event) throws IOException {
		ByteArrayOutputStream eventBAOS = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(eventBAOS);
		outputStream.writeInt(event.getType());
		outputStream.writeUTF(event.getName());
		outputStream.writeUTF(event.getScreen());
		outputStream.writeLong(event.getTimeStamp());
		outputStream.writeInt(event.getTimeZone());
		outputStream.writeUTF(event.getSessionId());
		return eventBAOS.toByteArray();
	}

	private byte[] customParameterToBytes(CustomParameter customParameter)
			throws IOException {
		ByteArrayOutputStream eventCustomParamBAOS = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(
				eventCustomParamBAOS);
		outputStream.writeUTF(customParameter.getKey());
		int valueType = customParameter.getValueType();
		Object value = customParameter.getValue();
		outputStream.writeInt(valueType);
		// An Integer is written as 4 bytes, and a String as UTF. bytesToCustomParameter must
		// decode the same codes. Any other type fails before anything
		// is stored.
		switch (valueType) {
		case CustomParameter.TYPE_INTEGER:
			outputStream.writeInt(((Integer) value).intValue());
			break;
		case CustomParameter.TYPE_STRING:
			outputStream.writeUTF((String) value);
			break;
		default:
			throw new IOException(
					"Invalid valueType " + valueType + " when serializing CustomParameter " + customParameter.getValue());
		}
		// The parent ID comes last and must already be set; both add methods set it before calling
		// here.
		outputStream.writeUTF(customParameter.getParentId());
		return eventCustomParamBAOS.toByteArray();
	}

	/**
	 * Java evaluates constructor arguments left to right, so the reads below consume the record in
	 * the order eventToBytes wrote it. The record ID is passed in, not read, and the session ID is
	 * read last.
	 */
	private Event bytesToEvent(int recordId, byte[] eventBytes)
			throws IOException {
		ByteArrayInputStream eventBAIS = new ByteArrayInputStream(eventBytes);
		DataInputStream inputStream = new DataInputStream(eventBAIS);
		Event event = new RMSEvent(
				inputStream.readInt(), // type
				inputStream.readUTF(), // name
				inputStream.readUTF(), // screen
				recordId,
				inputStream.readLong(), // creationTime
				inputStream.readInt(), // timeZone
				null); // customParameters
		event.setSessionId(inputStream.readUTF()); // sessionID
		return event;
	}

	/**
	 * The type code read after the key decides how the value is decoded. An unknown code throws,
	 * which makes the whole surrounding getSessions or getEvents call fail.
	 */
	private CustomParameter bytesToCustomParameter(int recordId,
			byte[] customParameterBytes) throws IOException {
		ByteArrayInputStream eventCustomParamsBAIS = new ByteArrayInputStream(
				customParameterBytes);
		DataInputStream inputStream = new DataInputStream(
				eventCustomParamsBAIS);
		String key = inputStream.readUTF();
		int valueType = inputStream.readInt();

		Object value;
		switch (valueType) {
		case CustomParameter.TYPE_INTEGER:
			value = new Integer(inputStream.readInt());
			break;
		case CustomParameter.TYPE_STRING:
			value = inputStream.readUTF();
			break;
		default:
			throw new IOException("Invalid valueType " + valueType
					+ " when deserializing CustomParameter");
		}

		String parentId = inputStream.readUTF();
		return new RMSCustomParameter(key,
				value,
				parentId,
				recordId);
	}

	/**
	 * listRecordStores returns null when the suite has no record stores. Only stores whose names
	 * match the five constants are deleted; the settings stores are left alone.
	 */
	void deleteRecordStores() throws SessionCacheException {
		try {
			String[] recordStores = RecordStore.listRecordStores();
			if (recordStores != null) {
				for (int i = 0; i < recordStores.length; i++) {
					// Remove only our own record stores
					if (recordStores[i].equals(RECORD_STORE_SESSION)
							|| recordStores[i]
									.equals(RECORD_STORE_ONGOING_SESSION)
							|| recordStores[i].equals(RECORD_STORE_EVENT)
							|| recordStores[i]
									.equals(RECORD_STORE_EVENT_CUSTOM_PARAMETERS)
							|| recordStores[i]
									.equals(RECORD_STORE_APPLICATION_CUSTOM_PARAMETERS)) {
						RecordStore.deleteRecordStore(recordStores[i]);
					}
				}
			}
		} catch (Exception e) {
			Logger.log(e.getMessage(), e);
			throw new SessionCacheException(e.getMessage());
		}
	}

	/**
	 * Accepts only an RMSSession. It removes the session only when some session is ongoing and its
	 * ID differs; with no ongoing session nothing is removed. The session's events are not
	 * touched.
	 */
	void removeSessionButKeepOngoingSession(Session session)
			throws SessionCacheException {
		if (session instanceof RMSSession) {
			Session ongoingSession = getOngoingSession();
			if (ongoingSession != null
					&& !session.getSessionId().equals(
							getOngoingSession().getSessionId())) {
				// Only remove it if it's not the current session...
				removeSession(session);
			}
		} else {
			throw new SessionCacheException(
					"Cannot remove session.");
		}
	}

	/**
	 * Deletes the session record by its stored record ID, then the session parameters listed on
	 * this object, so the session should come from getSessions for its parameters to be found.
	 * Events are left in place.
	 */
	void removeSession(Session session) throws SessionCacheException {
		if (session instanceof RMSSession) {
			RecordStore sessionRecordStore = openRecordStore(RECORD_STORE_SESSION);
			try {
				sessionRecordStore.deleteRecord(((RMSSession) session).getId());
				clearAppCustomParameters(session);
			} catch (Exception e) {
				Logger.log(e.getMessage(), e);
				throw new SessionCacheException(e.getMessage());
			} finally {
				closeRecordStore(sessionRecordStore);
			}
		} else {
			throw new SessionCacheException(
					"Cannot remove session.");
		}
	}

	/**
	 * Deletes the event record, then the parameters listed on this object. An event loaded by
	 * getEvents or getSessions carries its parameters, so both are removed.
	 */
	void removeEvent(Event event) throws SessionCacheException {
		if (event instanceof RMSEvent) {
			RecordStore eventRecordStore = openRecordStore(RECORD_STORE_EVENT);
			try {
				eventRecordStore.deleteRecord(((RMSEvent) event).getId());
				clearEventCustomParameters(event);
			} catch (Exception e) {
				Logger.log(e.getMessage(), e);
				throw new SessionCacheException(e.getMessage());
			} finally {
				closeRecordStore(eventRecordStore);
			}
		} else {
			throw new SessionCacheException(
					"Cannot remove event.");
		}
	}

	private void removeEventCustomParameter(CustomParameter customParameter)
			throws SessionCacheException {
		removeCustomParameter(customParameter,
				RECORD_STORE_EVENT_CUSTOM_PARAMETERS);
	}

	private void removeAppCustomParameter(CustomParameter customParameter)
			throws SessionCacheException {
		removeCustomParameter(customParameter,
				RECORD_STORE_APPLICATION_CUSTOM_PARAMETERS);
	}

	/**
	 * A parameter that is not an RMSCustomParameter has no record ID and is skipped.
	 */
	private void removeCustomParameter(CustomParameter customParameter,
			String recordStoreName) throws SessionCacheException {
		if (customParameter instanceof RMSCustomParameter) {
			RecordStore recordStore = openRecordStore(recordStoreName);
			try {
				recordStore
						.deleteRecord(((RMSCustomParameter) customParameter)
								.getId());
			} catch (Exception e) {
				Logger.log(e.getMessage(), e);
				throw new SessionCacheException(e.getMessage());
			} finally {
				closeRecordStore(recordStore);
			}
		}
	}

	/**
	 * Expects an ongoing session. Removes that session's events except start and end, leaves other
	 * sessions' events alone, then sets the unsent opt-out flag in the settings store. A settings
	 * failure becomes SessionCacheException.
	 */
	void optOut() throws SessionCacheException {
		Session onGoingSession = getOngoingSession();
		Vector eventsVector = getEvents();
		for (int i = 0; i < eventsVector.size(); i++) {
			Event event = ((Event) eventsVector.elementAt(i));
			if (event.getSessionId().equals(onGoingSession.getSessionId())
					&& event.getType() != EventType.TYPE_SESSION_START
							.getType()
					&& event.getType() != EventType.TYPE_SESSION_END.getType()) {
				removeEvent(event);
			}
		}
		try {
			SettingsCacheRMS.setUnsentOptOutEvent(true);
		} catch (SettingsException e) {
			throw new SessionCacheException(e.getMessage());
		}
	}

	/**
	 * Frees space in one of three ways, chosen in this order: clear the ordinary events of the
	 * oldest non-ongoing session that has enough of them, else delete the oldest non-ongoing
	 * session entirely, else trim the ongoing session. With A at time 100 holding 3 ordinary
	 * events out of 5, B at time 50 with 2 events, and ongoing C, A qualifies but B does not, so
	 * A's ordinary events are cleared.
	 */
	void clearRecordStoreSpace() throws SessionCacheException {
		Vector sessions = getSessions();
		Logger.debug("clearRecordStoreSpace: amount: " + sessions.size());
		if (sessions.size() > 0) {
			Session oldestSessionWithEvents = null;
			Session oldestSession = null;
			Session onGoingSession = null;
			boolean foundOldestSessionWithEvents = false;
			boolean foundOldestSession = false;
			String onGoingSessionId = null;
			// Loaded with events because the last branch reads and trims them.
			onGoingSession = getOngoingSessionWithEvents();
			if (onGoingSession != null) {
				onGoingSessionId = onGoingSession.getSessionId();
			} else {
				onGoingSessionId = MOCK_ONGOINGSESSION_ID;
			}

			for (int i = 0; i < sessions.size(); i++) {
				Session comparedSession = (Session) sessions.elementAt(i);
				if (!onGoingSessionId.equals(comparedSession.getSessionId())) {
					// Try to find oldest SessionWithEvents
					// that is not ongoing
					if (comparedSession.getEvents().size() > 2
							&& getNumberOfEventsForSession(comparedSession) >= 2) {
						if (oldestSessionWithEvents != null) {

							// The comparison is strict, so among equal creation times the first
							// session found stays.
							if (oldestSessionWithEvents.getCreationTime() > comparedSession
									.getCreationTime()) {
								oldestSessionWithEvents = comparedSession;
								foundOldestSessionWithEvents = true;
							}
						} else {
							oldestSessionWithEvents = comparedSession;
							foundOldestSessionWithEvents = true;
						}
					}

					// Try to find oldest Session
					// that is not ongoing
					if (oldestSession != null) {
						if (oldestSession.getCreationTime() > comparedSession
								.getCreationTime()) {
							oldestSession = comparedSession;
							foundOldestSession = true;
						}
					} else {
						oldestSession = comparedSession;
						foundOldestSession = true;
					}
				}
			}

			if (foundOldestSessionWithEvents) {
				Logger.debug("Removing events from oldest session with events: "
						+ oldestSessionWithEvents.getSessionId());
				clearSessionEvents(oldestSessionWithEvents);
			} else if (foundOldestSession) {
				Logger.debug("Removing oldest session: " + oldestSession.getSessionId());
				for (int i = 0; i < oldestSession.getEvents().size(); i++) {
					Logger.debug("  -- Removing:" + ((RMSEvent) oldestSession.getEvents()
							.elementAt(i)).getId());
					// Events are deleted first because removeSession deletes only the session
					// record and its session parameters.
					removeEvent((Event) oldestSession.getEvents().elementAt(i));
				}
				// Never the ongoing session, which the search above skips. It is removed even
				// while no session is ongoing.
				removeSession(oldestSession);
			} else {
				Logger.debug("Removing events from onGoingSession:"
						+ onGoingSession.getEvents().size());
				// Removes the oldest ordinary event while more than one event remains, at most
				// five times. With four events the sizes go 4, 3, 2, so three are removed and one
				// is left. With ten events the cap stops it after five.
				// The reloaded copy still holds the event just removed, hence the - 1.
				for (int i = 0, l = onGoingSession.getEvents().size(); l > 1; i++, l = onGoingSession
						.getEvents().size() - 1) {
					if (i >= 5) {
						// Remove at most 5 events from the session
						break;
					}
					// Reloading before each choice drops the event removed in the previous pass,
					// so getOldestEvent cannot pick it again.
					onGoingSession = getOngoingSessionWithEvents();
					Event oldestEvent = getOldestEvent(onGoingSession);
					removeEvent(oldestEvent);
				}
			}
		}
	}

	/**
	 * Returns an RMSEvent so removeEvent can delete it by record ID. If every event is a start or
	 * end event, the first one is returned.
	 */
	private RMSEvent getOldestEvent(Session session) {
		// Needs at least one event, or elementAt(0) throws. A start or end event in the first place
		// gives way to the first other event. The comparison is strict, so among equal timestamps
		// the earlier element wins.
		RMSEvent oldestEvent = (RMSEvent) session.getEvents().elementAt(0);
		for (int i = 1; i < session.getEvents().size(); i++) {
			RMSEvent comparedEvent = (RMSEvent) session.getEvents()
					.elementAt(i);
			if (comparedEvent.getType() != EventType.TYPE_SESSION_START
					.getType()
					&& comparedEvent.getType() != EventType.TYPE_SESSION_END
							.getType()) {
				// Session start and end events are skipped
				if (comparedEvent.getTimeStamp() < oldestEvent.getTimeStamp()
						|| oldestEvent.getType() == EventType.TYPE_SESSION_START.getType()
						|| oldestEvent.getType() == EventType.TYPE_SESSION_END.getType()) {
					oldestEvent = comparedEvent;
				}
			}
		}
		return oldestEvent;
	}

	/**
	 * Removes every ordinary event, then adds a system event with the memory-full message and
	 * screen under the same session ID, so the trimmed session records the loss. removeEvent
	 * deletes records only and leaves this Vector unchanged, so the index walks every element.
	 */
	void clearSessionEvents(Session session) throws SessionCacheException {
		for (int i = 0; i < session.getEvents().size(); i++) {
			if (((Event) session.getEvents().elementAt(i)).getType() != EventType.TYPE_SESSION_START
					.getType()
					&& ((Event) session.getEvents().elementAt(i)).getType() != EventType.TYPE_SESSION_END
							.getType()) {
				// Session start and end events are kept
				Logger.debug("  -- Removing:" + ((RMSEvent) session.getEvents().elementAt(i)).getId());
				removeEvent((Event) session.getEvents().elementAt(i));
			}
		}
		addEvent(
				new Event(EventType.TYPE_SYSTEM.getType(), Event.MESSAGE_MEMORY_FULL, Event.SCREEN_MEMORY_FULL, null),
				session.getSessionId());
	}

	/**
	 * Counts events other than session start and end, and logs both that count and the full size.
	 */
	private static int getNumberOfEventsForSession(Session session) {
		int events = 0;
		for (int i = 0; i < session.getEvents().size(); i++) {
			if (((Event) session.getEvents().elementAt(i)).getType() != EventType.TYPE_SESSION_START
					.getType()
					&& ((Event) session.getEvents().elementAt(i)).getType() != EventType.TYPE_SESSION_END
							.getType()) {
				events++;
			}
		}
		Logger.debug("Session:" + session.getSessionId() + " has " + session.getEvents().size()
				+ " all events");
		Logger.debug("Session:" + session.getSessionId() + " has " + events
				+ " events");
		return events;
	}

	/**
	 * Deletes each parameter record listed on the event; parameters without a record ID are
	 * skipped in removeCustomParameter.
	 */
	void clearEventCustomParameters(Event event) throws SessionCacheException {
		for (int i = 0; i < event.getCustomParameters().size(); i++) {
			Logger.debug("  -- Removing Custom Param:" + ((CustomParameter) event
					.getCustomParameters().elementAt(i)).getKey());

			removeEventCustomParameter((CustomParameter) event
					.getCustomParameters().elementAt(i));
		}
	}

	/**
	 * Deletes each session parameter record listed on the session, from the session-parameter
	 * store.
	 */
	void clearAppCustomParameters(Session session)
			throws SessionCacheException {
		for (int i = 0; i < session.getCustomParameters().size(); i++) {
			Logger.debug("  -- Removing Custom Param:" + ((CustomParameter) session
					.getCustomParameters().elementAt(i)).getKey());
			removeAppCustomParameter((CustomParameter) session
					.getCustomParameters().elementAt(i));
		}
	}
	
	// Creates the record stores by opening and closing them once.
	static void initialize() throws SessionCacheException {
		// Start time for the duration logged at the end.
		long start = System.currentTimeMillis();
		Logger.log("Initializing record stores");

		// Opening with create set brings each store into existence, so later reads find it even
		// before anything is written.
		RecordStore mockOngoingSessionRecordStore = openRecordStore(MOCK_ONGOINGSESSION_ID);
		RecordStore appCustomParamsRecordStore = openRecordStore(RECORD_STORE_APPLICATION_CUSTOM_PARAMETERS);
		RecordStore eventRecordStore = openRecordStore(RECORD_STORE_EVENT);
		RecordStore eventCustomParamsRecordStore = openRecordStore(RECORD_STORE_EVENT_CUSTOM_PARAMETERS);
		RecordStore ongoingSessionRecordStore = openRecordStore(RECORD_STORE_ONGOING_SESSION);
		RecordStore sessionRecordStore = openRecordStore(RECORD_STORE_SESSION);
		closeRecordStore(mockOngoingSessionRecordStore);
		closeRecordStore(appCustomParamsRecordStore);
		closeRecordStore(eventRecordStore);
		closeRecordStore(eventCustomParamsRecordStore);
		closeRecordStore(ongoingSessionRecordStore);
		closeRecordStore(sessionRecordStore);		

		
		try{
			// A settings failure is only logged, so initialization of the session stores still
			// counts as done.
			SettingsCacheRMS.initialize();
		} catch(SettingsException e){
			Logger.log(e.getMessage(), e);
		}
		Logger.debug("Done creating SessionCache Recordstores in :"
				+ (System.currentTimeMillis() - start) + " millis");
	}
	
	/**
	 * Checks for the event-parameter store alone, which initialize creates together with the
	 * others. Returns false when the suite has no stores at all.
	 */
	boolean isInitialized(){
		String[] recordStores = RecordStore.listRecordStores();		
		if (recordStores != null) {
			for(int i=0; i<recordStores.length; i++){
				if(recordStores[i].equals(RECORD_STORE_EVENT_CUSTOM_PARAMETERS)){
					return true;					
				}
			}
		}
		return false;
	}
}
