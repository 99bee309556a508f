package com.torlavex.cs.ldap;

/**
 * tds authentication exception
 * 
 */
public class TdsAuthenticationException extends Exception{
    
    /**
     * Constructor.
     * @param msg
     * @param cause
     */
    public TdsAuthenticationException(String msg, Throwable cause)
    {
        // Keeps both the message and the cause; the other constructors each set only one.
        super(msg,cause);
    }
    
    /**
     * Constructor.
     * @param msg
     */
    public TdsAuthenticationException(String msg)
    {
        super(msg);
    }   
    
    /**
     * Constructor.
     * @param cause
     */
    public TdsAuthenticationException(Throwable cause)
    {
        // With only a cause, the message becomes the cause's toString.
        super(cause);
    }

}
