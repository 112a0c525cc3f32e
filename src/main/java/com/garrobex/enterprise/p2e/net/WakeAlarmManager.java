/*
 * Schedules and cancels wake alarms, each keyed by an integer id that is built into a broadcast
 * action. It keeps one WakeAlarmReceiver per id and hands each receiver the shared notifier.
 * createWakeAlarm registers the receiver the first time an id is used and then arms the alarm.
 * cancelAllWakeAlarms cancels every tracked alarm, releases wake locks, unregisters receivers and
 * empties the map. Scheduling alarm id 1 also logs a usage line through one long-lived
 * UsageInfoTracker.
 */
package com.garrobex.enterprise.p2e.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.P2eApplication;
import com.garrobex.enterprise.p2e.util.BscpLog;
import com.garrobex.enterprise.p2e.util.PendingIntentUtils;

public class WakeAlarmManager {
  /**
   * Maps alarm id to WakeAlarmReceiver. Both methods that touch it synchronize on the map itself.
   */
  public final SparseArray alarmReceivers;
  public final IWakeAlarmNotifier notifier;
  /**
   * A single tracker for the manager's lifetime, so usage deltas compare consecutive schedulings
   * of alarm 1.
   */
  public final UsageInfoTracker usageTracker;

  public WakeAlarmManager(IWakeAlarmNotifier notifier) {
    alarmReceivers = new SparseArray(10);
    this.notifier = notifier;
    usageTracker = new UsageInfoTracker();
  }

  /**
   * Lets the alarm fire even while the device is in idle (Doze) mode.
   */
  public static void setAlarmAllowedWhenIdle(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
    alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
  }

  /**
   * Delivery may happen anywhere between windowStartMillis and windowStartMillis plus
   * windowLengthMillis.
   */
  public static void setAlarmWithWindow(AlarmManager alarmManager, int type, long windowStartMillis, long windowLengthMillis, PendingIntent operation) {
    alarmManager.setWindow(type, windowStartMillis, windowLengthMillis, operation);
  }

  public void cancelAllWakeAlarms() {
    BscpLog.logDebug("BSCP/WakeAlarmMgr", "cancelAllWakeAlarms");
    Context context = P2eApplication.instance.getApplicationContext();
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    synchronized (alarmReceivers) {
      int count = alarmReceivers.size();
      for (int i = 0; i < count; i++) {
        int alarmId = alarmReceivers.keyAt(i);
        WakeAlarmReceiver receiver = (WakeAlarmReceiver)alarmReceivers.valueAt(i);
        // Cancel the alarm
        try {
          // Action, request code and intent must match those built in createWakeAlarm so the
          // rebuilt PendingIntent equals the scheduled one and cancel finds it. Extras such as
          // alarmTime play no part in that match.
          String action = "com.garrobex.enterprise.bscp.WAKE_ALARM." + alarmId;
          Intent intent = new Intent(action);
          intent.putExtra("alarmId", alarmId);
          PendingIntent pendingIntent = PendingIntentUtils.createBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
          alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
          BscpLog.writeLog(Log.WARN, "BSCP/WakeAlarmMgr", "exception cancelling alarm: " + e.toString());
        }

        // Unregister the receiver
        if (receiver != null) {
          // The receiver's wake lock is released before unregistering, so a lock taken in
          // onReceive is not left held.
          receiver.releaseWakeLock();

          try {
            context.unregisterReceiver(receiver);
          } catch (Exception e) {
            BscpLog.writeLog(Log.WARN, "BSCP/WakeAlarmMgr", "exception unregistering receiver: " + e.toString());
          }
        }
      }
      // After clearing, the next createWakeAlarm for any id creates and registers a fresh
      // receiver.
      alarmReceivers.clear();
    }
  }

  public boolean createWakeAlarm(int alarmId, long delay, long windowSize, long wakeLockTimeout) {
    BscpLog.logDebug("BSCP/WakeAlarmMgr", "createWakeAlarm: " + alarmId + " in " + delay + " ms");
    Context context = P2eApplication.instance.getApplicationContext();
    // This wall-clock target travels in the alarmTime extra so the receiver can log its skew. The
    // alarm itself is timed on elapsedRealtime further down.
    long rawTime = System.currentTimeMillis() + delay;

    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    String action = "com.garrobex.enterprise.bscp.WAKE_ALARM." + alarmId;
    Intent intent = new Intent(action);
    intent.putExtra("alarmId", alarmId);
    intent.putExtra("alarmTime", rawTime);
    WakeAlarmReceiver alarmReceiver;
    synchronized (alarmReceivers) {
      alarmReceiver = (WakeAlarmReceiver)alarmReceivers.get(alarmId);
      // An existing receiver for this id is reused as is, so a new wakeLockTimeout passed for that
      // id has no effect.
      if (alarmReceiver == null) { // Create and register the receiver
        alarmReceiver = new WakeAlarmReceiver();
        alarmReceiver.alarmId = alarmId;
        alarmReceiver.notifier = notifier;
        alarmReceiver.wakeLockTimeoutMs = wakeLockTimeout;
        alarmReceivers.put(alarmId, alarmReceiver);
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps out of
        // this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(alarmReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(alarmReceiver, new IntentFilter(action));
                }
      }
    }
    // The same request code and action yield the same PendingIntent, and FLAG_UPDATE_CURRENT
    // refreshes its extras. Rescheduling an id therefore replaces the earlier alarm instead of
    // adding a second one.
    PendingIntent pendingIntent = PendingIntentUtils.createBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    // treat all alarms the same for now
    BscpLog.logDebug("BSCP/WakeAlarmMgr", "createWakeAlarm: " + alarmId + " allow when idle, no window");
    // The elapsed-realtime clock counts from boot including sleep, so changes to the wall clock do
    // not shift the alarm.
    setAlarmAllowedWhenIdle(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);

    // Frees the lock taken when this id last fired, if it is still held; the next firing takes a
    // new one.
    alarmReceiver.releaseWakeLock();

    // record the battery and data usage information.
    // record only for alarm ID 1
    if (alarmId == 1 && usageTracker != null) {
        try {
            // get battery level
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The percentage is level divided by scale times 100, so level 45 with scale 50 gives
            // 90. A missing sticky intent causes a NullPointerException here, which the catch
            // below logs.
            int batteryLevel = (int)(batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float)batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100.0f);
            // get current app standby bucket
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            // A value of -1 tells buildUsageInfo to omit the bucket.
            int appStandbyBucket = usageStatsManager != null ? usageStatsManager.getAppStandbyBucket() : -1;
            TunnelStatusDetailInfo tunnelStatusDetail = LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo();
            String usageInfo = usageTracker.buildUsageInfo(batteryLevel, appStandbyBucket, tunnelStatusDetail);
            BscpLog.logDebug("BSCP/UsageInfoUtils", usageInfo);
        } catch (Exception ex) {
          // A usage-logging failure only logs a warning, because the alarm is already scheduled.
          BscpLog.logWithThrowable(Log.WARN, "BSCP/UsageInfoUtils", "Exception occurred while logging usage info detail", ex);
        }
    }

    // Returns true whenever the method gets this far.
    return true;
  }
}
