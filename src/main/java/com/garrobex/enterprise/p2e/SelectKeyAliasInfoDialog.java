package com.garrobex.enterprise.p2e;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.BaseBundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentHostCallback;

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

    public boolean dismissed = false;

    /**
     * The key type the prompted alias is for.
     */
    public CertKeyType certKeyType;

    public void setCertKeyType(CertKeyType certKeyType) {
        this.certKeyType = certKeyType;
    }

    @Override
    public Dialog hoooDor() {
        BscpLog.logInfo(TAG, "onCreateDialog");

        // If the arguments or the "alias" key are missing, the alias stays empty and the message
        // is just the start and end strings joined.
        String alias = "";
        BaseBundle args = HoDor;
        if (args != null) {
            alias = args.getString("alias", "");
        }

        String message = hooDoR().getResources().getString(R.string.p12_warning_start)
                + alias + hooDoR().getResources().getString(R.string.p12_warning_end);

        FragmentHostCallback host = this.hodoor;
        // The activity comes from the host, or is null when the fragment is not attached.
        Dialog dialog = new AlertDialog.Builder(host == null ? null : (FragmentActivity) host.hodor)
                .setTitle(R.string.company_app_name)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(hooDoR().getResources().getString(R.string.proceed), new PositiveClickListener(this))
                .create();
        // Together with setCancelable(false), this means only the positive button closes the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);
        return (dialog);
    }

    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        FragmentHostCallback host = this.hodoor;
        // The hosting activity must implement CompletionCallback; otherwise this cast throws
        // ClassCastException.
        CompletionCallback uda = (CompletionCallback) (host == null ? null : (FragmentActivity) host.hodor);
        if (uda != null) {
            // Reports true unless dismissed has been set to true.
            uda.onCompletion(!dismissed);
        } else {
            BscpLog.writeLog(android.util.Log.WARN, TAG, "calling activity does not implement listener");
        }
    }
}
