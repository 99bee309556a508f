package com.torlavex.cs.api;

/**
 * Thrown when a session token cannot be activated or a user session cannot be opened. Unchecked: it wraps the engine's checked failure at each API entry.
 */
public class TokenException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public TokenException(String message)
    {
        super(message);
    }

    public TokenException(Throwable cause)
    {
        super(cause);
    }

    public TokenException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
