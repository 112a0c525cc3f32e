/*
 * LifecycleImpl.loadConfig catches this, returns null and sets the status message to "Not
 * configured".
 */
package com.garrobex.enterprise.p2e.configuration.exceptions;

/**
 * The application has no usable configuration.
 */
public class NotConfiguredException extends ConfigurationException {

    public NotConfiguredException(String message) {
        super(message);
    }

    public NotConfiguredException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
