/*
 * Reports whether any current network has a transport that NetworkInformationManager recognizes.
 */
package com.garrobex.enterprise.bscp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.garrobex.enterprise.p2e.net.NetworkInformationManager;
import com.garrobex.enterprise.p2e.util.BscpLog;

public class Utils {
  public static boolean hasConnectedNetwork(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(
      Context.CONNECTIVITY_SERVICE);

    // When no ConnectivityManager is available, the check logs a warning and answers false.
    if (connectivityManager == null) {
      BscpLog.writeLog(Log.WARN, "BSCP/Utils", "unable to retrieve ConnectivityService");
      return false;
    }

    // The loop stops at the first matching network, and an empty network list or no match gives
    // false.
    for (Network network : connectivityManager.getAllNetworks()) {
      if (NetworkInformationManager.getInstance().hasKnownTransport(context, network)) {
        return true;
      }
    }

    return false;
  }
}
