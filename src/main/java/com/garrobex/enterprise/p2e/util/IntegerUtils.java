package com.garrobex.enterprise.p2e.util;

/**
 * Utility methods for Integers, otherwise not available on the platform.
 *
 */
public class IntegerUtils {

}
