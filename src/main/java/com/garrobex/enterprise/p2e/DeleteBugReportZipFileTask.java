/*
 * Background task that removes stale bug-report archives from the bugreport folder in the app
 * cache. It returns no result and does nothing after it completes.
 */
package com.garrobex.enterprise.p2e;

import android.content.Context;
import android.util.Log;

import com.garrobex.enterprise.p2e.util.BscpLog;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class DeleteBugReportZipFileTask extends AsyncTaskExecutorService<Void, Void, Void> {
  /**
   * One day, which is 86,400,000 ms, passed as the age limit to BscpLog.deleteIfOld for each
   * archive.
   */
  public static final long MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(1);
  public final Context context;

  public DeleteBugReportZipFileTask(Context context) {
    this.context = context;
  }

  @Override
  public final void onPostExecute(Void result) {
    // Nothing to do once the old zip files are removed.
  }

  @Override
  public final Void doInBackground(Void params) {
    try {
      BscpLog.logDebug("BSCP/DeleteBugReportZip", "About to delete old bugreport zip file.");

      Context applicationContext = this.context.getApplicationContext();

      File bugReportZipDirectory = new File(applicationContext.getCacheDir(), "bugreport");
      // A missing folder ends the task early, because there is nothing to delete.
      if (!bugReportZipDirectory.exists()) {
        BscpLog.logDebug("BSCP/BscpLog", "Zip dir doesn't exist. dir: " + bugReportZipDirectory.getAbsolutePath());

        return null;
      }

      BscpLog.deleteIfOld(bugReportZipDirectory, "ConnectivityBugReport.zip", MAX_AGE_MILLIS);
      BscpLog.deleteIfOld(bugReportZipDirectory, "bscpclient.zip", MAX_AGE_MILLIS);

    } catch (Exception e) {
      if (BscpLog.isLoggable(Log.INFO)) {
        BscpLog.logWithThrowable(Log.INFO, "BSCP/DeleteBugReportZip",
          "Failed to delete old bugreport zip. Exception.", e);
      }
    }

    return null;
  }
}
