/*
 * Adapts a Runnable to a Choreographer frame callback: it runs on the next frame, and the frame
 * time is ignored.
 */
package androidx.profileinstaller;

import android.view.Choreographer;

public final class RunnableFrameCallback implements Choreographer.FrameCallback {
    public final Runnable runnable;

    public RunnableFrameCallback(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        this.runnable.run();
    }
}
