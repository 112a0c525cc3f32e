package androidx.profileinstaller;

import android.view.Choreographer;

/**
 * Lets a Runnable be posted as a Choreographer frame callback. The frame time is ignored.
 */
public final class hodooor implements Choreographer.FrameCallback {
    public final Runnable hodor;

    public hodooor(Runnable runnable) {
        this.hodor = runnable;
    }

    @Override
    public final void doFrame(long j) {
        this.hodor.run();
    }
}
