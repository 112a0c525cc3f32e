package androidx.core.content.res;

import android.app.Activity;

import com.garrobex.enterprise.p2e.util.BscpLog;

/**
 * The auto-finish timer of an activity, posted with a delay: it logs its text and finishes the
 * activity.
 */
public final class AutoFinishTask implements Runnable {
    public final Activity activity;
    public final String text;

    public AutoFinishTask(Activity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        BscpLog.logInfo("BSCP/SelectKeyAliasMgrActivity", text);
        activity.finish();
    }
}
