package com.garrobex.enterprise.p2e.util;

import android.os.Process;

import androidx.collection.CircularArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

    /**
     * Keeps the line, dropping the oldest once 1024 are held, and hands it to the listener.
     */
    public synchronized void append(int level, String tag, String message) {
        LogEntry entry = new LogEntry(new Date(), Process.myPid(), "??VDIWEA".charAt(level & 7), tag, message);
        if (buffer.size() >= 1024) {
            buffer.popFirst();
        }
        buffer.addLast(entry);
        if (listener != null) {
            listener.append(entry);
        }
    }

    /**
     * Makes the listener the one that gets each new line, and returns the lines held so far.
     */
    public synchronized List<LogEntry> registerListener(LoggerListener listener) {
        this.listener = listener;
        List<LogEntry> entries = new ArrayList<>();
        for (int i = 0; i < buffer.size(); i++) {
            entries.add((LogEntry) buffer.get(i));
        }
        return entries;
    }

    public interface LoggerListener {
        void append(LogEntry entry);
    }
}
