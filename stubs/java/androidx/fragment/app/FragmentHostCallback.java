// Stand-in for AndroidX FragmentHostCallback (host: Robolectric); only the members this app calls.
package androidx.fragment.app;

import android.app.Activity;

/**
 * Ties a fragment to the activity that hosts it.
 */
public class FragmentHostCallback {
    /** The host activity. */
    public final Activity mActivity;

    public FragmentHostCallback(Activity activity) {
        this.mActivity = activity;
    }
}
