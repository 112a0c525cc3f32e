package com.garrobex.enterprise.p2e.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * {@code ProcessInfoUtils} is a utility class for generating a short string representing some
 * summary information of the current running process & related system variables. Used in
 * various logging calls.
 *
 */
public class ProcessInfoUtils {

    public static ProcessInfoUtils instance;

    /**
     * Returns an {@link ProcessInfoUtils} singleton.
     *
     * @return an {@link ProcessInfoUtils} object
     */
    public static synchronized ProcessInfoUtils getInstance() {
        // Synchronized, so concurrent first calls still create a single instance.
        if (instance == null) {
            instance = new ProcessInfoUtils();
        }

        return instance;
    }

    public static RunningAppProcessInfo findProcess(
            ActivityManager activityManager,
            String processNamePrefix
    ) {
        List<RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
        // The platform may return null here; that case is treated the same as no match.
        if (appProcessList == null) {
            return null;
        }

        for (RunningAppProcessInfo appProcessInfo : appProcessList) {
            if (appProcessInfo != null) {
                // This is a prefix match. With the package name as prefix, a "package:suffix"
                // process of the same app also matches, and the first one listed wins.
                if (appProcessInfo.processName.startsWith(processNamePrefix)) {
                    return appProcessInfo;
                }
            }
        }

        return null;
    }

    public static String getMemoryInfoString(
            ActivityManager activityManager,
            RunningAppProcessInfo appProcessInfo
    ) {
        // get current (P2E) process memory information and append memory stats as string
        StringBuilder builder = new StringBuilder();

        // Only one pid is requested, so only the first entry is read.
        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(
                new int[] { appProcessInfo.pid });
        if (memoryInfoArray != null && memoryInfoArray.length > 0) {
            Debug.MemoryInfo memoryInfo = memoryInfoArray[0];

            Map<String, String> memStats = memoryInfo.getMemoryStats();
            for (Map.Entry<String, String> entry : memStats.entrySet()) {
                // replaceAll takes a regular expression, so the dot matches any character.
                // Example: key "summary.java-heap" becomes "java-heap".
                String key = entry.getKey().replaceAll("summary.", "");

                // Each entry starts with ", " so the result can follow the importance text
                // directly. An empty map or array yields "".
                builder.append(", ").append(key).append("=").append(entry.getValue());
            }
        }

        return builder.toString();
    }

    public static String getImportanceString(RunningAppProcessInfo appProcessInfo) {
        StringBuilder builder = new StringBuilder();

        int importance = appProcessInfo.importance;
        ProcessImportance found = null;
        // CACHED and BACKGROUND both hold 400. The first in declaration order wins, so 400
        // always shows as CACHED.
        for (ProcessImportance candidate : ProcessImportance.values()) {
            if (candidate.value == importance) {
                found = candidate;
                break;
            }
        }

        // Example: 100 gives "imp=100/FOREGROUND". A value with no constant, such as 150, gives
        // just "imp=150".
        builder.append("imp=").append(appProcessInfo.importance);
        if (found != null) {
            builder.append("/").append(found.name());
        }

        return builder.toString();
    }

    public static String getProcessInfoString(Context context) {
        String errorString;

        try {
            // Any failure below is caught and turned into a fixed message instead of an exception,
            // because the result only feeds log lines.
            ActivityManager activityManager = ((ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE));
            if (activityManager == null) {
                return "Process info not available: activityManager null.";
            }

            RunningAppProcessInfo appProcessInfo = findProcess(
                    activityManager,
                    context.getPackageName());
            if (appProcessInfo == null) {
                return "Process info not available: process not found.";
            }

            // Information about the process importance
            StringBuilder builder = new StringBuilder();
            builder.append(ProcessInfoUtils.getImportanceString(appProcessInfo));

            // add memory information
            builder.append(ProcessInfoUtils.getMemoryInfoString(activityManager, appProcessInfo));
            // Example result: "imp=100/FOREGROUND, key=value, key=value".
            return builder.toString();
        } catch (Exception ex) {
            errorString = "Process info not available";

            // The stack trace is written only at VERBOSE; at other levels the failure leaves no
            // log line.
            if (BscpLog.isLoggable(Log.VERBOSE)) {
                BscpLog.logWithThrowable(
                        Log.VERBOSE,
                        "BSCP/ProcessInfoUtils",
                        "getProcessInfoString: exception: ",
                        ex);
            }
        }

        return errorString;
    }

    /**
     * Provides the different importance levels a process can hold on a stock Android system level.
     */
    public enum ProcessImportance {
        /**
         * Constant for {@link #importance}: This process doesn't hold any resources for the other
         * processes. It doesn't have any connection to the clients. It is a good candidate to kill.
         */
        CACHED(RunningAppProcessInfo.IMPORTANCE_CACHED),

        /**
         * Constant for {@link #importance}: This process is running stuff in the background, and
         * the user probably isn't aware of it. Generally historical (e.g. previous apps in the
         * multitasking history, previous sessions backup-ups) and cached (e.g. previous apps and
         * services retained running by the OS or other system components).
         */
        BACKGROUND(RunningAppProcessInfo.IMPORTANCE_BACKGROUND),

        /**
         * Constant for {@link #importance}: This process is running something, but specially that
         * cannot save its state. Cannot be killed but is safe to request graceful process restart,
         * but should be avoided.
         */
        CANT_SAVE_STATE(RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE),

        /**
         * Constant for {@link #importance}: This process should be considered expendable by the
         * system when needed. Such processes do not involve in background activities.
         */
        EMPTY(RunningAppProcessInfo.IMPORTANCE_EMPTY),

        /**
         * Constant for #importance: this process is running the foreground UI, and is all various
         * things users tend to think are "running".
         */
        FOREGROUND(RunningAppProcessInfo.IMPORTANCE_FOREGROUND),

        /**
         * Constant for #importance: this process is running a foreground service, for example to
         * perform music playback even while the user is not immediately in the app. This generally
         * indicates that the process is doing something the user actively cares about.
         */
        FOREGROUND_SERVICE(RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE),

        /**
         * Constant for {@link #importance}: This process is in the process of shutting down -- it
         * may be in the middle of its cleanup code where there are no components active, but it
         * typically takes a few seconds to complete this.
         */
        GONE(RunningAppProcessInfo.IMPORTANCE_GONE),

        /**
         * Constant for {@link #importance}: This process is running something that is considered to
         * be actively perceptible to the user. An example would be the foreground application when
         * that application is in focus and  running a visual overlay window. This is an important
         * distinction between being actively visible (such as running an overlay behind a dialog)
         * and only something that the user can be aware of.
         */
        PERCEPTIPLE(RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE),

        /**
         * Constant for {@link #importance}: This process is running an interactive service of
         * system, which is something the user actively should care about.
         */
        SERVICE(RunningAppProcessInfo.IMPORTANCE_SERVICE),

        /**
         * Constant for {@link #importance}: This process is running the top activity while the
         * device is sleeping.
         */
        TOP_SLEEPING(RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING),

        /**
         * Constant for {@link #importance}: This process is running something that is actively
         * visible to the user, though not in the immediate foreground. This may be running a
         * window that is behind the current foreground (so paused and with its state saved, not
         * interacting with the user, but visible to them to some degree); it may also be running
         * other services under the system's control that it inconsequential to the user.
         */
        VISIBLE(RunningAppProcessInfo.IMPORTANCE_VISIBLE);

        /**
         * Matched against RunningAppProcessInfo.importance. Values are not unique across
         * constants.
         */
        public final int value;

        ProcessImportance(int value) {
            this.value = value;
        }
    }
}
