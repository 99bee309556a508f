package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;

/**
 * This interface is implemented and registered to individual remote servers.
 * Methods in this class are called by the individual remote server on 
 * the registered listeners when a refresh is needed to the data.
 */
@Version("%full_filespec: RemoteServerListener.java,1:java:W#1 %")
public interface RemoteServerListener
{
    /**
     * Called by an individual {@link RemoteServer} to notify listeners
     * that some key property value such as URL, VcmDatabase or Extension, 
     * etc has changed, and that interested listeners should refresh 
     * their own state w.r.t. their configuration 
     * information from the Remote Server-info API.
     */
    void remoteConfigurationDidChange();
}
