/*
 * Runs the VPN service under a Knox profile. On creation it records Knox as the VPN type and asks
 * for the configuration to be reloaded. VPN consent is prepared through a Knox GenericVpnContext
 * that carries the profile id and the connecting flag. Every requested certificate/key type is
 * granted and the full map is reported once to the lifecycle. Per-app allow and disallow requests,
 * and the default disallowed set, are only logged and leave the Builder unchanged.
 */
package com.garrobex.enterprise.p2e.knox.net;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.configuration.ConfigManagerFactory;
import com.garrobex.enterprise.p2e.configuration.VpnType;
import com.garrobex.enterprise.p2e.net.BscpVpnService;
import com.garrobex.enterprise.p2e.security.CertKeyPermissionResult;
import com.garrobex.enterprise.p2e.security.CertKeyType;
import com.garrobex.enterprise.p2e.util.BscpLog;
import com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnContext;

import java.util.HashMap;
import java.util.Set;

public class KnoxBscpVpnService extends BscpVpnService {

    @Override
    public void onCreate() {
        // The tag is assigned before super.onCreate(), so it is already set when the base class's
        // onCreate runs.
        tag = "BSCP/KnoxBscpVpnService";
        super.onCreate();
        // The Knox framework brings this service up for a Knox profile: the next load is Knox.
        ConfigManagerFactory.saveVpnType(this, VpnType.Knox);
        // Written after saveVpnType, so whatever reloads the configuration next finds Knox already
        // saved.
        ConfigManagerFactory.setNeedsReload(true);
    }

    @Override
    public Intent prepareVpnService(String configId, boolean isConnecting) {
        Intent result = null;
        BscpLog.logInfo(tag, "prepare for profile \"" + configId + "\": isConnecting=" + (isConnecting ? "true" : "false"));

        // The profile id and connecting flag travel inside the Knox context rather than as
        // arguments to prepare.
        GenericVpnContext ctx = new GenericVpnContext(this);
        ctx.setGenericVpnParams(configId, isConnecting);
        // VpnService.prepare returns null when consent is already in place; otherwise it returns
        // an Intent the caller must launch before connecting.
        result = VpnService.prepare(ctx);
        return result;
    }

    @Override
    public void confirmCertificateKeySetAccess(Set<CertKeyType> keySet) {

        // Every requested certificate/key type is granted.
        HashMap<CertKeyType, CertKeyPermissionResult> keyPermissions = new HashMap<CertKeyType, CertKeyPermissionResult>();

        // An empty set gives an empty map that is still reported, so the lifecycle callback fires
        // even when nothing was asked for.
        for(CertKeyType keyType : keySet){
            BscpLog.logInfoWithArg(tag, "confirmCertificateKeySetAccess: %", keyType.toString());
            keyPermissions.put(keyType, CertKeyPermissionResult.GRANTED);
        }

        // Called once after the loop with the whole map, not once per key type.
        LifecycleManager.getLifecycleImpl().onCertKeyPermissionCheckComplete(keyPermissions);
    }

    @Override
    public void allowApplicationPackage(Builder builder, String packageName) {
        // unsupported API, just log against this event
        BscpLog.writeLog(Log.WARN, tag, "allow vpn by application is not supported");
    }

    @Override
    public void disallowApplicationPackage(Builder builder, String packageName) {
        // unsupported API, just log against this event
        BscpLog.writeLog(Log.WARN, tag, "disallow vpn by application is not supported");
    }

    @Override
    public void setDefaultDisallowedApps(Builder builder) {

          // Nothing is added to the builder, so no application is excluded by default on Knox.
          BscpLog.logInfo(tag, "default disallow vpn application set is ignored on Knox");
    }

}
