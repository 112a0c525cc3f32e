/*
 * Reads the device's application restrictions into the configuration map used by
 * AbstractConfigManager. parseConfig fetches the restrictions Bundle from the RestrictionsManager
 * service and hands it to loadConfigurationParameters. That method decodes the two Base64 blobs,
 * splits the app lists into sets and copies the other entries as strings. isConfigAvailable reads
 * the already loaded map, so its answer is meaningful only after loadConfig. isConfigChanged and
 * hasSetting compare and query that map through the inherited getters, and registerChangeReceiver
 * hooks up the broadcast receiver that flags a reload.
 */
package com.garrobex.enterprise.p2e.configuration;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.enterprise.p2e.P2eApplication;
import com.garrobex.enterprise.p2e.configuration.exceptions.ConfigurationParsingException;
import com.garrobex.enterprise.p2e.util.BscpLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/****************************************************************
* Config parser for AppRestrictions.
*
****************************************************************/
public class AppRestrictionConfigManager extends AbstractConfigManager {

    public AppRestrictionConfigManager()
    {
    }

    @Override
    public final boolean isConfigAvailable()
    {
        boolean result = false;

        RestrictionsManager restrictionsManager = (RestrictionsManager)
            P2eApplication.instance.getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
        if (restrictionsManager != null)
        {
            Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
            if ((appRestrictions != null) && (appRestrictions.keySet() != null))
            {
                String configBlob = this.getString(IConfigManager.ConfigKeys.CONFIG_JSON);
                if ((configBlob == null) || (configBlob.isEmpty()))
                {
                    BscpLog.writeLog(Log.WARN, "BSCP/AppResConfigMan", "Configuration data is not present in configuration");
                } else {
                    result = true;
                }
            } else {
                BscpLog.writeLog(Log.WARN, "BSCP/AppResConfigMan", "Application restrictions not assigned");
            }
        } else {
            BscpLog.writeLog(Log.WARN, "BSCP/AppResConfigMan", "Application restrictions unavailable");
        }

        return result;
    }

    @Override
    public final void registerChangeReceiver(Context context)
    {
        // Registers the shared singleton receiver with its filter on the application context, so
        // the registration does not depend on the caller's lifetime.
        context.getApplicationContext().registerReceiver(ApplicationRestrictionChangeBroadcastReceiver.instance,
                ApplicationRestrictionChangeBroadcastReceiver.intentFilter);
    }

    /**
     * Copies every restriction into the map. Values are read with Bundle.getString, so a
     * non-String restriction, such as a boolean, arrives as null and getBoolean then reports
     * false.
     */
    public final void loadConfigurationParameters(HashMap map, Bundle restrictions) throws ConfigurationParsingException
    {
        Iterator keys = restrictions.keySet().iterator();
        String theKey;

        while (keys.hasNext())
        {
            theKey = (String)keys.next();
            String theValue = restrictions.getString(theKey);
            // configBlob and cryptoBlob are never stored raw: a null or empty value stores
            // nothing, and a non-empty one stores only the decoded JSON under the same key.
            if (theKey.equals("configBlob"))
            {
                try
                {
                    if ((theValue != null) && (!theValue.isEmpty()))
                    {
                        decodeConfigBlob(theValue, map);
                    }
                }
                catch (ClassCastException e)
                {
                    throw new ConfigurationParsingException("configBlob received from app restrictions is unparseable", e);
                }
            }
            else if (theKey.equals("cryptoBlob"))
            {
                try
                {
                    if ((theValue != null) && (!theValue.isEmpty()))
                    {
                        decodeCryptoBlob(theValue, map);
                    }
                }
                catch (ClassCastException e)
                {
                    throw new ConfigurationParsingException("cryptoBlob received from app restrictions is unparseable", e);
                }
            }
            else if ("allowedApps".equals(theKey) || "disallowedApps".equals(theKey))
            {
                BscpLog.logDebug("BSCP/AppResConfigMan",
                            "loadConfigurationParameters(): received for VPN access allowability of apps: "
                            + theKey + "=" + (theValue == null ? "null" : theValue));
                // After trimming, the value is split on commas with surrounding whitespace
                // dropped, so " com.a , com.b" becomes {com.a, com.b}. A null or empty value
                // stores an empty set rather than null; validateConfig treats that as empty, and
                // isConfigChanged treats it as different from an absent key.
                map.put(theKey, TextUtils.isEmpty(theValue) ? new HashSet() : new HashSet(Arrays.asList(theValue.trim().split("\\s*,\\s*"))));
            }
            else
            {
                // Every other restriction, known or not, is stored under its own name as a String
                // or null.
                map.put(theKey, theValue);
            }
        }
    }

    @Override
    public final HashMap parseConfig() throws ConfigurationParsingException
    {
        HashMap configMap = new HashMap();
        try
        {
            // A missing restrictions service or a null Bundle raises NullPointerException here,
            // which the catch turns into ConfigurationParsingException.
            loadConfigurationParameters(configMap, ((RestrictionsManager) P2eApplication.instance.getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE)).getApplicationRestrictions());
            // Added after the restrictions are copied, so this fixed profile name replaces any
            // profileName restriction.
            configMap.put("profileName", "BlackBerry Secure Connectivity Plus");
            return configMap;
        }
        catch (NullPointerException e)
        {
            throw new ConfigurationParsingException("Error parsing configuration", e);
        }
    }

    @Override
    public final boolean isConfigChanged(IConfigManager other)
    {
        if (this == other)
        {
            return false;
        }
        if (other != null) {
            IConfigManager.ConfigKeys[] booleanKeys = {IConfigManager.ConfigKeys.ALLOWED_APPS_ENABLED, IConfigManager.ConfigKeys.DISALLOWED_APPS_ENABLED};
            for (int i = 0; i < booleanKeys.length; i++)
            {
                IConfigManager.ConfigKeys theKey = booleanKeys[i];
                if (!getBoolean(theKey).equals(other.getBoolean(theKey)))
                {
                    BscpLog.logInfo("BSCP/AppResConfigMan", "Config changed: " + theKey);
                    return true;
                }
            }
            IConfigManager.ConfigKeys[] stringKeys = {IConfigManager.ConfigKeys.CONFIG_JSON, IConfigManager.ConfigKeys.CRYPTO_JSON, IConfigManager.ConfigKeys.PROXY_MANUAL_HOST_NAME, IConfigManager.ConfigKeys.PROXY_MANUAL_PORT, IConfigManager.ConfigKeys.PROXY_PAC_URL};
            for (int i = 0; i < stringKeys.length; i++)
            {
                IConfigManager.ConfigKeys theKey = stringKeys[i];
                // TextUtils.equals treats two nulls as equal, so a key absent on both sides counts
                // as unchanged.
                if (!TextUtils.equals(getString(theKey), other.getString(theKey)))
                {
                    BscpLog.logInfo("BSCP/AppResConfigMan", "Config changed: " + theKey);
                    return true;
                }
            }
            IConfigManager.ConfigKeys[] setKeys = {IConfigManager.ConfigKeys.ALLOWED_APPS, IConfigManager.ConfigKeys.DISALLOWED_APPS};
            for (int i = 0; i < setKeys.length; i++)
            {
                IConfigManager.ConfigKeys theKey = setKeys[i];
                Set set1 = getStringSet(theKey);
                Set set2 = other.getStringSet(theKey);
                // Two nulls count as equal; a null against any set, even an empty one, counts as
                // changed; otherwise Set.equals compares contents regardless of order.
                if ((set1 != set2) && ((set1 == null) || (set2 == null) || (!set1.equals(set2))))
                {
                    BscpLog.logInfo("BSCP/AppResConfigMan", "Config changed: " + theKey);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean hasSetting(String appPackage)
    {
        boolean result = false;

        if (Boolean.TRUE.equals(getBoolean(IConfigManager.ConfigKeys.ALLOWED_APPS_ENABLED)))
        {
            Set allowedApps = getStringSet(IConfigManager.ConfigKeys.ALLOWED_APPS);
            if ((allowedApps != null) && (allowedApps.contains(appPackage)))
            {
                result = true;
            }
        }
        if (!result) {
            Boolean enabled = getBoolean(IConfigManager.ConfigKeys.DISALLOWED_APPS_ENABLED);
            if (Boolean.TRUE.equals(enabled))
            {
                Set disallowedApps = getStringSet(IConfigManager.ConfigKeys.DISALLOWED_APPS);
                if ((disallowedApps != null) && (disallowedApps.contains(appPackage)))
                {
                    result = true;
                }
            }
        }
        return result;
    }
}
