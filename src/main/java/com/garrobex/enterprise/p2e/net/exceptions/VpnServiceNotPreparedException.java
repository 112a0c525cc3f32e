package com.garrobex.enterprise.p2e.net.exceptions;

import com.garrobex.enterprise.p2e.exceptions.BscpRuntimeException;

/**
 * Thrown when a VpnService (or extension) action is requested but the
 * Service has not yet been prepared.
 */
public class VpnServiceNotPreparedException extends BscpRuntimeException
{
	/**
	 * The constructor.
	 */
	protected VpnServiceNotPreparedException()
	{
		// Unchecked, so callers need not declare it; only this package and subclasses can
		// construct it.
		super(null);
	}
}
