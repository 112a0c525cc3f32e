/*
 * Lists three key-reading formats; the constants carry no fields or behavior.
 */
package com.garrobex.enterprise.p2e.security;

/**
 * How a CertKeyPair's key data is to be read: an Android KeyChain alias, Knox key material, or a
 * Knox keystore alias.
 */
public enum PrivateKeyFormat {
    ANDROID,
    KNOX,
    KNOX_KEYSTORE
}
