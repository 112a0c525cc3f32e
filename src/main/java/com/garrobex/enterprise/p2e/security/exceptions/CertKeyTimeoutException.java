package com.garrobex.enterprise.p2e.security.exceptions;

/**
 * Specialized subclass of {@link CertKeyException} that indicates that the certificate retrieval
 * process took too long.
 *
 */
public class CertKeyTimeoutException extends CertKeyException {

    /**
     * Protected, so only subclasses or this package create it; the message is null.
     */
    protected CertKeyTimeoutException() {
        super(null);
    }

}
