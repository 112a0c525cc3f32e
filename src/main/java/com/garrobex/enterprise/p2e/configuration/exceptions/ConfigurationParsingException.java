package com.garrobex.enterprise.p2e.configuration.exceptions;

/**
 * The configuration could not be read.
 */
public class ConfigurationParsingException extends ConfigurationException {

    public ConfigurationParsingException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
