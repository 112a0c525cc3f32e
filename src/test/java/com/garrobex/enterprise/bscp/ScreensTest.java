/*
 * Tests the app's screens against the DeviceHost stubs and the shared LifecycleImpl returned by
 * LifecycleManager. Each test starts from DeviceHost.reset, sets up enrollment and managed
 * configuration as needed, and builds activities with Robolectric. It then advances the main
 * looper and calls DeviceHost.settle so posted work and started activities run before it checks
 * views, started intents or saved preferences. The main and diagnostics screens refresh their text
 * only on a two-second poll, so checks on that text come after poll(). Engine state changes are
 * injected by posting a message to the lifecycle handler, the same path the VPN service uses.
 */
package com.garrobex.enterprise.bscp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import com.garrobex.enterprise.p2e.LifecycleImpl;
import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.P2eApplication;
import com.garrobex.enterprise.p2e.net.BscpVpnService;
import com.garrobex.enterprise.p2e.net.TunnelState;
import com.garrobex.enterprise.p2e.stubs.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String CONFIG = "example/managed-config.properties";

    @Before
    public void setUp() {
        // Every test starts from what DeviceHost.reset leaves, so none relies on enrollment or
        // configuration set by another.
        DeviceHost.reset();
    }

    /**
     * Enrollment comes first; the last test shows that an unenrolled device is sent to
     * NoBesActivity before configuration is even looked at.
     */
    private static void enrollAndConfigure() throws Exception {
        DeviceHost.enroll();
        DeviceHost.setRestrictions(DeviceHost.loadProperties(CONFIG));
    }

    /** The screens' refresh poll runs (every 2 s). */
    private static void poll() {
        // Two seconds of main-looper time lets exactly one refresh poll fire; settle then runs
        // whatever that refresh posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DeviceHost.settle();
    }

    private static Intent nextStarted() {
        // Removes and returns the oldest intent the application started, or null when none is
        // queued, so each call consumes one entry.
        return shadowOf(DeviceHost.app()).getNextStartedActivity();
    }

    /** The engine reports a state change to the lifecycle, as the VPN service does. */
    private static void engineReports(TunnelState from, TunnelState to) {
        LifecycleImpl lifecycle = LifecycleManager.getLifecycleImpl();
        // The old and new state codes travel as arg1 and arg2; settle then lets the lifecycle
        // handler process the message.
        Message msg = lifecycle.handler.obtainMessage(8, from.code, to.code);
        lifecycle.handler.sendMessage(msg);
        DeviceHost.settle();
    }

    @Test
    public void mainScreenShowsConnectedAndAfterARevokeBothScreensOfferTurnOn() throws Exception {
        // configure returns the bound VPN service, which the test keeps so it can revoke the
        // tunnel later.
        BscpVpnService service = DeviceHost.configure(DeviceHost.loadProperties(CONFIG), "example");

        InteractiveMainActivity main = Robolectric.buildActivity(InteractiveMainActivity.class).setup().get();
        DeviceHost.settle();
        // Runs the activities the start asked for, as the system would, so the attempt can reach
        // connected before the first poll.
        DeviceHost.runStartedActivities();
        poll();

        assertEquals(main.getString(R.string.tunnel_connected_title), main.titleText.getText().toString());
        assertEquals(View.GONE, main.actionButton.getVisibility());
        assertEquals(View.GONE, main.progressBar.getVisibility());

        // The user gives the VPN to another app: the tunnel is revoked and stays off.
        service.onRevoke();
        // The revoke is handled before the poll, so the refresh after it already sees the tunnel
        // off.
        DeviceHost.settle();
        poll();
        // Diagnostics is built after the revoke, so its first view already shows the off state and
        // the turn-on button.
        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        assertEquals(main.getString(R.string.tunnel_not_connected), main.titleText.getText().toString());
        assertEquals(View.VISIBLE, main.actionButton.getVisibility());
        assertEquals(View.VISIBLE, diagnostics.actionButton.getVisibility());

        // Tapping turn-on starts a new attempt: the progress bar appears, and the attempt count
        // goes from the first connect's 1 to 2.
        main.actionButton.performClick();
        DeviceHost.settle();
        assertEquals(View.VISIBLE, main.progressBar.getVisibility());
        assertEquals(2, LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo().getAttemptCount());
    }

    @Test
    public void mainContentOpensDiagnosticsAndPrivacyButtonOpensSettings() throws Exception {
        enrollAndConfigure();
        InteractiveMainActivity main = Robolectric.buildActivity(InteractiveMainActivity.class).setup().get();
        // Clears the intents queued while the screen was set up, so nextStarted returns only what
        // the two clicks start.
        shadowOf(DeviceHost.app()).clearNextStartedActivities();

        main.findViewById(R.id.interactiveMainMainContent).performClick();
        assertEquals(DiagnosticsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Each click queues one intent, and nextStarted takes them in order.
        main.findViewById(R.id.interactiveMainPrivacyButton).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void diagnosticsShowsAPendingRetryAsLaterAndTheBrokenState() throws Exception {
        enrollAndConfigure();
        // No VPN service answers the bind: the attempt fails and is retried in 30 s.
        LifecycleManager.getLifecycleImpl().startLifecycle();
        // The failed bind leaves a retry pending before the state report arrives.
        DeviceHost.settle();
        engineReports(TunnelState.kInitialized, TunnelState.kRunning);

        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        // The retry time is shown relative to now, so only the count of 1 and a whole number of
        // seconds are matched.
        assertTrue(diagnostics.retryText.getText().toString().matches("Retries: 1 \\(in \\d+ seconds\\)"));

        // The retry connects; the network is lost and the next keep-alive finds the tunnel broken.
        DeviceHost.configure(DeviceHost.loadProperties(CONFIG), "example");
        // The retry runs on the lifecycle's own looper, not the main one, so that looper is
        // advanced the full 30 s; configure beforehand gives the retry a VPN service to bind.
        shadowOf(LifecycleManager.getLifecycleImpl().getLooper()).idleFor(Duration.ofSeconds(30));
        DeviceHost.settle();
        DeviceHost.runStartedActivities();
        ShadowConnectivityManager network = shadowOf(diagnostics.getSystemService(ConnectivityManager.class));
        // Network callbacks are switched on so the app's registered callback hears the default
        // network go inactive.
        network.setNetworkCallbacksEnabled(true);
        network.setDefaultNetworkActive(false);
        ShadowAlarmManager alarms = shadowOf(diagnostics.getSystemService(AlarmManager.class));
        // The next scheduled alarm is the keep-alive; firing it makes the check run while the
        // network is down.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        poll();
        assertEquals(diagnostics.getString(2131689702), diagnostics.statusText.getText().toString());

        // Restoring the network lets the tunnel recover with no user action; the statistics lines
        // then show idle and received figures.
        network.setDefaultNetworkActive(true);
        DeviceHost.settle();
        poll();
        assertEquals(diagnostics.getString(R.string.tunnel_connected), diagnostics.statusText.getText().toString());
        // Idle and connected durations depend on the clock, so only their format is matched.
        assertTrue(diagnostics.idleText.getText().toString().matches("Idle: \\d+ s of \\d+ s connected .*"));
        // No traffic passed during the test, so received bytes and packets are zero.
        assertTrue(diagnostics.receivedText.getText().toString().startsWith("Received: 0.0 KB, 0 packets, "));
    }

    @Test
    public void settingsVerboseSwitchSavesThePreference() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The switch works without enrollment or configuration; the click alone sets the
        // preference that P2eApplication reads back.
        settings.findViewById(R.id.verbose_log_switch).performClick();
        assertTrue(P2eApplication.isVerboseLogEnabled());
    }

    @Test
    public void optionsMenuVerboseItemFollowsAndTogglesThePreference() throws Exception {
        enrollAndConfigure();
        // Set before the activity is built, so the menu's first checked state must come from the
        // saved preference.
        P2eApplication.setVerboseLogEnabled(true);
        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        Menu menu = shadowOf(diagnostics).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_verbose_logging).isChecked());
        // Clicking the checked item turns verbose logging off, which shows the item toggles rather
        // than only sets.
        shadowOf(diagnostics).clickMenuItem(R.id.menu_verbose_logging);
        assertFalse(P2eApplication.isVerboseLogEnabled());
    }

    @Test
    public void settingsBatterySwitchOpensTheSystemScreenAndFollowsTheAnswer() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.batterySwitch.performClick();

        // The switch opens the system battery screen for a result, so its answer comes back
        // through the activity result.
        ShadowActivity.IntentForResult launched = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, launched.intent.getAction());
        // The user leaves the app optimized: back on the screen, the switch follows.
        shadowOf(settings).receiveResult(launched.intent, Activity.RESULT_CANCELED, null);
        // The click alone does not leave the switch on: after the canceled result it shows
        // unchecked.
        assertFalse(settings.batterySwitch.isChecked());
    }

    @Test
    public void unenrolledDeviceGetsNoBesAndUnconfiguredOneNoConfigUntilConfigured() throws Exception {
        // With nothing enrolled, the main screen finishes at once and hands off to NoBesActivity.
        InteractiveMainActivity main = Robolectric.buildActivity(InteractiveMainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(NoBesActivity.class.getName(), nextStarted().getComponent().getClassName());

        DeviceHost.enroll();
        // Enrolled but unconfigured: the main screen now redirects to NoConfigActivity instead.
        main = Robolectric.buildActivity(InteractiveMainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent noConfigIntent = nextStarted();
        assertEquals(NoConfigActivity.class.getName(), noConfigIntent.getComponent().getClassName());
        // Clears the queue so later checks see only what NoConfigActivity starts.
        shadowOf(DeviceHost.app()).clearNextStartedActivities();

        // Built from the intent the main screen sent; it stays open while no configuration exists.
        ActivityController<NoConfigActivity> noConfig = Robolectric.buildActivity(NoConfigActivity.class, noConfigIntent).setup();
        assertFalse(noConfig.get().isFinishing());
        // The log viewer stays reachable from the unconfigured screen's menu.
        shadowOf(noConfig.get()).clickMenuItem(R.id.menu_view_log);
        assertEquals(LogViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        DeviceHost.setRestrictions(DeviceHost.loadProperties(CONFIG));
        // Pausing and resuming makes the screen check the configuration again; it now passes, so
        // the screen finishes and opens the main screen.
        noConfig.pause().resume();
        assertTrue(noConfig.get().isFinishing());
        assertEquals(InteractiveMainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Configured as it opens: one main screen.
        Robolectric.buildActivity(NoConfigActivity.class, noConfigIntent).setup();
        assertEquals(InteractiveMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // No second intent is queued, so a screen opened already configured starts the main screen
        // only once.
        assertNull(nextStarted());
    }
}
