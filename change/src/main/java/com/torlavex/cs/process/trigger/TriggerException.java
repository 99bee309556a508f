/*
 * Checked exception for trigger failures. The cause-only constructor uses the cause's own message
 * as its message, rather than the cause's class name plus message.
 */
package com.torlavex.cs.process.trigger;

public class TriggerException extends Exception
{
    public static final String SCCS_ID = "@(#) %full_filespec: TriggerException.java,3:java:W#1 %";
    
    public TriggerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TriggerException(String message)
    {
        super(message);
    }

    public TriggerException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
