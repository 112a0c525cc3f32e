/*
 * Maps a configured VPN type to the service class that implements it, logging the choice.
 */
package com.garrobex.enterprise.p2e.net;

import com.garrobex.enterprise.p2e.configuration.VpnType;
import com.garrobex.enterprise.p2e.knox.net.KnoxBscpVpnService;
import com.garrobex.enterprise.p2e.net.exceptions.VpnServiceClassNotFoundException;
import com.garrobex.enterprise.p2e.util.BscpLog;

/**
 * A factory class for vpn service objects.
 */
public final class VpnServiceFactory
{

    /**
     * Returns BscpVpnService for Android and KnoxBscpVpnService for Knox. Any other constant falls
     * through to the exception, and a null type makes the switch throw NullPointerException before
     * any case is checked.
     */
    public static Class getServiceClass(VpnType type) throws VpnServiceClassNotFoundException
    {

        switch (type)
        {
            case Android:
                BscpLog.logInfo("BSCP/VpnServiceFactory",
                              "using Android vpnservice");
                return BscpVpnService.class;
            case Knox:
                BscpLog.logInfo("BSCP/VpnServiceFactory",
                              "using Knox vpnservice");
                return KnoxBscpVpnService.class;
            default:
                break;
        }

        throw new VpnServiceClassNotFoundException("vpn service class not found");
    }
}
