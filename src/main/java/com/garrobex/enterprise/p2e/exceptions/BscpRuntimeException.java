package com.garrobex.enterprise.p2e.exceptions;

/**
 * Base of the unchecked exceptions of the P2E application.
 */
public class BscpRuntimeException extends RuntimeException {

    public BscpRuntimeException(String message) {
        super(message);
    }
}
