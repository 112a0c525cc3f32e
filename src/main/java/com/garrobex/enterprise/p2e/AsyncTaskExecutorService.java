/*
 * Base for background tasks: subclasses supply doInBackground and onPostExecute, and all of them
 * share one fixed pool of five threads.
 */
package com.garrobex.enterprise.p2e;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTaskExecutorService<Params, Progress, Result> {
  public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(5);

  public Handler handler;

  public abstract void onPostExecute(Result result);

  public abstract Result doInBackground(Params params);
}
