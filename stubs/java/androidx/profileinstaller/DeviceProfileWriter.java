// Stand-in for AndroidX DeviceProfileWriter (host: Robolectric); only the members this app calls.
// There is no profile to write on this host; the writer only carries the callback that results
// are reported to.
package androidx.profileinstaller;

public class DeviceProfileWriter {
    /** Where results are reported. */
    public final ProfileInstaller.DiagnosticsCallback mDiagnostics;

    /**
     * Takes only the callback, unlike the AndroidX writer, whose constructor also takes the
     * assets, an executor, the APK name and the profile locations.
     */
    public DeviceProfileWriter(ProfileInstaller.DiagnosticsCallback callback) {
        this.mDiagnostics = callback;
    }
}
