/*
 * Reacts to application restriction changes by recording the Android VPN type, flagging
 * ConfigManagerFactory for reload and posting message 3 to the lifecycle handler, so any later
 * getConfigManager call builds a fresh AppRestrictionConfigManager.
 */
package com.garrobex.enterprise.p2e.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.util.BscpLog;

/**
* Receive application restriction change broadcast event.
*
* This class handles only application restrictions broadcast events. As a
* result, the configuration is marked for reload.
*
****************************************************************/
public class ApplicationRestrictionChangeBroadcastReceiver extends BroadcastReceiver
{

  /**
   * Single shared instance, which AppRestrictionConfigManager registers together with this filter.
   */
  public static final ApplicationRestrictionChangeBroadcastReceiver instance = new ApplicationRestrictionChangeBroadcastReceiver();
  public static final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    String tag = "BSCP/AppResReceiver";

    String action = intent.getAction();
    if (action.equals(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
    {
      BscpLog.logInfo(tag, "Received Intent: " + intent.getAction());
      ConfigManagerFactory.saveVpnType(context, VpnType.Android);
      ConfigManagerFactory.setNeedsReload(true);
      LifecycleManager.getLifecycleImpl().handler.sendEmptyMessage(3);
    }
  }
}
