package com.torlavex.cs.api;

/**
 * Thrown when a CR, task or object cannot be created.
 */
public class CreateException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CreateException(String message)
    {
        super(message);
    }

    public CreateException(Throwable cause)
    {
        super(cause);
    }

    public CreateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
