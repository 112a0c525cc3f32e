package com.garrobex.enterprise.p2e;

/**
 * Describes the source of the Private Key:
 * <PRE>
 *          1) Android keystore alias
 *          2) Knox keystore alias
 *          3) PEM file
 * </PRE>
 */
public final class PrivateKeyType {

    public static final PrivateKeyType ANDROID = new PrivateKeyType("alias_android");
    public static final PrivateKeyType KNOX = new PrivateKeyType("alias_knox");
    public static final PrivateKeyType PEM = new PrivateKeyType("pem");
    public static final PrivateKeyType UNKNOWN = new PrivateKeyType("unknown");
    public final String value;
    @SuppressWarnings("FieldCanBeLocal")
    public final int ordinal;
    /**
     * Shared counter. Each new instance takes the next ordinal, so the constants above get 0, 1,
     * 2 and 3 in declaration order, and any later instances continue from 4.
     */
    public static int nextOrdinal = 0;

    public PrivateKeyType(final String displayNameParam) {
        this.value = displayNameParam;
        this.ordinal = nextOrdinal++;
    }

    @Override
    public String toString() {
        // Returns the stored string, for example "pem" for PEM.
        return value;
    }
}
