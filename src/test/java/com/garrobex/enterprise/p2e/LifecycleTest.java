/*
 * Tests the tunnel lifecycle end to end against the DeviceHost stubs. setUp resets the host, loads
 * the example managed configuration and binds a BscpVpnService; start() turns the tunnel on and
 * runs whatever activities it queues. Checks read the shared LifecycleImpl's
 * TunnelStatusDetailInfo (state, message, attempt and retry counts), the last connectivity
 * broadcast, and the latest builder recorded by ShadowVpnServiceBuilder. Configuration changes are
 * simulated by replacing the restrictions and sending the restrictions-changed or package-added
 * broadcast. Retries are simulated by advancing the lifecycle's own looper.
 */
package com.garrobex.enterprise.p2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.garrobex.enterprise.p2e.net.BscpVpnService;
import com.garrobex.enterprise.p2e.net.TunnelState;
import com.garrobex.enterprise.p2e.net.TunnelStatusDetailInfo;
import com.garrobex.enterprise.p2e.security.CertKeyPermissionResult;
import com.garrobex.enterprise.p2e.security.CertKeyType;
import com.garrobex.enterprise.p2e.stubs.DeviceHost;
import com.garrobex.enterprise.p2e.stubs.ShadowKeyChain;
import com.garrobex.enterprise.p2e.stubs.ShadowVpnServiceBuilder;
import com.garrobex.enterprise.p2e.stubs.ShadowVpnServiceConsent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    private static final String CONNECTIVITY_CHANGED = "com.garrobex.enterprise.bscp.action.CONNECTIVITY_CHANGED";
    private static final String EXTRA_CONNECTED = "com.garrobex.enterprise.bscp.extra.CONNECTED";

    /**
     * The example configuration from setUp; tests clone it before editing so the untouched copy
     * can be restored later.
     */
    private Properties config;
    /**
     * The service that configure bound; tests call onRevoke on it as the system would.
     */
    private BscpVpnService service;

    @Before
    public void setUp() throws Exception {
        DeviceHost.reset();
        config = DeviceHost.loadProperties("example/managed-config.properties");
        service = DeviceHost.configure(config, "example");
    }

    /** The user turns the tunnel on; the system runs what the app asks for. */
    private LifecycleImpl start() throws Exception {
        LifecycleImpl lifecycle = LifecycleManager.getLifecycleImpl();
        lifecycle.startLifecycle();
        // Settles twice, once for the start and once more for the work the started activities
        // post.
        DeviceHost.settle();
        DeviceHost.runStartedActivities();
        DeviceHost.settle();
        return lifecycle;
    }

    private static TunnelState state() {
        return LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo().getTunnelState();
    }

    private static String statusText() {
        return LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo().getTunnelStateDetail();
    }

    /** CONNECTED of the last connectivity broadcast, null if none was sent. */
    private static Boolean lastConnectivity() {
        // Walks every broadcast sent since reset and keeps the extra of the last connectivity one;
        // a missing extra reads as false.
        Boolean last = null;
        for (Intent intent : shadowOf(DeviceHost.app()).getBroadcastIntents()) {
            if (CONNECTIVITY_CHANGED.equals(intent.getAction())) {
                last = intent.getBooleanExtra(EXTRA_CONNECTED, false);
            }
        }
        return last;
    }

    @Test
    public void validConfigurationConnectsAndBroadcastsConnected() throws Exception {
        LifecycleImpl lifecycle = start();

        assertEquals(TunnelState.kRunning, state());
        assertEquals(Boolean.TRUE, lastConnectivity());
        assertTrue(lifecycle.isTunnelEnabled());
        // A count of 1 shows the first try connected without a retry.
        assertEquals(1, lifecycle.getTunnelStatusDetailInfo().getAttemptCount());
        // Uptime and idle time go by the clock of the status' own times.
        long before = new Date().getTime();
        TunnelStatusDetailInfo info = lifecycle.getTunnelStatusDetailInfo();
        long now = new Date().getTime();
        long login = info.getLoginTime().getTime();
        // before and now bracket the status read, so uptime must lie between them; for example,
        // with login at 1000 ms, before at 5000 and now at 5002, uptime may be 4000 to 4002.
        assertTrue(before - login <= info.getUptimeMillis() && info.getUptimeMillis() <= now - login);
        // Idle time cannot exceed the gap from the last activity to now, and cannot be negative.
        assertTrue(info.getIdleMillis() <= now - info.getLastActivityTime().getTime() && info.getIdleMillis() >= 0);
    }

    @Test
    public void missingOrInvalidConfigurationGivesNoConnectAndSaysWhy() throws Exception {
        // An empty restriction map means not configured, so no builder is recorded.
        DeviceHost.setRestrictions(Collections.emptyMap());
        LifecycleImpl lifecycle = start();
        assertNull(ShadowVpnServiceBuilder.latest());
        assertEquals("Not configured", statusText());

        // An enabled but empty allow list: configured, but not valid.
        Properties invalid = (Properties) config.clone();
        // An allow list that is switched on but empty makes the configuration present but
        // unusable.
        invalid.setProperty("allowedAppsEnabled", "true");
        invalid.setProperty("allowedApps", "");
        DeviceHost.setRestrictions(invalid);
        // The restrictions-changed broadcast makes the lifecycle read the configuration again.
        DeviceHost.app().sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        DeviceHost.settle();
        assertNull(ShadowVpnServiceBuilder.latest());
        assertEquals("Configuration is not valid", statusText());
        // Neither the missing nor the invalid configuration counted as an attempt, so the count is
        // still 0.
        assertEquals(0, lifecycle.getTunnelStatusDetailInfo().getAttemptCount());
    }

    @Test
    public void turnOnAsksAgainForAConsentPromptDroppedInTheBackground() throws Exception {
        // Consent is not granted, so turning on would need the consent prompt.
        ShadowVpnServiceConsent.setConsentGranted(false);
        shadowOf(DeviceHost.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                DeviceHost.app().getPackageName(), Process.myPid(), null);
        // A cached process is in the background, so the first start must not open the prompt.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(DeviceHost.app().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        LifecycleImpl lifecycle = LifecycleManager.getLifecycleImpl();
        lifecycle.startLifecycle();
        DeviceHost.settle();
        // Nothing was started while the app was in the background.
        assertNull(shadowOf(DeviceHost.app()).peekNextStartedActivity());

        // The user opens the app and turns the tunnel on.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The second start finds the process in the foreground and opens VpnPrepareIntentActivity.
        lifecycle.startLifecycle();
        DeviceHost.settle();
        assertEquals(VpnPrepareIntentActivity.class.getName(),
                shadowOf(DeviceHost.app()).peekNextStartedActivity().getComponent().getClassName());
        // Two start calls yield a count of 1.
        assertEquals(1, lifecycle.getTunnelStatusDetailInfo().getAttemptCount());
    }

    @Test
    public void keyRefusedForAnyTypeEndsTheAttemptWithoutRetry() throws Exception {
        // A null user choice means the key picker gives back no alias.
        ShadowKeyChain.setUserChoice(null);
        LifecycleImpl lifecycle = LifecycleManager.getLifecycleImpl();
        lifecycle.startLifecycle();
        DeviceHost.settle();
        Intent started = shadowOf(DeviceHost.app()).peekNextStartedActivity();
        // Without a chosen key, the attempt stops at the key-alias prompt.
        assertEquals(SelectKeyAliasManagerActivity.class.getName(), started.getComponent().getClassName());

        // The prompt reports the refused key after one it never reached.
        Map<CertKeyType, CertKeyPermissionResult> results = new EnumMap<>(CertKeyType.class);
        results.put(CertKeyType.BES_CLIENT_IDENTITY, CertKeyPermissionResult.RETRY);
        results.put(CertKeyType.CIRRUS_IDENTITY, CertKeyPermissionResult.DENIED);
        // Reported directly, as the prompt would on finishing; the denied CIRRUS_IDENTITY decides
        // the outcome even though the first type came back as RETRY.
        lifecycle.onCertKeyPermissionCheckComplete(results);
        DeviceHost.settle();

        assertNull(ShadowVpnServiceBuilder.latest());
        // The status names the refused type by its enum name.
        assertEquals("No access to key CIRRUS_IDENTITY", statusText());
        // A refusal ends the attempt with no retry scheduled.
        assertEquals(0, lifecycle.getTunnelStatusDetailInfo().getRetryCount());
    }

    @Test
    public void revokeDisconnectsAndStaysOff() throws Exception {
        LifecycleImpl lifecycle = start();
        assertEquals(TunnelState.kRunning, state());

        // Revoking is the system taking the VPN for another app.
        service.onRevoke();
        DeviceHost.settle();
        // The state falls back to kInitialized and the tunnel is marked disabled, so later
        // triggers leave it off.
        assertEquals(TunnelState.kInitialized, state());
        assertEquals(Boolean.FALSE, lastConnectivity());
        assertFalse(lifecycle.isTunnelEnabled());

        // A network change does not bring it back.
        lifecycle.handler.sendEmptyMessage(2);
        DeviceHost.settle();
        assertEquals(TunnelState.kInitialized, state());
    }

    @Test
    public void batteryPromptAfterConnectUnlessTurnedOff() throws Exception {
        LifecycleImpl lifecycle = start();
        // Runs twice, with the prompt preference on and then off, each time turning a revoked
        // tunnel on again.
        for (boolean allowed : new boolean[] {true, false}) {
            service.onRevoke();
            DeviceHost.settle();
            // Set while the tunnel is off, so the next connect reads the new value.
            P2eApplication.setIgnoreBattOptPromptEnabled(allowed);
            lifecycle.startLifecycle();
            DeviceHost.settle();
            assertEquals(TunnelState.kRunning, state());
            List<String> started = new ArrayList<>();
            Intent intent;
            // Drains every queued start, since the battery dialog may sit behind other activities
            // in the queue.
            while ((intent = shadowOf(DeviceHost.app()).getNextStartedActivity()) != null) {
                started.add(intent.getComponent().getClassName());
            }
            // The dialog appears after connecting exactly when the preference allows it.
            assertEquals(allowed, started.contains(BatteryOptDialogActivity.class.getName()));
        }
    }

    @Test
    public void failedConnectIsRetriedAfterDelay() throws Exception {
        Properties badPort = (Properties) config.clone();
        badPort.setProperty("proxyHost", "proxy.example.invalid");
        // A non-numeric port lets the attempt start but fail, so one retry is scheduled; the
        // invalid allow list above, by contrast, never counted an attempt.
        badPort.setProperty("proxyPort", "eighty");
        DeviceHost.setRestrictions(badPort);
        LifecycleImpl lifecycle = start();
        assertNotEquals(TunnelState.kRunning, state());
        assertEquals(1, lifecycle.getTunnelStatusDetailInfo().getRetryCount());

        // The agent mends the configuration; the retry picks it up.
        DeviceHost.setRestrictions(config);
        // RETRY_DELAY_MS of lifecycle-looper time lets the scheduled retry fire, and it picks up
        // the restored configuration.
        shadowOf(lifecycle.getLooper()).idleFor(Duration.ofMillis(LifecycleImpl.RETRY_DELAY_MS));
        DeviceHost.settle();
        assertEquals(TunnelState.kRunning, state());
        // The retry is the second attempt.
        assertEquals(2, lifecycle.getTunnelStatusDetailInfo().getAttemptCount());
    }

    @Test
    public void addedPackageNamedByConfigurationReconnects() throws Exception {
        // Only com.example.mail is installed, so the builder allows just that one of the two
        // listed apps.
        install("com.example.mail");
        Properties allowed = (Properties) config.clone();
        allowed.setProperty("allowedAppsEnabled", "true");
        allowed.setProperty("allowedApps", "com.example.mail,com.example.chat");
        DeviceHost.setRestrictions(allowed);
        start();
        assertEquals(Collections.singletonList("com.example.mail"), ShadowVpnServiceBuilder.latest().getAllowedApplications());

        install("com.example.chat");
        // Installing the second package and announcing it triggers a reconnect whose builder
        // carries both apps.
        DeviceHost.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chat")));
        DeviceHost.settle();
        // Compared as sets, so the check does not depend on the order the apps were added in.
        assertEquals(new HashSet<>(Arrays.asList("com.example.mail", "com.example.chat")),
                new HashSet<>(ShadowVpnServiceBuilder.latest().getAllowedApplications()));
        assertEquals(TunnelState.kRunning, state());
    }

    private static void install(String packageName) {
        // A PackageInfo with only the name set is enough for the shadow package manager to list
        // the package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(DeviceHost.app().getPackageManager()).installPackage(info);
    }

    @Test
    public void allowedAppsChangeReconnectsWithNewList() throws Exception {
        install("com.example.mail");
        start();
        // With the allow list off, the builder was given no allowed applications, so the list
        // reads null.
        assertNull(ShadowVpnServiceBuilder.latest().getAllowedApplications());

        Properties changed = (Properties) config.clone();
        changed.setProperty("allowedAppsEnabled", "true");
        changed.setProperty("allowedApps", "com.example.mail");
        // The key alias changes too; its key is installed so the new alias can be chosen when the
        // user is asked.
        changed.setProperty("dtlsCertAlias", "identity-2");
        DeviceHost.installExampleKeys("example", "identity-2");
        DeviceHost.setRestrictions(changed);
        // A second change comes before the tunnel has stopped for the first, and the new key
        // alias waits for the user: one reconnect.
        DeviceHost.app().sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // Idling only the main looper lets the first change begin stopping the tunnel before the
        // second broadcast arrives.
        shadowOf(Looper.getMainLooper()).idle();
        DeviceHost.app().sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        DeviceHost.settle();
        // Runs the prompt that the new alias waits on, so the single reconnect can finish.
        DeviceHost.runStartedActivities();
        DeviceHost.settle();

        // The final builder carries the new allow list, and the tunnel is running again.
        assertEquals(Collections.singletonList("com.example.mail"), ShadowVpnServiceBuilder.latest().getAllowedApplications());
        assertEquals(TunnelState.kRunning, state());
    }
}
