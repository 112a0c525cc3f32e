package androidx.core.view.inputmethod;

import androidx.activity.result.ActivityResultCallback;

import com.garrobex.enterprise.bscp.BscpActivity;

/**
 * Activity result callback of a screen; selector 1 (the battery optimization settings) refreshes
 * the screen once the user comes back.
 */
public final class hodor implements ActivityResultCallback<Object> {
    public final BscpActivity activity;
    public final int selector;

    public hodor(BscpActivity activity, int selector) {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public final void onActivityResult(Object result) {
        if (selector == 1) {
            activity.updateDisplay();
        }
    }
}
