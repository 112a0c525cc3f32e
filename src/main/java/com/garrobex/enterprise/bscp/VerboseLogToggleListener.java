/*
 * Writes each checked change of a switch straight into the app-wide verbose-logging setting, with
 * no other side effect.
 */
package com.garrobex.enterprise.bscp;

import android.widget.CompoundButton;

import com.garrobex.enterprise.p2e.P2eApplication;

public final class VerboseLogToggleListener implements CompoundButton.OnCheckedChangeListener {
  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    P2eApplication.setVerboseLogEnabled(isChecked);
  }
}
