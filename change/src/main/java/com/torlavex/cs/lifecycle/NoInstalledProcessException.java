package com.torlavex.cs.lifecycle;

/**
 * exception that indicates that no process is installed.
 */
public class NoInstalledProcessException
    extends ProcessException
{
    /**
     * This is a subclass of ProcessException, so handlers catching ProcessException also receive
     * it.
     */
    public static final String SCCS_ID = "@(#) %full_filespec: NoInstalledProcessException.java,1:java:W#1 %"; //$NON-NLS-1$
    
    /**
     * ctor
     * @param msg the message
     */
    public NoInstalledProcessException(String msg)
    {
        super(msg);
    }
    
}
