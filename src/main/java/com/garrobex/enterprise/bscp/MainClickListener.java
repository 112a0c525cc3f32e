/*
 * Handles main-screen clicks by action code, and after launching the chosen activity it replaces
 * that launch's opening animation.
 */
package com.garrobex.enterprise.bscp;

import android.content.Intent;
import android.os.Build;
import android.view.View;

/**
 * Main screen click handler: action 0 runs handleConnectionChange, 1 opens DiagnosticsActivity, any other
 * value opens SettingsActivity.
 */
public final class MainClickListener implements View.OnClickListener {
  public final int action;
  public final InteractiveMainActivity activity;

  public MainClickListener(InteractiveMainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (action) {
      case 0 -> {
        activity.handleConnectionChange();
      }
      case 1 -> {
        Intent intent = new Intent(activity, DiagnosticsActivity.class);
        activity.startActivity(intent);
        // From API 34 the open transition goes through TransitionUtils.applyMainTransition, and
        // older releases use overridePendingTransition with zero animation resources. Both run
        // right after startActivity so they apply to that launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          TransitionUtils.applyMainTransition(activity);
        } else {
          activity.overridePendingTransition(0, 0);
        }
      }
      default -> {
        // This branch follows the same launch-then-transition order as action 1, with
        // SettingsActivity as the destination.
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          TransitionUtils.applyMainTransition(activity);
        } else {
          activity.overridePendingTransition(0, 0);
        }
      }
    }
  }
}
