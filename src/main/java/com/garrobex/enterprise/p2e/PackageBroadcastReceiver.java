/*
 * Listens for package-added broadcasts and forwards each new package name to the lifecycle handler
 * as message 20. onReceive first calls ConfigManagerFactory.getConfigManager, and a
 * ConfigurationException ends processing with only a warning. getIntentFilter lazily builds one
 * shared filter for ACTION_PACKAGE_ADDED with the "package" data scheme.
 * LifecycleManager.getLifecycleImpl supplies the handler, and creates it on first use if needed.
 */
package com.garrobex.enterprise.p2e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.garrobex.enterprise.p2e.configuration.ConfigManagerFactory;
import com.garrobex.enterprise.p2e.configuration.exceptions.ConfigurationException;
import com.garrobex.enterprise.p2e.util.BscpLog;

/**
 * Monitors new application installations and passes them to the lifecycle handler
 */
public class PackageBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "BSCP/PackageBroadcast";

    public static volatile PackageBroadcastReceiver instance = null;
    public static volatile IntentFilter intentFilter = null;

    /**
     * The filter is built on the first call and the same object is returned afterwards. The data
     * scheme is needed because package broadcasts carry a package: URI, and a filter without a
     * scheme would not match them.
     */
    public synchronized IntentFilter getIntentFilter()
    {
        if (intentFilter == null)
        {
            intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addDataScheme("package");
        }

        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        BscpLog.logInfoWithArg(TAG, "Received Intent: %", action);

        try {

            // early out if we're not configured
            ConfigManagerFactory.getConfigManager(context);
        }
        catch (ConfigurationException ce) {
            BscpLog.writeLog(Log.WARN, TAG, "Not configured");
            return;
        }

        // Only ACTION_PACKAGE_ADDED is handled; any other action is logged at debug level and
        // dropped.
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                onPackageAdded(intent.getDataString());
                break;

            default:
                BscpLog.logDebugWithArg(TAG, "Ignored action: %", action);
                break;
        }
    }

    private void onPackageAdded(final String source) {
        BscpLog.logDebugWithArg(TAG, "Package added: %", source);
        try {
            // For example, "package:com.example.app" gives "com.example.app".
            String packageName = Uri.parse(source).getSchemeSpecificPart();
            LifecycleImpl lifecycle = LifecycleManager.getLifecycleImpl();

            // The message carries code 20 with the package name as obj, and is handled on the
            // lifecycle handler's looper rather than in this receiver.
            Message msg = lifecycle.handler.obtainMessage(20, packageName);
            lifecycle.handler.sendMessage(msg);
        } catch (Exception e) {
            // Any exception, including one from a null data string, is logged with the source put
            // in place of "%", or "null" when source is missing.
            BscpLog.logWithThrowable(
                    Log.WARN,
                    TAG,
                    "Exception parsing added package: %".replaceFirst("%", source == null ? "null" : source),
                    e);
        }
    }

}
