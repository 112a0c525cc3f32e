/*
 * Drives the app's broadcast receivers, network callback, wake alarms and startup notification
 * under Robolectric, with each test starting from the device state that DeviceHost.reset restores.
 * Tests send real intents through the application context and then drain the main looper, so the
 * receivers have run before any assertion. When a receiver hands work to the lifecycle thread, the
 * test first pauses that thread's looper so the posted message stays queued for hasMessages
 * checks, and unpauses it at the end. Configuration comes from an example properties resource,
 * applied as app restrictions after enrollment.
 */
package com.garrobex.enterprise.p2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;

import com.garrobex.enterprise.p2e.net.BscpNetworkCallback;
import com.garrobex.enterprise.p2e.net.WakeAlarmManager;
import com.garrobex.enterprise.p2e.stubs.DeviceHost;
import com.garrobex.enterprise.p2e.stubs.ShadowBscpJNI;
import com.garrobex.enterprise.p2e.util.LogEntry;
import com.garrobex.enterprise.p2e.util.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /** The user's full-screen notification setting. */
    @Implements(NotificationManager.class)
    public static class FullScreenSetting extends ShadowNotificationManager {
        /**
         * Static so the test body can flip it without a handle on the shadow instance; it starts
         * false, so full-screen use is refused until a test sets it.
         */
        static boolean allowed;

        @Implementation
        protected boolean canUseFullScreenIntent() {
            return allowed;
        }
    }

    /**
     * Classpath resource read by DeviceHost.loadProperties and applied as restrictions in
     * configure.
     */
    private static final String CONFIG = "example/managed-config.properties";

    private Application app;

    @Before
    public void setUp() {
        // Reset comes before the app is fetched so every test starts unenrolled and unconfigured;
        // the first half of the boot test depends on that.
        DeviceHost.reset();
        app = DeviceHost.app();
    }

    private void configure() throws Exception {
        // Enrollment and restrictions together make the app count as configured, which is the
        // condition the boot test toggles.
        DeviceHost.enroll();
        DeviceHost.setRestrictions(DeviceHost.loadProperties(CONFIG));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; idling it runs the receivers now,
        // so the caller's assertions see their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lifecycle with its thread held, so what the receivers post stays in its queue. */
    private static LifecycleImpl heldLifecycle() {
        LifecycleImpl lifecycle = LifecycleManager.getLifecycleImpl();
        // While paused, messages posted to the lifecycle handler are kept but not run, so
        // hasMessages can find them; each caller must unPause before it returns.
        shadowOf(lifecycle.getLooper()).pause();
        return lifecycle;
    }

    @Test
    public void bootCompletedReachesTheLifecycleOnlyWhenConfigured() throws Exception {
        LifecycleImpl lifecycle = heldLifecycle();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Unconfigured, a boot-completed broadcast must leave no message with code 4 on the
        // lifecycle handler.
        assertFalse(lifecycle.handler.hasMessages(4));

        configure();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(lifecycle.handler.hasMessages(4));
        // Lets the queued message run so the lifecycle thread is not left paused.
        shadowOf(lifecycle.getLooper()).unPause();
    }

    @Test
    public void runtimeReceiversPostPackageAndNetworkEventsButNotVpnChanges() throws Exception {
        configure();
        // The lifecycle is started and settled before the thread is held, so the runtime receivers
        // and network callback are registered and startup messages are consumed rather than
        // counted below.
        LifecycleManager.getLifecycleImpl().startLifecycle();
        DeviceHost.settle();
        LifecycleImpl lifecycle = heldLifecycle();

        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        // The package name taken from the data URI is the message object; hasEqualMessages
        // compares it with equals.
        assertTrue(lifecycle.handler.hasEqualMessages(20, "com.example.app"));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Network id 7 whose only transport is VPN.
        Network vpn = ShadowNetwork.newInstance(7);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        // Confirms the instance registered with ConnectivityManager is the one called directly
        // below, so that call stands for the system reporting the network.
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(BscpNetworkCallback.instance));
        BscpNetworkCallback.instance.onAvailable(vpn);
        // A VPN network becoming available must not post message code 2.
        assertFalse(lifecycle.handler.hasMessages(2));

        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        // Airplane mode changing does post code 2, the same code the VPN network did not.
        assertTrue(lifecycle.handler.hasMessages(2));
        shadowOf(lifecycle.getLooper()).unPause();
    }

    @Test
    public void wakeAlarmNotifiesTheEngineOnlyForItsOwnId() {
        List<Integer> fired = new ArrayList<>();
        // The consumer records every id the alarm manager passes on to the engine callback.
        new WakeAlarmManager(fired::add).createWakeAlarm(5, 60000L, 1000L, 30000L);

        // The action is alarm 5's, but the alarmId extra says 6, so the receiver must not call
        // back.
        broadcast(new Intent("com.garrobex.enterprise.bscp.WAKE_ALARM.5").putExtra("alarmId", 6));
        assertTrue(fired.isEmpty());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Firing the scheduled alarm delivers its own intent, and idling the main looper runs the
        // receiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback, with id 5.
        assertEquals(List.of(5), fired);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void keepAliveAlarmLogsTheBatteryDrop() {
        // Verbose logging is turned on so the usage line is written to the logger.
        P2eApplication.setVerboseLogEnabled(true);
        WakeAlarmManager alarms = new WakeAlarmManager(id -> { });
        // Sticky battery levels 83 then 80 of scale 100, each followed by scheduling the
        // keep-alive alarm; the second schedule sees 80, and 80 − 83 gives the logged -3.
        for (int level : new int[] {83, 80}) {
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
            alarms.createWakeAlarm(ShadowBscpJNI.KEEPALIVE_ALARM_ID, 60000L, 1000L, 30000L);
        }
        String usage = null;
        // registerListener(null) returns the entries logged so far; the loop keeps the last one
        // with the tag, which comes from the second schedule.
        for (LogEntry entry : Logger.getInstance().registerListener(null)) {
            if (entry.getTag().equals("BSCP/UsageInfoUtils")) {
                usage = entry.getMessage();
            }
        }
        assertTrue(usage, usage.startsWith("batt: 80 (-3)"));
    }

    @Test
    @Config(shadows = FullScreenSetting.class)
    public void startupNotificationIsPostedOnlyWithThePermission() {
        // The app's own process is reported at cached importance, so it appears to be in the
        // background when the prompt is requested.
        ActivityManager.RunningAppProcessInfo background =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(background));
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // Without POST_NOTIFICATIONS, nothing is posted under id 3.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        P2eApplication.requestIgnoreBatteryOptimizations();
        assertNull(shadowOf(nm).getNotification(3));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted and full-screen use allowed, the notification carries both a
        // full-screen intent and a tap intent.
        FullScreenSetting.allowed = true;
        P2eApplication.requestIgnoreBatteryOptimizations();
        Notification posted = shadowOf(nm).getNotification(3);
        assertNotNull(posted.fullScreenIntent);
        assertNotNull(posted.contentIntent);

        // Full-screen use taken away: the next prompt opens on a tap alone.
        FullScreenSetting.allowed = false;
        P2eApplication.requestIgnoreBatteryOptimizations();
        // The new post under id 3 replaces the earlier one, so these checks see only the latest
        // prompt.
        posted = shadowOf(nm).getNotification(3);
        assertNull(posted.fullScreenIntent);
        // The high-priority flag is cleared as well as the full-screen intent.
        assertEquals(0, posted.flags & Notification.FLAG_HIGH_PRIORITY);
        assertEquals(BatteryOptDialogActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
