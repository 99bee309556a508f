package com.torlavex.cs.report;

/**
 * Thrown when a folder or folder member is given a name it cannot have, such as an empty one.
 * The message is ready to show; the rejected name is kept as well.
 */
public class InvalidNameException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String name;

    public InvalidNameException(String name, String message)
    {
        super(message);
        this.name = name;
    }

    /** The rejected name. */
    public String getName()
    {
        return name;
    }
}
