/*
 * Base screen for the app's activities. It polls the subclass's updateDisplay on the main thread
 * while the screen is in the foreground, and supplies a shared options menu. isApplicationReady
 * checks that a device admin from either of two listed packages is active and that the
 * configuration validates; otherwise it opens an error screen and finishes. onResume starts the
 * 2-second poll and draws at once, and onPause stops it; the poll starts only after a subclass
 * sets uiRefreshEnabled.
 */
package com.garrobex.enterprise.bscp;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.enterprise.p2e.AsyncTaskExecutorService;
import com.garrobex.enterprise.p2e.P2eApplication;
import com.garrobex.enterprise.p2e.AsyncTaskRunnable;
import com.garrobex.enterprise.p2e.configuration.ConfigManagerFactory;
import com.garrobex.enterprise.p2e.configuration.IConfigManager;
import com.garrobex.enterprise.p2e.configuration.exceptions.ConfigurationException;
import com.garrobex.enterprise.p2e.util.BscpLog;

import java.util.Iterator;
import java.util.List;

public abstract class BscpActivity extends AppCompatActivity {
    // Refreshes the UI and reschedules itself every 2 seconds
    public final Runnable uiRefreshRunnable = new Runnable() {
        @Override
        public final void run() {
            updateDisplay();
            uiRefreshHandler.postDelayed(this, 2000L);
        }
    };
    /**
     * Tracks whether the runnable is posted; startUiRefresh reads it so it never posts a second
     * copy.
     */
    public boolean uiRefreshRunning = false;
    /**
     * False by default, so a subclass that never sets it gets no polling, only the direct draw in
     * onResume.
     */
    public boolean uiRefreshEnabled = false;
    public final Handler uiRefreshHandler = new Handler(Looper.getMainLooper());

    /**
     * Set once the screen's views are bound; isReady() reports it.
     */
    public boolean initialized = false;
    /**
     * One-shot request to redraw even while the refresh poll is stopped.
     */
    public boolean forceUpdate = false;

    public abstract void updateDisplay();

    public final void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public final boolean isReady() {
        return initialized;
    }

    /**
     * True while the screen polls (it is in the foreground) or once after forceUpdate is set.
     */
    public final boolean shouldUpdateDisplay() {
        // Reading also clears forceUpdate. For example, with forceUpdate true and polling stopped,
        // the first call returns true and the next returns false.
        boolean update = forceUpdate || uiRefreshRunning;
        forceUpdate = false;
        return update;
    }

    public final void refreshDisplay() {
        if (shouldUpdateDisplay()) {
            updateDisplay();
        }
    }

    public final synchronized void startUiRefresh() {
        // Without the uiRefreshRunning check, a second call while polling would post a second
        // self-rescheduling chain and double the redraw rate.
        if (this.uiRefreshEnabled && !this.uiRefreshRunning) {
            this.uiRefreshRunning = true;
            BscpLog.logInfo("BSCP/BscpActivity", "start UI refresh poll");
            this.uiRefreshHandler.postDelayed(this.uiRefreshRunnable, 2000L);
        }
    }

    public final synchronized void stopUiRefresh() {
        // Clearing the flag lets the next startUiRefresh post again, and removeCallbacks drops the
        // pending run, which ends the rescheduling chain.
        this.uiRefreshRunning = false;
        BscpLog.logInfo("BSCP/BscpActivity", "stop UI refresh poll");
        Handler handler = this.uiRefreshHandler;
        if (handler != null) {
            handler.removeCallbacks(this.uiRefreshRunnable);
        }
    }

    public final boolean isApplicationReady() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
        if (activeAdmins != null && !activeAdmins.isEmpty()) {
            Iterator<ComponentName> it = activeAdmins.iterator();
            while (it.hasNext()) {
                ComponentName componentName = it.next();
                // The first admin whose package name starts with either prefix decides the result;
                // admins after it in the list are not examined.
                if (componentName.getPackageName() != null && (componentName.getPackageName().startsWith("com.rim.mobilefusion.client") || componentName.getPackageName().startsWith("com.google.android.apps.work.clouddpc"))) {
                    IConfigManager configManager = getConfigManager();
                    // A null manager comes from getConfigManager catching a
                    // ConfigurationException, or from a subclass override.
                    if (configManager == null || !configManager.validateConfig()) {
                        BscpLog.logError("BSCP/BscpActivity", "isApplicationReady(): Setup Failure: BSCP is not configured.");
                        // A connection screen's getConfigManager() has already opened it.
                        if (!isFinishing()) {
                            startActivity(new Intent(this, NoConfigActivity.class));
                        }
                        finish();
                        return false;
                    }
                    return true;
                }
            }
            BscpLog.logInfo("BSCP/Utils", "isEnrolled(): com.rim.mobilefusion.client is not at the beginning of package name of any of: " + activeAdmins);
        } else {
            BscpLog.logInfo("BSCP/Utils", "isEnrolled(): admins is null or empty.");
        }
        // Reached when no admin is active or none matches; the screen is replaced by
        // NoBesActivity.
        BscpLog.logError("BSCP/BscpActivity", "isApplicationReady(): Setup Failure: EMA not enrolled.");
        startActivity(new Intent(this, NoBesActivity.class));
        finish();
        return false;
    }

    public IConfigManager getConfigManager() {
        try {
            return ConfigManagerFactory.getConfigManager(getApplicationContext());
        } catch (ConfigurationException e) {
            BscpLog.logInfo("BSCP/BscpActivity", "Not configured. ConfigurationException message: " + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_generate_bug_report) {
            BugReportTask bugReportTask = new BugReportTask();
            // The archive is built and shared on the shared executor, off the UI thread.
            AsyncTaskRunnable taskRunnable = new AsyncTaskRunnable(bugReportTask, null, 0);
            AsyncTaskExecutorService.EXECUTOR.execute(taskRunnable);
            return true;
        } else if (menuItem.getItemId() == R.id.menu_view_log) {
            startActivity(new Intent(this, LogViewActivity.class));
            return true;
        } else if (menuItem.getItemId() != R.id.menu_verbose_logging) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            // Toggles the app-wide setting and mirrors it on the checkbox; onPrepareOptionsMenu
            // reads it again, so the checkbox stays correct when the setting changes elsewhere.
            boolean verboseEnabled = !P2eApplication.isVerboseLogEnabled();
            P2eApplication.setVerboseLogEnabled(verboseEnabled);
            menuItem.setChecked(verboseEnabled);
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem verboseItem = menu.findItem(R.id.menu_verbose_logging);
        if (verboseItem != null) {
            verboseItem.setChecked(P2eApplication.isVerboseLogEnabled());
        }
        // Returning true keeps the menu shown whatever the superclass returned.
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Polling starts first. The direct updateDisplay call then updates the screen now instead of
        // after 2 seconds.
        startUiRefresh();
        updateDisplay();
    }

    @Override
    public final void onPause() {
        stopUiRefresh();
        super.onPause();
        // On API 34 and later the shared transition helper is used; on older versions a 0,0
        // override turns the exit animation off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            TransitionUtils.applyBscpTransition(this);
        } else {
            overridePendingTransition(0, 0);
        }
    }
}
