package com.garrobex.enterprise.p2e.security;

/**
 * A PEM certificate with its private key data, which keyFormat says how to read.
 */
public class CertKeyPair {
    public final String certData;
    public final String keyData;
    public final PrivateKeyFormat keyFormat;

    public CertKeyPair(String certData, String keyData, PrivateKeyFormat keyFormat) {
        this.certData = certData;
        this.keyData = keyData;
        this.keyFormat = keyFormat;
    }
}
