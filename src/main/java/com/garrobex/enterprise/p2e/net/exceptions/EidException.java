package com.garrobex.enterprise.p2e.net.exceptions;

import com.garrobex.enterprise.p2e.exceptions.BscpException;

/**
 * Base exception for the Eid exceptions.
 */
public class EidException extends BscpException
{
	/**
	 * Protected, so only this package and subclasses construct it; no message is passed to the
	 * base exception.
	 */
	protected EidException()
	{
		super(null);
	}
}
