/*
 * Registers this central server with a router and finds other central servers that serve the same
 * central CR database. Registration writes the central CR database and the real URL as router
 * attributes, plus the proxy URL when it differs, then tells each peer it finds to refresh its
 * list. A router reconnect repeats the registration, and a failed registration is retried in the
 * background. getOtherCentralServers caches the peer list for a configurable time, and
 * unregisterSelf removes the attributes again.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.jrfc.router.CcmRouter;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.utils.RfcAttrList;
import com.torlavex.cm.util.Monitor;
import com.torlavex.cm.util.Monitorable;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec:  RedundantServers.java,11:java:W#1 %")
public class RedundantServers {
    private static final Logger log = Logger.getLogger(RedundantServers.class);
    
    public static final Acc_String ROUTER_PROCESS_NAME_CENTRAL = new Acc_String("central_server");
    private static final Acc_String REAL_URL = new Acc_String("url");
    private static final Acc_String PROXY_URL = new Acc_String("proxy_url");
    private static final Acc_String CENTRAL_CR_DB = new Acc_String("central_cr_database");

    private final CcmRouter router;
    private final String proxyUrl;
    private final String ccrdb;
    private final String realUrl;

    /**
     * Marks the router process as central_server, which is the process value
     * getOtherCentralServersFromRouter queries for.
     */
    RedundantServers(CcmRouter router, String proxyUrl, String realUrl, String ccrdb) {
        this.router = router;
        this.proxyUrl = proxyUrl;
        this.realUrl = realUrl;
        this.ccrdb = ccrdb;
		
        if (this.router != null) {
        	this.router.setProcessAttribute(ROUTER_PROCESS_NAME_CENTRAL);
        }
    }
	
    public static RedundantServers forCentralServer(CcmRouter router, String proxyUrl, String realUrl, String ccrdb) {
        final RedundantServers self = new RedundantServers(router, proxyUrl, realUrl, ccrdb);
        
        // A reconnect calls registerSelf again, so the router receives this server's attributes
        // anew.
        self.router.addMonitor(new Monitor() {
			public void onStatusChange(Monitorable subject, int code) {
				// 1: connection lost, 2: connection restored
				if (code == 1) {
					log.warn("Lost connection to router.");
				} else if (code == 2) {
					log.info("Reconnected to router.");
					self.registerSelf();
				}
			}
		});
		
        return self;
    }
			
	/**
	 * Background retry for registration: it tries once, and on any exception waits 30 seconds and
	 * tries again. It stops at the first success or when the thread is interrupted, and it
	 * restores the interrupt flag before leaving so the pool thread still sees it.
	 */
	private class RetryRegisterSelf implements Runnable
	{
		public void run()
		{
			while (!Thread.currentThread().isInterrupted())
			{
				try
				{
					registerSelfOnce();
					break;
				}
				catch (Exception e)
				{
					log.warn("Could not register with router. Will try again soon...");
					log.debug("Failed to contact router", e);
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
	}
	
	private List<URI> others = null;
	private long lastUpdateTime = 0;
	private volatile boolean lastRouterQueryFailed = false;
    
    public synchronized List<URI> getOtherCentralServers() {
    	final long timeSinceLastUpdate = System.currentTimeMillis() - lastUpdateTime;
    	// The cache lifetime comes from the setting redundant_servers.max_cache_time_mins, default
    	// 60, converted to milliseconds: 60 gives 3,600,000.
    	final long maxRoutingCacheMillis = TimeUnit.MILLISECONDS.convert(ServiceLocator.appSettings().getAbsLong("redundant_servers.max_cache_time_mins", 60L), TimeUnit.MINUTES);
    	
		if (others == null || timeSinceLastUpdate > maxRoutingCacheMillis) {
			lastRouterQueryFailed = false;
			others = getOtherCentralServersFromRouter();
			lastUpdateTime = System.currentTimeMillis();
			// A failed query still returns its empty or partial list but leaves the cache cleared,
			// so the next call asks the router again rather than serving that result for the whole
			// cache period.
			if (lastRouterQueryFailed) {
				final List<URI> result = others;
				others = null;
				return result;
			}
		}
		
		return others;
    }
    
    /**
     * Forces a new router query; an empty answer is not kept, so the following call queries again.
     */
    public void refresh() {
    	synchronized (this) {
			others = null;
			if (getOtherCentralServers().isEmpty()) {
				others = null;
			}
		}
    }
	
	private List<URI> getOtherCentralServersFromRouter() {
		final List<URI> servers = Generic.arrayList();
		try {
			log.info("Checking for redundant central servers...");
			for (RfcAttrList attrs : router.queryAll(Generic.hashMap(new Acc_String[] {new Acc_String("process"), ROUTER_PROCESS_NAME_CENTRAL}))) {
				final Acc_String centralCrDb = attrs.getValue(CENTRAL_CR_DB);
				final Acc_String realUrlValue = attrs.getValue(REAL_URL);
				// Keeps entries for the same central CR database whose real URL differs from this
				// server's own, so the server never lists itself.
				if (realUrlValue != null && centralCrDb != null && centralCrDb.getValue().equals(ccrdb) && !realUrlValue.getValue().equals(realUrl.toString())) {
					log.info("Found redundant server at " + realUrlValue.getValue());
					servers.add(URI.create(realUrlValue.getValue()));
				}
			}
			if (servers.isEmpty()) {
				log.info("No redundant central servers found.");
			}
		} catch (Exception e) {
			lastRouterQueryFailed = true;
			log.warn("Failed to find any redundant servers. " + e.getMessage());
			log.debug(e.getMessage(), e);
		}
		return servers;
	}
	
	public void registerSelf() {
		try {
			registerSelfOnce();
		} catch (CcmException e) {
			// Only a CcmException starts the retry, and the retry task runs on the shared generic
			// thread pool.
			ServiceLocator.getGenericThreadPool().submit(new RetryRegisterSelf());
		}
	}

	private void registerSelfOnce() throws CcmException {
		final Map<Acc_String, Acc_String> attributes = Generic.hashMap(new Acc_String[] {
        		        	CENTRAL_CR_DB, new Acc_String(ccrdb),
        		        	REAL_URL, new Acc_String(realUrl.toString())});
		if (!realUrl.equals(proxyUrl)) {
			attributes.put(PROXY_URL, new Acc_String(proxyUrl.toString()));
		}
        router.setAttributes(attributes);
        log.info("Registered this central server with the router.");
        
        // Notify the other central servers that the list has changed.
        for (URI uri : getOtherCentralServersFromRouter()) {
        	try {
        		ServiceLocator.adHocCentralServerFactory().connectTo(uri.toString()).refreshRedundantServers();
        	} catch (Exception e) {
        		log.warn("Could not contact redundant server at " + uri + ". " + e.getMessage());
        		log.debug("Could not contact redundant server.", e);
        	}
        }
        
        if (others != null && !others.isEmpty()) {
        	log.info("Notified redundant central servers about this server.");
        }
	}

	public void unregisterSelf() {
		try {
	        // Deletes the same attribute set that registerSelfOnce writes; errors are only logged
	        // at debug level.
	        router.deleteAttributes(realUrl.equals(proxyUrl) ? Arrays.asList(CENTRAL_CR_DB, REAL_URL) : Arrays.asList(CENTRAL_CR_DB, REAL_URL, PROXY_URL));
		} catch (Exception e) {
			log.debug("Failed to unregister from router.", e);
		}
    }
}
