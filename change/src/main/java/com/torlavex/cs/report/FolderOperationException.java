/*
 * Checked exception raised by folder operations, with a message and optionally the cause it wraps.
 */
package com.torlavex.cs.report;

public class FolderOperationException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    public FolderOperationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public FolderOperationException(String message)
    {
        super(message);
    }

}
