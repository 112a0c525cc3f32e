/*
 * Base for screens that show and control the tunnel connection. onCreate turns polling on and runs
 * the readiness check. getConfigManager is overridden so that any caller getting a null
 * configuration sends the user to NoConfigActivity. handleConnectionChange reads the current
 * tunnel status and either asks the subclass to turn the tunnel on or reports the loss through
 * onConnectionChanged(false).
 */
package com.garrobex.enterprise.bscp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.configuration.IConfigManager;
import com.garrobex.enterprise.p2e.net.TunnelState;
import com.garrobex.enterprise.p2e.net.TunnelStatusDetailInfo;
import com.garrobex.enterprise.p2e.util.BscpLog;

public abstract class BscpConnectionActivity extends BscpActivity {
    public static void logConnectionState(TunnelStatusDetailInfo tunnelStatusDetailInfo, TunnelState tunnelState) {
        BscpLog.logVerbose("BSCP/BscpConnAct", "updateDisplay(): state=" + tunnelState.name() + ", retryNum=" + tunnelStatusDetailInfo.retryCount + ", retryTime=" + tunnelStatusDetailInfo.retryTime + ", prereqMet=" + tunnelStatusDetailInfo.prereqMet);
    }

    public abstract void onConnectionChanged(boolean isConnected);

    public abstract void turnTunnelOn();

    /**
     * Whether the screen offers to turn the tunnel on: the same rule as isTunnelAllowed.
     */
    public boolean canTurnOn(TunnelStatusDetailInfo tunnelStatusDetailInfo) {
        return isTunnelAllowed(tunnelStatusDetailInfo);
    }

    @Override
    public final IConfigManager getConfigManager() {
        IConfigManager configManager = super.getConfigManager();
        if (configManager == null) {
            BscpLog.writeLog(Log.WARN, "BSCP/BscpConnAct", "getConfigManager(): ConfigManager is null - app not activated.");
            startActivity(new Intent(this, NoConfigActivity.class));
            finish();
        }
        return configManager;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        String action = intent.getAction() != null ? intent.getAction() : "<none>";
        BscpLog.logWithIntArg(Process.myUid(), "BSCP/BscpConnAct", "onCreate(): uid: %");
        BscpLog.logInfoWithArg("BSCP/BscpConnAct", "onCreate(): action = %", action);
        // Setting the flag first is what lets startUiRefresh begin polling; the later call in
        // onResume then finds it running and posts nothing.
        this.uiRefreshEnabled = true;
        startUiRefresh();
        // A device without the management agent gets NoBesActivity, an unconfigured one
        // NoConfigActivity.
        isApplicationReady();
    }

    public final void handleConnectionChange() {
        BscpLog.logDebug("BSCP/BscpConnAct", "handleConnectionChange(): ");
        TunnelStatusDetailInfo tunnelStatusDetailInfo = LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo();
        // With no connected network, isTunnelAllowed can be true only through a non-null
        // retryTime, so the warning path means no network and no retry scheduled.
        if (Utils.hasConnectedNetwork(getApplicationContext()) || isTunnelAllowed(tunnelStatusDetailInfo)) {
            turnTunnelOn();
            return;
        }
        BscpLog.writeLog(Log.WARN, "BSCP/BscpConnAct", "handleConnectionChange(): No network connection. No retries remaining. Cannot turn on tunnel.");
        onConnectionChanged(false);
    }

    public boolean isTunnelAllowed(TunnelStatusDetailInfo tunnelStatusDetailInfo) {
        TunnelState tunnelState = tunnelStatusDetailInfo.state;
        // A scheduled retry time allows the tunnel whatever the network or state. Otherwise it
        // needs a network, state kInitialized and prereqMet false: for example, network up,
        // kInitialized, prereqMet false and retryTime null give true, and the same with prereqMet
        // true gives false.
        if (tunnelStatusDetailInfo.retryTime != null) {
            return true;
        }
        return Utils.hasConnectedNetwork(getApplicationContext()) && tunnelState.equals(TunnelState.kInitialized) && !tunnelStatusDetailInfo.prereqMet;
    }
}
