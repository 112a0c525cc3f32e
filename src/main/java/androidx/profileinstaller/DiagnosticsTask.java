package androidx.profileinstaller;

import java.io.Serializable;

/**
 * With selector 0, target must be a DeviceProfileWriter. With any other value it must be a
 * ProfileInstaller.DiagnosticsCallback. Any other type throws ClassCastException.
 */
public final class DiagnosticsTask implements Runnable {
    public final int selector;
    public final Object target;
    public final int code;
    public final Object data;

    public DiagnosticsTask(Object target, int code, Serializable data, int selector) {
        this.selector = selector;
        this.target = target;
        this.code = code;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                ((DeviceProfileWriter) this.target).mDiagnostics.onResultReceived(this.code, this.data);
                return;
            default:
                ((ProfileInstaller.DiagnosticsCallback) this.target).onResultReceived(this.code, this.data);
                return;
        }
    }
}
