/*
 * Extends the ad-hoc factory with a default connection to the first central server URL in the
 * given configuration.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.util.PTUtility;

@Version("%full_filespec: CentralServerServiceFactory.java,19:java:W#1 %")
public class CentralServerServiceFactory extends AdHocCentralServerServiceFactory
{
    private final RemoteServerConfiguration config;

    public CentralServerServiceFactory(RemoteServerConfiguration config)
    {
        this.config = config;
    }

    /**
     * @return a service for the <b>first</b> central server.
     */
    public CentralServerService connectToDefault() 
    {
        String centralUrl = config.getFirstCentralServerUrl();
        // Without a configured central, the caller gets CentralNotSetException with a localized
        // message that carries this server's base URL, instead of a failed connection.
        if (centralUrl == null) {
        	throw new CentralNotSetException( 
            		PTUtility.getStringProvider().getResourceString( "remoteServerUrlXNoCentralServer", PTUtility.getBaseUrl() ) );
        }
        return connectTo( centralUrl );
    }
}
