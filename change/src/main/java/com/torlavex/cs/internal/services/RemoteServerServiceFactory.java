/*
 * Creates client proxies for a remote server's RemoteServerService over Hessian, with each proxy
 * wrapped by RemoteExceptionHandler. Two proxy factories are built once per instance and reused by
 * every connect. The second factory is created with the "allowedWithoutCentralConfigured" setting,
 * and connectToUnregistered uses it. Both factories send chunked POSTs. The debug flag is only
 * stored by setDebug and is copied onto the chosen factory at each connect.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.internal.services.types.ChangeHessianProxyFactory;
import com.torlavex.cs.util.PTUtility;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collections;

import org.apache.log4j.Logger;

@Version("%full_filespec: RemoteServerServiceFactory.java,18:java:W#1 %")
public class RemoteServerServiceFactory {
    final static Logger log = Logger.getLogger(RemoteServerServiceFactory.class);
  
    private final ChangeHessianProxyFactory hessianProxyFactory;
    private final ChangeHessianProxyFactory hessianProxyFactoryForNonConfiguredRemotes;
    
    private boolean isDebugEnabled = false;
    
     static {
       // Runs once when the class is initialised, so the SSL host name verifier is set before any
       // instance builds a factory.
       CentralServerServiceFactory.initHostNameVerifierForSsl();
     }

    public RemoteServerServiceFactory() {
        this.hessianProxyFactory = new ChangeHessianProxyFactory();
        this.hessianProxyFactory.setChunkedPost(true);
        this.hessianProxyFactoryForNonConfiguredRemotes = new ChangeHessianProxyFactory(
            Collections.singletonMap("allowedWithoutCentralConfigured", "true"));
        this.hessianProxyFactoryForNonConfiguredRemotes.setChunkedPost(true);
    }

    public void setDebug(boolean enable) {
        this.isDebugEnabled = enable;
        }

    public RemoteServerService connectTo(String url) {
        return connectToAny(url, false);
    }

    public RemoteServerService connectToUnregistered(String url) {
        return connectToAny(url, true);
    }

    private RemoteServerService connectToAny(String url, boolean isUnregistered) {
        ChangeHessianProxyFactory factory = isUnregistered ? hessianProxyFactoryForNonConfiguredRemotes
            : hessianProxyFactory;
            // The factories are shared across connects, so the flag is pushed on every call; a
            // setDebug change applies from the next connect on.
            factory.setDebug(isDebugEnabled);
        try {
            // Appends the "RemoteService" endpoint to the given base URL; a base that joinUrl
            // rejects is rethrown below as an unchecked ChangeRuntimeException.
            URI remoteServiceUri = PTUtility.joinUrl(url, "RemoteService");
            return RemoteExceptionHandler.wrap((RemoteServerService) factory.create(RemoteServerService.class,
                remoteServiceUri.toString()));
        } catch (MalformedURLException e) {
            throw new ChangeRuntimeException(e);
        }
    }
}
