package com.torlavex.cs.internal.services;

/**
 * Serves as a base exception for all central server to remote server exceptions
 * in CS package.
 */
public class RemoteServerException extends Exception {
    
        
    /**
     * @param message The message
     */
    public RemoteServerException(final String message)
    {
        // This exception is checked, so callers must catch or declare it. Subclasses in this
        // package use the same three constructor shapes.
        super(message);
    }

        
    /**
     * @param cause The cause
     */
    public RemoteServerException(final Throwable cause)
    {
        super(cause);
    }
    
    
    /**
     * @param message The message
     * @param cause The cause
     */
    public RemoteServerException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

}
