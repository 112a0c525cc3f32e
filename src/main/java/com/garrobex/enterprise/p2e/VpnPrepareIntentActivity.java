/*
 * Trampoline activity that launches the VPN preparation intent carried in its extras and reports
 * the outcome to the lifecycle implementation through onVpnPrepareResult. A missing intent reports
 * false at once and finishes. Otherwise the system's answer reports true only for RESULT_OK. A
 * stop that is not part of finishing also reports false.
 */
package com.garrobex.enterprise.p2e;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.Api33Impl;
import androidx.annotation.Nullable;

import com.garrobex.enterprise.p2e.util.BscpLog;

public class VpnPrepareIntentActivity  extends Activity   {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        BscpLog.logInfo("BSCP/VpnPrepareIntentActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // Read the intent (Android API version specific)
        Intent intent = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Both paths read the same "prepareIntent" extra; TIRAMISU and later use the typed
                // lookup.
                intent = Api33Impl.getPrepareIntent(bundle);
            } else {
                //noinspection deprecation
                intent = (Intent) bundle.get("prepareIntent");
            }
        }

        if (intent != null) {
            // Request code 0 is never checked in onActivityResult, so any result that arrives is
            // treated as the answer to this prompt.
            startActivityForResult(intent, 0);
        } else {
            BscpLog.writeLog(Log.WARN, "BSCP/VpnPrepareIntentActivity","No intent provided");
            LifecycleManager.getLifecycleImpl().onVpnPrepareResult(false);
            finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        boolean preparationOk;
        if (resultCode == RESULT_OK) {
            BscpLog.logInfo("BSCP/VpnPrepareIntentActivity","VPN prepare permission granted");
            preparationOk = true;
        } else {
            BscpLog.writeLog(Log.WARN,"BSCP/VpnPrepareIntentActivity","No VPN prepare permission");
            preparationOk = false;
        }
        LifecycleManager.getLifecycleImpl().onVpnPrepareResult(preparationOk);
        finish();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // A stop without finishing means the prompt was left, so false is reported; stops after
        // finish() report nothing more from here.
        if (!isFinishing()) {
            BscpLog.logInfo("BSCP/VpnPrepareIntentActivity", "cancelling Vpn prepare intent prompt on stop");
            LifecycleManager.getLifecycleImpl().onVpnPrepareResult(false);
        }
    }

}
