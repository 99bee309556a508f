package com.torlavex.cs.lifecycle;

/**
 * A fault in the installed CR process or in a request against it: a malformed process file, an
 * unknown state, transition or part, or a step the process does not allow. Unchecked, since it
 * is thrown undeclared through the process and web service layers.
 */
public class ProcessException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ProcessException(String message)
    {
        super(message);
    }

    public ProcessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
