/*
 * Routes a compound-button checked change to one of two handlers chosen by mode. Mode 0 treats the
 * target as a SettingsActivity and opens a system battery-optimization screen when the switch
 * disagrees with the current exemption. Any other mode treats the target as a Chip and forwards
 * the event to the chip's internal listener and then to its public listener.
 */
package com.garrobex.enterprise.bscp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResultLauncher;

import com.garrobex.enterprise.p2e.P2eApplication;
import com.google.android.material.chip.Chip;
import com.google.android.material.internal.MaterialCheckable;

public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
  public final int mode;
  public final KeyEvent.Callback target;

  public CheckedChangeDispatcher(KeyEvent.Callback target, int mode) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The cast on target depends on mode, so a target that does not match its mode throws
    // ClassCastException at the cast.
    switch (mode) {
      case 0 -> {
        SettingsActivity activity = (SettingsActivity) target;
        boolean currentState = P2eApplication.isIgnoringBatteryOptimizations();
        // Only a real change acts. When updateDisplay calls setChecked to match the current
        // exemption, isChecked equals currentState and nothing is launched.
        if (isChecked != currentState) {
          ActivityResultLauncher launcher = activity.batteryOptLauncher;
          boolean hasBatteryOptPermission = P2eApplication.isIgnoringBatteryOptimizations();
          boolean isPermissionGranted = P2eApplication.instance.getApplicationContext()
            .checkSelfPermission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS") == PackageManager.PERMISSION_GRANTED;
          // The prompt flag is stored as the inverse of the current exemption, and this happens
          // before any screen is opened.
          P2eApplication.setIgnoreBattOptPromptEnabled(!hasBatteryOptPermission);
          // The per-package request intent is used only when the app is not yet exempt and holds
          // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS. For example, exempt=false with granted=true
          // gives the request intent, while exempt=true or granted=false gives the general
          // settings list.
          Intent intent = hasBatteryOptPermission || !isPermissionGranted ?
            new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS) :
            new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
              Uri.parse("package:" + P2eApplication.instance.getPackageName()));
          intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
          try {
            launcher.launch(intent);
          } catch (ActivityNotFoundException e) {
            // If no activity handles the first intent, the general settings list is tried instead,
            // and a failure on this second launch is not caught.
            Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            fallback.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            launcher.launch(fallback);
          }
        }
      }
      default -> {
        Chip chip = (Chip) target;
        // The internal listener runs before the public one and receives the chip itself rather
        // than buttonView.
        MaterialCheckable.OnCheckedChangeListener listener = chip.onCheckedChangeListenerInternal;
        if (listener != null) {
          listener.onCheckedChanged(chip, isChecked);
        }
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = chip.onCheckedChangeListener;
        if (onCheckedChangeListener != null) {
          onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
        }
      }
    }
  }
}
