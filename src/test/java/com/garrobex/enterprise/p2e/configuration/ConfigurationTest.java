/*
 * Checks how ConfigManagerFactory turns app restrictions into an IConfigManager: base64 blobs are
 * decoded, app lists are parsed and validated, changes are detected, and a restrictions-changed
 * broadcast triggers a reload. setUp fills the restrictions with valid config and crypto blobs.
 * load then overlays extra keys before the factory reads them, and the same Properties object is
 * reused, so each later load in a test keeps the earlier load's keys.
 */
package com.garrobex.enterprise.p2e.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.garrobex.enterprise.p2e.configuration.IConfigManager.ConfigKeys;
import com.garrobex.enterprise.p2e.configuration.exceptions.NotConfiguredException;
import com.garrobex.enterprise.p2e.knox.configuration.KnoxConfigManager;
import com.garrobex.enterprise.p2e.stubs.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * These JSON texts are base64-encoded into the blobs in setUp, and tests compare the decoded
     * strings against them.
     */
    private static final String CONFIG = "{\"gateway\":\"gw.example.invalid\"}";
    private static final String CRYPTO = "{\"cipherSuite\":\"TLS_AES_128_GCM_SHA256\"}";
    /**
     * Per test instance; load writes into it and never removes keys, so overlays pile up within a
     * test.
     */
    private final Properties restrictions = new Properties();

    @Before
    public void setUp() {
        DeviceHost.reset();
        restrictions.put("configBlob", Base64.getEncoder().encodeToString(CONFIG.getBytes()));
        restrictions.put("cryptoBlob", Base64.getEncoder().encodeToString(CRYPTO.getBytes()));
    }

    /** The agent delivers the restrictions plus these key/value pairs; the app loads them. */
    private IConfigManager load(String... keyValues) throws NotConfiguredException {
        // Arguments come as key, value pairs; an odd count makes keyValues[i + 1] run past the end
        // of the array.
        for (int i = 0; i < keyValues.length; i += 2) {
            restrictions.put(keyValues[i], keyValues[i + 1]);
        }
        DeviceHost.setRestrictions(restrictions);
        return ConfigManagerFactory.getConfigManager(DeviceHost.app());
    }

    @Test
    public void restrictionsLoadDecodedThroughFactory() throws Exception {
        // Entries are trimmed around commas, so " a , b,c " reads as a, b and c.
        IConfigManager config = load("allowedAppsEnabled", "true", "allowedApps", " a , b,c ", "disallowedApps", "d");

        assertTrue(config instanceof AppRestrictionConfigManager);
        assertEquals(VpnType.Android, config.getVpnType());
        assertEquals(CONFIG, config.getString(ConfigKeys.CONFIG_JSON));
        assertEquals(CRYPTO, config.getString(ConfigKeys.CRYPTO_JSON));
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), config.getStringSet(ConfigKeys.ALLOWED_APPS));
        assertTrue(config.validateConfig());
        // hasSetting: a package in an enabled list only.
        assertTrue(config.hasSetting("b"));
        // d is only in the disallowed list, and that list is not enabled here.
        assertFalse(config.hasSetting("d"));
    }

    @Test
    public void badBase64BlobIsLeftOut() throws Exception {
        // A bad crypto blob leaves CRYPTO_JSON null and the configuration invalid, but the factory
        // still returns a manager.
        IConfigManager config = load("cryptoBlob", "not*base64");
        assertNull(config.getString(ConfigKeys.CRYPTO_JSON));
        assertFalse(config.validateConfig());

        try {
            // A bad configBlob instead makes the factory throw and leaves currentConfig null.
            load("configBlob", "not*base64");
            fail("a configuration without its configBlob was accepted");
        } catch (NotConfiguredException expected) {
            assertNull(ConfigManagerFactory.currentConfig);
        }
    }

    @Test
    public void enabledButEmptyAppListIsInvalid() throws Exception {
        assertFalse(load("allowedAppsEnabled", "true", "allowedApps", "").validateConfig());
        // This load keeps allowedAppsEnabled=true from the previous line; allowedApps becomes "a",
        // and the newly enabled disallowed list is empty, which makes the configuration invalid.
        assertFalse(load("allowedApps", "a", "disallowedAppsEnabled", "true", "disallowedApps", "").validateConfig());
    }

    @Test
    public void configChangeSeesProxyAndIgnoresUnlistedKey() throws Exception {
        IConfigManager first = load("proxyHost", "proxy1.example.invalid");
        // withUser still carries proxy1 from the load above; only username was added.
        IConfigManager withUser = load("username", "someone");
        assertNotSame(first, withUser);
        // username alone does not count as a change.
        assertFalse(withUser.isConfigChanged(first));
        // The only difference from withUser is the proxy host, and that counts as a change.
        assertTrue(load("proxyHost", "proxy2.example.invalid").isConfigChanged(withUser));
    }

    @Test
    public void restrictionsChangedBroadcastReloadsAsAndroid() throws Exception {
        // A Knox configuration makes the factory return a KnoxConfigManager.
        DeviceHost.configureKnox(restrictions, "example");
        assertTrue(load() instanceof KnoxConfigManager);

        restrictions.put("proxyHost", "proxy2.example.invalid");
        DeviceHost.setRestrictions(restrictions);
        // Clearing the flag first means any reload seen afterwards comes from the broadcast.
        ConfigManagerFactory.setNeedsReload(false);
        DeviceHost.app().sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        DeviceHost.settle();

        IConfigManager reloaded = ConfigManagerFactory.getConfigManager(DeviceHost.app());
        // After the broadcast the manager reports the Android VPN type, and the new host is read
        // under PROXY_MANUAL_HOST_NAME.
        assertEquals(VpnType.Android, reloaded.getVpnType());
        assertEquals("proxy2.example.invalid", reloaded.getString(ConfigKeys.PROXY_MANUAL_HOST_NAME));
    }
}
