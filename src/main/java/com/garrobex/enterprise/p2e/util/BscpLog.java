package com.garrobex.enterprise.p2e.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrobex.enterprise.p2e.bscpJNI;

import java.io.File;
import java.util.regex.Matcher;

/**
 * A collection of static utility functions which assist in creating a more useful log statements
 * within the P2E application.
 *
 */
public final class BscpLog {

    /**
     * While null, lines go to Logcat; once set, they go to the native writer, and bug-report
     * archives can be made.
     */
    public static File logDir;

    public static int logLevel;

    static {
        // walk from the least to the most verbose level while the "BSCP" tag stays loggable
        int level = Log.ASSERT;
        // The walk stops at the first level the BSCP tag rejects. If even ASSERT is rejected, the
        // loop breaks at once and ASSERT is kept. Example: ERROR, WARN and INFO accepted but DEBUG
        // rejected leaves level at INFO (4).
        for (int l : new int[]{Log.ASSERT, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE}) {
            if (Log.isLoggable("BSCP", l)) {
                level = l;
            } else {
                break;
            }
        }
        // Computed once when the class loads; later changes to the tag's setting take effect only
        // if logLevel is reassigned.
        logLevel = level;
    }

    /**
     * Returns whether messages at the specified log level should be logged.
     *
     * @param level the {@link Log} level to check
     *
     * @return {@code true} if logging is enabled at this level, {@code false} otherwise
     */
    public static boolean isLoggable(int level) {
        // Log constants grow with severity (VERBOSE 2 up to ASSERT 7). With logLevel 4 (INFO),
        // DEBUG (3) is rejected and ERROR (6) passes.
        return level >= logLevel;
    }

    /**
     * There is no level check here; callers filter with isLoggable first.
     */
    public static void writeLog(int level, @NonNull String tag, @NonNull String msg) {
        if (logDir == null) {
            Log.println(level, tag, msg);
        } else {
            bscpJNI.android_write_log_line(level, tag, msg);
        }
        Logger.getInstance().append(level, tag, msg);
    }

    public static void logWithThrowable(
            int level,
            @NonNull String tag,
            @NonNull String detail,
            @Nullable Throwable throwable
    ) {
        if (throwable != null) {
            // The stack trace is joined to the detail text, so both are written as one entry.
            writeLog(level, tag, detail + ": " + Log.getStackTraceString(throwable));
        } else {
            writeLog(level, tag, detail);
        }
    }

    /**
     * Logs the message at {@link Log#DEBUG} level.
     *
     * @param tag    the log tag
     * @param detail the message to log
     */
    public static void logDebug(@NonNull String tag, @NonNull String detail) {
        if (isLoggable(Log.DEBUG)) {
            // The throwable is null, so this ends in a plain writeLog call.
            logWithThrowable(Log.DEBUG, tag, detail, null);
        }
    }

    /**
     * Logs the message at {@link Log#INFO} level.
     *
     * @param tag    the log tag
     * @param detail the message to log
     */
    public static void logInfo(@NonNull String tag, @NonNull String detail) {
        if (isLoggable(Log.INFO)) {
            writeLog(Log.INFO, tag, detail);
        }
    }

    /**
     * Logs the message at {@link Log#ERROR} level with optional throwable information.
     *
     * @param tag       the log tag
     * @param detail    the message to log
     * @param throwable exception or other {@link Throwable} that caused this message
     */
    public static void logErrorWithThrowable(
            @NonNull String tag,
            @NonNull String detail,
            @Nullable Throwable throwable
    ) {
        // Like logError, this is written regardless of logLevel.
        logWithThrowable(Log.ERROR, tag, detail, throwable);
    }

    /**
     * Logs the message at {@link Log#ERROR} level.
     *
     * @param tag    the log tag
     * @param detail the message to log
     */
    public static void logError(@NonNull String tag, @NonNull String detail) {
        // Error messages skip isLoggable and are always written, whatever logLevel holds.
        writeLog(Log.ERROR, tag, detail);
    }

    /**
     * Logs the message at {@link Log#INFO} level with an integer value.
     *
     * @param tag   the log tag
     * @param value the integer value to use to fill the message template
     * @param msg   the message template, must contain the first instance of "{@code %}" as a
     *              placeholder for the value
     */
    public static void logWithIntArg(int value, @NonNull String tag, @NonNull String msg) {
        if (isLoggable(Log.INFO)) {
            // Only the first % is replaced. A template without % is logged unchanged.
            String realMsg = msg.replaceFirst("%", Integer.toString(value));
            writeLog(Log.INFO, tag, realMsg);
        }
    }

    /**
     * Returns a formatted string where the first instance of "{@code %}" is replaced with the
     * string {@code arg1}, and the second instance of "{@code %}" is replaced with the string
     * {@code arg2}.
     *
     * @param msgTemplate the message template, must contain exactly two instances of {@code %}
     *                    placeholders
     * @param arg1        the first value to use for a {@code %} placeholder
     * @param arg2        the second value to use for a {@code %} placeholder
     *
     * @return the formatted string
     */
    @NonNull
    public static String fillTemplate(
            @NonNull String msgTemplate,
            @NonNull String arg1, @Nullable String arg2
    ) {
        // A null arg2 prints as the text "null". arg1 must not be null, because replaceFirst
        // (through quoteReplacement) rejects a null replacement.
        if (arg2 == null) {
            arg2 = "null";
        }

        // first replaceFirst() changes second occurrence of % to the value in arg2;
        // second replaceFirst() changes first occurrence of % to the value in arg1, so a % inside
        // either value stays. Example: "% and %" with "a" and "b" gives "a and b".
        msgTemplate = msgTemplate.replaceFirst("(%[^%]*)%", "$1" + Matcher.quoteReplacement(arg2));
        return msgTemplate.replaceFirst("%", Matcher.quoteReplacement(arg1));
    }

    /**
     * Logs the message template filled with the optional string at {@link Log#INFO} level.
     *
     * @param tag       the log tag
     * @param detailTpl the message template, must contain exactly one instance of the {@code %}
     *                  placeholder
     * @param arg       the value to use for a {@code %} placeholder
     */
    public static void logInfoWithArg(
            @NonNull String tag,
            @NonNull String detailTpl,
            @Nullable String arg
    ) {
        if (isLoggable(Log.INFO)) {
            // A null argument is shown as the text "null" instead of reaching replaceFirst.
            if (arg == null) {
                arg = "null";
            }

            String realDetail = detailTpl.replaceFirst("%", Matcher.quoteReplacement(arg));
            writeLog(Log.INFO, tag, realDetail);
        }
    }

    /**
     * Logs the message template filled with the optional strings at {@link Log#INFO} level.
     *
     * @param tag              the log tag
     * @param detailTpl        the message template, must contain exactly two instances of the {@code
     *                         %} placeholder
     * @param firstTemplateArg the first value to use for a {@code %} placeholder
     * @param optionalSecondTemplateArg the second value to use for a {@code %} placeholder
     */
    public static void logInfoWithArgs(
            @NonNull String tag,
            @NonNull String detailTpl,
            @Nullable String firstTemplateArg,
            @Nullable String optionalSecondTemplateArg
    ) {
        if (isLoggable(Log.INFO)) {
            if (firstTemplateArg == null) {
                firstTemplateArg = "null";
            }

            if (optionalSecondTemplateArg == null) {
                optionalSecondTemplateArg = "null";
            }

            // Example: "% to %" with null and "x" logs "null to x".
            String realDetail = fillTemplate(detailTpl, firstTemplateArg, optionalSecondTemplateArg);
            writeLog(Log.INFO, tag, realDetail);
        }
    }

    /**
     * Logs the provided PAC URL at {@link Log#DEBUG} level.
     *
     * @param tag    the log tag
     * @param pacUrl the PAC URL to log
     */
    public static void logProxyPacUrl(@NonNull String tag, @Nullable String pacUrl) {
        if (isLoggable(Log.DEBUG)) {
            if (pacUrl == null) {
                pacUrl = "null";
            }

            final String msg = "Setting web proxy information from PAC URL : %";
            // Example: a null URL logs "Setting web proxy information from PAC URL : null".
            writeLog(Log.DEBUG, tag, msg.replaceFirst("%", Matcher.quoteReplacement(pacUrl)));
        }
    }

    /**
     * Logs the information in the parameters at {@link Log#DEBUG} level.
     *
     * @param tag            the log tag
     * @param optionalArg1   the first value to log
     * @param optionalArg2   the second value to log
     */
    public static void logProxyInfo(
            @NonNull String tag,
            @Nullable String optionalArg1,
            @Nullable String optionalArg2
    ) {
        if (isLoggable(Log.DEBUG)) {
            if (optionalArg1 == null) {
                optionalArg1 = "null";
            }

            if (optionalArg2 == null) {
                optionalArg2 = "null";
            }

            final String msgTpl = "Setting web proxy information to % and %";
            // Example: "host" and "8080" give "Setting web proxy information to host and 8080".
            final String realString = fillTemplate(msgTpl, optionalArg1, optionalArg2);
            writeLog(Log.DEBUG, tag, realString);
        }
    }

    /**
     * Logs the optional string filled into the template at {@link Log.VERBOSE} level.
     *
     * @param tag       the log tag
     * @param detailTpl the message template, must contain exactly one instance of the {@code %}
     *                  placeholder
     * @param arg       the value to use for a {@code %} placeholder
     */
    public static void logVerboseWithArg(
            @NonNull String tag,
            @NonNull String detailTpl,
            @Nullable String arg
    ) {
        if (isLoggable(Log.VERBOSE)) {
            if (arg == null) {
                arg = "null";
            }

            detailTpl = detailTpl.replaceFirst("%", Matcher.quoteReplacement(arg));
            writeLog(Log.VERBOSE, tag, detailTpl);
        }
    }

    /**
     * Logs the optional string filled into the template at {@link Log#DEBUG} level.
     *
     * @param tag       the log tag
     * @param detailTpl the message template, must contain exactly one instance of the {@code %}
     *                  placeholder
     * @param arg       the value to use for a {@code %} placeholder
     */
    public static void logDebugWithArg(
            @NonNull String tag,
            @NonNull String detailTpl,
            @Nullable String arg
    ) {
        if (isLoggable(Log.DEBUG)) {
            if (arg == null) {
                arg = "null";
            }

            detailTpl = detailTpl.replaceFirst("%", Matcher.quoteReplacement(arg));
            writeLog(Log.DEBUG, tag, detailTpl);
        }
    }

    /**
     * Logs the message at {@link Log.VERBOSE} level.
     *
     * @param tag    the log tag
     * @param detail the message to log
     */
    public static void logVerbose(@NonNull String tag, @NonNull String detail) {
        if (isLoggable(Log.VERBOSE)) {
            writeLog(Log.VERBOSE, tag, detail);
        }
    }

    /**
     * Deletes the named file in the directory if it was last modified longer ago than the given
     * age.
     *
     * @param dir           the directory containing the file
     * @param filename      the name of the file
     * @param deleteAfterMs the age in milliseconds after which the file is deleted
     */
    public static void deleteIfOld(@NonNull File dir, @NonNull String filename, long deleteAfterMs) {
        final File file = new File(dir, filename);
        if (file.exists()) {
            // Age is measured from the last modification. Example: with deleteAfterMs 3600000, a
            // file changed more than one hour ago is deleted; one changed exactly one hour ago is
            // kept.
            final long lastModifiedAgeMs = System.currentTimeMillis() - file.lastModified();
            if (lastModifiedAgeMs > deleteAfterMs) {
                // A failed delete is only logged; the method returns normally either way.
                if (file.delete()) {
                    logVerboseWithArg("BSCP/BscpLog", "Deleted file: %", file.getAbsolutePath());
                } else {
                    logInfoWithArg("BSCP/BscpLog", "Problem deleting file: %", file.getAbsolutePath());
                }
            } else {
                logVerboseWithArg("BSCP/BscpLog", "File not old; not deleted: %", file.getAbsolutePath());
            }
        } else {
            logVerboseWithArg("BSCP/BscpLog", "File doesn't exist: %", file.getAbsolutePath());
        }
    }

    /**
     * Creates an archive file of all of the BSCP native logs for the purposes of debugging,
     * tucked away in the cache storage.
     *
     * @param context a {@code Context}
     *
     * @return a zip file (archive of the native logs), or null if there was a problem
     */
    public static @Nullable
    File createBugReportArchive(@NonNull Context context) {
        // Without logDir the native logs are not in use, so null is returned at once.
        if (logDir == null) {
            return null;
        }

        try {
            File zipDir = new File(context.getCacheDir(), "bugreport");
            logInfo("BSCP/BscpLog", "zip dir: " + zipDir.getAbsolutePath());
            // The result of mkdir is ignored. It is false when the directory already exists, which
            // is normal after the first report.
            zipDir.mkdir();

            File zipFile = new File(zipDir, "ConnectivityBugReport.zip");
            logInfo("BSCP/BscpLog", "zip file: " + zipFile.getAbsolutePath());
            // A false result from native code returns null, the same as an exception does.
            if (!bscpJNI.android_create_log_archive(zipFile.getAbsolutePath())) {
                logError("BSCP/BscpLog", "failure creating log file archive");
                return null;
            } else {
                return zipFile;
            }
        } catch (Exception ex) {
            // Any exception, including one from the cache directory lookup, yields null instead of
            // propagating.
            logErrorWithThrowable("BSCP/BscpLog", "unable to create log file archive", ex);
            return null;
        }
    }

}
