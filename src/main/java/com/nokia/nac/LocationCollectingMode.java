package com.nokia.nac;

/**
 * Represents the Location collecting modes. Possible values are {@link LocationCollectingMode}.OFF,
 * {@link LocationCollectingMode}.COUNTRY_LEVEL or {@link LocationCollectingMode}.CELL_LEVEL
 */
public class LocationCollectingMode {

    /**
     * The private constructor means only these three instances exist. The stored codes are 0, 1
     * and 2.
     */
    public static final LocationCollectingMode OFF = new LocationCollectingMode(0);

    public static final LocationCollectingMode COUNTRY_LEVEL = new LocationCollectingMode(1);

    public static final LocationCollectingMode CELL_LEVEL = new LocationCollectingMode(2);

    private int mode;

    private LocationCollectingMode(int mode) {
        this.mode = mode;
    }

    /**
     * Settings store and compare the mode as this int, not the instance.
     */
    int getMode() {
        return mode;
    }
}
