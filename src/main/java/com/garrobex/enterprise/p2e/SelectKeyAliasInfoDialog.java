/*
 * Shows a dialog telling the user to select a key alias, with the alias argument inserted between
 * two string resources. The dialog offers only a positive button, whose listener gets a reference
 * to this fragment. When the dialog is dismissed, onDismiss reports !dismissed to the hosting
 * activity through CompletionCallback. certKeyType is only stored by its setter and is not read
 * here.
 */
package com.garrobex.enterprise.p2e;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.BaseBundle;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrobex.enterprise.p2e.security.CertKeyType;
import com.garrobex.enterprise.p2e.util.BscpLog;

/**
 * Modal Dialog that tells user to select the alias
 */
public class SelectKeyAliasInfoDialog extends DialogFragment {
    private static final String TAG = "BSCP/SelectKeyAliasInfoDialog";

    @SuppressWarnings("PointlessBitwiseExpression")
    public static final int NO_FLAGS = 0x0000000;

    public interface CompletionCallback {
        void onCompletion(boolean result);
    }

    /**
     * onDismiss reports the inverse of this flag, so the result is true unless the flag was set
     * before the dialog closed.
     */
    public boolean dismissed = false;

    /**
     * The key type the prompted alias is for.
     */
    public CertKeyType certKeyType;

    public void setCertKeyType(CertKeyType certKeyType) {
        this.certKeyType = certKeyType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BscpLog.logInfo(TAG, "onCreateDialog");

        // The alias stays empty when there are no arguments or no "alias" key.
        String alias = "";
        BaseBundle args = getArguments();
        if (args != null) {
            alias = args.getString("alias", "");
        }

        // An alias "vpn" gives p12_warning_start + "vpn" + p12_warning_end.
        String message = requireContext().getResources().getString(R.string.p12_warning_start)
                + alias + requireContext().getResources().getString(R.string.p12_warning_end);

        // The activity is null when the fragment is not attached.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.company_app_name)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(requireContext().getResources().getString(R.string.proceed), new PositiveClickListener(this))
                .create();
        // Taps outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        // getActivity() is null when the fragment is detached, and then only a warning is logged
        // and no result is delivered.
        CompletionCallback callback = (CompletionCallback) getActivity();
        if (callback != null) {
            callback.onCompletion(!dismissed);
        } else {
            BscpLog.writeLog(android.util.Log.WARN, TAG, "calling activity does not implement listener");
        }
    }
}
