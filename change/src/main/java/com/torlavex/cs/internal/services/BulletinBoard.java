package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.TimedWait;

import java.rmi.dgc.VMID;
import java.util.Map;

/**
 * Post and await Bulletins.
 * 
 */
@Version("@(#) %full_filespec: BulletinBoard.java,7:java:W#1 %")
public class BulletinBoard
{
    public static final String STAMP = "bb.stamp";
    /**
     * Bulletins accumulate: keys are added or replaced, never removed, so every reader gets the
     * full latest state.
     */
    private final Map<String, Object> bulletins = Generic.hashMap();
    private String stamp = newStamp();

    /**
     * Wait for bulletins since {@code lastKnownStamp}. When this method returns,
     * at least one of the following is true: There are new bulletins, or the
     * maximum wait time was exceeded.
     * 
     * @return a bulletin, or an empty map if maximum wait time was exceeded.
     */
    public Map<String, Object> awaitBulletins(String lastKnownStamp)
    {
        try
        {
            // Converts minutes to milliseconds; the default of 5 gives 300000.
            final long maxWaitMillis = ServiceLocator.appSettings().getAbsLong( "remote_wait_timeout_mins", 5 ) * 60 * 1000;
            final TimedWait timedWait = new TimedWait( maxWaitMillis );
            synchronized( this )
            {
                // The loop re-checks the stamp after spurious wakeups. A null lastKnownStamp never
                // matches, so the call returns without waiting.
                while( stamp.equals( lastKnownStamp ) )
                {
                    if( !timedWait.waitFor( this ) ) return Generic.hashMap();
                }
            }

            // Posts made during this two-second pause are included in the copy returned below.
            Thread.sleep( 2000 );

        }
        catch( InterruptedException e )
        {
            // On interrupt the current bulletins are still returned, not an empty map, and the
            // flag stays set for the caller's loop.
            Thread.currentThread().interrupt();
        }

        synchronized( this )
        {
            // Returns a copy, so later posts do not change what the caller holds.
            return Generic.hashMap( bulletins );
        }
    }

    /**
     * Add or replace bulletins and wakeup all threads waiting for bulletins.
     * The value {@code STAMP} will always be overwritten.
     * 
     * @param newBulletins
     */
    public synchronized void postBulletins(Map<String, Object> newBulletins)
    {
        // putAll runs before the stamp is written, so a STAMP entry in newBulletins is always
        // overwritten.
        bulletins.putAll( newBulletins );
        stamp = newStamp();
        bulletins.put( STAMP, stamp );
        notifyAll();
    }

    private static String newStamp()
    {
        return new VMID().toString();
    }
}
