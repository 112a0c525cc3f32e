/*
 * Shows a dialog-style screen explaining that the full-screen notification permission is missing,
 * and opens the app's notification settings if the user agrees. onCreate builds the message from
 * three string resources, with the third parsed as HTML, and routes both buttons to the same
 * onClick. Either button records in the "General" preferences that the user has been prompted and
 * closes the screen. Only the OK button then launches the system settings page for this package.
 */
package com.garrobex.enterprise.p2e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.enterprise.p2e.util.BscpLog;

public class FullScreenPermissionDialogActivity extends Activity implements View.OnClickListener
{
    private static final String TAG = "BSCP/FSPermAct";

    @Override
    public void onClick(View view)
    {
        P2eApplication app = P2eApplication.instance;

        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("General", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        {
            // This runs for both OK and Cancel, so the flag records that the prompt was shown
            // whatever the user chose; apply() writes the change asynchronously.
            editor.putBoolean("fullScreenNoticationWasPrompted", true);
            editor.apply();
        }
        // finish() only schedules the teardown and does not end this method, so the settings
        // launch below still runs after it.
        finish();

        if (view.getId() == R.id.button_ok)
        {
            BscpLog.logInfo(TAG, "Launching USE_FULL_SCREEN_INTENT Intent");

            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName());
            // The settings screen is started in its own task, separate from this screen, which is
            // already finishing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_permission_dialog);
        setTitle(R.string.notification_channel_name);

        Button ok_button = findViewById(R.id.button_ok);
        ok_button.setOnClickListener(this);

        Button cancel_button = findViewById(R.id.button_cancel);
        cancel_button.setOnClickListener(this);

        TextView tv = findViewById( R.id.text_view );
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append( getString( R.string.full_screen_no_permission_info ) );
        ssb.append( " " );
        ssb.append( getString( R.string.full_screen_no_permission_info_2 ) );
        ssb.append( "\n\n" );
        // Legacy HTML mode turns the markup into spans, and appending the Spanned result keeps its
        // styling in the builder.
        ssb.append( Html.fromHtml( getString( R.string.full_screen_no_permission_info_3 ), Html.FROM_HTML_MODE_LEGACY ) );
        tv.setText( ssb );

        BscpLog.logDebug(TAG, "onCreate is complete");

        // Outside taps cannot close the dialog, so it only closes through a button, which is the
        // only path that sets the prompted flag.
        setFinishOnTouchOutside(false);
    }
}
