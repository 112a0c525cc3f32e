package androidx.core.content.res;

import android.app.Activity;

import com.garrobex.enterprise.p2e.util.BscpLog;

/**
 * Posted task of an activity; selector 5 is the auto-finish timer: it logs its text and finishes
 * the activity.
 */
public final class hodor implements Runnable {
    public final Activity activity;
    public final int selector;
    public final String text;

    public hodor(Activity activity, int selector, String text) {
        this.activity = activity;
        this.selector = selector;
        this.text = text;
    }

    @Override
    public final void run() {
        if (selector == 5) {
            BscpLog.logInfo("BSCP/SelectKeyAliasMgrActivity", text);
            activity.finish();
        }
    }
}
