/*
 * Settings are read by ConfigKeys through typed getters. LifecycleImpl loads an instance and
 * connects only after validateConfig passes. It compares a fresh copy with the running one through
 * isConfigChanged, and asks hasSetting about added packages.
 */
package com.garrobex.enterprise.p2e.configuration;

import android.content.Context;

import com.garrobex.enterprise.p2e.security.CertKeyManager;

import java.util.List;
import java.util.Set;

/**
 * Read access to the managed configuration.
 */
public interface IConfigManager {

    /**
     * The configuration settings; AbstractConfigManager maps each to its external name.
     */
    enum ConfigKeys {
        USERNAME,
        IDENTITY,
        TURN_SERVER_HOST,
        TURN_SERVER_PORT,
        STUN_SERVER_HOST,
        STUN_SERVER_PORT,
        CIRRUS_HOST,
        BCP_HOST,
        BCP_PORT,
        TENANT,
        BCP_CIPHER_SUITE,
        BCP_AUTHZ_TYPE,
        BCP_SERVER_THUMBPRINT,
        PERIMETER,
        BCP_ORIGIN,
        TUNNEL_CIPHER_SUITE,
        TUNNEL_AUTHZ_TYPE,
        TUNNEL_SERVER_THUMBPRINT,
        DTLS_CERT_ALIAS,
        CIRRUS_ALIAS,
        /**
         * LifecycleImpl reads this as the profile name of each connect attempt.
         */
        PROFILE_NAME,
        USE_ANDROID_KEYSTORE,
        PRIVATE_KEY_FILE,
        CLIENT_CERT_FILE,
        TRUSTS_FILE,
        CONFIG_JSON,
        CRYPTO_JSON,
        SCHEMAVER,
        BESIDENTITY_CERT,
        BESIDENTITY_KEY,
        CIRRUS_CERT,
        CIRRUS_KEY,
        TRUSTS,
        EMA_AUTOSELECTS_KEY_ALIAS,
        ALLOWED_APPS_ENABLED,
        ALLOWED_APPS,
        DISALLOWED_APPS_ENABLED,
        DISALLOWED_APPS,
        PROXY_MANUAL_HOST_NAME,
        PROXY_MANUAL_PORT,
        PROXY_PAC_URL
    }

    void registerChangeReceiver(Context context);

    String getString(ConfigKeys key);

    /**
     * Selects the VPN service class that LifecycleImpl binds to.
     */
    VpnType getVpnType();

    Boolean getBoolean(ConfigKeys key);

    CertKeyManager getCertKeyManager(Context context);

    /**
     * When this is false, LifecycleImpl starts no attempt.
     */
    boolean validateConfig();

    List getTrusts();

    Set getStringSet(ConfigKeys key);

    boolean isConfigAvailable();

    /**
     * LifecycleImpl passes the configuration the running tunnel connected with and reconnects on
     * true.
     */
    boolean isConfigChanged(IConfigManager other);

    /**
     * For an added package, true makes a running tunnel reconnect.
     */
    boolean hasSetting(String appPackage);
}
