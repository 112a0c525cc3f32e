package com.garrobex.enterprise.p2e.net;

/**
 *
 * BSCP VpnService marker interface.
 *
 */
public interface IBscpVpnService {
}
