/*
 * Reads device, SIM, network and battery data from MIDP and platform system properties. Most
 * getters try a primary property first and then the sim1 and sim2 variants. Some return the string
 * NULL when nothing is found, while others return Java null, so callers check for each
 * accordingly. Roaming status and cell MCC/MNC are read only in country-level or cell-level
 * collecting mode from SettingsCacheRMS, and a settings failure is logged and treated as false or
 * null.
 */
package com.nokia.nac;

import java.util.TimeZone;
import java.util.Vector;

class DeviceUtil {
	/**
	 * Sentinel returned by getSMSC, getUserMCCMNC and getMultiSimMCCMNC when no property is found.
	 * Callers compare it with equals.
	 */
	static final String NULL = "null";
	private static final String ROAMING = "roaming";

	static String getDeviceName() {
		return getNameOnly(System.getProperty("microedition.platform"));
	}

	static String getFirmwareVersion() {
		return getFirmwareOnly(System.getProperty("microedition.platform"));
	}

	/**
	 * Splits the platform string at its first slash. For example, "X/1.0" gives the name "X", and
	 * getFirmwareOnly gives "1.0". With no slash, or a slash at index 0, both methods return the
	 * whole string. The property must be non-null.
	 */
	private static String getNameOnly(String name) {
		Logger.debug("Device info: " + name);

		if (name.indexOf("/") > 0) {
			return new String(name.substring(0, name.indexOf("/")));
		}

		return name;
	}

	private static String getFirmwareOnly(String name) {
		if (name.indexOf("/") > 0) {
			return new String(name.substring(name.indexOf("/") + 1));
		}

		return name;
	}

	static String getSMSC() {
		String smsc;

		// Tries the generic SMSC property first, then SIM 1, then SIM 2.
		smsc = System.getProperty("wireless.messaging.sms.smsc");

		if (smsc == null) {
			smsc = System.getProperty("com.nokia.multisim.smsc.sim1");
		}

		if (smsc == null) {
			smsc = System.getProperty("com.nokia.multisim.smsc.sim2");
		}

		Logger.debug("SMSC: " + smsc);

		if (smsc == null) {
			return NULL;
		}

		return smsc;
	}

	static String getUserMCCMNC() {
		String mccmnc;

		mccmnc = System.getProperty("com.nokia.mid.mnc");

		if (mccmnc == null) {
			mccmnc = System.getProperty("com.nokia.multisim.mnc.sim1");
		}

		if (mccmnc == null) {
			mccmnc = System.getProperty("com.nokia.multisim.mnc.sim2");
		}

		Logger.debug("MNCMCC:" + mccmnc);

		if (mccmnc == null) {
			return NULL;
		}

		return mccmnc;
	}

	/**
	 * Joins at most two entries with a comma, for example "24405,24491"; any third entry is
	 * ignored.
	 */
	static String getMultiSimMCCMNC() {
		Vector mccmncVector = getMCCMNCList();

		if (mccmncVector.size() > 0) {
			if (mccmncVector.size() == 1) {
				return (String) mccmncVector.elementAt(0);
			} else {
				return mccmncVector.elementAt(0) + "," + mccmncVector.elementAt(1);
			}
		} else {
			return NULL;
		}
	}

	private static Vector getMCCMNCList() {
		String mncmcc;
		Vector mncmccVector = new Vector();

		mncmcc = System.getProperty("com.nokia.mid.mnc");
		if (mncmcc != null) {
			mncmccVector.addElement(mncmcc);
		}

		String mncmccSim1 = System.getProperty("com.nokia.multisim.mnc.sim1");

		// SIM entries are compared only against the primary value, so a SIM value equal to it is
		// not listed twice.
		if ((mncmccSim1 != null) && (!mncmccSim1.equals(mncmcc))) {
			mncmccVector.addElement(mncmccSim1);
		}

		String mncmccSim2 = System.getProperty("com.nokia.multisim.mnc.sim2");

		if ((mncmccSim2 != null) && (!mncmccSim2.equals(mncmcc))) {
			mncmccVector.addElement(mncmccSim2);
		}

		return mncmccVector;
	}

	static boolean isRoaming() {
		Logger.debug("Verifying user roaming status...");
		try {
			if ((SettingsCacheRMS.getCollectingLocation() == LocationCollectingMode.COUNTRY_LEVEL.getMode())
				|| (SettingsCacheRMS.getCollectingLocation() == LocationCollectingMode.CELL_LEVEL.getMode())) {
				String roaming = System.getProperty("com.nokia.mid.networkstatus");
				// Checks the primary status, then SIM 1, then SIM 2, stopping at the first one
				// that reads "roaming". The result is true only if the last value read equals that
				// word.
				if ((roaming == null) || (!roaming.equals(ROAMING))) {
					roaming = System.getProperty("com.nokia.multisim.networkstatus.sim1");
					if ((roaming == null) || (!roaming.equals(ROAMING))) {
						roaming = System.getProperty("com.nokia.multisim.networkstatus.sim2");
					}
				}

				if (roaming == null) {
					return false;
				} else {
					return roaming.equals(ROAMING);
				}
			} else {
				return false;
			}
		} catch (SettingsException e) {
			Logger.log(e.getMessage(), e);
			return false;
		}
	}

	static String getCellMNCMCC() {
		Logger.debug("Getting cell id information...");

		try {
			if ((SettingsCacheRMS.getCollectingLocation() == LocationCollectingMode.COUNTRY_LEVEL.getMode())
				|| (SettingsCacheRMS.getCollectingLocation() == LocationCollectingMode.CELL_LEVEL.getMode())) {
				String cellMccMnc = null;

				// On multi-SIM devices SIM 1 wins; SIM 2 is read only if SIM 1 gave nothing and a
				// SIM 2 MNC exists. The same order is used by getLAC and getCellID.
				if (isMultiSim()) {
					cellMccMnc = System.getProperty("com.nokia.multisim.networkID.sim1");

					if ((cellMccMnc == null) && (twoSimsInserted())) {
						cellMccMnc = System.getProperty("com.nokia.multisim.networkID.sim2");
					}
				} else {
					cellMccMnc = System.getProperty("com.nokia.mid.networkID");
				}

				Logger.debug("Cell MCCMNC: " + cellMccMnc);

				return cellMccMnc;
			} else {
				return null;
			}
		} catch (SettingsException e) {
			Logger.log(e.getMessage(), e);
			return null;
		}
	}

	static int getTimezone() {
		// The raw offset in milliseconds is divided by 36000, giving hundredths of an hour. For
		// example, +2 h is 7200000 / 36000 = 200. Daylight saving is not included.
		return (TimeZone.getDefault().getRawOffset()) / 36000;
	}

	static String getDeviceLanguage() {
		return System.getProperty("microedition.locale");
	}

	/**
	 * International Mobile Station Equipment Indentity
	 */
	static String getIMEI() {
		return System.getProperty("com.nokia.mid.imei");
	}

	/**
	 * Returns a SHA-1 hash of the IMEI, or null when the device exposes none.
	 */
	static String getHashedIMEI() {
		String imei = DeviceUtil.getIMEI();

		if (imei != null) {
			Logger.debug("IMEI: " + imei);
			return HashUtil.getSHA1(imei);

		}
		return null;
	}

	static String getServiceProvider() {
		String serviceProviderName;

		serviceProviderName = System.getProperty("com.nokia.mid.spn");

		// An empty provider name is treated the same as a missing one and triggers the next
		// fallback.
		if ((serviceProviderName == null) || (serviceProviderName.equals(""))) {
			serviceProviderName = System.getProperty("com.nokia.multisim.spn.sim1");
			if ((serviceProviderName == null) || (serviceProviderName.equals(""))) {
				serviceProviderName = System.getProperty("com.nokia.multisim.spn.sim2");
			}
		}
		Logger.debug("Service Provider Name: " + serviceProviderName);

		if ((serviceProviderName == null) || (serviceProviderName.equals(""))) {
			return null;
		} else {
			return serviceProviderName;
		}
	}

	static boolean isBatteryLevelOK() {
		// At least 10%
		String batteryLevel = System.getProperty("com.nokia.mid.batterylevel");

		// Parses the digits before '%'. For example, "55%" gives 55, which is OK, while 9 returns
		// false. A missing value, or one without a '%' after index 0, counts as OK.
		if ((batteryLevel != null) && (batteryLevel.indexOf("%") > 0)) {
			int level = Integer.parseInt(batteryLevel.substring(0, batteryLevel.indexOf("%")));
			Logger.debug("Battery Level: " + level);

			if (level < 10) {
				return false;
			} else {
				return true;
			}
		} else {
			Logger.debug("Battery Level: N/A");
			return true;
		}
	}

	static String getRadioType() {
		String radioType = System.getProperty("com.nokia.midp.impl.isa.network.databearer");
		Logger.debug("Radio Type: " + radioType);

		return radioType;
	}

	static String getLAC() {
		Logger.debug("Getting LAC information...");

		String lac = null;

		if (isMultiSim()) {
			lac = System.getProperty("com.nokia.multisim.lac.sim1");

			if ((lac == null) && (twoSimsInserted())) {
				lac = System.getProperty("com.nokia.multisim.lac.sim2");
			}
		} else {
			lac = System.getProperty("com.nokia.mid.lac");
		}

		Logger.debug("LAC: " + lac);

		return lac;
	}

	static String getCellID() {
		Logger.debug("Getting CELL ID information...");

		String cellId = null;

		if (isMultiSim()) {
			cellId = System.getProperty("com.nokia.multisim.cellid.sim1");

			if ((cellId == null) && (twoSimsInserted())) {
				cellId = System.getProperty("com.nokia.multisim.cellid.sim2");
			}
		} else {
			cellId = System.getProperty("com.nokia.mid.cellid");
		}

		Logger.debug("Cell ID: " + cellId);

		return cellId;
	}

	/**
	 * A device counts as multi-SIM when either SIM-specific MNC property exists.
	 */
	private static boolean isMultiSim() {
		String mnc1 = System.getProperty("com.nokia.multisim.mnc.sim1");
		String mnc2 = System.getProperty("com.nokia.multisim.mnc.sim2");

		if ((mnc1 == null) && (mnc2 == null)) {
			return false;
		}

		return true;
	}

	/**
	 * Only the SIM 2 MNC property is checked to decide that a second SIM is present.
	 */
	private static boolean twoSimsInserted() {
		String mnc2 = System.getProperty("com.nokia.multisim.mnc.sim2");

		if (mnc2 != null) {
			return true;
		}

		return false;
	}
}
