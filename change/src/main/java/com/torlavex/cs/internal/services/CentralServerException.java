/*
 * Checked exception for central server failures, built from either a message or a wrapped cause.
 */
package com.torlavex.cs.internal.services;

public class CentralServerException extends Exception
{
    public CentralServerException(String msg)
    {
        super( msg );
    }

    public CentralServerException(Throwable cause) {
    	super(cause);
    }
}
