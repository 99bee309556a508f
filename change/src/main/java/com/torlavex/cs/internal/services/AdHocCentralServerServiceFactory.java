package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.internal.services.types.ChangeHessianProxyFactory;
import com.torlavex.cs.util.PTUtility;

import java.net.MalformedURLException;
import java.net.URI;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Logger;

@SuppressWarnings("nls")
@Version("%full_filespec: AdHocCentralServerServiceFactory.java,1:java:W#1 %")
public class AdHocCentralServerServiceFactory
{
    private static final Logger log = Logger.getLogger(AdHocCentralServerServiceFactory.class);
    private final ChangeHessianProxyFactory hessianFactory = new ChangeHessianProxyFactory();
    /**
     * This must be initialized before the static block runs. It captures the platform verifier
     * before the wrapper replaces it; otherwise the wrapper would delegate to itself.
     */
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    static {
        initHostNameVerifierForSsl();
    }

    public AdHocCentralServerServiceFactory()
    {
        hessianFactory.setChunkedPost( true );
    }
    
    public CentralServerService connectTo(String centralUrl)
    {
        try
        {
            // Appends "CentralService" to centralUrl. A malformed result surfaces as an unchecked
            // ChangeRuntimeException.
            URI centralServiceUrl = PTUtility.joinUrl(centralUrl, "CentralService");
            return (CentralServerService) hessianFactory.create(CentralServerService.class,
                    centralServiceUrl.toString());
        }
        catch( MalformedURLException e )
        {
            throw new ChangeRuntimeException(e);
        }
    }
    
    /**
     * 
     * By default, during an SSL handshake, if the URL's hostname and the server's identification 
     * hostname mismatch, the Service Provider verification scheme fails. Since the 'server's identification hostname' is unknown to us at
     * this stage, we wrap the platform's default hostname-verifier so that mismatches are logged before it decides.
     */
    @SuppressWarnings("restriction")
    public static void initHostNameVerifierForSsl()
    {
        // Calling this again installs a fresh wrapper around the same captured verifier, so
        // wrappers never nest.
        HttpsURLConnection.setDefaultHostnameVerifier( new HostnameVerifier()
        {
            @Override
            public boolean verify( String hostname, SSLSession session )
            {
                if( !hostname.equals( session.getPeerHost() ) )
                {
                    log.warn( "HTTPS URL host '" + hostname + "' does not match '" + session.getPeerHost()
                            + "'" );
                }
                // A mismatch is only logged; the platform verifier alone decides whether the host
                // is accepted.
                return platformHostnameVerifier.verify( hostname, session );
            }
        } );
    }
}
