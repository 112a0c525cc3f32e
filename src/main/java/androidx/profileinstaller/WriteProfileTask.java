/*
 * Writes a profile through ProfileInstaller, using selector to choose between doing the work now
 * and moving it off the calling thread. Selector 0 submits a copy of this task with selector 1 to
 * a new one-thread executor. Any other selector calls ProfileInstaller.writeProfile directly and
 * passes Runnable::run, so its callbacks run on that same thread.
 */
package androidx.profileinstaller;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class WriteProfileTask implements Runnable {
    public final int selector;
    public final Context context;

    public WriteProfileTask(Context context, int selector) {
        this.selector = selector;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            // With a core size of 0 and a keep-alive of 0 ms, the pool's only thread ends as soon
            // as the queued task finishes.
            case 0:
                // Re-run this task on a single background thread, taking the other branch
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new WriteProfileTask(this.context, 1));
                return;
            default:
                ProfileInstaller.writeProfile(this.context, Runnable::run, ProfileInstaller.LOG_DIAGNOSTICS, false);
                return;
        }
    }
}
