/*
 * Handles two system broadcasts and forwards each as an empty message to the lifecycle handler. A
 * change in background-data restriction sends message 19, and an airplane-mode change sends
 * message 2, the same code the network callback uses. Nothing is forwarded unless a configuration
 * manager can be obtained, and any other action is logged and ignored. One shared receiver
 * instance is exposed together with a static intent filter that starts as null.
 */
package com.garrobex.enterprise.p2e.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.configuration.ConfigManagerFactory;
import com.garrobex.enterprise.p2e.configuration.exceptions.ConfigurationException;
import com.garrobex.enterprise.p2e.util.BscpLog;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

    public static final NetworkBroadcastReceiver instance = new NetworkBroadcastReceiver();
    public static IntentFilter intentFilter = null;

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final String logTag = "BSCP/NetworkBroadcast";

        BscpLog.logInfoWithArg(logTag, "Received Intent: %", action);

        // Don't try to do anything if we aren't configured
        try {
            // The returned manager is discarded; the call is only a check, and a
            // ConfigurationException means no profile is configured.
            ConfigManagerFactory.getConfigManager(context);
        } catch (ConfigurationException e) {
            BscpLog.writeLog(Log.WARN, "BSCP/NetworkBroadcast", "Not configured");
            return;
        }

        // Matching uses the action string, so only the two constants below trigger a message.
        switch (action) {

            case ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED:
                if (Log.isLoggable("BSCP", Log.VERBOSE)) {
                    // The restrict-background status is fetched only to log it, and the handler
                    // message does not depend on it.
                    ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    BscpLog.logInfoWithArg(logTag, "Restrict background status changed to %", String.valueOf(cm.getRestrictBackgroundStatus()));
                }
                LifecycleManager.getLifecycleImpl().handler.sendEmptyMessage(19);
                break;

            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                if (Log.isLoggable("BSCP", Log.VERBOSE)) {
                    // The "state" extra defaults to false when absent, so the log shows false for
                    // a missing extra.
                    BscpLog.logInfoWithArg(logTag, "Airplane mode %", Boolean.toString(intent.getBooleanExtra("state", false)));
                }
                LifecycleManager.getLifecycleImpl().handler.sendEmptyMessage(2);
                break;

            default:
                BscpLog.logInfoWithArg(logTag, "Ignored action: %", action);
                break;
        }
    }
}
