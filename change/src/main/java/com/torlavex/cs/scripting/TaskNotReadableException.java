package com.torlavex.cs.scripting;

/**
 * An Exception used to indicate that a task is not readable.
 */
public class TaskNotReadableException extends Exception {

    /**
     * A source-control identification string that the class itself does not use.
     */
    public static final String  SCCS_ID   = "@(#) %full_filespec: TaskNotReadableException.java,2:java:W#1 %";

    /**
     * serial version UID
     */
    private static final long   serialVersionUID = 1L;
    public TaskNotReadableException() {
        super();
    }

    public TaskNotReadableException(String message) {
        super(message);
    }

    /**
     * With no message given, getMessage() returns the cause's toString().
     */
    public TaskNotReadableException(Throwable cause) {
        super(cause);
    }

    public TaskNotReadableException(String message, Throwable cause) {
        super(message, cause);
    }

}
