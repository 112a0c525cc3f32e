package com.garrobex.enterprise.bscp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;

import com.garrobex.enterprise.p2e.configuration.IConfigManager;
import com.garrobex.enterprise.p2e.util.BscpLog;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Shown while the application has no configuration; moves on to the main
 * screen once it is configured.
 */
public class NoConfigActivity extends BscpActivity
{
   private static final String TAG = "BSCP/NoConfigActivity";

   @Override
   public final void updateDisplay()
   {
      final IConfigManager cfgMgr = getConfigManager();
      // With no config manager or no configuration yet, the screen stays as it is; once it has
      // moved on (onCreate and onResume both refresh), it does not move on again.
      if ((cfgMgr != null) && cfgMgr.validateConfig() && !isFinishing())
      {
         BscpLog.logInfo(TAG, "updateDisplay(): Now configured.");

         // Move on to the main screen.
         final Intent intent =
               new Intent(this, InteractiveMainActivity.class);
         startActivity(intent);
         // Finished after the start so going back does not return to this screen.
         finish();
      }
   }

   // Android lifecycle events
   /* (non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   public final void onCreate(final Bundle sis)
   {
      super.onCreate(sis);
      EdgeToEdge.enable(this);
      setContentView(R.layout.activity_no_config);
      final View inc = findViewById(R.id.include);
      final MaterialToolbar toolbar = inc.findViewById(R.id.toolbar);
      super.setupToolbar(toolbar);

      // Force the first refresh of the display.
      forceUpdate = true;
      refreshDisplay();
   }

   @Override
   public final void onStop()
   {
      super.onStop();
      // Finishing on stop means this screen is not left in the back stack.
      finish();
   }
}
