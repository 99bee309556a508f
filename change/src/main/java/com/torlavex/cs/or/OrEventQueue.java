package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A queue of OR events that are waiting to be dispatched to a database. Each database has its own such queue. This
 * runs on its own thread.
 */
@Version("@(#) %full_filespec: OrEventQueue.java,20:java:W#2 %")
class OrEventQueue implements Runnable
{
    private static final Logger log = Logger.getLogger( OrEventQueue.class );

    private final String database;
    private final List<OrEvent> events;
    private final long oneTimeoutMillis;
    private final int maxDispatchSize;
    private final int maxQueueSize;
    private final Object lock;
    /**
     * Set and waited on under lock.
     */
    private boolean done;

    /**
     * Create an event queue with a 10-second timeout, dispatching up to 100 events at a time, and by default
     * storing a maximum of 5000 events so that we don't run the server out of memory.
     *
     * @param database target database
     */
    public OrEventQueue( String database )
    {
        this( database, 10, TimeUnit.SECONDS, 100,
                ServiceLocator.appSettings().getAbsInteger( "max_or_event_queue_size", 5000 ) );
    }

    /**
     * @param database target database
     * @param timeout time to wait between dispatch attempts
     * @param units unit of the timeout
     * @param maxDispatchSize maximum number of events to dispatch to the database in one batch
     * @param maxQueueSize maximum number of events to have in the queue
     */
    OrEventQueue( String database, long timeout, TimeUnit units, int maxDispatchSize, int maxQueueSize )
    {
        this.database = database;
        lock = new Object();
        events = new ArrayList<OrEvent>();
        oneTimeoutMillis = units.toMillis( timeout );
        this.maxDispatchSize = maxDispatchSize;
        this.maxQueueSize = maxQueueSize;
    }

    /**
     * @param newEvents the events to dispatch
     */
    public void enqueue( Collection<? extends OrEvent> newEvents )
    {
        synchronized ( lock )
        {
            // The dispatcher removes a queue from its map before shutting it down, under its own
            // monitor, so it never enqueues here afterwards.
            if ( done )
                throw new IllegalStateException( "Event queue worker was already shutdown for '" + database + "'" );

            // Notifying before trimming is fine, because the woken worker cannot continue until
            // this lock is released.
            events.addAll( newEvents );
            lock.notifyAll();
            // drop the oldest events when the queue grows too large
            int excess = events.size() - maxQueueSize;
            // The oldest events are dropped without logging. With a cap of 5000, 4990 queued and
            // 20 added, the 10 oldest go. A single batch larger than the cap keeps only its newest
            // events.
            if ( excess > 0 )
                events.subList( 0, excess ).clear();
        }
    }

    int size()
    {
        synchronized ( lock )
        {
            return events.size();
        }
    }

    public void shutdown()
    {
        synchronized ( lock )
        {
            done = true;
            // Wakes a worker waiting on an empty queue so it sees done and returns.
            lock.notifyAll();
        }
    }

    @Override
    public void run()
    {
        log.info( "Dispatching OR events for '" + database + "'..." );
        try
        {
            // After shutdown at most one more batch is sent; anything still queued after that is
            // never dispatched.
            while ( !Thread.currentThread().isInterrupted() && !done )
            {
                try
                {
                    awaitAndDispatch();
                }
                catch ( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                    return;
                }
                catch ( ChangeRuntimeException e )
                {
                    // A failed batch is already off the queue and is lost. The loop continues
                    // either way, so one bad batch never stops the worker.
                    log.warn( "Failed to dispatch some OR events for '" + database + "'. " + e.getMessage() );
                }
                catch ( Throwable t )
                {
                    log.error( "Failed to dispatch some OR events for '" + database + "'. "+ t.getMessage() , t );
                }
            }
        }
        finally
        {
            log.info( "Stopped dispatching events for '" + database + "'." );
        }
    }

    private void awaitAndDispatch()
            throws InterruptedException
    {
        List<OrEvent> dispatchNow;
        synchronized ( lock )
        {
            // The loop guards against spurious wakeups. It returns without dispatching only when
            // the queue is both empty and shut down.
            while ( events.isEmpty() )
            {
                if ( done )
                    return;
                
                lock.wait();
            }
            // Up to maxDispatchSize events are taken from the head. Clearing the subList view
            // removes them from the backing list, and the copy keeps them usable after that.
            int batchSize = Math.min( maxDispatchSize, events.size() );
            List<OrEvent> head = events.subList( 0, batchSize );
            dispatchNow = Generic.arrayList( head );
            head.clear();
        }
        // Sent outside the lock, so enqueue is not blocked by network calls.
        dispatch( dispatchNow );
    }

    private void dispatch( List<OrEvent> dispatchNow )
            throws InterruptedException
    {
        OrException lastException = null;
        // Only OrException is retried. Up to 18 attempts with a sleep after each failure is 18 ×
        // 10 s = 180 s at the defaults, after which the batch is dropped with a warning. A removed
        // database drops it at once.
        for ( int i = 0; i < 18; ++i )
        {
            try
            {
                dispatchOnce( dispatchNow );
                return;
            }
            catch ( OrException e )
            {
                // if the database was removed, we can stop trying
                if ( !ServiceLocator.databaseInfoProvider().hasDatabase( database ) )
                    return;

                lastException = e;
                // An interrupt here ends the worker through run.
                Thread.sleep( oneTimeoutMillis );
            }
        }
        String message;
        if ( lastException == null )
            message = "";
        else
            message = lastException.getMessage();
        log.warn( "The OR is not available for database '" + database + "'. " + message );
    }

    /**
     * Make one attempt to dispatch the specified events.
     *
     * @param dispatchNow events to dispatch
     * @throws OrException if we failed to dispatch the events
     */
    void dispatchOnce( List<OrEvent> dispatchNow )
            throws OrException
    {
        DatabaseAccessFactory.getDatabaseAccess( database, new PTError() ).dispatchOrEvents( dispatchNow );
    }
}
