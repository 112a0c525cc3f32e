/*
 * Click handler whose type selects what the target is. Type 0 asks a DiagnosticsActivity to handle
 * a connection change, and any other type toggles a MaterialDatePicker between calendar and text
 * input.
 */
package com.garrobex.enterprise.bscp;

import android.view.View;

import com.google.android.material.datepicker.MaterialDatePicker;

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
        ((DiagnosticsActivity) target).handleConnectionChange();
      }
      default -> {
        MaterialDatePicker<?> picker = (MaterialDatePicker<?>) target;
        picker.confirmButton.setEnabled(picker.getDateSelector().isSelectionComplete());
        picker.headerToggleButton.toggle();
        // inputMode is flipped before startPickerFragment so that the fragment is built for the
        // new mode; for example, CALENDAR becomes TEXT.
        picker.inputMode = picker.inputMode == MaterialDatePicker.INPUT_MODE_TEXT
            ? MaterialDatePicker.INPUT_MODE_CALENDAR : MaterialDatePicker.INPUT_MODE_TEXT;
        picker.updateToggleContentDescription(picker.headerToggleButton);
        picker.startPickerFragment();
      }
    }
  }
}
