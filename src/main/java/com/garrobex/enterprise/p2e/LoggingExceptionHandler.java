/*
 * Handles uncaught exceptions by logging the throwable with the thread's id, then passing it to
 * the handler given at construction, if there is one.
 */
package com.garrobex.enterprise.p2e;

import com.garrobex.enterprise.p2e.util.BscpLog;

public final class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {
	public final Thread.UncaughtExceptionHandler previousHandler;

	public LoggingExceptionHandler(final Thread.UncaughtExceptionHandler previousHandler) {
		this.previousHandler = previousHandler;
	}

    @Override
    public final void uncaughtException(final Thread t, final Throwable e) {
		BscpLog.logErrorWithThrowable("BSCP/P2eApplication", "Uncaught exception in thread " + t.getId(), e);
		
		// With a null previous handler, logging is the only thing that happens.
		if (previousHandler != null) {
			previousHandler.uncaughtException(t, e);
		}

	}
}
