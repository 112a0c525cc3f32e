package com.garrobex.enterprise.p2e.net.exceptions;

/**
 * Thrown when a response causes an error.
 */
public class EidResponseException extends EidException
{
}
