package androidx.profileinstaller;

import java.io.Serializable;

/**
 * With selector 0, HoDor must be a DeviceProfileWriter. With any other value it must be a
 * ProfileInstaller.DiagnosticsCallback. Any other type throws ClassCastException.
 */
public final class hodor implements Runnable {
    public final int hoDoR;
    public final Object HoDor;
    public final int Hodor;
    public final Object HodoR;

    public hodor(Object obj, int i, Serializable serializable, int selector) {
        this.hoDoR = selector;
        this.HoDor = obj;
        this.Hodor = i;
        this.HodoR = serializable;
    }

    @Override
    public final void run() {
        switch (this.hoDoR) {
            case 0:
                ((DeviceProfileWriter) this.HoDor).hodoR.hodoR(this.Hodor, this.HodoR);
                return;
            default:
                ((ProfileInstaller.DiagnosticsCallback) this.HoDor).hodoR(this.Hodor, this.HodoR);
                return;
        }
    }
}
