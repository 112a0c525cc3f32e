package com.garrobex.enterprise.p2e.util;

import androidx.collection.CircularArray;

/**
 * A logger that would process the logs via registered listeners.
 *
 */
public class Logger {

    public CircularArray buffer;

    public LoggerListener listener;

    public static Logger instance;

    /**
     * Returns the logger singleton, creating it with a buffer of 1024 entries on first use.
     */
    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
            // The buffer is created only here, so a Logger made with new has a null buffer. 1024
            // is the starting capacity.
            instance.buffer = new CircularArray<>(1024);
        }
        return instance;
    }

    public interface LoggerListener {
    }
}
