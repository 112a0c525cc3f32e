package com.garrobex.enterprise.bscp;

import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * Static information screen that closes itself when it is stopped.
 */
public class NoBesActivity extends BscpActivity
{
   // Android lifecycle events
   /* (non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   public final void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      EdgeToEdge.enable(this);
      setContentView(R.layout.activity_no_bes);
      final View inc = findViewById(R.id.include);
      final MaterialToolbar toolbar = inc.findViewById(R.id.toolbar);
      super.setupToolbar(toolbar);

   }

   @Override
   public final void onStop()
   {
      super.onStop();
      // Finishing on stop means returning to the app does not bring this screen back.
      finish();
   }

   @Override public final void updateDisplay()
   {
      // There is nothing to update for this display since the
      // messages do not change.
   }
}
