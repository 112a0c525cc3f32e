package com.garrobex.enterprise.p2e.net.exceptions;

import com.garrobex.enterprise.p2e.exceptions.BscpException;

/**
 * Thrown when the VpnService class cannot be found.
 */
public class VpnServiceClassNotFoundException extends BscpException
{
    /**
     * The constructor.
     *
     * @param message Message that is returned by getMessage()
     */
    public VpnServiceClassNotFoundException(String message)
    {
        // The message is handed unchanged to the base exception; no cause is attached.
        super(message);
    }
}
