/*
 * Gathers device details from Build and the telephony service: a manufacturer-and-model string
 * with the OS release, and the network operator code split into its two parts.
 */
package com.garrobex.enterprise.p2e.configuration;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.garrobex.enterprise.p2e.util.BscpLog;

public final class DeviceInfoManager {

    /**
     * The device type and OS version the tunnel reports: {manufacturer and model, release}.
     */
    public static String[] getDeviceIdentity(Context context)
    {
        return new String[] { Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE };
    }

    public static String[] getOperatorCodes(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            try
            {
                String networkOperator = telephonyManager.getNetworkOperator();
                // The operator string is MCC followed by MNC, so "310260" gives {"310", "260"}. A
                // string of three characters or fewer, a null string or a SecurityException gives
                // null.
                if ((networkOperator != null) && (networkOperator.length() > 3))
                {
                    return new String[] { networkOperator.substring(0, 3), networkOperator.substring(3) };
                }
            }
            catch (SecurityException e)
            {
                BscpLog.logInfo("BSCP/DeviceInfoManager", "deviceid/SIM info unavailable (getNetworkOperator)");
            }
        }
        return null;
    }
}
