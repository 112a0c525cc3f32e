/*
 * Empty class with no members or behavior.
 */
package com.garrobex.enterprise.p2e;

public class bscp {

}
