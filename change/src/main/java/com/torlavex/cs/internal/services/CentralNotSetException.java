/*
 * Unchecked error signalling that no central server URL is configured;
 * CentralServerServiceFactory.connectToDefault throws it.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;

@Version("@(#) %full_filespec: CentralNotSetException.java,1:java:W#1 %")
public class CentralNotSetException extends ChangeRuntimeException
{
    public CentralNotSetException(String msg)
    {
        super( msg );
    }
}
