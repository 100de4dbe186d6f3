/*
 * Builds the analytics upload payload from a Vector of cached sessions and turns it into UTF-8
 * bytes. The header, common device fields and session custom parameters come from the first
 * session only, while events from every session are flattened into one array. Everything sits
 * under a single envelope key of the returned object. A JSONException or SettingsException is
 * logged, not thrown, and the caller then gets an object without the envelope.
 */
package com.nokia.nac;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

class AnalyticsJSONUtil {

	static JSONObject createJSON(Vector sessions) {
		// A null Vector yields an empty object with no envelope at all.
		if (sessions == null) {
			return new JSONObject();
		}

		JSONObject nacJSONObject = new JSONObject();

		try {
			JSONObject nacJSONContent = new JSONObject();
			JSONObject headerJSONElements = new JSONObject();

			// Only element 0 feeds the header and common fields; later sessions contribute just
			// their events. An empty Vector skips this block, so the envelope holds no header and
			// no common fields.
			if (sessions.size() > 0) {
				Session session = (Session) sessions.elementAt(0);

				//Header elements
				headerJSONElements.add(AnalyticsJSONKeys.APP_REGISTRATION_NAME, session.getApplicationKey());
				headerJSONElements.add(AnalyticsJSONKeys.HARDCODED_APP, "app");

				//Common fields
				JSONObject sessionJSON = new JSONObject();
				sessionJSON.add(AnalyticsJSONKeys.DEVICE_NAME, session.getUser().getDeviceName());
				sessionJSON.add(AnalyticsJSONKeys.USER_ID, session.getUser().getUserId());
				sessionJSON.add(AnalyticsJSONKeys.APP_REGISTRATION_VERSION, session.getApplicationVersion());

				// DeviceUtil.NULL is the literal string "null", so a missing value is dropped
				// rather than sent as text.
				if (!session.getUser().getHomeMccMncSim1().equals(DeviceUtil.NULL)) {
					sessionJSON.add(AnalyticsJSONKeys.HOME_MCC_MNC, session.getUser().getHomeMccMncSim1());
				}

				// isRoaming is true only in country-level or cell-level collecting mode, so the
				// cell MCC/MNC is added only then.
				if (DeviceUtil.isRoaming()) {
					sessionJSON.add(AnalyticsJSONKeys.CELL_MCC_MNC, DeviceUtil.getCellMNCMCC());
				}

				if (!session.getApplicationLanguage().equals(DeviceUtil.NULL)) {
					sessionJSON.add(AnalyticsJSONKeys.APP_REGISTRATION_LANGUAGE, session.getApplicationLanguage());
				}

				sessionJSON.add(AnalyticsJSONKeys.NAC_VERSION, "j2me " + Analytics.ANALYTICS_VERSION);

				// The IMEI is sent only as a hash, and only when the user is not anonymous and the
				// device exposes an IMEI.
				if (!SettingsCacheRMS.isAnonymous() && DeviceUtil.getIMEI() != null) {
					sessionJSON.add(AnalyticsJSONKeys.USER_IMEI, DeviceUtil.getHashedIMEI());
				}

				sessionJSON.add(AnalyticsJSONKeys.PLATFORM_NAME, "S40");

				String platformVersion = DeviceUtil.getFirmwareVersion();
				if (platformVersion != null) {
					sessionJSON.add(AnalyticsJSONKeys.PLATFORM_VERSION, platformVersion);
				}

				// Cell id and LAC are added only when cell-level collecting and anonymous mode are
				// both set; either value is skipped on its own if absent.
				if (SettingsCacheRMS.getCollectingLocation() == LocationCollectingMode.CELL_LEVEL.getMode() && SettingsCacheRMS.isAnonymous()) {
					String cellid = DeviceUtil.getCellID();
					String lac = DeviceUtil.getLAC();
					if (cellid != null) {
						sessionJSON.add(AnalyticsJSONKeys.CELL_ID, cellid);
					}
					if (lac != null) {
						sessionJSON.add(AnalyticsJSONKeys.LAC, lac);
					}
				}

				nacJSONContent.add(AnalyticsJSONKeys.COMMON_FIELDS, sessionJSON);
				nacJSONContent.add(AnalyticsJSONKeys.HEADER, headerJSONElements);

				//Custom session parameters:
				JSONObject customSessionParametersJSON = new JSONObject();
				for (int l = 0; l < session.getCustomParameters().size(); l++) {
					CustomParameter customParameter = (CustomParameter) session.getCustomParameters().elementAt(l);
					customSessionParametersJSON.add(customParameter.getKey(), customParameter.getValue());
				}
				// An empty custom parameter object is left out rather than sent as {}.
				if (customSessionParametersJSON.length() > 0) {
					nacJSONContent.add(AnalyticsJSONKeys.CUSTOM_APPLICATION_PARAMETERS, customSessionParametersJSON);
				}
			}

			//Events
			JSONArray nacJSONArray = new JSONArray();
			// Events keep their order: all events of session 0, then all of session 1, and so on.
			for (int i = 0; i < sessions.size(); i++) {
				Session session = (Session) sessions.elementAt(i);
				Vector events = session.getEvents();

				for (int j = 0; j < events.size(); j++) {
					Event event = ((Event) events.elementAt(j));
					JSONObject eventJSON = new JSONObject();
					eventJSON.add(AnalyticsJSONKeys.EVENT_TIMESTAMP, new Long(event.getTimeStamp()));
					eventJSON.add(AnalyticsJSONKeys.EVENT_TIMEZONE, new Long(event.getTimeZone()));
					// Concatenating with "" sends a null screen, type, name or session id as the
					// text "null".
					eventJSON.add(AnalyticsJSONKeys.EVENT_SCREEN, "" + event.getScreen());
					eventJSON.add(AnalyticsJSONKeys.EVENT_TYPE, "" + event.getType());
					eventJSON.add(AnalyticsJSONKeys.EVENT_NAME, "" + event.getName());
					eventJSON.add(AnalyticsJSONKeys.EVENT_SESSIONID, "" + event.getSessionId());

					nacJSONArray.put(eventJSON);

					//Custom event parameters
					JSONObject customEventParametersJSON = new JSONObject();
					for (int l = 0; l < event.getCustomParameters().size(); l++) {
						CustomParameter customParameter = (CustomParameter) event.getCustomParameters().elementAt(l);
						customEventParametersJSON.add(customParameter.getKey(), customParameter.getValue());
					}
					if (customEventParametersJSON.length() > 0) {
						eventJSON.add(AnalyticsJSONKeys.CUSTOM_APPLICATION_PARAMETERS, customEventParametersJSON);
					}
				}
			}

			if (nacJSONArray.length() > 0) {
				nacJSONContent.add(AnalyticsJSONKeys.EVENT_INFORMATION, nacJSONArray);
			}

			// Attached last, so any exception thrown earlier in the try leaves the returned object
			// empty.
			nacJSONObject.put(AnalyticsJSONKeys.ENVELOPE, nacJSONContent);

		} catch (JSONException e) {
			Logger.log(e.getMessage(), e);
		} catch (SettingsException e) {
			Logger.log(e.getMessage(), e);
		}
		return nacJSONObject;
	}

	static byte[] toByteArray(JSONObject jsonObject) {
		// UTF-8, whatever the platform default encoding.
		try {
			return jsonObject.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			throw new RuntimeException(e.getMessage());
		}
	}

}
