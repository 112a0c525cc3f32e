/*
 * Tests BscpVpnService's connect path: the lifecycle start, status reporting, the notification,
 * keep-alive and disconnect, plus how restrictions become the VPN builder's app lists and proxy.
 * setUp enrolls the device, grants VPN consent, makes the key chooser pick the suggested alias and
 * installs the packages the app lists name. connect runs the service's connect on the lifecycle
 * handler, settles the device, rethrows any failure on the test thread and returns the builder the
 * service last used.
 */
package com.garrobex.enterprise.p2e.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ProxyInfo;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.R;
import com.garrobex.enterprise.p2e.configuration.ConfigManagerFactory;
import com.garrobex.enterprise.p2e.configuration.IConfigManager;
import com.garrobex.enterprise.p2e.exceptions.BscpException;
import com.garrobex.enterprise.p2e.stubs.DeviceHost;
import com.garrobex.enterprise.p2e.stubs.ShadowBscpJNI;
import com.garrobex.enterprise.p2e.stubs.ShadowKeyChain;
import com.garrobex.enterprise.p2e.stubs.ShadowVpnServiceBuilder;
import com.garrobex.enterprise.p2e.stubs.ShadowVpnServiceConsent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BscpVpnServiceTest {

    /**
     * All four are installed in setUp; tests expect exactly this list, in this order, as the
     * default disallowed apps.
     */
    private static final String[] DEFAULT_DISALLOWED = {"com.rim.mobilefusion.client",
            "com.android.providers.media", "com.android.vending", "com.google.android.apps.gcs"};

    private Properties config;
    private BscpVpnService service;

    @Before
    public void setUp() throws Exception {
        DeviceHost.reset();
        DeviceHost.enroll();
        config = DeviceHost.loadProperties("example/managed-config.properties");
        // Neither the key chooser nor VPN consent needs a user answer, so connect does not wait on
        // a prompt.
        ShadowKeyChain.setUserPicksSuggested();
        ShadowVpnServiceConsent.setConsentGranted(true);
        for (String name : DEFAULT_DISALLOWED) {
            install(name);
        }
        install("com.example.mail");
        // Bound after the packages are installed.
        service = DeviceHost.bindVpnService();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(DeviceHost.app().getPackageManager()).installPackage(info);
    }

    private Properties with(String... keyValues) {
        // Each call clones the loaded config, so overlays from one with() call never carry into
        // another.
        Properties p = (Properties) config.clone();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    /**
     * Connects with these restrictions on the lifecycle thread, as the lifecycle does (the key
     * store refuses the main thread); returns the builder it handed to the engine.
     */
    private ShadowVpnServiceBuilder connect(Properties restrictions) throws Exception {
        DeviceHost.setRestrictions(restrictions);
        IConfigManager configManager = ConfigManagerFactory.getConfigManager(DeviceHost.app());
        AtomicReference<Exception> error = new AtomicReference<>();
        // Posted to the lifecycle handler so connect runs off the main thread; an exception thrown
        // there is stored, not lost.
        LifecycleManager.getLifecycleImpl().handler.post(() -> {
            try {
                service.connect(configManager);
            } catch (Exception e) {
                error.set(e);
            }
        });
        DeviceHost.settle();
        if (error.get() != null) {
            // Rethrowing on the test thread lets a test catch the connect failure, as the
            // missing-key test does.
            throw error.get();
        }
        return ShadowVpnServiceBuilder.latest();
    }

    @Test
    public void connectThroughLifecycleRunsReportsEngineStatusKeepsAliveAndDisconnects() throws Exception {
        DeviceHost.setRestrictions(config);
        // Installs the example keys under the names given.
        DeviceHost.installExampleKeys("example", "identity", "cirrus");
        LifecycleManager.getLifecycleImpl().startLifecycle();
        DeviceHost.settle();
        // Runs the activities the lifecycle started, then settles again for the work they trigger.
        DeviceHost.runStartedActivities();
        DeviceHost.settle();

        assertEquals(TunnelState.kRunning, service.getTunnelState());
        TunnelStatusDetailInfo detail = service.getTunnelStatusDetailInfo();
        assertEquals(TunnelState.kRunning, detail.state);
        assertEquals("gateway.example.invalid", detail.bearerRemoteIp);
        assertFalse(detail.correlationId.isEmpty());
        // A connect time after the epoch shows a real time was stored.
        assertTrue(detail.connectTime.getTime() > 0);

        NotificationManager nm = (NotificationManager) DeviceHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 shows the connected text.
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals(service.getString(R.string.bscp_notify_desc_connected),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The engine's keep-alive runs on its wake alarm.
        assertEquals(0, service.getTunnelStatusDetailInfo().lastDpdTime.getTime());
        // Calling the handler with the keep-alive id stands for the alarm firing, and it must
        // stamp lastDpdTime.
        service.onWakeAlarmFired(ShadowBscpJNI.KEEPALIVE_ALARM_ID);
        assertTrue(service.getTunnelStatusDetailInfo().lastDpdTime.getTime() > 0);

        service.disconnect();
        DeviceHost.settle();
        assertEquals(TunnelState.kInitialized, service.getTunnelState());
        // After disconnect the service has left the foreground.
        assertFalse(service.isForeground);
    }

    @Test
    public void configuredAppListIsAppliedExactly() throws Exception {
        ShadowVpnServiceBuilder builder;
        DeviceHost.installExampleKeys("example", "identity", "cirrus");

        // Packages not installed are skipped; no default list is added.
        builder = connect(with("allowedAppsEnabled", "true", "allowedApps", "com.example.mail, com.example.missing"));
        assertEquals(Collections.singletonList("com.example.mail"), builder.getAllowedApplications());
        assertNull(builder.getDisallowedApplications());

        builder = connect(with("disallowedAppsEnabled", "true", "disallowedApps", "com.example.mail"));
        assertEquals(Collections.singletonList("com.example.mail"), builder.getDisallowedApplications());
        assertNull(builder.getAllowedApplications());
    }

    @Test
    public void defaultDisallowedAppsWithNeitherOrBothLists() throws Exception {
        DeviceHost.installExampleKeys("example", "identity", "cirrus");

        ShadowVpnServiceBuilder builder = connect(config);
        // With neither list enabled, the builder gets the default disallowed list and no allowed
        // list.
        assertEquals(Arrays.asList(DEFAULT_DISALLOWED), builder.getDisallowedApplications());
        assertNull(builder.getAllowedApplications());

        // Both lists enabled is handled like neither: the defaults apply.
        builder = connect(with("allowedAppsEnabled", "true", "allowedApps", "com.example.mail",
                "disallowedAppsEnabled", "true", "disallowedApps", "com.example.mail"));
        assertEquals(Arrays.asList(DEFAULT_DISALLOWED), builder.getDisallowedApplications());
        assertNull(builder.getAllowedApplications());
    }

    @Test
    public void manualProxyWinsOverPacAndNeedsAPort() throws Exception {
        DeviceHost.installExampleKeys("example", "identity", "cirrus");
        String pac = "http://proxy.example.invalid/proxy.pac";

        // Host, port and PAC URL all set: the manual proxy is used, with port 3128.
        ProxyInfo proxy = connect(with("proxyHost", "proxy.example.invalid", "proxyPort", "3128",
                "proxyPacUrl", pac)).getHttpProxy();
        assertEquals("proxy.example.invalid", proxy.getHost());
        assertEquals(3128, proxy.getPort());

        // The same host without a port falls back to the PAC URL.
        proxy = connect(with("proxyHost", "proxy.example.invalid", "proxyPacUrl", pac)).getHttpProxy();
        assertEquals(pac, proxy.getPacFileUrl().toString());
    }

    @Test
    public void missingIdentityKeyThrowsBeforeEngineStarts() throws Exception {
        // Only the "example" and "cirrus" keys are installed, so the identity key is missing.
        DeviceHost.installExampleKeys("example", "cirrus");
        try {
            connect(config);
            // AssertionError is not a BscpException, so a connect that returns normally fails the
            // test here.
            throw new AssertionError("connect did not throw");
        } catch (BscpException expected) {
            assertNotNull(expected.getMessage());
        }
        // No start request means the engine was never asked to start, and the tunnel stays
        // kInitialized.
        assertNull(ShadowBscpJNI.getStartRequest(service.tunnelManager.nativePtr));
        assertEquals(TunnelState.kInitialized, service.getTunnelState());
    }
}
