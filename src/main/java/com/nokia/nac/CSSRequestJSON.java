/*
 * Builds the configuration request URL by appending device, SIM and application details as query
 * parameters. It then parses the server's JSON reply into a Vector of Setting objects. Each
 * setting is tagged as client config, server config, expiration or other, depending on the reply
 * section it came from.
 */
package com.nokia.nac;

import java.util.Vector;

class CSSRequestJSON {
	/**
	 * JSON Server Response keys
	 */
	private static final String EXPIRATION = "expiration";
	private static final String SERVER = "server";

	private static final String STORAGE = "storage";
	private static final String LOGGING = "logging";
	private static final String ERROR = "error";

	private static final String URI = "uri";
	private static final String FREQUENCY_CAPPING = "frequencyCapping";
	private static final String TYPE = "type";
	private static final String MIN_SENDING_INTERVAL = "minSendingInterval";
	private static final String VERSION = "version";
	/**
	 * Fixed values sent unencoded on every request.
	 */
	private static final String PLATFORM_TYPE = "S40";
	private static final String PROTOCOL_VERSION = "2";

	/**
	 * These keys also serve as the names of the Settings built in parseJSON.
	 */
	static final String MAX_CACHE_SIZE = "maxCacheSize";
	static final String MIN_BUNDLE_SIZE = "minBundleSize";
	static final String DISABLE_LOCATION = "disableLocation";
	static final String ALWAYS_ANONYMOUS = "alwaysAnonymous";
	static final String LAST_USED_SERVER = "last_server";
	static final String EXPIRATION_DELTA = "expirationDelta";
	static final String DATE_SAVED = "date_saved";

	/**
	 * Every parameter is appended with a leading "&", so url must already carry a query string.
	 * Values read from the device are URL-encoded; the space in the NAC version is written as %20
	 * by hand.
	 */
	public static String getRequest(final String url) {
		final StringBuffer req = new StringBuffer(url);

		final String mccmnc = DeviceUtil.getUserMCCMNC();
		// Only values longer than three characters are split: the first three characters go to mcc
		// and the rest to mnc. For example, "24405" gives mcc=244 and mnc=05.
		if ((mccmnc != null) && !mccmnc.equals(DeviceUtil.NULL) && (mccmnc.length() > 3)) {
			req.append("&mcc=").append(mccmnc.substring(0, 3));
			req.append("&mnc=").append(mccmnc.substring(3));
		}

		// getSMSC returns the string "null" when no property exists, so that text is sent rather
		// than the parameter being left out.
		req.append("&smsc=").append(UrlEncoder.encode(DeviceUtil.getSMSC()));
		req.append("&device=").append(UrlEncoder.encode(DeviceUtil.getDeviceName()));
		req.append("&appType=").append(UrlEncoder.encode(FileUtil.getAppType(Analytics.ANALYTICS_APP_TYPE)));
		req.append("&nacVersion=").append("j2me%20").append(Analytics.ANALYTICS_VERSION);
		req.append("&platformVersion=").append(UrlEncoder.encode(DeviceUtil.getFirmwareVersion()));
		req.append("&platformType=").append(PLATFORM_TYPE);
		req.append("&protocolVersion=").append(PROTOCOL_VERSION);

		try {
			// Java evaluates the first append before getApplicationInfo, so on a SettingsException
			// the "&appName=" key is still present, with an empty value. The same holds for
			// appVersion below. Neither value is URL-encoded.
			req.append("&appName=").append(SettingsCacheRMS.getApplicationInfo(SettingsCacheRMS.APP_KEY));
		} catch (SettingsException e) {
			Logger.log("Failed to get app key", e);
		}

		try {
			req.append("&appVersion=").append(SettingsCacheRMS.getApplicationInfo(SettingsCacheRMS.APP_VERSION));
		} catch (SettingsException e) {
			Logger.log("Failed to get app version", e);
		}

		Logger.log("CDB REQUEST: " + req.toString());

		return req.toString();
	}

	/**
	 * Returns an empty Vector when the response has no top-level object or carries an error
	 * object. Otherwise it adds settings only for the sections that are present: logging, storage
	 * and server.
	 */
	public static Vector parseJSON(final String response) {
		final Vector params = new Vector();

		Logger.debug("HTTP RESPONSE: " + response);

		final JSONResult result = JSONParser.parse(response);
		final JSONObject obj = (JSONObject) result.getValue();

		if (obj != null) {
			final JSONObject error = (JSONObject) obj.get(ERROR);
			if (error != null) {
				Logger.log("Received error response: " + error.getAsString("code") + ", " + error.getAsString("message"));
			} else {
				final JSONObject logging = (JSONObject) obj.get(LOGGING);
				if (logging != null) {
					params.addElement(new Setting(DISABLE_LOCATION, logging.getAsString(DISABLE_LOCATION), Setting.TYPE_CLIENT_CONFIG));
					params.addElement(new Setting(ALWAYS_ANONYMOUS, logging.getAsString(ALWAYS_ANONYMOUS), Setting.TYPE_CLIENT_CONFIG));
					params.addElement(new Setting(FREQUENCY_CAPPING, logging.getAsString(FREQUENCY_CAPPING), Setting.TYPE_CLIENT_CONFIG));
					params.addElement(new Setting(TYPE, logging.getAsString(TYPE), Setting.TYPE_CLIENT_CONFIG));
				}
				final JSONObject storage = (JSONObject) obj.get(STORAGE);
				if (storage != null) {
					params.addElement(new Setting(MIN_BUNDLE_SIZE, storage.getAsString(MIN_BUNDLE_SIZE), Setting.TYPE_CLIENT_CONFIG));
					params.addElement(new Setting(MIN_SENDING_INTERVAL, storage.getAsString(MIN_SENDING_INTERVAL), Setting.TYPE_CLIENT_CONFIG));
					params.addElement(new Setting(MAX_CACHE_SIZE, storage.getAsString(MAX_CACHE_SIZE), Setting.TYPE_CLIENT_CONFIG));
				}
				final JSONObject server = (JSONObject) obj.get(SERVER);
				if (server != null) {
					params.addElement(new Setting(VERSION, server.getAsString(VERSION), Setting.TYPE_SERVER_CONFIG));
					// The server's "expiration" value is stored under the name expirationDelta.
					// DATE_SAVED records the local time of parsing in milliseconds, with the same
					// type.
					params.addElement(new Setting(EXPIRATION_DELTA, server.getAsString(EXPIRATION), Setting.TYPE_EXPIRATION_DELTA));
					params.addElement(new Setting(DATE_SAVED, String.valueOf(System.currentTimeMillis()), Setting.TYPE_EXPIRATION_DELTA));
					// The last-used server is recorded only when a non-empty uri came back.
					if (!JSONUtil.isEmpty(server.getAsString(URI))) {
						params.addElement(new Setting(LAST_USED_SERVER, server.getAsString(URI), Setting.TYPE_OTHER));
					}
				}
			}
		}
		return params;
	}
}
