package com.nokia.nac;

/**
 * One configuration value received from the configuration server, with the part of the
 * configuration it belongs to.
 */
class Setting {

    static final int TYPE_CLIENT_CONFIG = 1;
    static final int TYPE_SERVER_CONFIG = 2;
    static final int TYPE_EXPIRATION_DELTA = 3;
    static final int TYPE_OTHER = 4;

    private String name;
    private Object value;
    private int type;

    Setting(String name, Object value, int type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }

    int getType() {
        return type;
    }
}
