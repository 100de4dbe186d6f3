package com.nokia.nac;

/**
 * The user of a session: the client's UUID, the device name and the home MCC/MNC of the SIMs.
 */
class User {

    private String userId;
    private String deviceName;
    private String homeMccMncSim1;

    User(String userId, String deviceName, String homeMccMncSim1) {
        this.userId = userId;
        this.deviceName = deviceName;
        this.homeMccMncSim1 = homeMccMncSim1;
    }

    String getUserId() {
        return userId;
    }

    String getDeviceName() {
        return deviceName;
    }

    String getHomeMccMncSim1() {
        return homeMccMncSim1;
    }
}
