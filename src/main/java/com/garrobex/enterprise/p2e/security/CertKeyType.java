package com.garrobex.enterprise.p2e.security;

/**
 * The certificates and keys the client uses. The integer value travels in intents.
 */
public enum CertKeyType {
    BES_CLIENT_IDENTITY(0),
    ROUTER_IDENTITY(1),
    CIRRUS_IDENTITY(2);

    public final int value;

    CertKeyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the type with the given value, or null when none has it.
     */
    public static CertKeyType fromValue(int value) {
        for (CertKeyType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
