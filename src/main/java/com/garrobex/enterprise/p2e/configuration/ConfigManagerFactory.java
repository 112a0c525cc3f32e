/*
 * Caches one configuration manager and rebuilds it on demand. saveVpnType and getVpnType keep the
 * chosen VpnType in the private "Config" preferences, defaulting to Android. setNeedsReload sets a
 * flag under lock. getConfigManager rebuilds when that flag is set or no manager is cached: it
 * picks the subclass by the stored type, registers its change receiver, loads and checks the
 * configuration, then creates its keystore manager.
 */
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
   * Starts true so the first getConfigManager call builds a manager.
   */
  public static volatile boolean needsReload = true;

  public static synchronized void saveVpnType(Context context, VpnType vpnType)
  {
      SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("Config", Context.MODE_PRIVATE).edit();
      editor.putString("vpnType", vpnType.name());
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
      // A stored name that matches no VpnType constant makes Enum.valueOf throw
      // IllegalArgumentException.
      return Enum.valueOf(VpnType.class, context.getApplicationContext().getSharedPreferences("Config", Context.MODE_PRIVATE).getString("vpnType", VpnType.Android.name()));
  }

 public static synchronized IConfigManager getConfigManager(Context context)
   throws NotConfiguredException
 {
     boolean reload;

     synchronized (lock)
     {
       reload = needsReload;
     }

     if ((!reload) && (currentConfig != null))
     {
        BscpLog.logVerbose("BSCP/ConfigManFactory", "Configuration unchanged, using existing configuration");
     }
     else
     {
         try
         {
             switch (getVpnType(context))
             {
                 case Knox:
                     BscpLog.logVerbose("BSCP/ConfigManFactory", "KnoxConfigManager");
                     KnoxConfigManager knoxConfig = new KnoxConfigManager();
                     knoxConfig.vpnType = VpnType.Knox;
                     knoxConfig.context = context;
                     currentConfig = knoxConfig;
                     break;
                 case Unknown:
                 case Android:
                 default:
                     BscpLog.logVerbose("BSCP/ConfigManFactory", "AppRestrictionConfigManager");

                     RestrictionsManager restrictionsManager = (RestrictionsManager)context.getSystemService(Context.RESTRICTIONS_SERVICE);
                     if (restrictionsManager == null)
                     {
                         currentConfig = null;
                         throw new NotConfiguredException("Not configured by application restrictions");
                     }
                     AppRestrictionConfigManager appRestrictionMan = new AppRestrictionConfigManager();
                     appRestrictionMan.vpnType = VpnType.Android;
                     currentConfig = appRestrictionMan;
                     break;
             }
             // The order matters: isConfigAvailable reads the map that loadConfig fills, and the
             // keystore manager is created only for a configuration that passed that check.
             currentConfig.registerChangeReceiver(context);
             currentConfig.loadConfig();

             if (!currentConfig.isConfigAvailable())
             {
                 currentConfig = null;
                 throw new NotConfiguredException("Not configured: cm.isConfigAvailable() is false");
             }
             currentConfig.getCertKeyManager(context);
         }
         catch (ConfigurationParsingException e)
         {
             currentConfig = null;
             throw new NotConfiguredException("Not configured", e);
         }
         finally
         {
             setNeedsReload(false);
         }
     }

     return currentConfig;
 }
}
