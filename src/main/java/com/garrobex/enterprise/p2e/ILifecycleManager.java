package com.garrobex.enterprise.p2e;

/**
 * Lifecycle manager interface
 */
public interface ILifecycleManager {

}
