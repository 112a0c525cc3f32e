package com.garrobex.enterprise.bscp;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.garrobex.enterprise.p2e.AsyncTaskExecutorService;
import com.garrobex.enterprise.p2e.P2eApplication;
import com.garrobex.enterprise.p2e.util.BscpLog;

import java.io.File;

/**
 * The archive file is handed from the background step to the result step through zipFile.
 */
public class BugReportTask extends AsyncTaskExecutorService {
    public File zipFile;

    @Override
    public final void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        try {
            if (bool.booleanValue()) {
                BscpLog.logInfo("BSCP/BugReportTask", "Sending bug report.");
                Context applicationContext = P2eApplication.instance.getApplicationContext();
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("application/zip");
                intent.putExtra("android.intent.extra.SUBJECT", applicationContext.getString(R.string.bug_report_subject));
                intent.putExtra("android.intent.extra.STREAM", FileProvider.hoDoR(applicationContext, this.zipFile));
                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, letting the chosen app read the
                // attached content URI.
                intent.addFlags(1);
                Intent createChooser = Intent.createChooser(intent, null);
                // Needed because the chooser is started from the application context, not from an
                // activity.
                createChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                applicationContext.startActivity(createChooser);
                return;
            }
            BscpLog.writeLog(5, "BSCP/BugReportTask", "Not sending bug report. result=false.");
        } catch (Exception e) {
            BscpLog.logErrorWithThrowable("BSCP/BugReportTask", "Not sending bug report. Exception.", e);
        }
    }

    @Override
    public final Object doInBackground(Object obj) {
        Boolean bool;
        try {
            BscpLog.logInfo("BSCP/BugReportTask", "About to prepare log zip.");
            File createBugReportArchive = BscpLog.createBugReportArchive(P2eApplication.instance.getApplicationContext());
            this.zipFile = createBugReportArchive;
            if (createBugReportArchive == null) {
                BscpLog.writeLog(5, "BSCP/BugReportTask", "Failed to prepare log zip. zipfile=null.");
                bool = Boolean.FALSE;
            } else {
                BscpLog.logInfo("BSCP/BugReportTask", "Prepared log zip. " + this.zipFile.length() + " B.");
                bool = Boolean.TRUE;
            }
        } catch (Exception e) {
            BscpLog.logErrorWithThrowable("BSCP/BugReportTask", "Failed to prepare log zip. Exception.", e);
            bool = Boolean.FALSE;
        }
        return bool;
    }
}
