package com.torlavex.cs.session;

/**
 * Checked exception that carries either a text message or a wrapped underlying cause.
 */
public class CmIoException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param message
     */
    public CmIoException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param cause
     */
    public CmIoException(Throwable cause) {
        super(cause);
    }
}
