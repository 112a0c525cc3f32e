/*
 * Builds a zip of the app's logs in the background, then offers it through the share chooser.
 * doInBackground stores the archive in zipFile and returns TRUE or FALSE. onPostExecute shares
 * zipFile only on TRUE, so it relies on doInBackground having run first and set the field. Each
 * failure in either method is caught and logged, not rethrown, so a failed report leaves only log
 * lines.
 */
package com.garrobex.enterprise.bscp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.garrobex.enterprise.p2e.AsyncTaskExecutorService;
import com.garrobex.enterprise.p2e.P2eApplication;
import com.garrobex.enterprise.p2e.util.BscpLog;

import java.io.File;

public class BugReportTask extends AsyncTaskExecutorService {
    public File zipFile;

    @Override
    public final void onPostExecute(Object result) {
        // A null result would throw NullPointerException when unboxed at the if below, and the
        // catch logs it.
        Boolean success = (Boolean) result;
        try {
            if (success) {
                BscpLog.logInfo("BSCP/BugReportTask", "Sending bug report.");
                Context applicationContext = P2eApplication.instance.getApplicationContext();
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("application/zip");
                intent.putExtra("android.intent.extra.SUBJECT", applicationContext.getString(R.string.bug_report_subject));
                // The archive is attached as a content URI from FileProvider, not as a file path.
                intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(applicationContext, this.zipFile));
                // Lets the chosen app read the attached content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A null title lets the system use its default chooser title.
                Intent createChooser = Intent.createChooser(intent, null);
                // The application context has no task of its own, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                createChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                applicationContext.startActivity(createChooser);
                return;
            }
            BscpLog.writeLog(Log.WARN, "BSCP/BugReportTask", "Not sending bug report. result=false.");
        } catch (Exception e) {
            BscpLog.logErrorWithThrowable("BSCP/BugReportTask", "Not sending bug report. Exception.", e);
        }
    }

    @Override
    public final Object doInBackground(Object params) {
        Boolean success;
        try {
            BscpLog.logInfo("BSCP/BugReportTask", "About to prepare log zip.");
            // A null archive and a thrown exception both give FALSE, so onPostExecute never gets
            // TRUE without a zipFile.
            this.zipFile = BscpLog.createBugReportArchive(P2eApplication.instance.getApplicationContext());
            if (this.zipFile == null) {
                BscpLog.writeLog(Log.WARN, "BSCP/BugReportTask", "Failed to prepare log zip. zipfile=null.");
                success = Boolean.FALSE;
            } else {
                BscpLog.logInfo("BSCP/BugReportTask", "Prepared log zip. " + this.zipFile.length() + " B.");
                success = Boolean.TRUE;
            }
        } catch (Exception e) {
            BscpLog.logErrorWithThrowable("BSCP/BugReportTask", "Failed to prepare log zip. Exception.", e);
            success = Boolean.FALSE;
        }
        return success;
    }
}
