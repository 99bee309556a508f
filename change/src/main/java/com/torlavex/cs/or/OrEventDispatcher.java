package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Dispatches object registrar events to databases without blocking. Other servers aren't always available
 * when events are raised, so events are kept in a queue per database and sent by background threads.
 */
@Version("@(#) %full_filespec: OrEventDispatcher.java,15:java:W#4 %")
public class OrEventDispatcher
{
    private static final Logger log = Logger.getLogger( OrEventDispatcher.class );

    private final ExecutorService threadPool;
    private final Map<String, OrEventQueue> queues;
    private final Occasionally purgeOccasionally;
    /**
     * Read and written only inside synchronized methods, so enqueue sees shutdown without further
     * locking.
     */
    private boolean done;

    /**
     * Initialize a new instance
     */
    public OrEventDispatcher()
    {
        // 15 * 60 * 1000 = 900,000 ms, a purge check at most every 15 minutes.
        this( 15 * 60 * 1000 );
    }

    /**
     * Constructor that sets the interval on which an attempt is made to purge dead queues. This is so that we
     * don't keep around queues for databases that are no longer online.
     */
    OrEventDispatcher( long purgeIntervalMillis )
    {
        // Each queue's run occupies one pooled thread until that queue stops, so the cached pool
        // grows to one thread per active database.
        threadPool = Executors.newCachedThreadPool( new NamedThreadFactory( "OR event dispatcher" ) );
        queues = new HashMap<String, OrEventQueue>();
        purgeOccasionally = new Occasionally( purgeIntervalMillis );
    }

    /**
     * Dispatch a single event.
     *
     * @param event the event
     * @param database the database
     */
    public void dispatch( OrEvent event, String database )
    {
        enqueue( Collections.singleton( event ), Collections.singleton( database ) );
    }

    /**
     * Dispatch several events.
     *
     * @param events the events
     * @param database the database
     */
    public void dispatch( Collection<? extends OrEvent> events, String database )
    {
        enqueue( events, Collections.singleton( database ) );
    }

    /**
     * Dispatch a single event to all online databases.
     *
     * @param event the event
     */
    public void dispatchToAllDatabases( OrEvent event )
    {
        dispatchToAllDatabases( Collections.singleton( event ) );
    }

    /**
     * Dispatch several events to all online databases.
     *
     * @param events the events
     */
    public void dispatchToAllDatabases( Collection<? extends OrEvent> events )
    {
        // Online status is read at call time; a database that is offline now never gets these
        // events later.
        enqueue( events, getAllDatabases() );
    }

    /**
     * Take a list of OR events and add them all the the OR event dispatch queues for the specified
     * databases. The dispatch thread takes care of queue maintenance.
     *
     * @param events the event to dispatch
     * @param databases the databases to dispatch the event to, presumably the set of all databases
     */
    private synchronized void enqueue( Collection<? extends OrEvent> events, Collection<String> databases )
    {
        if ( done )
            throw new IllegalStateException( "added OR events after shutdown" );

        // The first event for a database creates its queue and starts its worker. An empty events
        // collection still creates the queue.
        for ( String database : databases )
        {
            OrEventQueue queue = queues.get( database );
            if ( queue == null )
            {
                queue = newQueue( database );
                log.debug( "Adding OR event queue for " + database );
                queues.put( database, queue );
                threadPool.submit( queue );
            }
            queue.enqueue( events );
        }
        // Purging runs last, still under the lock. A queue whose database is not online at that
        // moment is removed and shut down, even one created by this call.
        if ( purgeOccasionally.isReady() )
            purgeStaleQueues();
    }

    /**
     * Queries the provider on every call; only databases marked online are returned.
     */
    List<String> getAllDatabases()
    {
        List<DatabaseEntry> allDatabases = ServiceLocator.databaseInfoProvider().getAllDatabases();
        List<String> databases = Generic.arrayList( allDatabases.size() );
        for ( DatabaseEntry entry : allDatabases )
        {
            if ( entry.isOnline() )
                databases.add( entry.getName() );
        }
        return databases;
    }

    /**
     * Package-private factory, so a subclass in this package can return a different queue.
     */
    OrEventQueue newQueue( String database )
    {
        return new OrEventQueue( database );
    }

    /**
     * Checks if any of the OR event queues are no longer needed and removes them. This would happen if the
     * database were disabled or renamed. Runs at a time interval determined by {@link #purgeOccasionally} and
     * it's the last thing that happens when a group of event dispatches are attempted so we don't hold the lock for too long.
     */
    private void purgeStaleQueues()
    {
        // Callers must hold this monitor; the assert checks that only when assertions are enabled.
        assert Thread.holdsLock( this );

        // The key set is copied because the loop removes from the map. The provider is queried
        // again for each queue.
        for ( String database : new ArrayList<String>( queues.keySet() ) )
        {
            if ( !getAllDatabases().contains( database ) )
            {
                OrEventQueue queue = queues.remove( database );
                log.debug( "Removing stale event dispatcher for " + database );
                queue.shutdown();
            }
        }
    }

    synchronized int size()
    {
        return queues.size();
    }

    /**
     * Stop all event queues and the thread pool; no more events are accepted afterwards.
     */
    public synchronized void shutdown()
    {
        // Queues are shut down before the pool. pool.shutdown does not interrupt workers; each
        // exits when it sees its queue's done flag, and one still in its retry sleeps finishes
        // them first.
        done = true;
        for ( String database : new ArrayList<String>( queues.keySet() ) )
            queues.remove( database ).shutdown();
        threadPool.shutdown();
    }

    /**
     * Helper class that reports when a fixed interval has passed.
     */
    private static class Occasionally
    {
        /**
         * Not thread-safe by itself; it is used only under the dispatcher's monitor.
         */
        private final long everyMillis;
        private long nextTime;

        /**
         * Create a new instance that notifies us once every interval has passed.
         *
         * @param everyMillis the interval in milliseconds
         */
        public Occasionally( long everyMillis )
        {
            this.everyMillis = everyMillis;
            // The first report comes one full interval after construction.
            nextTime = System.currentTimeMillis() + everyMillis;
        }

        /**
         * @return {@code true} if the interval has passed since the last report of {@code true}
         */
        public boolean isReady()
        {
            long currentTimeMillis = System.currentTimeMillis();
            // The next deadline counts from the call that returned true, not from the old
            // deadline. With 15 minutes and a check at minute 20, the next report is due at minute
            // 35.
            if ( currentTimeMillis < nextTime )
                return false;

            nextTime = currentTimeMillis + everyMillis;
            return true;
        }
    }
}
