package com.garrobex.enterprise.bscp;

import android.view.View;

import com.google.android.material.datepicker.MaterialDatePicker;

/**
 * Click handler shared by two targets, selected by type: 0 treats target as a DiagnosticsActivity,
 * any other value as a MaterialDatePicker.
 */
public final class DispatchClickListener implements View.OnClickListener {
  public final int type;
  public final Object target;

  public DispatchClickListener(int type, Object target) {
    this.type = type;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    switch (type) {
      case 0 -> {
        // target must be a DiagnosticsActivity here or the cast throws ClassCastException.
        BscpConnectionActivity activity = (DiagnosticsActivity) target;
        int flag = DiagnosticsActivity.DEFAULT_FLAG;
        activity.handleConnectionChange();
      }
      default -> {
        MaterialDatePicker<?> picker = (MaterialDatePicker<?>) target;
        picker.H0Door.setEnabled(picker.HooodoR().HODOR());
        picker.H0door.toggle();
        picker.h0dooor = picker.h0dooor == 1 ? 0 : 1;
        picker.h00Dor(picker.H0door);
        picker.h00doR();
      }
    }
  }
}
