package com.garrobex.enterprise.p2e.security;

/**
 * Outcome of a key access check: RETRY when a passing problem kept it from being decided.
 */
public enum CertKeyPermissionResult {
    GRANTED,
    DENIED,
    RETRY
}
