package androidx.core.view.inputmethod;

import androidx.activity.result.ActivityResultCallback;

import com.garrobex.enterprise.bscp.BscpActivity;

/**
 * Activity result callback of a screen (the battery optimization settings): refreshes the screen
 * once the user comes back.
 */
public final class UpdateDisplayCallback implements ActivityResultCallback<Object> {
    public final BscpActivity activity;

    public UpdateDisplayCallback(BscpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        activity.updateDisplay();
    }
}
