// Stand-in for AndroidX ActivityResult (host: Robolectric); only the members this app calls.
package androidx.activity.result;

import android.content.Intent;

/**
 * The result code and data an activity returned.
 */
public final class ActivityResult {
    /**
     * AndroidX exposes these through getResultCode and getData; this stub has no getters.
     */
    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
