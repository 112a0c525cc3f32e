package com.garrobex.enterprise.p2e.net;

import java.util.Date;

/** Tunnel status information. */
public class TunnelStatusDetailInfo {
    /**
     * Starts uninitialized. Every other field keeps its Java default of null, zero or false until
     * something fills it.
     */
    public TunnelState state = TunnelState.kUninitialized;
    public String statusMessage;
    public String localAddress;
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
}
