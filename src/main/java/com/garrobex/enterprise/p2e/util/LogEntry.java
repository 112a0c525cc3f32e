/*
 * Holds one log record in final fields. The constructor takes all five values and the getters hand
 * them back unchanged. Nothing is validated, and the mutable Date is stored and returned as given.
 */
package com.garrobex.enterprise.p2e.util;

import java.util.Date;

/**
 * One log line as Logger keeps it.
 */
public class LogEntry {
    private final Date timestamp;
    private final int processId;
    private final char priority;
    private final String tag;
    private final String message;

    /**
     * No argument is checked, so a null timestamp, tag or message passes straight through to its
     * getter.
     */
    public LogEntry(Date timestamp, int processId, char priority, String tag, String message) {
        this.timestamp = timestamp;
        this.processId = processId;
        this.priority = priority;
        this.tag = tag;
        this.message = message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getProcessId() {
        return processId;
    }

    public char getPriority() {
        return priority;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }
}
