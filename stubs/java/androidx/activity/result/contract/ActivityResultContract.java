// Stand-in for AndroidX ActivityResultContract (host: Robolectric); only the members this app calls.
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

/**
 * Turns an input into the Intent to start, and the returned result code and data into an output.
 */
public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
