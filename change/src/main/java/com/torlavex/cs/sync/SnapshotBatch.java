/*
 * Gathers sync events from several requesting threads into one set, loads snapshots for all of
 * them in a single loader call, then gives each waiting thread the snapshots for its own events.
 * One ReentrantLock guards the pending set, the loaded map and the failure, and its condition
 * wakes every waiter when the load either succeeds or throws. Callers add events any number of
 * times, then one call loads the batch, while awaitSnapshots blocks until a result or the timeout.
 * Once the map is loaded, further adds and loads throw. millisUntilRipe tells a scheduler how long
 * to wait until the batch is large or old enough.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper class to manage concurrency around the loading of a batch of CR 
 * snapshots.
 */
@Version("@(#) %full_filespec: SnapshotBatch.java,6:java:W#1 %")
class SnapshotBatch
{
	/**
	 * Pending event count at which the batch is ripe regardless of age.
	 */
	private final long ripeSize;
	private final long ripeAgeMillis;	
	private final SnapshotLoader loader;
	/**
	 * Age is measured from construction, not from the first added event.
	 */
	private final long createTime;
	
	private final ReentrantLock lock = new ReentrantLock(); 
	private final Condition loadedAllSnapshots = lock.newCondition();
	
	private final Set<SyncEvent> pendingEvents = new HashSet<SyncEvent>();
	/**
	 * Null until a successful load; once set it marks the batch as used and is read-only.
	 */
	private Map<SyncEvent, Snapshot> allSnapshots;
	/**
	 * Set when the loader throws; the map stays null in that case, so waiters rethrow this
	 * exception.
	 */
	private SyncException batchFailed;	
	
	SnapshotBatch( 
		  SnapshotLoader loader
		, long ripeSize
		, long ripeAge
		, TimeUnit unit
	)
	{
		this.loader = loader;
		this.createTime = System.currentTimeMillis();
		this.ripeSize = ripeSize;
		// For example, 10 with TimeUnit.SECONDS becomes 10000 milliseconds.
		this.ripeAgeMillis = TimeUnit.MILLISECONDS.convert( ripeAge, unit );
	}
	
	public SnapshotBatch( SnapshotLoader loader )
	{
		// Ripe at 100 pending events or 10 seconds of age, whichever comes first.
		this( loader, 100, 10, TimeUnit.SECONDS );
	}
	
	public long millisUntilRipe()
	{
		// Example: ripeSize 100, 40 events pending, created 7000 ms ago with a 10000 ms ripe age
		// gives 3000; with 100 events pending it gives 0.
		boolean ripe = size() >= ripeSize;
		long ageMillis = System.currentTimeMillis() - createTime;
		long millisLeft = ripeAgeMillis - ageMillis;
		ripe = ripe || millisLeft <= 0;
		return ripe ? 0 : millisLeft;
	}
	
	private int size()
	{
		lock.lock();
		try
		{
			// Counts distinct events only, because the pending collection is a set.
			return pendingEvents.size();
		}
		finally
		{
			lock.unlock();
		}
	}
	
	private void checkNotAlreadyLoaded()
	{
		// Only checked when assertions are enabled; callers must already hold the lock.
		assert lock.isHeldByCurrentThread(); 
		if ( allSnapshots != null )
		{
			throw new IllegalStateException( 
				"This batch of CR snapshots was already loaded and cannot be reused.");
		}
	}

	public void addToBatch( Collection<SyncEvent> syncEvents )
	{
		lock.lock();
		try
		{
			checkNotAlreadyLoaded();
			// Events already in the set are absorbed, so overlapping requests are loaded once.
			this.pendingEvents.addAll( syncEvents );
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Load a snapshot for the CR in each sync event.
	 * Precondition: this batch is ripe for loading. 
	 */
	public void loadSnapshots()
	{
		lock.lock();
		try
		{
			checkNotAlreadyLoaded();
			// The loader runs while the lock is held, so adds and waits on this batch block until
			// it returns.
			Map<SyncEvent, Snapshot> snapshots = loader.loadSnapshots( pendingEvents );
			this.allSnapshots = Collections.unmodifiableMap( snapshots );
			this.loadedAllSnapshots.signalAll();			
		}
		catch ( SyncException e )
		{
			this.batchFailed = e;
			this.loadedAllSnapshots.signalAll();
		}
		finally
		{
			lock.unlock();
		}		
	}

	/** Important: only call from the thread that adds the event. */
	public List<Snapshot> awaitSnapshots( 
		List<SyncEvent> awaitedSyncEvents, long timeout, TimeUnit unit ) 
		throws SyncException, InterruptedException
	{
		lock.lock();
		try
		{
			// Throws rather than wait, because snapshots for events never added would not appear
			// in the loaded map.
			boolean allRequestsAdded = this.pendingEvents.containsAll( awaitedSyncEvents );
			if ( !allRequestsAdded )
			{
				throw new IllegalStateException( "Waiting for snapshots not in the batch." );
			}
			waitUntilLoadedAllSnapshots( timeout, unit );
			List<Snapshot> snapshots = Generic.arrayList( awaitedSyncEvents.size() );		
			for ( SyncEvent event : awaitedSyncEvents )
			{
				// No entry means the loader returned no snapshot for that event; it is skipped, so
				// the result can be shorter than the request but keeps its order.
				Snapshot crsnapshot = allSnapshots.get( event );
				if ( crsnapshot != null )
				{
					snapshots.add( crsnapshot );
				}
			}
			return snapshots;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	private void waitUntilLoadedAllSnapshots( long timeout, TimeUnit unit ) 
		throws SyncException, InterruptedException
	{
		assert lock.isHeldByCurrentThread();		
		// Timeout is tracked in nanoseconds so the remaining budget from awaitNanos can be reused
		// across wakeups.
		long timeoutNanos = TimeUnit.NANOSECONDS.convert( timeout, unit );
		while ( allSnapshots == null )
		{
			// The timeout is tested before the failure, so with a zero timeout a failed batch
			// reports a timeout instead of the loader's exception.
			if ( timeoutNanos <= 0 )
			{
				throw new SyncException( "Timed out waiting for CR snapshots." );
			}
			if ( batchFailed != null )
			{
				throw batchFailed;
			}
			// Releases the lock while waiting and returns the time left, so spurious wakeups use
			// up the same budget.
			timeoutNanos = loadedAllSnapshots.awaitNanos( timeoutNanos );
		}
	}
}
