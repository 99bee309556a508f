package com.torlavex.cs.session;

/**
 * The pool has a fixed amount of sessions that are shared between incoming
 * requests. This is thrown when all sessions are being used.
 */
public class NoFreeSessionsException extends AllocationException
{
    public final static String SCCS_ID =
	"@(#) %full_filespec: NoFreeSessionsException.java,1:java:W#1 %";

    private static final long serialVersionUID = 1L;

    public NoFreeSessionsException(String message)
    {
	super(message);
    }

}
