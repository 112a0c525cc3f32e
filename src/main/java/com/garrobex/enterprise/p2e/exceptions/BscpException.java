package com.garrobex.enterprise.p2e.exceptions;

/**
 * Base of the checked exceptions of the P2E application.
 */
public class BscpException extends Exception {

    public BscpException(String message) {
        super(message);
    }

    public BscpException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
