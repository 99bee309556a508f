/*
 * Checked exception that carries only a message, with no cause or extra fields.
 */
package com.torlavex.cs.config;

public class MissingConfigEntryException extends Exception {

    private static final long serialVersionUID = -3968482748755993901L;
    
    public MissingConfigEntryException(String message) {
        super(message);
    }

}
