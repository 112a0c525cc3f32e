package com.garrobex.enterprise.p2e.net.exceptions;

/**
 * Thrown when the VpnService needs to be prepared but this fails.
 */
public class VpnServicePrepareException extends Exception
{
}
