package com.garrobex.enterprise.p2e.net.exceptions;

/**
 * Thrown when an error occurs in a Rest Request when creating a connection.
 */
public class EidConnectionException extends EidException
{
}
