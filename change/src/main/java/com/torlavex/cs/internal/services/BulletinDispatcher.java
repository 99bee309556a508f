/*
 * Runs one background loop that long-polls a central server for bulletins and hands each non-empty
 * batch to all registered listeners. Each pass rechecks the central release level, then
 * awaitBulletinsAndDispatch polls with the last seen STAMP so that only newer bulletins come back.
 * Failures are retried at once after a socket read timeout and after a pause otherwise;
 * stopLegacyPull interrupts the loop.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.integration.CmIntegration;
import com.torlavex.cs.internal.services.types.ChangeHessianProxyFactory;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Waits for bulletins and dispatch each received bulletin to registered
 * {@link BulletinListener bulletin listeners}.
 *  
 */
@Version("@(#) %full_filespec: BulletinDispatcher.java,9:java:W#1 %")
public class BulletinDispatcher
{
    private static final Logger log = Logger.getLogger( BulletinDispatcher.class );

    /**
     * A single thread, so awaitBulletinsAndDispatch never runs concurrently with itself on one
     * instance.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor( new NamedThreadFactory( "Bulletin Dispatcher" ) );

    private final String centralUrl;

    public BulletinDispatcher(String centralUrl)
    {
        this.centralUrl = centralUrl;
    }

    public void startLegacyPull()
    {
        thread.execute( new Runnable()
        {

            @Override
            public void run()
            {
                log.info( "Started bulletin dispatcher for central at '" + centralUrl + "'." );
                while( !Thread.currentThread().isInterrupted() )
                {
                    try
                    {
                        RemoteServerConfiguration remoteServerConfiguration = RemoteServerConfiguration
                                .getInstance();
                        // The release level is read again on every pass, so a central at or above
                        // ServiceUtils.v5_2_0_2 ends the loop on the next pass.
                        int centralReleaseLevel = remoteServerConfiguration.getCentralReleaseLevel( centralUrl );
                        // If central is above 5.2.0.2 release level stop
                        // this thread
                        if( centralReleaseLevel < ServiceUtils.v5_2_0_2 )
                        {
                            awaitBulletinsAndDispatch();
                        }
                        else
                        {
                            log
                                    .warn( "Tried to start a bulletin dispatcher for a release 5.2.0.2 or newer central server." );
                            return;
                        }
                    }
                    catch( Exception e )
                    {
                        log.debug( "Could not read bulletins from central server. Will try again soon..." );
                        log.trace(
                                "Could not read bulletins from central server. Will try again soon...", e );

                        // A socket read timeout is the normal end of a long poll with nothing new,
                        // so the loop asks again at once; any other failure waits before retrying.
                        if( ChangeHessianProxyFactory.isSocketTimeoutException( e ) )
                        {
                            log.debug( "Socket read timed out waiting for bulletins" );
                        }
                        else
                        {
                            try
                            {
                                long millis = ServiceLocator.appSettings().getAbsLong(
                                        "central_unavailable.retry_every_secs", 120 );
                                // Waits the configured number of seconds (default 120); an
                                // interrupt here restores the flag and leaves the loop.
                                TimeUnit.SECONDS.sleep( millis );
                            }
                            catch( InterruptedException ex2 )
                            {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
            }
        } );
    }

    public void stopLegacyPull()
    {
        // Interrupts the running loop; afterwards the executor rejects new tasks, so
        // startLegacyPull cannot be used again on this instance.
        thread.shutdownNow();
        log.info( "Stopped bulletin dispatcher for central at '" + centralUrl + "'." );
    }

    /**
     * A copy-on-write list lets addListener run while dispatchBulletins iterates; a listener added
     * mid-dispatch only sees later batches.
     */
    private final CopyOnWriteArrayList<BulletinListener> listeners = new CopyOnWriteArrayList<BulletinListener>();

    public void addListener(BulletinListener listener)
    {
        listeners.add( listener );
    }

    /**
     * STAMP of the last batch handed to all listeners, or null before the first one; sent as the
     * known stamp on each poll.
     */
    private String lastStamp = null;

    private void awaitBulletinsAndDispatch()
    {
        CentralServerService central = ServiceLocator.centralServerFactory().connectTo( centralUrl );
        Map<String, Object> bulletins = Generic.hashMap();
        try
        {
            // On an invalid admin token, the token is refreshed and nothing is dispatched; the
            // outer loop then polls again with the new token.
            bulletins = central.awaitBulletins( lastStamp, ServiceLocator.getCentralLocalAdminToken( centralUrl ) );
        }
        catch( InvalidTokenException e )
        {
            ServiceUtils.refreshCentralLocalAdminToken( centralUrl );
            return;
        }
        dispatchBulletins( bulletins );
    }

    public void dispatchBulletins(Map<String, Object> bulletins)
    {
        // An empty map means the wait timed out with no news; lastStamp stays unchanged.
        if( bulletins.isEmpty() )
        {
            return;
        }
        
        // A non-null stamp means an earlier batch was applied; the first batch is only announced
        // when debug logging is on.
        if( lastStamp != null ) 
        {
        	log.info( "Central server was modified. Updating this server to match." );
        }
        else if (log.isDebugEnabled())
        {
        	log.info( "Central server was modified or just connected. Updating this server to match." );
        }

        for( BulletinListener listener : listeners )
        {
            listener.readBulletins( bulletins );
        }
        // The stamp advances only after every listener has returned; if one throws, lastStamp
        // keeps its old value and the same batch is fetched again.
        lastStamp = (String) bulletins.get( BulletinBoard.STAMP );
    }

    @Override
    public String toString()
    {
        return centralUrl;
    }

    /**
     * Dispatch follows registration order, so CmIntegration reads each batch before
     * CentralServerNameListener.
     */
    public static void addKnownListeners(BulletinDispatcher dispatcher)
    {
        dispatcher.addListener( CmIntegration.instance() );
        dispatcher.addListener( CentralServerNameListener.getInstance() );
    }
}
