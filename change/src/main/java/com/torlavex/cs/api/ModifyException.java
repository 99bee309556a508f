package com.torlavex.cs.api;

/**
 * Thrown when a CR, task or object cannot be changed: attributes, transitions, relations or deletion.
 */
public class ModifyException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ModifyException(String message)
    {
        super(message);
    }

    public ModifyException(Throwable cause)
    {
        super(cause);
    }

    public ModifyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
