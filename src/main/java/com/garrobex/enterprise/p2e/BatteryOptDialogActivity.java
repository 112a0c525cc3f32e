/*
 * Dialog-style activity that asks the user whether to exempt the app from battery optimization.
 * onCreate checks the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission once. The result picks the
 * message text and, on a click, chooses between the per-package request and the general settings
 * list. Either button closes the dialog and records whether the prompt stays enabled.
 */
package com.garrobex.enterprise.p2e;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.enterprise.p2e.util.BscpLog;

public class BatteryOptDialogActivity extends Activity implements View.OnClickListener {
  private static final String LOG_TAG = "BSCP/BattOptAct";
  /**
   * Holds the result of the permission check made in onCreate, which onClick reads again.
   */
  public boolean permissionGranted;

  /**
   * When useRequestIntent is true the method opens the request for this package; when it is false
   * it opens the general exemption list.
   */
  private static void requestBatteryOptimizationPermission(Context context, boolean useRequestIntent) {
    try {
      Intent intent = useRequestIntent ? new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + P2eApplication.instance.getPackageName())) :
        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

      // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from a non-activity
      // context, namely the application context passed by onClick.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      BscpLog.logInfo(LOG_TAG, "Launching ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS Intent");
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      BscpLog.logInfo(LOG_TAG, "Not found; falling back on ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS Intent");
      // If no activity handles the chosen intent, the general settings list is opened instead, and
      // a failure on this second launch is not caught.
      Intent fallbackIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      fallbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      context.startActivity(fallbackIntent);
    }
  }

  @Override
  public void onClick(View view) {
    // finish runs first so the dialog closes whichever button was pressed, and the calls that
    // follow still complete within this method.
    finish();

    if (view.getId() == R.id.higher_battery_priority) {
      requestBatteryOptimizationPermission(getApplicationContext(), this.permissionGranted);
      // Choosing higher priority keeps the prompt enabled, while choosing to maintain priority
      // disables it.
      P2eApplication.setIgnoreBattOptPromptEnabled(true);
    } else if (view.getId() == R.id.maintain_battery_priority) {
      P2eApplication.setIgnoreBattOptPromptEnabled(false);
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    Context context;
    int permissionState;

    super.onCreate(savedInstanceState);
    setContentView(R.layout.battery_opt_dialog);
    setTitle(R.string.battery_opt_title_text);

    context = P2eApplication.instance.getApplicationContext();
    permissionState = context.checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    this.permissionGranted = permissionState == PackageManager.PERMISSION_GRANTED;

    ((Button) findViewById(R.id.higher_battery_priority)).setOnClickListener(this);
    ((Button) findViewById(R.id.maintain_battery_priority)).setOnClickListener(this);

    Button hiddenButton = findViewById(R.id.hidden_ok_button);
    hiddenButton.setVisibility(View.GONE);

    TextView messageView = findViewById(R.id.battery_opt_message);

    String titleText = getString(R.string.battery_opt_message_text);
    // When the permission is granted, the hibernated instructions are used and joined to the title
    // with a space. Otherwise the disabled instructions are used and follow after a blank line.
    String infoText = getString(this.permissionGranted ? R.string.battery_opt_instructions_hibernated :
      R.string.battery_opt_instructions_disabled);

    SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
    messageBuilder.append(titleText);
    messageBuilder.append(this.permissionGranted ? " " : "\n\n");
    // The instruction string is rendered as HTML in legacy mode.
    messageBuilder.append(Html.fromHtml(infoText, Html.FROM_HTML_MODE_LEGACY));

    messageView.setText(messageBuilder);

    BscpLog.logInfo(LOG_TAG, "onCreate is complete");

    // Touches outside the dialog do not dismiss it, so it ends through its buttons.
    setFinishOnTouchOutside(false);
  }
}
