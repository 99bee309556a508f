/*
 * Immutable record of one history entry, holding its kind, timestamp, header and body, all fixed
 * at construction.
 */
package com.torlavex.cs.webservices;

import java.util.Date;

/** Each entry has a type, a timestamp, a header and a body. */
class LogEntry {
    public static final String SCCS_ID = "@(#) %full_filespec: LogEntry.java,2:java:W#2 %";
    /**
     * These are the only three kinds an entry can have.
     */
    public enum Type {
        NOTE, TRANSITION, MODIFICATION
    }
    private final Type type;
    private final Date timestamp;
    private final String header;
    private final String body;

    /**
     * The arguments are stored as given, with no null checks; the Date is kept by reference.
     */
    public LogEntry(Type type, Date timestamp, String header, String body) {
        this.type = type;
        this.timestamp = timestamp;
        this.header = header;
        this.body = body;
    }

    public Type getType() {
        return type;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getHeader() {
        return header;
    }

    public String getBody() {
        return body;
    }
}
