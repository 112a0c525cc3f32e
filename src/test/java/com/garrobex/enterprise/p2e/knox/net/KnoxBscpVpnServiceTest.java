/*
 * Starts the lifecycle on a Knox configuration, then checks that the tunnel reaches kRunning and
 * that the engine's start request carries the identity key from the configuration, typed KNOX. It
 * also checks that the allowed-apps setting, although enabled in the restrictions, is not applied
 * to the VPN builder. The start request is looked up by the tunnel manager's native pointer.
 */
package com.garrobex.enterprise.p2e.knox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.PrivateKeyType;
import com.garrobex.enterprise.p2e.net.TunnelState;
import com.garrobex.enterprise.p2e.stubs.DeviceHost;
import com.garrobex.enterprise.p2e.stubs.ShadowBscpJNI;
import com.garrobex.enterprise.p2e.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class KnoxBscpVpnServiceTest {

    @Test
    public void knoxConfigurationConnectsWithItsOwnKeysAndNoPerAppRules() throws Exception {
        DeviceHost.reset();
        Properties config = DeviceHost.loadProperties("example/managed-config.properties");
        config.setProperty("allowedAppsEnabled", "true");
        config.setProperty("allowedApps", "com.example.mail");
        KnoxBscpVpnService service = DeviceHost.configureKnox(config, "example");

        // No key is in the device's credential store and no alias is asked for: Knox grants every
        // key type and the keys come with the configuration.
        LifecycleManager.getLifecycleImpl().startLifecycle();
        DeviceHost.settle();

        assertEquals(TunnelState.kRunning, LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo().getTunnelState());
        // The shadow engine keeps the start request under the tunnel manager's native pointer.
        ShadowBscpJNI.StartRequest request = ShadowBscpJNI.getStartRequest(service.tunnelManager.nativePtr);
        assertEquals(PrivateKeyType.KNOX.ordinal, request.identityKeyType);
        // The key data is the configuration property, passed to the engine unchanged.
        assertEquals(config.getProperty("besIdentityClientKey"), request.identityKeyData);
        // Null means no allowed-apps rule was set, even though allowedAppsEnabled is true.
        assertNull(ShadowVpnServiceBuilder.latest().getAllowedApplications());
    }
}
