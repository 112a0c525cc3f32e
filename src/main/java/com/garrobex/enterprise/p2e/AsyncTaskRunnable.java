/*
 * Runs one of two stages of a background task, chosen by taskType. Type 0 calls doInBackground on
 * the current thread, then posts a new runnable of type 1 carrying the result to the main looper.
 * Any other type hands its argument to onPostExecute.
 */
package com.garrobex.enterprise.p2e;

import android.os.Handler;
import android.os.Looper;

public final class AsyncTaskRunnable implements Runnable {
    public final int taskType;
    public final AsyncTaskExecutorService service;
    public final Object argument;
    public AsyncTaskRunnable(AsyncTaskExecutorService service, Object arg, int taskType) { this.taskType = taskType; this.service = service; argument = arg; }
    @Override
    public final void run() {
        switch (taskType) {
            // Runs the background work, then posts the result to the main thread
            case 0 -> {
                Object result = service.doInBackground(argument);
                // The shared handler is created lazily, on the first type 0 run that finds it
                // null.
                if (service.handler == null) {
                    synchronized (AsyncTaskExecutorService.class) {
                        service.handler = new Handler(Looper.getMainLooper());
                    }
                }
                service.handler.post(new AsyncTaskRunnable(service, result, 1));
            }
            default -> service.onPostExecute(argument);
        }
    }
}
