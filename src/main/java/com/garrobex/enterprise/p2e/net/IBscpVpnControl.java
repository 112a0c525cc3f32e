/*
 * Declares the VPN control operations: confirming certificate/key and VPN permissions, reading
 * tunnel state and detailed status, checking a wake-alarm interval in minutes, connecting with a
 * profile (which may throw BscpException) and disconnecting, and managing the foreground
 * notification.
 */
package com.garrobex.enterprise.p2e.net;

import com.garrobex.enterprise.p2e.configuration.IConfigManager;
import com.garrobex.enterprise.p2e.exceptions.BscpException;
import com.garrobex.enterprise.p2e.security.CertKeyType;

import java.util.Set;

public interface IBscpVpnControl {
    void confirmCertificateKeySetAccess(Set<CertKeyType> keySet);
    void confirmVpnPermission(String configId);
    TunnelState getTunnelProcessState();
    TunnelState getTunnelState();
    TunnelStatusDetailInfo getTunnelStatusDetailInfo();
    boolean isWakeAlarmFrequencyCompatible(int minutes);
    void connect(IConfigManager vpnProfile) throws BscpException;
    void disconnect();
    void startForeground();
    void stopForeground();
    void updateForegroundNotification();
}
