/*
 * Starts the tunnel lifecycle in onResume and finishes at once, logging the intent's action on the
 * way.
 */
package com.garrobex.enterprise.bscp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.util.BscpLog;

/**
 * Handles a non-interactive start request: starts the tunnel lifecycle and
 * finishes right away.
 */
public class MainActivity extends Activity
{
   private static final String TAG = "BSCP/MainAct";

   @Override public final void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      BscpLog.logInfo(TAG, "onCreate()");
   }

   @Override public final void onResume()
   {
      super.onResume();
      final Intent intent = getIntent();
      // A null intent is logged with a fixed placeholder instead of an action.
      final String action = (intent != null) ? intent.getAction() : "<null intent>";
      BscpLog.logInfoWithArg(TAG, "onResume() Non-interactive start request (%)",
            action);

      // The lifecycle is started before finish(), so the request is made even though the activity
      // closes straight away.
      LifecycleManager.getLifecycleImpl().startLifecycle();
      finish();
   }
}
