package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.util.Generic;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Contains BulletinDispatchers which pull bulletins through a central
 * server's legacy bulletin interface.
 * 
 * No dispatcher is added when the connected central server is
 * >= 5.2.0.2.
 * 
 * @see BulletinDispatcher 
 */
@Version("%full_filespec: LegacyBulletinDispatchers.java,1:java:W#1 %")
public class LegacyBulletinDispatchers
{
    private static final Logger log = Logger.getLogger(LegacyBulletinDispatchers.class);
    
    
    /**
     * Keyed by central server URL, with at most one dispatcher per URL. Every read and write of
     * the map happens while holding lock.
     */
    private Map<String, BulletinDispatcher> dispatchers = Generic.hashMap();
    private final RemoteServerConfiguration config;
    private final Object lock = new Object();
    
    
    /**
     * @param config the remote server configuration
     */
    public LegacyBulletinDispatchers(RemoteServerConfiguration config)
    {
        this.config = config;
    }
    
    
    /**
     * Adds and starts a legacy bulletin dispatcher for a central
     * if its release level requires one.
     * 
     * @param centralServerUrl the url of the central
     */
    public void addIfNeededForCentralUrl(String centralServerUrl)
    {
        int releaseLevel = config.getCentralReleaseLevel(centralServerUrl);
        
        // bulletin queue only implemented on servers release level >= 5.2.0.2 (225)
        boolean pullLegacyBulletins = releaseLevel < ServiceUtils.v5_2_0_2;
        
        if (!pullLegacyBulletins) {
            log.debug("Central server >= 5.2.0.2. No need for extra bulletin dispatcher.");
            return;
        }
        
        // The dispatcher is built and given its listeners outside the lock. If the URL already has
        // a dispatcher, this new one is dropped without ever being started.
        BulletinDispatcher dispatcher = new BulletinDispatcher(centralServerUrl);
        
        BulletinDispatcher.addKnownListeners(dispatcher);
        
        synchronized (lock)
        {
            // The check and the insert run under the same lock, so two concurrent calls for one
            // URL cannot both start a pull.
            if (dispatchers.containsKey(centralServerUrl)) {
                // a dispatcher for this central already exists
            }
            else
            {
                dispatcher.startLegacyPull();
                dispatchers.put(centralServerUrl, dispatcher);
            }
        }
        
    }
    
    
    /**
     * Stops and removes all legacy bulletin dispatchers.
     */
    public void stopAndRemoveAll()
    {
        synchronized (lock)
        {
            // Every pull is stopped before the map is cleared, so no removed dispatcher is left
            // running.
            for (BulletinDispatcher dispatcher : dispatchers.values())
            {
                dispatcher.stopLegacyPull();
            }
            dispatchers.clear();
        }
    }
    
    
    /**
     * Stops and removes the legacy bulletin dispatcher of a central.
     * 
     * @param centralServerUrl The url of the central
     */
    public void stopAndRemoveForCentralUrl(String centralServerUrl)
    {
        synchronized (lock)
        {
            // Removing an unknown URL does nothing.
            BulletinDispatcher dispatcher = dispatchers.remove(centralServerUrl);
            if (dispatcher != null)
            {
                dispatcher.stopLegacyPull();
            }
        }
    }
    
}
