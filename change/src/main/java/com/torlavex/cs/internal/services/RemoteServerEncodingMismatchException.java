/*
 * A RemoteServerException subtype that adds no state of its own. Its three constructors pass the
 * message, the cause, or both straight to the base class.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: RemoteServerEncodingMismatchException.java,1:java:W#1 %")
public class RemoteServerEncodingMismatchException extends RemoteServerException
{

    public RemoteServerEncodingMismatchException(String message)
    {
        super(message);
    }
    
    public RemoteServerEncodingMismatchException(Throwable t)
    {
        super(t);
    }
    
    public RemoteServerEncodingMismatchException(String message, Throwable t)
    {
        super(message, t);
    }
    
}
