package com.torlavex.cs.ldap;

/**
 * Exception Related To TDS Db Changes
 *  
 */
public class TdsChangeException extends Exception
{
    /**
     * Constructor
     * 
     * @param message description
     * @param cause throwable
     */
    public TdsChangeException(String message, Throwable cause)
    {
        // Keeps both the message and the cause; the other constructors each set only one.
        super(message, cause);
    }
    
    /**
     * Constructor
     * 
     * @param message description
     */
    public TdsChangeException(String message)
    {
        super(message);
    }  
    
    /**
     * Constructor
     * 
     * @param cause throwable
     */
    public TdsChangeException(Throwable cause)
    {
        // With only a cause, the message becomes the cause's toString.
        super(cause);
    }

}
