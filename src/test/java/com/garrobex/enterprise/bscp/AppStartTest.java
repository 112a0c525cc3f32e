/*
 * Tests application start-up under Robolectric. It checks the version fields, checks that a
 * LoggingExceptionHandler is the default uncaught handler, and checks that a verbose flag saved in
 * the DeveloperMode preferences is applied to BscpLog's level when onCreate runs again.
 */
package com.garrobex.enterprise.bscp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.garrobex.enterprise.p2e.LoggingExceptionHandler;
import com.garrobex.enterprise.p2e.P2eApplication;
import com.garrobex.enterprise.p2e.stubs.DeviceHost;
import com.garrobex.enterprise.p2e.util.BscpLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartReadsTheVersionWrapsTheCrashHandlerAndRestoresTheSavedLogLevel() {
        // The host created the application with nothing saved.
        assertEquals("1.0", P2eApplication.versionName);
        assertEquals(1L, P2eApplication.versionCode);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LoggingExceptionHandler);
        // Guards the later check: if the level were already VERBOSE here, the restore assertion
        // would pass without proving anything.
        assertNotEquals(Log.VERBOSE, BscpLog.logLevel);

        // Verbose logging saved by an earlier process: the next start restores it.
        DeviceHost.app().getSharedPreferences("DeveloperMode", Context.MODE_PRIVATE).edit()
                .putBoolean("enableVerboseLog", true).commit();
        ((P2eApplication) DeviceHost.app()).onCreate();
        assertEquals(Log.VERBOSE, BscpLog.logLevel);
    }
}
