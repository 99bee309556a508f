/*
 * Checked application exception; the cause-only constructor copies the cause's message, so passing
 * a null cause throws NullPointerException.
 */
package com.torlavex.cs;

public class ChangeException extends Exception {
    public static final String SCCS_ID = "@(#) %full_filespec: ChangeException.java,3:java:W#1 %";

    public ChangeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChangeException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public ChangeException(String message) {
        super(message);
    }
}
