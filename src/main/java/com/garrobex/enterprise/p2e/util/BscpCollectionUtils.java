package com.garrobex.enterprise.p2e.util;

/**
 * Collection utility methods, otherwise not available on the platform.
 *
 */
public class BscpCollectionUtils {

}
