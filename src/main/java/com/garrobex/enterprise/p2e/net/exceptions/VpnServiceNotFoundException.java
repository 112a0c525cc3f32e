package com.garrobex.enterprise.p2e.net.exceptions;

/**
 * Thrown when the VpnService cannot be found.
 */
public class VpnServiceNotFoundException extends Exception
{
}
