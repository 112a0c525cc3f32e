package com.garrobex.enterprise.p2e.security.exceptions;

/**
 * Specialized subclass of {@link CertKeyException} that indicates that the logged-in UID does not
 * have permission to access the certificate or private key in the keystore.
 *
 */
public class CertKeyPermissionException extends CertKeyException {

    /**
     * The only constructor: a cause is always passed alongside the message.
     */
    public CertKeyPermissionException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
