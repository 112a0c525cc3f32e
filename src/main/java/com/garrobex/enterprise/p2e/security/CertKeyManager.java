/*
 * Looks up certificates, keys and aliases by CertKeyType. Lookups throw CertKeyException on
 * failure, while hasKeyAccess returns a result instead.
 */
package com.garrobex.enterprise.p2e.security;

import com.garrobex.enterprise.p2e.security.exceptions.CertKeyException;

import java.security.PrivateKey;

/**
 * Access to the client's certificates and keys and to the trusted certificates.
 */
public interface CertKeyManager {

    String getCertKeyAlias(CertKeyType type);

    CertKeyPair getCertKeyPair(CertKeyType type) throws CertKeyException;

    String getPerimeter() throws CertKeyException;

    PrivateKey getPrivateKey(CertKeyType type) throws CertKeyException;

    /**
     * Returns RETRY rather than throwing when the check could not be decided.
     */
    CertKeyPermissionResult hasKeyAccess(CertKeyType type);

    void loadTrustStore() throws CertKeyException;

    void storeKeyPermission(String alias, boolean permission);
}
