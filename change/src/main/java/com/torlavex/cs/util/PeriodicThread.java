package com.torlavex.cs.util;

import com.torlavex.cs.caching.CmPrivilegeCache;
import com.torlavex.cs.caching.ListBoxValuesCache;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.date.DateUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.ehcache.Status;

import org.apache.log4j.Logger;

/**
 * Runs the background tasks that periodically clear and update the caches
 * used by the middleware. The tasks share a small thread pool that is
 * created together with the shared instance.
 * 
 * The shared instance is obtained through getInstance().
 * 
 */
public class PeriodicThread
{

    static final Logger log = Logger.getLogger(PeriodicThread.class);
    
    /**
     * The pool has three threads, one for each cache type. Each task loops until it is
     * interrupted, so a fourth looping task would wait in the queue and never run.
     */
    private final ExecutorService periodicUpdaterThread = Executors.newFixedThreadPool(
            3,
            new NamedThreadFactory("Periodic Thread"));
    /**
     * Each task waits on its own monitor between passes. performOnDemandUpdate notifies these
     * monitors to end a wait early.
     */
    private final Object remoteServerCacheUpdate = new Object();
    private final Object listBoxCacheUpdate = new Object();
    private final Object databaseListBoxCacheUpdate = new Object();

    /**
     * These are the only values start and performOnDemandUpdate act on. Any other value is
     * silently ignored.
     */
    public static final int updateRemoteServerCache = 0;
    public static final int updateListBoxCache = 1;
    public static final int updateDatabaseListBoxCache = 2; // Used by Central
														   // server to remote
														   // databases'
														   // listboxes

    private static final PeriodicThread periodicThread = new PeriodicThread();

    /**
     * The flags are volatile so a task marked as started by one caller is seen by callers on other
     * threads.
     */
    private volatile boolean isRemoteServerCacheStarted = false;
    private volatile boolean isListBoxCacheStarted = false;
    private volatile boolean isDatabaseListBoxCacheStarted = false;

    /**
     * The single instance, and with it the pool, is created when the class is loaded.
     */
    public static PeriodicThread getInstance()
    {
        return periodicThread;
    }

    /**
     * Start a periodic thread for the passed cache type
     * @param cacheType
     * 		The type of cache that is wanted to be started.
     */
    public void start(int cacheType)
    {
        switch (cacheType)
        {
            case updateRemoteServerCache:
                // The flag keeps repeated calls from submitting a second loop for the same cache.
                if (!isRemoteServerCacheStarted)
                {
                    startPeriodicUpdateThread();
                    isRemoteServerCacheStarted = true;
                }
                break;
            case updateListBoxCache:
                if (!isListBoxCacheStarted)
                {
                    startExternalListBoxCaching();
                    isListBoxCacheStarted = true;
                }
                break;
            case updateDatabaseListBoxCache:
                if (!isDatabaseListBoxCacheStarted)
                {
                    startDatabaseListBoxCaching();
                    isDatabaseListBoxCacheStarted = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Performs an on demand update of the thread associated with the cacheType
     * @param cacheType The type of cache that is wanted to be started.
     */
    public void performOnDemandUpdate(int cacheType)
    {
        switch (cacheType)
        {
            case updateRemoteServerCache:
                synchronized (remoteServerCacheUpdate)
                {
                    // This only wakes a task that is currently waiting. If the task is busy
                    // refreshing, the notify is lost and the next pass waits the full interval.
                    remoteServerCacheUpdate.notifyAll();
                }
                break;
            case updateListBoxCache:
                synchronized (listBoxCacheUpdate)
                {
                    // The first request also starts the listbox task. That task loads immediately,
                    // so no notify is needed in that case.
                    if (!isListBoxCacheStarted)
                    {
                        start(updateListBoxCache);
                    }
                    else
                    {
                        listBoxCacheUpdate.notifyAll();
                    }
                }
                break;
            case updateDatabaseListBoxCache:
                synchronized (databaseListBoxCacheUpdate)
                {
                    databaseListBoxCacheUpdate.notifyAll();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Starts the process that periodically resets the caches
     */
    private void startPeriodicUpdateThread()
    {
        periodicUpdaterThread.execute(new Runnable(){
            public void run()
            {
                while (!Thread.currentThread().isInterrupted())
                {
                    // The setting is read on every pass, so a change takes effect after the
                    // current wait. The default is 10 minutes; on a remote server 10 becomes 15.
                    long nRefreshTimeMins = ServiceLocator.appSettings().getAbsLong(
                            "util.periodic_thread.refresh_time_mins",
                            10);
                    // the refresh time is a little longer for a remote
					// server
                    if (ServiceLocator.getServerTypeService().isRemoteServer())
                    {
                        nRefreshTimeMins += 5;
                    }
                    long timeToUpdate = DateUtils.minToMs(nRefreshTimeMins);
                    try
                    {

                    CmPrivilegeCache cache = ServiceLocator.
                    						privilegeProvider().
                    						getCmPrivilegeProvider().
                    						getCmPrivilegeCache();

                    // The privilege cache is refreshed only while its status is alive. The
                    // interval is still waited out either way.
                    if (cache.getCache().getStatus().equals(
							Status.STATUS_ALIVE))
					{
                    	// Perform the periodic refresh of the priv cache
                    	cache.updateAllDatabases();
					}
                    
                    if (ServiceLocator.getServerTypeService().isCentralServer())
					{
                    	ServiceUtils.updateRemoteDatabasesListboxCache(true);
					}
                    }
                    catch (Exception e)
                    {
                        PeriodicThread.log.error(e.getMessage());
                    }
                    try
                    {
                        synchronized (remoteServerCacheUpdate)
                        {
                            // This waits for up to the full interval. A notifyAll from
                            // performOnDemandUpdate cuts the wait short.
                            remoteServerCacheUpdate.wait(timeToUpdate);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // The interrupt flag is restored and the task returns, so shutdownNow ends
                        // the loop.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        });
    }

    /**
     * Starts the process that periodically refreshes the listbox cache
     */
    private void startExternalListBoxCaching()
    {

        periodicUpdaterThread.execute(new Runnable(){
            /**
             * {@inheritDoc}
             */
            public void run()
            {
                // The interval is read once, when the task starts. A changed setting needs a
                // restart to take effect. The default is 60 minutes.
                long timeToUpdate = DateUtils.minToMs(ServiceLocator.appSettings().getAbsLong(
                        "util.periodic_thread.listbox_cache_update_time_mins",
                        60));

                // load listbox values, then wait timeToUpdate before the
				// next load.
                while (!Thread.currentThread().isInterrupted())
                {

                    try
                    {
                        ListBoxValuesCache.getInstance().cacheExternalListBoxValues();
                    }
                    catch (Exception e)
                    {
                        PeriodicThread.log.error(e.getMessage());
                    }

                    try
                    {
                        // Wait until we need to chron the listbox cache. We can
						// be woken up early by a
						// call to perform an on demand update.
                        synchronized (listBoxCacheUpdate)
                        {
                            listBoxCacheUpdate.wait(timeToUpdate);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

            }
        });
    }

	private void startDatabaseListBoxCaching()
	{
		// Get and cache the listbox data, every X number of minutes
        periodicUpdaterThread.execute(new Runnable(){
            /**
             * {@inheritDoc}
             */
            public void run()
            {
		        // The interval is read once, when the task starts. The default is 2 minutes.
		        long timeToUpdate = DateUtils.minToMs(ServiceLocator.appSettings().getAbsLong(
		                "util.periodic_thread.database_listbox_cache_update_time_mins",
		                2));
		        
		        while (!Thread.currentThread().isInterrupted())
		        {                  	
        	        // Remote servers skip the load but still wait, so the loop stays alive.
        	        if (!ServiceLocator.getServerTypeService().isRemoteServer())
				    {
	        	        try
	        	        {
	        	            CcmApi api = new CcmApi();
	        	            api.LoadDatabaseListboxes(PTUtility.getSystemData().GetPTDataStruct(), true, true);
	        	            
	        	            // Cache proxy listboxes as well
							if (ServiceLocator.getServerTypeService().isCentralServer())
							{
			                    ServiceUtils.updateRemoteDatabasesListboxCache(false);
							}
	        	        }
	        	        catch(Exception e)
	        	        {
	        	            // A failure is logged and the loop goes on to the next wait. Only the
	        	            // message is logged, not the stack trace.
	        	            PeriodicThread.log.error(e.getMessage());
	        	        }
					}
        	        
		            try
		            {
		                // Wait until we need to call the CCM API again
                        synchronized (databaseListBoxCacheUpdate)
                        {
                            databaseListBoxCacheUpdate.wait(timeToUpdate);
                        }
		            }
		            catch (InterruptedException e)
		            {
		                Thread.currentThread().interrupt();
		                return;
		            }
	        	}
            }	        
        });
	}
	
    public void shutDown()
    {
        // Running tasks are interrupted and leave their loops. The started flags stay set, so a
        // later start call does nothing.
        periodicUpdaterThread.shutdownNow();
    }
}
