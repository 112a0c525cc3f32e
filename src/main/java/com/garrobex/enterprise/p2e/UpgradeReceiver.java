package com.garrobex.enterprise.p2e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.enterprise.p2e.util.BscpLog;

public class UpgradeReceiver  extends BroadcastReceiver {
    // The event is dispatched as a message to the LifecycleManager's handler.
    @Override
    public final void onReceive(Context context, Intent intent) {
        BscpLog.logInfoWithArg("BSCP/UpgradeReceiver", "Received %", intent.getAction());
        // Every received action sends message 16. The action is only logged, never checked.
        LifecycleManager.getLifecycleImpl().handler.sendEmptyMessage(16);
    }
}
