package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;

import java.util.Map;

/**
 * Common interface for receiving Bulletins.
 */
@Version("@(#) %full_filespec: BulletinListener.java,1:java:W#1 %")
public interface BulletinListener
{
    /**
     * Read bulletins.
     * @param bulletins
     */
    public void readBulletins( Map<String, Object> bulletins );
}
