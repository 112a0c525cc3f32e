package com.garrobex.enterprise.p2e.security.exceptions;

/**
 * Special subclass of {@link CertKeyException} that indicates that the BSCP keystore is locked, and
 * so identities cannot be used at this time.
 *
 */
public class KeyStoreLockedException extends CertKeyException {

    /**
     * The only constructor; it takes both a message and a cause.
     */
    public KeyStoreLockedException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
