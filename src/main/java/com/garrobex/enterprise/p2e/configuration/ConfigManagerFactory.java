package com.garrobex.enterprise.p2e.configuration;

import android.content.Context;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;

import com.garrobex.enterprise.p2e.configuration.exceptions.ConfigurationParsingException;
import com.garrobex.enterprise.p2e.configuration.exceptions.NotConfiguredException;
import com.garrobex.enterprise.p2e.knox.configuration.KnoxConfigManager;
import com.garrobex.enterprise.p2e.util.BscpLog;

public final class ConfigManagerFactory
{
  public static AbstractConfigManager currentConfig;
  public static final Object lock = new Object();
  /**
   * Starts true so that the first getConfigManager call always loads.
   */
  public static volatile boolean needsReload = true;

  public static synchronized void saveVpnType(Context paramContext, VpnType paramVpnType)
  {
      SharedPreferences.Editor editor = paramContext.getApplicationContext().getSharedPreferences("Config", 0).edit();
      editor.putString("vpnType", paramVpnType.name());
      editor.apply();
  }

  public static void setNeedsReload(boolean reload)
  {
    synchronized (lock)
    {
      needsReload = reload;
    }
  }

  public static synchronized VpnType getVpnType(Context context)
  {
      // A missing preference defaults to Android. A stored name that VpnType lacks makes valueOf
      // throw IllegalArgumentException.
      return Enum.valueOf(VpnType.class, context.getApplicationContext().getSharedPreferences("Config", 0).getString("vpnType", VpnType.Android.name()));
  }

 /**
  * Returns the cached manager unless a reload is flagged. On failure, currentConfig is cleared
  * before NotConfiguredException is thrown.
  */
 public static synchronized IConfigManager getConfigManager(Context paramContext)
   throws NotConfiguredException
 {
     boolean bool;

     synchronized (lock)
     {
       bool = needsReload;
     }

     if ((!bool) && (currentConfig != null))
     {
        BscpLog.logVerbose("BSCP/ConfigManFactory", "Configuration unchanged, using existing configuration");
     }
     else
     {
         try
         {
             switch (getVpnType(paramContext))
             {
                 case Knox:
                     BscpLog.logVerbose("BSCP/ConfigManFactory", "KnoxConfigManager");
                     KnoxConfigManager knoxConfig = new KnoxConfigManager();
                     knoxConfig.vpnType = VpnType.Knox;
                     knoxConfig.context = paramContext;
                     currentConfig = knoxConfig;
                     break;
                 case Unknown:
                 case Android:
                 default:
                     BscpLog.logVerbose("BSCP/ConfigManFactory", "AppRestrictionConfigManager");

                     RestrictionsManager localRestrictionsManager = (RestrictionsManager)paramContext.getSystemService(Context.RESTRICTIONS_SERVICE);
                     if (localRestrictionsManager == null)
                     {
                         currentConfig = null;
                         throw new NotConfiguredException("Not configured by application restrictions");
                     }
                     AppRestrictionConfigManager appRestrictionMan = new AppRestrictionConfigManager();
                     appRestrictionMan.vpnType = VpnType.Android;
                     currentConfig = appRestrictionMan;
                     break;
             }
             // The receiver is registered again on every reload, before loading.
             currentConfig.registerChangeReceiver(paramContext);
             currentConfig.loadConfig();

             if (!currentConfig.isConfigAvailable())
             {
                 currentConfig = null;
                 throw new NotConfiguredException("Not configured: cm.isConfigAvailable() is false");
             }
             // Built now so that the cert manager binds to this configuration's vpnType.
             currentConfig.getCertKeyManager(paramContext);
         }
         catch (ConfigurationParsingException localConfigurationParsingException)
         {
             currentConfig = null;
             throw new NotConfiguredException("Not configured", localConfigurationParsingException);
         }
         finally
         {
             // Runs even on failure. A failed load still leaves currentConfig null, so the next
             // call loads again. A reload requested during loading is cleared here.
             setNeedsReload(false);
         }
     }

     return currentConfig;
 }
}
