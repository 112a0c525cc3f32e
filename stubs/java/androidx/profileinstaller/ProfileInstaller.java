// Stand-in for AndroidX ProfileInstaller (host: Robolectric); only the members this app calls.
// This host runs no ART and has no baseline profile to install, so nothing is ever written: the
// install only reports that, through the callback, on the given executor.
package androidx.profileinstaller;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executor;

public final class ProfileInstaller {
    /** Result code reported by every install: no profile was written. */
    private static final int RESULT_NOT_WRITTEN = 0;

    /**
     * Receives install results: a code and a detail (here a message).
     */
    public interface DiagnosticsCallback {
        void onResultReceived(int code, Object data);
    }

    /** The default callback: logs each result. */
    public static final DiagnosticsCallback LOG_DIAGNOSTICS =
            (code, data) -> Log.d("ProfileInstaller", "result " + code + ": " + data);

    private ProfileInstaller() {
    }

    /**
     * Installs the app's profile if needed (force: even when one is already there). Here it
     * reports on the executor that nothing was written.
     */
    public static void writeProfile(Context context, Executor executor, DiagnosticsCallback callback, boolean force) {
        // The force flag is ignored and nothing is ever written, unlike AndroidX, which can
        // install the app's baseline profile here.
        DeviceProfileWriter writer = new DeviceProfileWriter(callback);
        String detail = "no ART profile to install for " + context.getPackageName() + " on this host";
        executor.execute(() -> writer.mDiagnostics.onResultReceived(RESULT_NOT_WRITTEN, detail));
    }
}
