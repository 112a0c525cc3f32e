package com.garrobex.enterprise.p2e.security.exceptions;

/**
 * Specialized subclass of {@link CertKeyException} that indicates that the code could not find the
 * certificate or private key in the keystore.
 *
 */
public class CertKeyNotFoundException extends CertKeyException {

    /**
     * Message-only form, for a missing entry with no underlying exception.
     */
    public CertKeyNotFoundException(String message) {
        super(message);
    }

    /**
     * Form that keeps the exception that revealed the missing entry.
     */
    public CertKeyNotFoundException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
