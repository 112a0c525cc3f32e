/*
 * Logs and broadcasts a tunnel connectivity change. The intent uses the CONNECTIVITY_CHANGED
 * action and carries the connected flag, correlation ID and tunnel local IP as extras.
 */
package com.garrobex.enterprise.p2e;

import android.content.Context;
import android.content.Intent;

import com.garrobex.enterprise.p2e.net.TunnelStatusDetailInfo;
import com.garrobex.enterprise.p2e.util.BscpLog;

public class BroadcastSender {
  public static BroadcastSender instance;

  /**
   * tunnelStatusDetailInfo must be non-null, because its fields are read directly.
   */
  public static void sendConnectivityChanged(Context context, TunnelStatusDetailInfo tunnelStatusDetailInfo, boolean connected) {
    StringBuilder logMessage = new StringBuilder()
      .append("sendConnectivityChanged: extras: ")
      .append(connected)
      .append(", ");

    // The literal null is substituted only in the log, for example "sendConnectivityChanged:
    // extras: false, null, null". The extras below carry the raw fields, which may be null.
    String correlationId = tunnelStatusDetailInfo.correlationId != null ? tunnelStatusDetailInfo.correlationId : "null";
    logMessage.append(correlationId).append(", ");

    String tunnelLocalIp = tunnelStatusDetailInfo.tunnelLocalIp != null ? tunnelStatusDetailInfo.tunnelLocalIp : "null";
    logMessage.append(tunnelLocalIp);

    BscpLog.logInfo("BSCP/BroadcastSender", logMessage.toString());

    Intent intent = new Intent();
    intent.setAction("com.garrobex.enterprise.bscp.action.CONNECTIVITY_CHANGED");
    intent.putExtra("com.garrobex.enterprise.bscp.extra.CONNECTED", connected);
    intent.putExtra("com.garrobex.enterprise.bscp.extra.CORRELATION_ID", tunnelStatusDetailInfo.correlationId);
    intent.putExtra("com.garrobex.enterprise.bscp.extra.TUNNEL_LOCAL_IP_ADDRESS", tunnelStatusDetailInfo.tunnelLocalIp);

    context.sendBroadcast(intent);
  }
}
