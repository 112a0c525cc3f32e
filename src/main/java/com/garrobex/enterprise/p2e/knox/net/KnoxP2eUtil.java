/*
 * Declares a class that has no fields or methods.
 */
package com.garrobex.enterprise.p2e.knox.net;

public class KnoxP2eUtil {
}
