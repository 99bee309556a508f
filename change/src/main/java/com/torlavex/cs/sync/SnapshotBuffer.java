package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The snapshot buffer prefetches batches of CR data from the central database. 
 * 
 * When a thread wants to read snapshots, it places a request in the read 
 * buffer, and awaits the result. The snapshot buffer will read a batch of CR 
 * data once the read buffer reaches a certain size or age, whichever happens
 * first. Queries get batched together for multiple, simultaneous requests.
 *
 * When the thread loads a batch of ghost CR data from central, it signals all
 * the requesting threads that the results are available. Each thread wakes up
 * and grabs its own CR data from the batch.
 *
 * This class is responsible for:
 * <ul>
 *   <li>Buffering requests for snapshots for a more or less periodic read</li>
 *   <li>Performing that read, and signaling readiness of that read</li>
 *   <li>Delivering individual snapshots to each awaiting thread</li>
 *   <li>Enacting the desired timeout rules</li>
 * </ul>
 */
@Version("@(#) %full_filespec: SnapshotBuffer.java,7:java:W#1 %")
class SnapshotBuffer implements Runnable
{
	/**
	 * Both limits are read once, when the class loads; by default 1000 CRs or 1000 ms, whichever
	 * comes first.
	 */
	private static final long CR_READ_BUFFER_MAX_CRS = 
		ServiceLocator.syncSettings().getAbsLong( 
			"cr_read_buffer.max_crs", 1000 );
	private static final long CR_READ_BUFFER_MAX_AGE_MILLIS =
		ServiceLocator.syncSettings().getAbsLong(
				"cr_read_buffer.max_age_millis", 1000 );
	
	private static final Logger log = Logger.getLogger( SnapshotBuffer.class );	
	
	private SnapshotBatch pendingBatch;
	
	private final SnapshotLoader snapshotLoader;
	private final long ripeBatchSize;
	private final long ripeBatchAge;
	private final TimeUnit ripeBatchAgeUnit;
	
	SnapshotBuffer( SnapshotLoader snapshotLoader, long ripeBatchSize
		, long ripeBatchAge, TimeUnit ripeBatchAgeUnit )
	{
		// These checks only run when assertions are enabled.
		assert ripeBatchSize > 0;
		assert ripeBatchAge > 0;
		this.snapshotLoader = snapshotLoader;
		this.ripeBatchSize = ripeBatchSize;
		this.ripeBatchAge = ripeBatchAge;
		this.ripeBatchAgeUnit = ripeBatchAgeUnit;
	}
	
	/**
	 * Create a snapshot buffer that reads from the central server.
	 */
	public static SnapshotBuffer forCentralServer()
	{
		return new SnapshotBuffer( new CentralSnapshotLoader()
			, CR_READ_BUFFER_MAX_CRS, CR_READ_BUFFER_MAX_AGE_MILLIS
			, TimeUnit.MILLISECONDS );
	}
	
	public void run()
	{
		while ( !Thread.currentThread().isInterrupted() )
		{			
			try
			{
				loadPendingBatchWhenRipe();
			}
			catch ( InterruptedException e )
			{
				// Restores the interrupt flag, which the wait cleared, before leaving the loop.
				Thread.currentThread().interrupt();
				break;
			}
			catch ( Throwable e )
			{
				/* 
				 * Keep looping here; sleep before retrying.
				 */
				log.error( "Unexpected error in period snapshot loader.", e);
				try
				{
					Thread.sleep( 10000 );
				}
				catch ( InterruptedException e1 )
				{
					Thread.currentThread().interrupt();
					return;					
				}
			}
		}
		log.debug( "Shutting down the snapshot dam..." );
	}
	
	/**
	 * wait releases the monitor so requests can join the batch. Each wake, from notifyAll, a
	 * timeout or a spurious return, rechecks ripeness because a new request may have filled the
	 * batch.
	 */
	private synchronized void loadPendingBatchWhenRipe() 
		throws InterruptedException
	{
		while ( true )
		{
			if ( pendingBatch == null )
			{
				wait();
			}
			else 
			{
				long millisUntilRipe = pendingBatch.millisUntilRipe();
				if ( millisUntilRipe <= 0 ) 
				{	
					break;
				}
				else 
				{
					wait( millisUntilRipe );
				}
			}				
		}
		
		// Runs while holding this monitor, so requests arriving during the load wait. Clearing the
		// field afterwards makes the next request start a new batch.
		pendingBatch.loadSnapshots();
		pendingBatch = null;
	}
	
	/** 
	 * Block the current thread while the snapshot buffer 
	 * prepares copies of the CR data the thread requests.
	 * 
	 * @param awaitedEvents List of sync events whose snapshots we await
	 * @param timeout Time to give up if batch not ready to give up the data
	 * @param unit Units of the timeout argument
	 * @return snapshots of the central server CR data when requested
	 * @throws SyncException if can't get the snapshots before the timeout
	 */
	public List<Snapshot> awaitSnapshots( 
		List<SyncEvent> awaitedEvents, long timeout, TimeUnit unit ) 
			throws SyncException, InterruptedException
	{	
		// Events are added inside the monitor so the loader thread cannot swap batches between
		// fetching and adding. The wait happens outside it so the loader can take the monitor and
		// load. Holding the batch locally keeps this caller on its own batch once pendingBatch is
		// cleared.
		SnapshotBatch batch = null;
		synchronized ( this )
		{
			batch = getPendingBatch();
			batch.addToBatch( awaitedEvents );
			notifyAll();
		}
		
		return batch.awaitSnapshots( awaitedEvents, timeout, unit );
	}
	
	
	private SnapshotBatch getPendingBatch()
	{
		assert Thread.holdsLock( this );
		if ( pendingBatch == null )
		{
			pendingBatch = new SnapshotBatch( snapshotLoader, ripeBatchSize
				, ripeBatchAge, ripeBatchAgeUnit );
		}
		return pendingBatch;
	}
}
