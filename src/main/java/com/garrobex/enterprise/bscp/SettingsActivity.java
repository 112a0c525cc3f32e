/*
 * Settings screen that shows build details and tunnel status and binds two switches, one for
 * battery-optimization exemption and one for verbose logging. onCreate binds the views and
 * attaches the listeners, then marks the activity initialized before refreshing. Afterwards
 * updateDisplay keeps the status text and the battery switch in step with the live state. Changes
 * to the battery switch go through CheckedChangeDispatcher, which launches the system screens via
 * batteryOptLauncher.
 */
package com.garrobex.enterprise.bscp;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.inputmethod.UpdateDisplayCallback;

import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.P2eApplication;
import com.garrobex.enterprise.p2e.R;
import com.garrobex.enterprise.p2e.bscpJNI;
import com.garrobex.enterprise.p2e.net.TunnelStatusDetailInfo;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;

public class SettingsActivity extends BscpActivity {
  /**
   * Mode value passed to CheckedChangeDispatcher that selects its battery-optimization branch.
   */
  public static final int DEFAULT_FLAG = 0;

  public SwitchCompat batterySwitch;
  public TextView versionText;

  /**
   * The launcher is registered in a field initializer so that registration happens at
   * construction, since registerForActivityResult must be called before the activity is started.
   */
  public final ActivityResultLauncher batteryOptLauncher = registerForActivityResult(
    new ActivityResultContracts.StartActivityForResult(),
    new UpdateDisplayCallback(this));

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    return false; // false means invisible
  }

  @Override
  public final void updateDisplay() {
    if (!isReady()) {
      return;
    }

    TunnelStatusDetailInfo tunnelInfo = LifecycleManager.getLifecycleImpl().getTunnelStatusDetailInfo();

    if (versionText != null) {
      versionText.setText(tunnelInfo.statusMessage);
    }

    if (batterySwitch != null) {
      boolean isOnAllowlist = P2eApplication.isIgnoringBatteryOptimizations();
      // setChecked is called only on a mismatch. The callback it triggers then sees isChecked
      // equal to the exemption state, so CheckedChangeDispatcher launches nothing.
      if (batterySwitch.isChecked() != isOnAllowlist) {
        batterySwitch.setChecked(isOnAllowlist);
      }
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EdgeToEdge.enable(this);
    setContentView(R.layout.activity_settings);

    MaterialToolbar toolbar = findViewById(R.id.hero_user_profile).findViewById(R.id.common_toolbar);
    setupToolbar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(R.string.main_action_mode_settings);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    TextView buildVersionText = findViewById(R.id.build_version);
    if (buildVersionText != null) {
      // The text takes the form startTime (versionCode) [ABI name] and is formatted with the
      // default locale.
      buildVersionText.setText(String.format(Locale.getDefault(),
        "%s (%d) [%s]",
        P2eApplication.startTime, P2eApplication.versionCode, bscpJNI.android_get_abi_name()));
    }

    versionText = findViewById(R.id.version_text);

    View availableSettingsGroup = findViewById(R.id.available_settings_group);
    if (availableSettingsGroup != null) {
      availableSettingsGroup.setVisibility(View.VISIBLE);
      // The battery switch is bound only when available_settings_group exists; otherwise
      // batterySwitch stays null and updateDisplay skips it.
      batterySwitch = findViewById(R.id.battery_opt_switch);
      if (batterySwitch != null) {
        // The initial state is set before the listener is attached, so setting it does not trigger
        // a settings launch.
        batterySwitch.setChecked(P2eApplication.isIgnoringBatteryOptimizations());
        batterySwitch.setOnCheckedChangeListener(
          new CheckedChangeDispatcher(this, DEFAULT_FLAG));
      }
    }

    SwitchCompat verboseLogSwitch = findViewById(R.id.verbose_log_switch);
    if (verboseLogSwitch != null) {
      // The verbose-logging switch starts from the stored setting, and VerboseLogToggleListener
      // writes each later change back.
      verboseLogSwitch.setChecked(P2eApplication.isVerboseLogEnabled());
      verboseLogSwitch.setOnCheckedChangeListener(new VerboseLogToggleListener());
    }

    // Set before refreshDisplay and updateDisplay so both run against the bound views.
    initialized = true;
    refreshDisplay();
    updateDisplay();
  }
}
