// Stand-in for AndroidX PackageInfoCompat (host: Robolectric); only the members this app calls.
package androidx.core.content.pm;

import android.content.pm.PackageInfo;

public final class PackageInfoCompat {
    private PackageInfoCompat() {
    }

    /** The full version code: versionCodeMajor in the high 32 bits, versionCode in the low. */
    public static long getLongVersionCode(PackageInfo info) {
        // Calls the API 28 method with no SDK check, unlike AndroidX, which falls back to
        // versionCode below API 28.
        return info.getLongVersionCode();
    }
}
