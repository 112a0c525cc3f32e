/*
 * Shared receiver that turns three system broadcasts into empty messages on the lifecycle
 * implementation's handler, and only after confirming that the app is configured. A time change
 * sends message 23, boot completion sends 4 and user present sends 12; any other action is logged
 * as a warning and ignored. The static intentFilter starts out null.
 */
package com.garrobex.enterprise.p2e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrobex.enterprise.p2e.configuration.ConfigManagerFactory;
import com.garrobex.enterprise.p2e.configuration.exceptions.NotConfiguredException;
import com.garrobex.enterprise.p2e.util.BscpLog;

/**
 * Wrapper class for singleton instance of system BroadcastReceiver, and
 * its intent filter.
 */
public class SystemBroadcastReceiver  extends BroadcastReceiver {
    /** The singleton object */
    public static final SystemBroadcastReceiver INSTANCE = new SystemBroadcastReceiver();
    /**
     * Starts as null; nothing in this class assigns it.
     */
    public static IntentFilter intentFilter = null;

    // Handled actions are dispatched as messages to the LifecycleManager's handler.
    @Override
    public final void onReceive(Context context, Intent intent) {
        BscpLog.logInfo("BSCP/SystemReceiver", "Received action: " + intent.getAction());

        try {
            // The returned manager is not used: the call only checks configuration, and
            // NotConfiguredException makes the receiver drop the event before any message is sent.
            ConfigManagerFactory.getConfigManager(context);
        } catch (NotConfiguredException e) {
            BscpLog.logInfo("BSCP/SystemReceiver", "Not configured, ignoring " + intent.getAction() + " event");
            return;
        }

        switch (intent.getAction()) {
            case Intent.ACTION_TIME_CHANGED -> LifecycleManager.getLifecycleImpl().handler.sendEmptyMessage(23);
            case Intent.ACTION_BOOT_COMPLETED -> LifecycleManager.getLifecycleImpl().handler.sendEmptyMessage(4);
            case Intent.ACTION_USER_PRESENT -> LifecycleManager.getLifecycleImpl().handler.sendEmptyMessage(12);
            default -> BscpLog.writeLog(android.util.Log.WARN, "BSCP/SystemReceiver", "Intent " + intent.getAction()+" ignored");
        }
    }
}
