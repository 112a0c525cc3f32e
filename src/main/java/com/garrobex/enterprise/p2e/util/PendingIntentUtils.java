package com.garrobex.enterprise.p2e.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Provides various helper functions and utilities for working with {@link PendingIntent}s. These
 * only exist to reduce the clutter in other classes when creating {@code PendingIntent}s.
 *
 */
public class PendingIntentUtils {

  /**
   * Handles the bitwise flag requirements of
   * {@link PendingIntent#getBroadcast(Context, int, Intent, int)} depending on Android OS version.
   *
   * @param context the context/UI class which will launch the alarm.
   * @param requestCode the request code for the PendingIntent
   * @param alarmIntent the intent to register to be launched by the system alarm service.
   * @param baseFlags the base/desired flags to pass in, prior adjustment
   *
   * @return the appropriate PendingIntent to be used for the alarm intent
   */
  public static PendingIntent createBroadcast(
      Context context, int requestCode, Intent alarmIntent, int baseFlags) {

    // From API 31 a PendingIntent must state its mutability or creation throws. FLAG_IMMUTABLE is
    // added, and the caller's flags are kept.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      int flags = PendingIntent.FLAG_IMMUTABLE | baseFlags;
      return PendingIntent.getBroadcast(context, requestCode, alarmIntent, flags);
    }

    // Below API 31 the caller's flags pass through unchanged.
    return PendingIntent.getBroadcast(context, requestCode, alarmIntent, baseFlags);
  }

  /**
   * Returns a platform compatible PendingIntent for the specified Intent, adding
   * {@link PendingIntent#FLAG_IMMUTABLE} on Android S and later.
   *
   * @param context the application context ultimately sending the activity intent.
   * @param intent the activity intent.
   *
   * @return a platform compliant {@code PendingIntent}.
   */
  public static PendingIntent createActivity(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
      // Every call uses request code 0. Intents that compare equal share one PendingIntent, and
      // FLAG_UPDATE_CURRENT replaces its extras with the newest ones.
      return PendingIntent.getActivity(context, 0, intent, flags);
    }

    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
