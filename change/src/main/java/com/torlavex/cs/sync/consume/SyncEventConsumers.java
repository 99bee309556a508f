/*
 * Keeps background workers that consume sync events and update ghost CRs, one per database, or on
 * a remote server one per database and central server. The workers start and stop as the
 * broadcaster reports databases going online or offline. start registers this object as a
 * listener. On a remote server, databaseOnline builds a PerDatabaseConsumer over a SavedId next-ID
 * file, submits it to a cached thread pool and records its Future in workers, all under
 * lockWorkers. databaseOffline and databaseRelationshipsDeleted cancel the matching workers, and
 * the latter also deletes their next-ID files. getLegacyNextId reads those files so a caller can
 * learn which sync event ID to resume from.
 */
package com.torlavex.cs.sync.consume;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.session.DatabaseBroadcaster;
import com.torlavex.cs.session.DatabaseListener;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.sync.SavedId;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: SyncEventConsumers.java,20.1.5:java:W#2 %")
public class SyncEventConsumers implements DatabaseListener
{
    private static final Logger log = Logger.getLogger(SyncEventConsumers.class);
    
    /** Each database gets at least one thread assigned to it to sync CRs. */
    private final ExecutorService /*1:n*/ threads;
    
    /**
     * Guards workers. Every read or write of the map happens while holding it, including the
     * cancel-and-wait in removeWorker.
     */
    private final Object lockWorkers = new Object();
    
    /** 
     * Maps a database name (or database name and central server URL) to its assigned worker task. 
     */
    final Map<String /*1:1*/, Future<?>> /*1:1*/ workers = new HashMap<String, Future<?>>();
    
    /** Updates the ghost CRs. */
    private final GhostCrUpdater updater;

    /**
     * Root directory for next-ID files, which live in its task_databases subdirectory.
     */
    private final File syncLogDir;
    
    /** To find out when databases go online or offline. */
    private final DatabaseBroadcaster notifier;
    
    public SyncEventConsumers(DatabaseBroadcaster notifier, File syncLogDir, GhostCrUpdater updater)
    {
        // Every worker thread is created through this factory, so each carries the "Sync Event
        // Consumer" name.
        this.threads = Executors.newCachedThreadPool(new NamedThreadFactory("Sync Event Consumer"));
        this.notifier = notifier;
        this.syncLogDir = syncLogDir;
        this.updater = updater;
    }
    
    public static SyncEventConsumers forCentralOrRemoteServer()
    {
        // Wires the session pool in as the broadcaster of online and offline events, together with
        // the sync log directory and a new GhostCrUpdater.
        return new SyncEventConsumers(
                PTUtility.getSessionTable().getSessionPool(),
                PTUtility.getSyncLogDir(),
                new GhostCrUpdater());
    }
    
    /**
     * Starts listening for databases going online or offline.
     * Call {@link #stop()} to stop all workers.
     */
    public void start()
    {
        log.info("Syncing change requests with central server...");
        this.notifier.addDatabaseListener(this);
    }

    /**
     * Stops the workers, waiting a limited time for them
     * to terminate.
     */
    public void stop()
    {
        log.info("Stopping change request syncing...");
        // Unregistering comes first so that no later databaseOnline can submit to the pool after
        // it is shut down, which would throw RejectedExecutionException.
        this.notifier.removeDatabaseListener(this);
        
        // Interrupts the running consumers and drops any that have not started.
        this.threads.shutdownNow();
        
        synchronized (lockWorkers)
        {
            // Clearing the map makes activeDatabases empty and lets a later submitWorker start
            // fresh entries.
            workers.clear();
        }
        
        try
        {
            threads.awaitTermination(10, TimeUnit.SECONDS);
            log.info("Stopped change request syncing.");
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the caller still sees that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void databaseOffline(String database)
    {
        removeDatabase(database, false);
    }
    
    /**
     * The name is trimmed so the keys match those built in databaseOnline. On a remote server one
     * removal is tried per configured central server URL, whether or not a worker was started for
     * it, because removeWorker ignores absent keys. Any exception, for example from reading the
     * configuration, is logged rather than thrown out of the listener callback.
     */
    private void removeDatabase(String databaseName, boolean deleteFile)
    {
        String dbName = databaseName.trim();
        
        try
        {
            if(ServiceLocator.getServerTypeService().isRemoteServer())
            {
                for(String url : RemoteServerConfiguration.getInstance().getAllCentralServerUrls())
                {
                    removeWorker(dbName + "_" + url, deleteFile);
                }
            }
            else
            {
                removeWorker(dbName, deleteFile);
            }
        }
        catch (Exception ex)
        {
            log.error("Could not stop syncing CRs to '" + dbName + "'.", ex);
        }
    }
    
    /**
     * Holds lockWorkers while cancelling, so other map operations wait meanwhile. When deleteFile
     * is set, the next-ID file is deleted even if no worker was registered under the key. A failed
     * delete is only logged.
     */
    private void removeWorker(String databaseName, boolean deleteFile)
    {
        synchronized (lockWorkers)
        {
            Future<?> worker = workers.remove(databaseName);
            if(worker != null)
            {
                cancelAndWait(worker, 10, TimeUnit.SECONDS);
            }
            
            if(deleteFile)
            {
                File nextIdFile = getNextIdFile(databaseName);
                if(nextIdFile.exists() && !nextIdFile.delete())
                {
                    log.error("Could not remove all task relationships for '" + databaseName + "'. Resync all CRs, or manually delete the file '" + nextIdFile + "'.");
                }
            }
        }
    }
    
    /**
     * cancel(true) interrupts the worker's thread if it is running. Any exception from get is
     * swallowed, including the CancellationException a cancelled future throws, an
     * ExecutionException from a failed worker and a timeout.
     */
    private static void cancelAndWait(Future<?> worker, long timeout, TimeUnit units)
    {
        worker.cancel(true);
        try
        {
            worker.get(timeout, units);
        }
        catch (Exception ex)
        {
            // the worker was cancelled, failed or did not finish in time; nothing more to do
        }
    }
    
    /**
     * Unlike databaseOffline, this also deletes the next-ID files, so a consumer started later
     * gets a new file instead of the old position.
     */
    public void databaseRelationshipsDeleted(String databaseName)
    {
        removeDatabase(databaseName, true);
    }

    @Override
    public void databaseOnline(String databaseName)
    {
        // The central CR database itself never gets a consumer. The comparison uses the untrimmed
        // name.
        if (isCcrdb(databaseName))
        {
            return;
        }

        String database = databaseName.trim();
        
        // On any server that is not remote, databaseOnline starts nothing.
        if(ServiceLocator.getServerTypeService().isRemoteServer())
        {
            RemoteServerConfiguration configuration = RemoteServerConfiguration.getInstance();
            for(String url : configuration.getAllCentralServerUrls())
            {
                // only central servers below release level 225 need a sync event consumer
                if(configuration.getCentralReleaseLevel(url) < ServiceUtils.v5_2_0_2)
                {
                    submitWorker(database, url);
                }
                else
                {
                	log.debug("New central server '" + url + "'" + " doesn't require a sync event consumer for '" + database + "'.");
                }
            }
        }
    }
    
    /**
     * An existing worker that is not done blocks a duplicate, so repeated online notices start
     * nothing new. A worker that finished, failed or was cancelled is replaced. An IOException
     * while building the consumer is logged, and the next online notice tries again. A null URL
     * keys and builds the consumer by database alone.
     */
    private void submitWorker(String database, String url)
    {
        String name = workerKey(database, url);
        synchronized(lockWorkers)
        {
            Future<?> worker = workers.get(name);
            if(worker != null && !worker.isDone())
            {
                return;
            }
            
            try
            {
                PerDatabaseConsumer dbConsumer = (url == null) ? newDatabaseConsumer(database) : newDatabaseConsumer(database, url);
                log.debug("Starting new sync event consumer for '" + database + "' to old central server.");
                // The stored Future is what removeWorker later cancels.
                workers.put(name, threads.submit(dbConsumer));
            }
            catch (IOException ex)
            {
                log.error("Could not start synchronizing change requests for '" + database + "'. Will try again later.", ex);
            }
        }
    }
    
    private String workerKey(String database, String url)
    {   
        // For example, database "db1" with URL "u1" gives "db1_u1", and a null URL gives "db1".
        return (url == null) ? database : database + "_" + url;
    }
    
    private boolean isCcrdb(String databaseName)
    {
        String ccrdb = PTUtility.getSystemData().getCentralCrDatabase();
        // When the configuration returns no central CR database name, no database is skipped.
        return ccrdb == null ? false : ccrdb.equals(databaseName);
    }
    
    Set<String> activeDatabases()
    {
        synchronized (lockWorkers)
        {
            // Returns a copy taken under the lock, so callers can iterate without the lock and do
            // not see later changes. On a remote server the entries are keys with the URL
            // appended, not bare database names.
            return new HashSet<String>(workers.keySet());
        }
    }
    
    /**
     * URL-encodes the name so characters that are illegal in file names become escapes, so "a/b:c"
     * becomes "a%2Fb%3Ac" and spaces become '+'. Every Java platform must support UTF-8, so the
     * RuntimeException only wraps the checked exception.
     */
    public static String legalFilename(String database)
    {
        try
        {
            return URLEncoder.encode(database, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new RuntimeException(ex);
        }
    }
    
    PerDatabaseConsumer newDatabaseConsumer(String databaseName) throws IOException
    {
        return new PerDatabaseConsumer(
                databaseName,
                this.updater,
                new SavedId(getNextIdFile(databaseName)));
    }
    
    /**
     * Off a remote server this falls back to the per-database file. When exactly one central
     * server is configured, any legacy per-database ID is migrated. The larger of the two IDs
     * wins, so a new file at 40 and a legacy file at 75 give 75, while a new file at 90 stays at
     * 90. The legacy file is then deleted whether or not reading it succeeded. The new SavedId is
     * handed to the consumer still open.
     */
    PerDatabaseConsumer newDatabaseConsumer(String databaseName, String centralServerUrl) throws IOException
    {   
        // only remote servers keep a next ID file per central server
        if(!ServiceLocator.getServerTypeService().isRemoteServer())
        {
            return newDatabaseConsumer(databaseName);
        }
        
        SavedId savedId = new SavedId(getNextIdFile(databaseName + "_" + centralServerUrl));
        
        // we need to upgrade the previous implementation ID if there is a legacy ID
        // and if this is the only central server we care about at the moment.
        if(RemoteServerConfiguration.getInstance().getAllCentralServerUrls().size() == 1)
        {
            File oldNextId = null;
            SavedId oldSavedId = null;
            try
            {
                oldNextId = getNextIdFile(databaseName);
                if(oldNextId.exists())
                {
                    oldSavedId = new SavedId(oldNextId);
                    if (savedId.get() < oldSavedId.get())
                    {
                        savedId.set(oldSavedId.get());
                    }
                }
            }
            catch (Exception ex)
            {
                log.error("Couldn't convert old next_id file: " + oldNextId, ex);
            }
            finally
            {
                if(oldSavedId != null)
                {
                    // Closed before the delete below so that the file is no longer held open when
                    // it is removed.
                    oldSavedId.close();
                }
                
                if(oldNextId != null && oldNextId.exists())
                {
                    oldNextId.delete();
                }
            }
        }
        
        return new PerDatabaseConsumer(databaseName, updater, savedId, centralServerUrl);
    }
    
    /**
     * Warns when a worker already exists for the key, since that worker may be using the file. The
     * lock is released before any file is read. Files are tried in order: the per-server file,
     * then the legacy per-database file, then the lowest ID across all per-server files. An
     * IOException returns 0, which the log describes as resyncing everything.
     */
    public long getLegacyNextId(String databaseName, String centralServerUrl) 
    {
        synchronized(this.lockWorkers)
        {
            if (this.workers.containsKey(workerKey(databaseName, centralServerUrl)))
            {
                log.warn("Already started a sync event consumer for '" + databaseName + "' to '" + centralServerUrl + "'. May not be able to read next sync event ID.");
            }
        }
        
        try
        {
            // get latest next Id file
            File syncIdFile = getNextIdFileForSpecificCentralServer(databaseName, centralServerUrl);
            if(!syncIdFile.exists())
            {
                // get legacy next id file
                syncIdFile = getNextIdFile(databaseName);
                if(!syncIdFile.exists())
                {
                    // return lowest legacy id
                    return getLowestLegacyNextId(databaseName, syncIdFile);
                }
            }
            
            // The SavedId is closed in finally, so the file is released even when get fails.
            SavedId nextId = new SavedId(syncIdFile);
            try
            {
                long id = nextId.get();
                log.info("Upgrading next ID format for '" + databaseName + "'. Legacy ID was " + id + ".");
                return id;
            }
            finally
            {
                nextId.close();
            }
        }
        catch (IOException ex)
        {
            log.warn("Could not read next sync event ID to know which ghost CRs to resync to '" + databaseName + "' from '" + centralServerUrl + "'. Will resync all. " + ex.getMessage());
            return 0;
        }
    }
    
    /**
     * For each configured URL this first tries the file named from the raw URL, then the one named
     * from URI.create(url).toString(). The smallest stored ID wins, so files holding 120 and 80
     * give 80. If no file exists, the result is 0 rather than Long.MAX_VALUE.
     */
    private long getLowestLegacyNextId(String databaseName, File syncIdFile) throws IOException
    {        
        long lowestId = Long.MAX_VALUE;
        
        for(String centralURI : RemoteServerConfiguration.getInstance().getAllCentralServerUrls())
        {
            File nextIDFile = getNextIdFileForSpecificCentralServer(databaseName, centralURI);
            if(!nextIDFile.exists())
            {
                nextIDFile = getNextIdFileForSpecificCentralServer(databaseName, URI.create(centralURI).toString());
            }
            
            if(nextIDFile.exists())
            {
                SavedId nextId = new SavedId(nextIDFile);
                try
                {
                    lowestId = Math.min(lowestId, nextId.get());
                }
                finally
                {
                    nextId.close();
                }
            }
        }
        
        if(lowestId == Long.MAX_VALUE)
        {
            lowestId = 0;
        }
        
        log.info("No exact legacy sync event ID for '" + databaseName + "'. Using the lowest ID: " + lowestId + ".");
        return lowestId;
    }
    
    private File getNextIdFileForSpecificCentralServer(String databaseName, String url)
    {
        return getNextIdFile(databaseName + "_" + url);
    }
    
    
    /**
     * Builds syncLogDir/task_databases/<encoded name>.next_id. mkdirs runs on every call and its
     * result is not checked, so the directory exists before any SavedId opens the file.
     */
    private File getNextIdFile(String databaseName) 
    {
        File syncFilesRoot = new File(this.syncLogDir, "task_databases");
        syncFilesRoot.mkdirs();
        return new File(syncFilesRoot, legalFilename(databaseName) + ".next_id");
    }
}
