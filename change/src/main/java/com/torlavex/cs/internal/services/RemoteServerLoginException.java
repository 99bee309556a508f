/*
 * Checked RemoteServerException subtype into which registerRemoteServer and unregisterRemoteServer
 * wrap any admin login failure.
 */
package com.torlavex.cs.internal.services;

public class RemoteServerLoginException extends RemoteServerException
{

    public RemoteServerLoginException(String message)
    {
        super(message);
    }
    
    
    public RemoteServerLoginException(Throwable throwable)
    {
        super(throwable);
    }
    

}
