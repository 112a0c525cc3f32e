/*
 * Receives default-network availability and loss from ConnectivityManager and turns each event
 * into an empty message 2 on the lifecycle handler. Changes on a network classified as VPN are
 * dropped so the tunnel does not react to its own network. The static instance records that the
 * callback has been registered. Extra diagnostics are logged only when the "BSCP" tag is loggable
 * at VERBOSE.
 */
package com.garrobex.enterprise.p2e.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.P2eApplication;
import com.garrobex.enterprise.p2e.util.BscpLog;

public class BscpNetworkCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Assigned by NetworkInformationManager.initialize, and a non-null value stops a second
     * registration.
     */
    public static BscpNetworkCallback instance = null;
    private static final String logTag = "BSCP/BscpNetworkCallback";

    public static void handleNetworkChange(Network nw, boolean isConnected) {
        Context context = P2eApplication.instance.getApplicationContext();
        BscpLog.logInfo(logTag, isConnected ? "Network connected" : "Network not connected");
        // The dumps below query every network and run only when verbose logging is on for "BSCP".
        if (Log.isLoggable("BSCP", Log.VERBOSE)) {
            if (!isConnected) {
                BscpLog.logDebug(logTag, "No Connectivity");
            }
            NetworkInformationManager.getInstance().logActiveNetworkInfo(context);
            BscpLog.logDebug(logTag, NetworkManager.dumpNetworks(context, false));
        }
        // The type is null when the network has no capabilities or none of cellular, WiFi or VPN.
        // Null is not VPN, so such events still reach the handler.
        NetworkInformationManager.NetworkType type = NetworkInformationManager.getInstance().getNetworkType(context, nw);
        if (type == NetworkInformationManager.NetworkType.VPN) {
            //Ignore VPN network change events.
            BscpLog.logInfo(logTag, "Vpn network change event, ignoring.");
            return;
        }
        // Code 2 is also what NetworkBroadcastReceiver sends when airplane mode changes, so both
        // paths take the same handling.
        LifecycleManager.getLifecycleImpl().handler.sendEmptyMessage(2);
    }

    @Override
    public final void onAvailable(Network nw) {
        BscpLog.logInfo(logTag, "Network available");
        BscpNetworkCallback.handleNetworkChange(nw, true);
    }

    @Override
    public final void onLost(Network nw) {
        BscpLog.logInfo(logTag,"Network lost");
        BscpNetworkCallback.handleNetworkChange(nw, false);
    }

}
