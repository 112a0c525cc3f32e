package androidx.profileinstaller;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The selector picks the branch: 0 hands the work to a background thread, and any other value does
 * the work on the calling thread.
 */
public final class hod0r implements Runnable {
    public final int hoDoR;
    public final Context Hodor;

    public hod0r(Context context, int selector) {
        this.hoDoR = selector;
        this.Hodor = context;
    }

    @Override
    public final void run() {
        switch (this.hoDoR) {
            // Core size 0 and keep-alive 0 mean the pool keeps no idle thread once its queue
            // drains.
            case 0:
                // Re-run this task on a single background thread, taking the other branch
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new hod0r(this.Hodor, 1));
                return;
            default:
                ProfileInstaller.hodoR(this.Hodor, new androidx.arch.core.executor.hodor(5), ProfileInstaller.hodor, false);
                return;
        }
    }
}
