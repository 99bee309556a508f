package com.torlavex.cs.api;

/**
 * Thrown when an id (CR, task or object number) names nothing that exists. Unchecked: lookups throw it undeclared.
 */
public class IdException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public IdException(String message)
    {
        super(message);
    }

    public IdException(Throwable cause)
    {
        super(cause);
    }

    public IdException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
