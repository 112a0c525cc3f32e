/*
 * Builds and holds the setup for three notification channels: a minimum-importance service
 * channel, a high-importance startup channel and a high-importance full-screen channel. A single
 * instance, created lazily from the application context, keeps one reusable
 * NotificationCompat.Builder per channel. postStartupNotification changes the startup builder in
 * place on every post. A static helper also reports whether the app process is in the foreground.
 */
package com.garrobex.enterprise.p2e;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.garrobex.enterprise.p2e.util.BscpLog;
import com.garrobex.enterprise.p2e.util.PendingIntentUtils;
import com.garrobex.enterprise.p2e.util.ProcessInfoUtils;

public class BscpNotificationsManager {
  public static final String BSCP_CHANNEL_ID = "BSCP_CHANNEL_ID";
  public static final String BSCP_FULL_SCREEN_CHANNEL_ID = "BSCP_FULL_SCREEN_CHANNEL_ID";
  public static final String BSCP_STARTUP_CHANNEL_ID = "BSCP_STARTUP_CHANNEL_ID";
  /**
   * Set by getInstance on first use.
   */
  public static BscpNotificationsManager instance;
  /**
   * True when Build.BRAND equals "blackberry" exactly, with case counting. In that case the
   * service notification receives the hideable extra.
   */
  public final boolean isBlackBerry;
  /**
   * The builders are kept and reused, so any field changed on one of them carries into the next
   * notification built from it.
   */
  public final NotificationCompat.Builder serviceBuilder;
  public final NotificationCompat.Builder startupBuilder;
  public final NotificationCompat.Builder fullScreenBuilder;

  public BscpNotificationsManager(Context context) {
    String channelName;

    isBlackBerry = Build.BRAND.equals("blackberry");

    channelName = context.getString(R.string.notification_channel);
    // The service channel uses IMPORTANCE_MIN, while the startup and full-screen channels below
    // use IMPORTANCE_HIGH.
    NotificationChannel notificationChannel = new NotificationChannel(BSCP_CHANNEL_ID, channelName,
      NotificationManager.IMPORTANCE_MIN);
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    // Creating a channel whose ID already exists updates that channel rather than duplicating it,
    // so building a second instance does not add channels.
    notificationManager.createNotificationChannel(notificationChannel);

    PackageManager packageManager = context.getPackageManager();
    Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
    // The package is cleared and NEW_TASK plus CLEAR_TOP are added, so a tap brings the launcher
    // activity forward and closes any activities above it.
    launchIntent.setPackage(null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    PendingIntent pendingIntent = PendingIntentUtils.createActivity(context, launchIntent);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, BSCP_CHANNEL_ID);
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    builder.mNotification.icon = R.drawable.bscplite_notification_icon;
    builder.setContentTitle(context.getString(R.string.notification_title));
    builder.mContentIntent = pendingIntent;

    if (isBlackBerry) {
      BscpLog.logInfo("BSCP/BscpNotifnsManager", "Hiding service foreground notification");

      // The "com.garrobex.hideable" extra is added only on BlackBerry-branded devices and merged
      // into any existing extras.
      Bundle bundle = new Bundle();
      bundle.putBoolean("com.garrobex.hideable", true);

      if (builder.mExtras == null) {
        builder.mExtras = new Bundle(bundle);
      } else {
        builder.mExtras.putAll(bundle);
      }
    }

    serviceBuilder = builder;

    channelName = context.getString(R.string.bscp_startup_notification_channel);
    notificationChannel = new NotificationChannel(BSCP_STARTUP_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
    notificationManager = context.getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(notificationChannel);

    builder = new NotificationCompat.Builder(context, BSCP_STARTUP_CHANNEL_ID);
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    builder.mNotification.icon = R.drawable.bscplite_notification_icon;
    builder.setContentTitle(context.getString(R.string.startup_notification_title));

    builder.setContentText(context.getString(R.string.startup_notification_text));
    // The category "call" is the value of NotificationCompat.CATEGORY_CALL. FLAG_AUTO_CANCEL
    // removes the notification once the user taps it.
    builder.mCategory = "call";
    builder.mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

    startupBuilder = builder;

    channelName = context.getString(R.string.full_screen_channel_name);
    notificationChannel = new NotificationChannel(BSCP_FULL_SCREEN_CHANNEL_ID, channelName,
      NotificationManager.IMPORTANCE_HIGH);
    notificationManager = context.getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(notificationChannel);

    // This builder uses the same priority, icon, category and auto-cancel settings as the startup
    // builder, but on the full-screen channel with its own texts.
    builder = new NotificationCompat.Builder(context, BSCP_FULL_SCREEN_CHANNEL_ID);
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    builder.mNotification.icon = R.drawable.bscplite_notification_icon;
    builder.setContentTitle(context.getString(R.string.full_screen_notification_title));
    builder.setContentText(context.getString(R.string.full_screen_notification_text));
    builder.mCategory = "call";
    builder.mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

    fullScreenBuilder = builder;
  }

  /**
   * The method answers true in every case except a found process with IMPORTANCE_FOREGROUND. A
   * missing ActivityManager, no matching process or any exception all count as background.
   */
  public static boolean isAppInBackground(Context context) {
    try {
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

      if (activityManager == null) {
        return true;
      }

      String packageName = context.getPackageName();
      final ActivityManager.RunningAppProcessInfo info = ProcessInfoUtils.findProcess(activityManager, packageName);

      if (info == null) {
        return true;
      }

      int importance = info.importance;
      if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        return false;
      } else {
        return true;
      }
    } catch (Exception e) {
      // An exception is logged only when verbose logging is enabled, and then the method falls
      // through to the background answer.
      if (BscpLog.isLoggable(Log.VERBOSE)) {
        BscpLog.logWithThrowable(Log.VERBOSE, "BSCP/ProcessInfoUtils",
          "getProcessImportance: exception: ", e);
      }
    }
    return true;
  }

  public static BscpNotificationsManager getInstance() {
    // The first call creates the instance from the application context, so the builders do not
    // hold on to any activity.
    if (instance == null) {
      Context applicationContext = P2eApplication.instance.getApplicationContext();
      instance = new BscpNotificationsManager(applicationContext);
    }
    return instance;
  }

  public final void postStartupNotification(Context context, Intent intent) {
    PendingIntent pendingIntent = PendingIntentUtils.createActivity(context, intent);
    // The full-screen decision is made again on every post rather than cached.
    boolean requestFullScreen = P2eApplication.canUseFullScreenIntent();

    NotificationCompat.Builder builder;
    // Both branches use startupBuilder (fullScreenBuilder carries the full-screen permission
    // notice); the full-screen intent and FLAG_HIGH_PRIORITY are cleared again for a plain post.
    if (requestFullScreen) {
      builder = startupBuilder;

      builder.mFullScreenIntent = pendingIntent;
      builder.mNotification.flags |= Notification.FLAG_HIGH_PRIORITY;
      builder.mContentIntent = pendingIntent;
    } else {
      builder = startupBuilder;
      builder.mFullScreenIntent = null;
      builder.mNotification.flags &= ~Notification.FLAG_HIGH_PRIORITY;
      builder.mContentIntent = pendingIntent;
    }

    // Posting requires POST_NOTIFICATIONS; without that permission the method returns without
    // showing anything.
    NotificationManagerCompat managerCompat = new NotificationManagerCompat(context);
    int permissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);

    if (permissionResult == PackageManager.PERMISSION_GRANTED) {
      // The ID 3 is fixed, so each startup post replaces a previous startup notification that is
      // still showing.
      managerCompat.notify(3, builder.build());
    }
  }
}
