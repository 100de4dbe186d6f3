package com.nokia.nac;

/**
 * One configuration value received from the configuration server, with the part of the
 * configuration it belongs to.
 */
class Setting extends NameValue {

    static final int TYPE_CLIENT_CONFIG = 1;
    static final int TYPE_SERVER_CONFIG = 2;
    static final int TYPE_EXPIRATION_DELTA = 3;
    static final int TYPE_OTHER = 4;

    private int type;

    Setting(String name, Object value, int type) {
        super(name, value);
        this.type = type;
    }

    int getType() {
        return type;
    }
}
