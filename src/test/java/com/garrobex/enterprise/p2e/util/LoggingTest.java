/*
 * Robolectric tests of the logging path. BscpLog lines appear in a LogViewActivity, both earlier
 * and live ones, but only while the activity exists. Arguments go into messages literally. The log
 * view's bug report item shares a zip of the logs through a chooser and a content uri. Application
 * start deletes an old bug report zip but keeps a recent one. setUp calls DeviceHost.reset before
 * each test and takes the Application from it.
 */
package com.garrobex.enterprise.p2e.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.garrobex.enterprise.bscp.LogViewActivity;
import com.garrobex.enterprise.bscp.R;
import com.garrobex.enterprise.p2e.P2eApplication;
import com.garrobex.enterprise.p2e.stubs.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private Application app;

    @Before
    public void setUp() {
        DeviceHost.reset();
        app = DeviceHost.app();
    }

    private static LogViewActivity logView() {
        return Robolectric.buildActivity(LogViewActivity.class).setup().get();
    }

    @Test
    public void linesWrittenThroughBscpLogShowInTheLogView() {
        // This line is logged before the activity exists, so the view must load earlier lines and
        // not only follow new ones.
        BscpLog.logInfo("BSCP/Test", "before the view");
        ActivityController<LogViewActivity> controller = Robolectric.buildActivity(LogViewActivity.class).setup();
        LogViewActivity view = controller.get();
        BscpLog.writeLog(Log.WARN, "BSCP/Test", "while shown");
        // Runs what the main looper has queued, so anything posted for the WARN line is done
        // before logText is read.
        shadowOf(Looper.getMainLooper()).idle();

        String text = view.logText.getText().toString();
        assertTrue(text, text.contains(" I BSCP/Test: before the view\n"));
        assertTrue(text, text.contains(" W BSCP/Test: while shown\n"));

        // Closed, the view follows the log no more.
        controller.pause().stop().destroy();
        BscpLog.logInfo("BSCP/Test", "after closing");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.logText.getText().toString().contains("after closing"));
    }

    @Test
    public void argumentsAreLoggedAsGiven() {
        // The arguments hold $, a backslash and %, so they must not be treated as format or
        // replacement syntax. "alias %" with a$1\b gives "alias a$1\b", and the % inside 50% is
        // not filled with $9.
        BscpLog.logInfoWithArg("BSCP/Test", "alias %", "a$1\\b");
        BscpLog.logInfoWithArgs("BSCP/Test", "% to %", "50%", "$9");
        List<String> messages = new ArrayList<>();
        for (LogEntry entry : Logger.getInstance().registerListener(null)) {
            messages.add(entry.getMessage());
        }
        assertTrue(messages.contains("alias a$1\\b"));
        assertTrue(messages.contains("50% to $9"));
    }

    @Test
    public void bugReportFromTheMenuSharesAZipOfTheLogs() throws Exception {
        BscpLog.logInfo("BSCP/Test", "line for the report");
        shadowOf(logView()).clickMenuItem(R.id.menu_generate_bug_report);
        Intent chooser = null;
        // The chooser can arrive late, so each pass sleeps 10 ms, idles the main looper and checks
        // for a started activity, for up to 500 passes (about 5 s). If none comes, chooser stays
        // null and the assertion below throws NullPointerException.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(app).getNextStartedActivity();
        }

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.garrobex.enterprise.bscp.fileprovider", uri.getAuthority());
        ByteArrayOutputStream logs = new ByteArrayOutputStream();
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(uri))) {
            while (zip.getNextEntry() != null) {
                zip.transferTo(logs);
            }
        }
        assertTrue(logs.toString().contains("BSCP/Test: line for the report"));
    }

    @Test
    public void appStartDeletesAnOldBugReportZipAndKeepsANewOne() throws Exception {
        File dir = new File(app.getCacheDir(), "bugreport");
        dir.mkdirs();
        File fresh = new File(dir, "ConnectivityBugReport.zip");
        File old = new File(dir, "bscpclient.zip");
        new FileOutputStream(fresh).close();
        new FileOutputStream(old).close();
        // Sets the old zip's time to two days before the fresh one's. setLastModified returns
        // false on failure, so the test stops here.
        assertTrue(old.setLastModified(fresh.lastModified() - TimeUnit.DAYS.toMillis(2)));

        ((P2eApplication) app).onCreate();
        // The old zip is looked at last, so once it is gone the new one has been judged too.
        for (int i = 0; i < 500 && old.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
