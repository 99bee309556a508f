package com.torlavex.cs.api;

/**
 * Thrown when a query handed to the API cannot be parsed or run.
 */
public class SyntaxException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SyntaxException(String message)
    {
        super(message);
    }

    public SyntaxException(Throwable cause)
    {
        super(cause);
    }

    public SyntaxException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
