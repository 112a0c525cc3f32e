package com.garrobex.enterprise.p2e.security.exceptions;

import com.garrobex.enterprise.p2e.exceptions.BscpException;

/**
 * Special subclass of {@link BscpException} that indicates a problem working with an
 * identity cert, key, or BKS keystore.
 *
 */
public class CertKeyException extends BscpException {

    /**
     * Message-only form, for failures that have no underlying exception to pass on.
     */
    public CertKeyException(String message) {
        super(message);
    }

    /**
     * Form that passes the lower-level failure on as the cause.
     */
    public CertKeyException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
