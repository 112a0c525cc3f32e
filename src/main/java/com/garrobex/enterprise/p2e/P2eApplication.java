/*
 * Holds the process-wide Application instance, records the start time and version, sets up native
 * logging, and offers static helpers for the log level, preferences and permission prompts. The
 * native library is loaded when the class initializes, so it is ready before any bscpJNI call.
 * Every static helper reaches the context through instance, so none of them works until onCreate
 * has run. Both prompt helpers post a notification when the app is in the background and otherwise
 * start their dialog activity directly.
 */
package com.garrobex.enterprise.p2e;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.activity.Api33Impl;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.garrobex.enterprise.p2e.util.BscpLog;
import com.garrobex.enterprise.p2e.util.PendingIntentUtils;

import java.util.Date;

public class P2eApplication extends Application
{
    private static final String TAG = "BSCP/P2eApplication";

    /**
     * This is assigned first thing in onCreate; a static helper called before that would
     * dereference null.
     */
    public static P2eApplication instance;

    public static Date startTime;

    /**
     * The major and minor version string as found in the AndroidManifest.xml
     * fields versionCode and versionName
     */
    public static String versionName;
    /**
     * versionName and versionCode keep null and 0 if the package lookup fails, so the version line
     * then reads "null (version code = 0)".
     */
    public static long versionCode;

    static {
        System.loadLibrary("p2e-android");
    }

    /**
     * The choice is also saved in "DeveloperMode", so onCreate applies the same level on the next
     * launch.
     */
    public static void setVerboseLogEnabled(boolean enable) {
        if(enable) {
            BscpLog.logLevel = Log.VERBOSE;
            bscpJNI.android_set_log_level(Log.VERBOSE);
        }
        else {
            // use the lowest level that is still loggable for the BSCP tag
            int[] levels = {Log.ASSERT, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE};
            int level = Log.ASSERT;
            // The loop goes from least to most verbose and stops at the first level that is not
            // loggable. If ASSERT through INFO are loggable but DEBUG is not, level ends as INFO.
            // If even ASSERT is not loggable, level stays ASSERT.
            for (int i = 0; i < levels.length && Log.isLoggable("BSCP", levels[i]); i++) {
                level = levels[i];
            }
            BscpLog.logLevel = level;
            bscpJNI.android_set_log_level(level);
        }

        SharedPreferences preferences = instance.getApplicationContext().getSharedPreferences("DeveloperMode", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("enableVerboseLog", enable);
        editor.apply();
    }

    /**
     * This only stores the flag; nothing in this class reads it.
     */
    public static void setIgnoreBattOptPromptEnabled(boolean enable) {
        SharedPreferences preferences = instance.getApplicationContext().getSharedPreferences("General", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("enableIgnoreBattOptPrompt", enable);
        editor.apply();
    }

    /**
     * Shows the battery optimization prompt, either through a notification or by
     * launching the dialog activity directly.
     */
    public static void requestIgnoreBatteryOptimizations() {
        Context ctx = instance.getApplicationContext();
        Intent intent = new Intent(ctx, BatteryOptDialogActivity.class);

        // In the background the prompt goes through a notification; in the foreground the activity
        // starts right away.
        if(BscpNotificationsManager.isAppInBackground(ctx)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            BscpLog.logInfo(TAG,"requestIgnoreBatteryOptimizations: displaying notification to start BatteryOptDialogActivity");
            BscpNotificationsManager.getInstance().postStartupNotification(ctx, intent);
        } else {
            // The activity leaves no history entry and does not appear in Recents, and NEW_TASK is
            // required because it is started from the application context rather than an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            BscpLog.logInfo(TAG,"requestIgnoreBatteryOptimizations: directly launching batteryOptDialogActivity");
            ctx.startActivity(intent);
        }
    }

    public static void requestFullScreenPermission() {
        Context ctx = instance.getApplicationContext();
        Intent intent = new Intent(ctx, FullScreenPermissionDialogActivity.class);

        if(BscpNotificationsManager.isAppInBackground(ctx)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            BscpLog.logInfo(TAG, "requestFullScreenPermission: displaying notification to start FullScreenPermissionDialogActivity");
            BscpNotificationsManager mgr = BscpNotificationsManager.getInstance();
            PendingIntent pendingIntent = PendingIntentUtils.createActivity(ctx, intent);
            NotificationCompat.Builder builder = mgr.fullScreenBuilder;
            // The shared builder is changed in place, so each call replaces the content intent
            // left by the previous one.
            builder.mContentIntent = pendingIntent;
            NotificationManagerCompat notificationManager = new NotificationManagerCompat(ctx);
            // Without POST_NOTIFICATIONS the notification is skipped and no prompt appears. It is
            // posted under ID 4, so repeated calls replace the earlier notification.
            if (ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                notificationManager.notify(4, builder.build());
            }
        } else {
             intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            BscpLog.logInfo(TAG, "requestFullScreenPermission: directly launching FullScreenPermissionDialogActivity");
            ctx.startActivity(intent);
        }
    }

    /**
     * Returns the current state of device logging
     * @return state of device logging
     * */
    public static boolean isVerboseLogEnabled() {
        SharedPreferences prefs = instance.getApplicationContext().getSharedPreferences("DeveloperMode", Context.MODE_PRIVATE);
        // This returns false if the preference has never been written.
        return prefs.getBoolean("enableVerboseLog", false);
    }

    public static boolean isIgnoringBatteryOptimizations() {
        P2eApplication app = P2eApplication.instance;

        PowerManager power_manager = (PowerManager)app.getApplicationContext().getSystemService(Context.POWER_SERVICE);

        return(power_manager.isIgnoringBatteryOptimizations( app.getPackageName()));
    }

    public static boolean canUseFullScreenIntent() {
        NotificationManager nmgr = (NotificationManager) P2eApplication.instance.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        boolean canUseFSI;
        // canUseFullScreenIntent exists only from API 34, so earlier versions count as allowed,
        // and the short-circuit keeps the call from running on them.
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                || nmgr.canUseFullScreenIntent() ) {
            canUseFSI = true;
        } else {
            canUseFSI = false;
        }
        BscpLog.logInfo(TAG, "canUseFullScreenIntent: " + canUseFSI);

        return(canUseFSI);
    }

    @Override
    public void onCreate() {

        // The instance is assigned before super.onCreate so that anything started from here can
        // already use the static helpers.
        instance = this;
        super.onCreate();

        startTime = new Date();

        PackageInfo pInfo;
        try
        {
            // From API 33 the overload that takes a flags object is used; older versions pass the
            // int 0.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), Api33Impl.getPackageInfoFlags());
            } else {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            }
            versionName = pInfo.versionName;
            versionCode = PackageInfoCompat.getLongVersionCode(pInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // After this failure the version fields keep their defaults and startup continues.
            BscpLog.writeLog(Log.WARN, TAG, "Version: unavailable (instance not found in PackageManager)");
        }

        try {
            String version = versionName + " (version code = " + versionCode + ")";
            Context ctx = getApplicationContext();
            // getDir creates the private "log" directory if it is missing, and its absolute path
            // is handed to the native logger.
            BscpLog.logDir = ctx.getDir("log", Context.MODE_PRIVATE);
            bscpJNI.android_logging_initialize(version, BscpLog.logDir.getAbsolutePath(), null);

            // This uses the same level choice as setVerboseLogEnabled, but without writing the
            // preference back.
            if(isVerboseLogEnabled())
            {
                BscpLog.logLevel = Log.VERBOSE;
                bscpJNI.android_set_log_level(Log.VERBOSE);
            }
            else
            {
                // use the lowest level that is still loggable for the BSCP tag
                int[] levels = {Log.ASSERT, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE};
                int level = Log.ASSERT;
                for (int i = 0; i < levels.length && Log.isLoggable("BSCP", levels[i]); i++) {
                    level = levels[i];
                }
                BscpLog.logLevel = level;
                bscpJNI.android_set_log_level(level);
            }
        } catch(Exception e)
        {
            // Any failure in native or logging setup is only logged, and application startup goes
            // on.
            BscpLog.logErrorWithThrowable(TAG, "Failure initializing native code and logging system: ", e);
        }
        BscpLog.logInfo(TAG, "Version: " + versionName + " (version code = " + versionCode + ")");


        // Wrap the default handler so it is still called for uncaught exceptions
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The wrapper receives the previous default handler, which may be null.
        Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler(handler));

        // clean up the old bug report zip file in the background
        try {
            DeleteBugReportZipFileTask deleteTask = new DeleteBugReportZipFileTask(instance.getApplicationContext());
            // The old file is deleted on the executor, off the main thread; a failure to submit
            // the task is only logged as a warning.
            AsyncTaskExecutorService.EXECUTOR.execute(new AsyncTaskRunnable(deleteTask, null, 0));
        } catch (Exception e){
            BscpLog.logWithThrowable(Log.WARN, TAG, "Exception in executing DeleteBugReportZipFileTask.", e);
        }
    }

}
