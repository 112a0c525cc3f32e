package com.garrobex.enterprise.p2e.configuration.exceptions;

import com.garrobex.enterprise.p2e.exceptions.BscpException;

/**
 * Base of the configuration failures: the receivers catch this while getConfigManager throws a
 * subclass.
 */
public class ConfigurationException extends BscpException {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
