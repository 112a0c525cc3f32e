/*
 * Handles the broadcast for one alarm id. It logs how far the arrival time differs from the
 * scheduled time and ignores broadcasts whose id extra differs from its own. It then posts empty
 * message 27 to the lifecycle handler, takes a partial wake lock limited to wakeLockTimeoutMs and
 * calls the notifier. WakeAlarmManager frees the lock through releaseWakeLock when it reschedules
 * or cancels.
 */
package com.garrobex.enterprise.p2e.net;

import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.PowerManager;
import android.util.Log;

import com.garrobex.enterprise.p2e.LifecycleImpl;
import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.util.BscpLog;

public class WakeAlarmReceiver
  extends BroadcastReceiver
{
  public int alarmId;
  public IWakeAlarmNotifier notifier;
  public PowerManager.WakeLock wakeLock;
  public long wakeLockTimeoutMs;

  public final void releaseWakeLock()
  {
    // A second call does nothing, because the field is cleared after the first release, even if
    // that release threw.
    if (wakeLock != null && wakeLock.isHeld()) {
      try {
        wakeLock.release();
        BscpLog.logWithIntArg(alarmId, "BSCP/WakeAlarmReceiver", "wakelock released: %");
      } catch (Exception e) {
        BscpLog.logInfoWithArg("BSCP/WakeAlarmReceiver", "exception releasing wakelock: %", e.toString());
      }
      wakeLock = null;
    }
  }

  @Override
  public final void onReceive(Context context, Intent intent)
  {
      BscpLog.logVerbose("BSCP/WakeAlarmReceiver", "onReceive()");
      long currentTimeMs = System.currentTimeMillis();

      int alarmId = 0;
      long alarmTime = 0;
    BaseBundle extras = intent.getExtras();
    if (extras != null) {
      alarmId = extras.getInt("alarmId", 0);
      alarmTime = extras.getLong("alarmTime", 0);
    }

    UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    int appStandbyBucket = usageStatsManager != null ? usageStatsManager.getAppStandbyBucket() : -1;
    // Scheduled minus actual, so a negative value means the alarm was late. For example, alarmTime
    // 1,000,000 against now 1,045,000 logs -45 seconds.
    long alarmSkew = alarmTime - currentTimeMs;
    String bucketStr = "";
    if (appStandbyBucket >= 0) {
      bucketStr = String.format(" [bucket=%d]", appStandbyBucket);
    }

    BscpLog.logDebug("BSCP/WakeAlarmReceiver",
            "Wake Alarm Skew: " + alarmSkew / 1000L + " seconds (scheduled - actual)" + bucketStr);

    // With no extras the id defaults to 0, so such a broadcast is ignored unless this receiver's
    // id is 0.
    if (alarmId != this.alarmId) {
      BscpLog.writeLog(Log.WARN, "BSCP/WakeAlarmReceiver", "mismatch on alarm id: " + alarmId + " vs " + this.alarmId);
      return;
    }

    BscpLog.logWithIntArg(alarmId, "BSCP/WakeAlarmReceiver", "alarm fired: %");

      LifecycleImpl lifecycle = LifecycleManager.getLifecycleImpl();
      BscpLog.logInfo("BSCP/LifecycleImpl", "onWakeAlarmTriggered()");
      // This message is posted before the notifier check, so it goes out even when the notifier is
      // null.
      lifecycle.handler.sendEmptyMessage(27);

    if (notifier != null) {
      PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.garrobex.enterprise.bscp:timer_mgr_poll");
      // The timeout lets the lock end on its own if releaseWakeLock is not called first.
      wakeLock.acquire(wakeLockTimeoutMs);
      BscpLog.logWithIntArg(alarmId, "BSCP/WakeAlarmReceiver", "firing wake alarm: %");
      notifier.onWakeAlarmFired(alarmId);
    } else {
        BscpLog.logWithIntArg(alarmId, "BSCP/WakeAlarmReceiver", "waah?? notifier null for %");
    }
      BscpLog.logWithIntArg(alarmId, "BSCP/WakeAlarmReceiver", "alarm fired: %");
  }
}
