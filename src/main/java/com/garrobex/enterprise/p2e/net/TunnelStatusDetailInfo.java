/*
 * Holds tunnel status as public mutable fields that other code fills in and screens read through
 * getters. Some getters expose fields under other names: the detail is statusMessage, the profile
 * is profileName, the IP is tunnelLocalIp and the gateway is bearerRemoteIp. Retry, activity,
 * login, logout and sent times pass through orUnknown and are never null. The attempt time is
 * returned raw and can be null.
 */
package com.garrobex.enterprise.p2e.net;

import java.util.Date;

/** Tunnel status information. */
public class TunnelStatusDetailInfo {
    /**
     * Starts uninitialized, so getTunnelState gives a non-null state until the field is
     * reassigned.
     */
    public TunnelState state = TunnelState.kUninitialized;
    public String statusMessage;
    public String correlationId;
    public String remoteAddress;
    public String serverName;
    public String profileName;

    public boolean connected;
    public Date connectTime;
    public Date loginTime;
    public Date logoutTime;
    public Date suspendTime;
    public int retryCount;
    public int failureCount;
    public String protocol;

    public long packetsSent;
    public long packetsReceived;
    public long bytesSent;
    public long bytesReceived;

    public long idleMillis;
    public long uptimeMillis;
    public Date lastActivityTime;
    public Date lastUpdateTime;

    /** Lifecycle: connect attempts, pending retry, prerequisites and the user's dismissal. */
    public int attemptCount;
    public Date attemptTime;
    public Date retryTime;
    public boolean prereqMet;
    public boolean dismissed;

    /** Engine: identities, counters, times and addresses of the running tunnel. */
    public String serverId;
    public String tenantId;
    public long packetsDropped;
    public long bytesDropped;
    public Date lastSentTime;
    public Date lastReceivedTime;
    public Date lastDroppedTime;
    public int lastDpdRtt;
    public Date lastDpdTime;
    public String tunnelLocalIp;
    public String bearerLocalIp;
    public String bearerRemoteIp;

    /** A missing time reads as the epoch, which the screens show as unknown. */
    private static Date orUnknown(Date date) {
        // Each missing time yields a new Date at zero milliseconds, so callers never receive null
        // from the wrapped getters.
        return date != null ? date : new Date(0);
    }

    public TunnelState getTunnelState() { return state; }
    public String getTunnelStateDetail() { return statusMessage; }
    public boolean isDismissed() { return dismissed; }
    public int getAttemptCount() { return attemptCount; }
    /**
     * Not wrapped by orUnknown, so this getter can return null.
     */
    public Date getLastAttemptTime() { return attemptTime; }
    public int getRetryCount() { return retryCount; }
    public Date getLastRetryTime() { return orUnknown(retryTime); }
    public Date getLastActivityTime() { return orUnknown(lastActivityTime); }
    public Date getLoginTime() { return orUnknown(loginTime); }
    public Date getLogoutTime() { return orUnknown(logoutTime); }
    public Date getSentTime() { return orUnknown(lastSentTime); }
    public long getPacketsSent() { return packetsSent; }
    public long getBytesSent() { return bytesSent; }
    public long getPacketsReceived() { return packetsReceived; }
    public long getBytesReceived() { return bytesReceived; }
    public long getIdleMillis() { return idleMillis; }
    public long getUptimeMillis() { return uptimeMillis; }
    public String getVpnProfile() { return profileName; }
    public String getCorrelationId() { return correlationId; }
    /**
     * The address on the tunnel side, not bearerLocalIp.
     */
    public String getIpAddress() { return tunnelLocalIp; }
    /**
     * The gateway reported is the bearer's remote address.
     */
    public String getGateway() { return bearerRemoteIp; }
}
