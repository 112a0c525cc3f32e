package androidx.arch.core.executor;

import java.util.concurrent.Executor;

/**
 * Executor that runs each task on the calling thread; the selector names the call site.
 */
public final class hodor implements Executor {
    public final int selector;

    public hodor(int selector) {
        this.selector = selector;
    }

    @Override
    public final void execute(Runnable runnable) {
        runnable.run();
    }
}
