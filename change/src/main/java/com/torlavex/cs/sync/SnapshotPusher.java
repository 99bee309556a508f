/*
 * Repeatedly asks the sync service for snapshots from a saved next event id for one task database,
 * writes them to that database, and moves the saved id past the last snapshot pushed. The id lives
 * in a per-database ".next_id" file under a given directory. When that file does not exist yet,
 * continueFromSavedId seeds it with a legacy id read through database access. run loops until
 * interrupted and sorts failures: sync, connection and other errors sleep before retrying, a
 * socket timeout retries at once, and a reset exception overwrites the saved id. A connected flag
 * limits the "unavailable" warning to once per outage and logs the reconnection.
 */
package com.torlavex.cs.sync;

import com.caucho.hessian.client.HessianRuntimeException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.internal.services.RuntimeConnectException;
import com.torlavex.cs.internal.services.types.ChangeHessianProxyFactory;
import com.torlavex.cs.sync.consume.SyncEventConsumers;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Version("%full_filespec: SnapshotPusher.java,5:java:W#1 %")
public class SnapshotPusher implements Runnable
{
	private static final Logger log = Logger.getLogger( SnapshotPusher.class );
	
	private final String taskDatabase;
	/**
	 * Persisted counter of the next event id to request; the only state that advances from one
	 * iteration to the next.
	 */
	private final SavedId nextId;
	private final SyncService syncService;
	
	
	SnapshotPusher(
		  String taskDatabase
		, SavedId nextId
		, SyncService syncService )
	{
		this.taskDatabase = taskDatabase;
		this.nextId = nextId;
		this.syncService = syncService;
	}

	private static File getNextIdFile( File directory, String taskDatabase )
	{
		if ( !directory.exists() )
		{
			directory.mkdirs();
		}
		if ( !directory.exists() )
		{
			directory.mkdirs();
		}
		// The file name is the legal-filename form of the database name followed by ".next_id".
		return new File( directory, SyncEventConsumers.legalFilename( taskDatabase ) + ".next_id" );
	}

	public static SnapshotPusher continueFromSavedId(String taskDatabase, File directory,
		SyncService syncService) throws IOException
	{
		File nextIdFile = getNextIdFile( directory, taskDatabase ); 
		// -1 means no legacy id was fetched, so the saved id is not overwritten below.
		long legacyNextId = -1;		
		if ( !nextIdFile.exists() )
		{
			log.info( "Copying next_id file for database '" 
				+ taskDatabase + "' to new, central location." );
			try
			{
				// Only reached when the file is missing; any failure is wrapped in IOException so
				// the caller handles a single checked type.
				legacyNextId = DatabaseAccessFactory.getDatabaseAccess(
					taskDatabase, new PTError())
					.getLegacyNextSyncEventId( taskDatabase
						, PTUtility.getBaseUrl() );
				log.debug( "Will starting syncing to '"  + taskDatabase 
					+ "' from legacy event ID " + legacyNextId + "." );
			}
			catch ( Exception e )
			{
				throw new IOException( e );
			}
		}
		SavedId nextId = new SavedId( nextIdFile ); 
		// Seeds the new file with the legacy id; otherwise the SavedId is left as constructed from
		// the file.
		if ( legacyNextId != -1 )
		{
			nextId.set( legacyNextId );
		}
		return new SnapshotPusher( taskDatabase, nextId, syncService );
	}
	

	
	/**
	 * Load snapshots from the central CR database, and push them to the task 
	 * database.
	 */
	public void run()
	{
		log.info( "Starting to sync CRs with database '" + taskDatabase + "'." );
		// Starts true so the first connection failure logs a warning and a later success logs the
		// reconnection.
		boolean connected = true;
		try
		{
			while ( !Thread.currentThread().isInterrupted() )
			{
				try
				{
					awaitSnapshotsAndPushOnce();
					if ( !connected )
					{
						log.info( "Reconnected to remote server for '" 
							+ taskDatabase + "'. Syncing CRs." );
						connected = true;
					}
				}
				catch ( SyncException e )
				{
					log.warn( "Could not sync some CRs to '" + taskDatabase 
						+ "'. Will try again soon. " + e.getMessage() );
					log.debug( "Failed to read snapshot for '" + taskDatabase 
						+ "'.", e );
					sleepUntilRetry();
				}
				catch ( ResetNextIdException e )
				{
					log.info( "The central server sync log has fewer events "
						+ "than expected. Resetting next expected event ID to " 
						+ e.getNewNextId() + "." );
					try
					{
						nextId.set( e.getNewNextId() );
					}
					catch ( IOException saveException )
					{
						log.error( "Could not save the ID of the most recently "
							+ "synced CR. Will retry soon. ", saveException );
					}
				}
				catch ( RuntimeConnectException e )
				{
					// Warns only on the change from connected to disconnected, so a long outage
					// logs once rather than on every retry.
					if ( connected )
					{
						log.warn( "Remote server unavailable. Could not sync "
						+ "some CRs to '" + taskDatabase + "'. Will try again soon." );					
					}
					connected = false;
					sleepUntilRetry();
				}
				catch ( HessianRuntimeException e )
				{
					if ( connected )
					{
						log.warn( "Remote server unavailable. Could not sync "
						+ "some CRs to '" + taskDatabase + "'. Will try again soon." );					
					}
					connected = false;	
					// A socket timeout retries immediately, while other Hessian failures wait out
					// the retry interval.
					if ( ChangeHessianProxyFactory.isSocketTimeoutException( e ) )
					{
						log.warn( "Socket timed out while updating ghost CRs" 
							+ " in '" + taskDatabase + "." );
						/*
						 * Retry immediately after a socket timeout.
						 */
					}
					else 
					{
						sleepUntilRetry();	
					}
				}
				catch ( ChangeRuntimeException e )
				{
					log.error( "Unexpected error. Could not sync some CRs to '" 
						+ taskDatabase + "'. Will try again soon." );
					log.debug( "Change runtime exception during CR sync.", e );
					sleepUntilRetry();
				}
				catch ( Exception e )
				{
					log.error( "Unexpected error. Could not sync some CRs to '" 
						+ taskDatabase + "'. Will try again soon.", e );
					sleepUntilRetry();
				}
			}
		}
		finally
		{
			log.info( "Stopped syncing CRs with database '" 
				+ taskDatabase + "'." );			
		}
	}

	private void sleepUntilRetry()
	{
		try
		{
			// Read on every retry, defaulting to 30 seconds, so a changed setting takes effect at
			// the next failure.
			long retrySecs = ServiceLocator.appSettings().getAbsLong( 
				"remote_unavailable.retry_every_secs", 30 ); 
			TimeUnit.SECONDS.sleep( retrySecs );
		}
		catch ( InterruptedException e1 )
		{
			// Restores the interrupt flag so the loop condition in run sees it and stops.
			Thread.currentThread().interrupt();
		}
	}

	private void awaitSnapshotsAndPushOnce() throws SyncException
	{
		List<Snapshot> snapshots = syncService.awaitSnapshotsSince( 
			nextId.get(), taskDatabase );
		// An empty result leaves the saved id unchanged, so the next call asks from the same
		// point.
		if ( snapshots.isEmpty() )
		{
			return;
		}
		
		DatabaseAccessFactory
			.getDatabaseAccess( taskDatabase, new PTError() )
			.pushAllSnapshots( snapshots );
		
		// Relies on the service returning snapshots in event order; if the last one has event id
		// 41, the next request starts at 42.
		Snapshot latestSnapshot = snapshots.get( snapshots.size() - 1 );
		try
		{
			long nextExpectedId = latestSnapshot.getSyncEventId() + 1;
			if ( log.isTraceEnabled() )
			{
				log.trace( "Synced '" + taskDatabase 
					+ "' up to event " + nextExpectedId );
			}
			// Saved only after the push succeeds, so a failed push causes the same range to be
			// requested again.
			nextId.set(nextExpectedId);
		}
		catch ( IOException e )
		{
			// Wrapped so that run treats a failed save like any sync failure and sleeps before
			// retrying.
			throw new SyncException( e );
		}		
	}
}
