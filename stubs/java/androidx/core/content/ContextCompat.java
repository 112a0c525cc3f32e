// Stand-in for AndroidX ContextCompat (host: Robolectric); only the members this app calls.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    private ContextCompat() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission must be non-null");
        }
        // Below API 33, AndroidX answers POST_NOTIFICATIONS from whether notifications are
        // enabled; here every permission goes to checkPermission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
