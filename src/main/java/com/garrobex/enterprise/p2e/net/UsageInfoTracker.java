/*
 * Builds a one-line usage summary from battery level, app standby bucket and tunnel counters,
 * showing each value next to its change since the previous call. The public prev* fields keep the
 * last sample between calls, so deltas only mean something when the same instance is reused. The
 * tunnel baselines return to zero whenever the correlation id changes. The battery baseline is
 * written only on calls that also carry tunnel detail.
 */
package com.garrobex.enterprise.p2e.net;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.util.UsageInfoUtils;

import java.util.Date;

/**
 * A class to build the usage info report.
 */
public class UsageInfoTracker
{
    /**
     * Previous sample, used as the baseline for deltas.
     */
    public String prevCorrelationId;
    /**
     * Tunnel baselines from the last call that had tunnel detail; they are zeroed when the
     * correlation id changes.
     */
    public long prevConnSeconds;
    public long prevBytesSent;
    public long prevPacketsSent;
    public long prevUptimeMillis;
    public long prevIdleMillis;
    /**
     * Zero means no earlier sample, so the first report shows a delta of 0. It is updated only
     * inside the tunnel-detail branch below.
     */
    public int prevBatteryLevel;

    public final String buildUsageInfo(int batteryLevel, int appStandbyBucket,
                                  TunnelStatusDetailInfo tunnelStatusDetail)
    {
        int batteryDelta = 0;

        if (prevBatteryLevel != 0)
        {
            batteryDelta = batteryLevel - prevBatteryLevel;
        }

        // For example, level 80 after 83 gives "batt: 80 (-3)", level 83 after 80 gives "batt: 83
        // (+3)", and a first sample gives "batt: 80 (0)".
        String batteryDeltaStr = batteryDelta > 0 ? String.format("%+d", batteryDelta) : String.valueOf(batteryDelta);
        String usageInfo = "batt: " + batteryLevel + " (" + batteryDeltaStr + ")";

        StringBuilder summary = new StringBuilder(usageInfo);
        // A negative bucket means it was unavailable (callers pass -1), so the field is left out
        // of the report.
        if (appStandbyBucket >= 0)
        {
            summary.append(String.format(", bucket=%d", appStandbyBucket));
        }

        if (tunnelStatusDetail != null)
        {
            // If the local address for the tunnel changed then reset the
            // stored values, so the deltas are taken from zero again.
            if (prevCorrelationId == null || !prevCorrelationId.equals(tunnelStatusDetail.correlationId))
            {
                // A null correlation id leaves prevCorrelationId null, so every such call resets
                // the baselines again.
                prevCorrelationId = tunnelStatusDetail.correlationId;
                prevConnSeconds = 0;
                prevBytesSent = 0;
                prevPacketsSent = 0;
                prevUptimeMillis = 0;
                prevIdleMillis = 0;
            }

            long lastActivityTimestamp = 0;
            if (tunnelStatusDetail.lastActivityTime != null)
            {
                lastActivityTimestamp = tunnelStatusDetail.lastActivityTime.getTime();
            }

            long connectedSeconds = 0;
            // This is the time since the last activity, not since connect; a missing or zero
            // timestamp reports 0 s. For example, activity 90,500 ms ago gives 90 s, because the
            // integer division truncates.
            if (lastActivityTimestamp > 0)
            {
                long now = new Date().getTime();
                long elapsedMilliseconds = now - lastActivityTimestamp;
                connectedSeconds = (elapsedMilliseconds / 1000L);
            }

            String corrID = tunnelStatusDetail.correlationId;
            // Only the first five characters are shown, or the whole id if it is shorter; a null
            // id shows as empty.
            String corrIdTrunc = corrID != null ? corrID.substring(0, Math.min(5, corrID.length())) : "";
            long connectedSecondsDelta = connectedSeconds - prevConnSeconds;

            // After a reset these deltas equal the raw totals. For example, bytesSent 5000 against
            // a baseline of 3000 gives 2000.
            long bytesSentDelta = tunnelStatusDetail.bytesSent - prevBytesSent;
            long packetsSentDelta = tunnelStatusDetail.packetsSent - prevPacketsSent;
            long uptimeDelta = tunnelStatusDetail.uptimeMillis - prevUptimeMillis;
            long idleMillisDelta = tunnelStatusDetail.idleMillis - prevIdleMillis;

            // result not used here
            LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo();

            summary.append(", cor-id: ").append(corrIdTrunc)
                   .append(", conn: ").append(connectedSeconds).append(" s (")
                   .append(String.format("%d", connectedSecondsDelta)).append(" s), snt: ")
                   .append(UsageInfoUtils.formatUsage(tunnelStatusDetail.packetsSent, packetsSentDelta,
                                     tunnelStatusDetail.bytesSent, bytesSentDelta))
                   .append(", rcv: ")
                   .append(UsageInfoUtils.formatUsage(tunnelStatusDetail.idleMillis, idleMillisDelta,
                                     tunnelStatusDetail.uptimeMillis, uptimeDelta));

            // Store previous values for delta calculation
            prevBatteryLevel = batteryLevel;
            // Baselines are stored only after the report is built, so this call's deltas were
            // taken against the old values.
            prevBytesSent = tunnelStatusDetail.bytesSent;
            prevPacketsSent = tunnelStatusDetail.packetsSent;
            prevUptimeMillis = tunnelStatusDetail.uptimeMillis;
            prevIdleMillis = tunnelStatusDetail.idleMillis;
            prevConnSeconds = connectedSeconds;
        }

        return summary.toString();
    }
}
