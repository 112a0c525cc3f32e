package com.garrobex.enterprise.p2e.configuration;

/**
 * The kind of VPN service a configuration runs on.
 */
public enum VpnType {
    Unknown,
    Android,
    Knox
}
