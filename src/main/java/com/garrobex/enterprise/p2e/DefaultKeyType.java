package com.garrobex.enterprise.p2e;

import com.garrobex.enterprise.p2e.security.CertKeyType;

/**
 * The key type an alias prompt is raised for when the caller names none: the client identity.
 */
public final class DefaultKeyType {
    public static final DefaultKeyType INSTANCE = new DefaultKeyType();

    public final CertKeyType value = CertKeyType.BES_CLIENT_IDENTITY;
}
