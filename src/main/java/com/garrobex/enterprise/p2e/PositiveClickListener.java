/*
 * Click listener for the positive button of a SelectKeyAliasInfoDialog: it logs the click, sets
 * the dialog's public dismissed flag and then dismisses the dialog.
 */
package com.garrobex.enterprise.p2e;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.garrobex.enterprise.p2e.util.BscpLog;

/**
 * Handles a click on the positive button of the key alias info dialog.
 */
 public final class PositiveClickListener implements DialogInterface.OnClickListener
{
    public final SelectKeyAliasInfoDialog dialog;

    public PositiveClickListener(@NonNull SelectKeyAliasInfoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int id) {
        BscpLog.logInfo("BSCP/SelectKeyAliasInfoDialog", "positive onClick");
        // Set before dismiss() is called, so the flag is already true when dismissal begins.
        dialog.dismissed = true;
        dialog.dismiss();
    }
}
