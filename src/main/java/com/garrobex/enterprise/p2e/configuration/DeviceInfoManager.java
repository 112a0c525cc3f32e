package com.garrobex.enterprise.p2e.configuration;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.garrobex.enterprise.p2e.util.BscpLog;

public final class DeviceInfoManager {

    /**
     * The device type and OS version the tunnel reports: {manufacturer and model, release}.
     */
    public static String[] getDeviceIdentity(Context paramContext)
    {
        return new String[] { Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE };
    }

    /**
     * Splits the network operator into MCC (first three characters) and MNC (the rest): "310260"
     * gives {"310", "260"}. Null when there is no telephony service, the string has three or fewer
     * characters, or a SecurityException is thrown.
     */
    public static String[] getOperatorCodes(Context paramContext)
    {
        TelephonyManager localTelephonyManager = (TelephonyManager)paramContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (localTelephonyManager != null)
        {
            try
            {
                String str = localTelephonyManager.getNetworkOperator();
                if ((str != null) && (str.length() > 3))
                {
                    return new String[] { str.substring(0, 3), str.substring(3) };
                }
            }
            catch (SecurityException localSecurityException)
            {
                BscpLog.logInfo("BSCP/DeviceInfoManager", "deviceid/SIM info unavailable (getNetworkOperator)");
            }
        }
        return null;
    }
}
