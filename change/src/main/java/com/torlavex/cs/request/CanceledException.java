package com.torlavex.cs.request;

/**
 * Exception use if's a long request has been canceled
 */
public class CanceledException extends Exception
{
    public static final String SCCS_ID = "@(#) %full_filespec: CanceledException.java-1:java:W#1 %";
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, which is shown as the exception message.
     */
    public CanceledException(String reason) {
        super(reason);
    }
}
