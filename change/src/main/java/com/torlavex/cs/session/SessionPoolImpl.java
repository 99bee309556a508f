package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserTable;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Keeps a map from database name to subpool and also relays database online and offline events to
 * its listeners.
 */
public class SessionPoolImpl implements SessionPool, DatabaseBroadcaster, DatabaseListener {
	static final Logger log = Logger.getLogger(SessionPoolImpl.class);
	
    private final CcmApi api;
    private final CcmHostList hosts;
    private final TransactionSettings tx;
    private final ExecutorService stopAndKillExecutor;
	private final List<DatabaseListener> listeners;

	@Override
	public void addDatabaseListener(DatabaseListener listener) {
		listeners.add(listener);
		// A new listener at once gets online events for every non-empty subpool. Because this
		// broadcasts to all listeners, the existing ones receive them again.
		sendDatabaseOnlineForSubpools();
	}
	
	@Override
	public void removeDatabaseListener(DatabaseListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public void databaseOffline(String database) {
		// Iterates a copy-on-write snapshot, so listeners may be added or removed while a
		// broadcast runs. A failing listener is logged and skipped, but an Error is rethrown and
		// ends the broadcast.
		Iterator<DatabaseListener> itr = listeners.iterator();
		while (itr.hasNext()) {
			try {
				DatabaseListener changeListener = itr.next();
				changeListener.databaseOffline(database);
			} catch (Throwable t) {
				if (t instanceof Error)
					throw (Error) t;
				
				log.error("Error notifying listener of offline database '" + database + "'.", t);
			}
		}
	}
	
	@Override
	public void databaseOnline(String database) {
		Iterator<DatabaseListener> itr = listeners.iterator();
		while (itr.hasNext()) {
			try {
				DatabaseListener changeListener = itr.next();
				changeListener.databaseOnline(database);
			} catch (Throwable t) {
				if (t instanceof Error)
					throw (Error) t;
				
				log.error("Error notifying listener of online database '" + database + "'.", t);
			}
		}
	}
	
	private void sendDatabaseOnlineForSubpools() {
	    synchronized (subpoolsSizeLock) {
	    	for (DatabaseSessionPool sessionPool : subpools.values()) {
	    		if (sessionPool.size() > 0) 
	    			databaseOnline(sessionPool.GetDatabase());
	    	}
	    }		
	}

    /* project subpools stored as database path vs session pool */
    private final ConcurrentMap<String, DatabaseSessionPool> subpools;
    /**
     * Serializes adding, removing and shutting down subpools. Lookups read the concurrent map
     * without this lock.
     */
    private final Object subpoolsSizeLock = new Object();
    private final Object startSessionsLock = new Object();

    public SessionPoolImpl(CcmApi ccmApi, CcmHostList ccmHosts, TransactionSettings txSettings) {
    	// Keeps 1 to 10 threads and a queue of 50 tasks. When the queue is full, the submitting
    	// thread runs the stop or kill itself, so no task is rejected but the caller may block.
    	this.stopAndKillExecutor = new ThreadPoolExecutor(1, 10, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50), new NamedThreadFactory("Session Stopper/Killer"), new ThreadPoolExecutor.CallerRunsPolicy());
    	this.listeners = new CopyOnWriteArrayList<DatabaseListener>();
    	this.subpools = new ConcurrentHashMap<String, DatabaseSessionPool>(16, 0.75f, 1);
        this.hosts = ccmHosts;
        this.api = ccmApi;
        this.tx = txSettings;
    }

	public void reinitializeDatabase(String database) throws UnknownDatabaseException {
    	getPoolFor(database).reinitializeDatabase();
    }

	public void reinitializeAllDatabases() {
		for (DatabaseSessionPool subPool : subpools.values()) {
			subPool.reinitializeDatabase();
		}
	}
	
	public void reinitializeSessions(int poolSize) {
		for (DatabaseSessionPool subPool : subpools.values()) {
			subPool.reinitializeSessions(poolSize);
		}
	}

	public void validateSessions() {
		for (DatabaseSessionPool subPool : subpools.values()) {
			subPool.validateSessions();
		}
	}
	
	public void shutdown(boolean waitForCompletion) {
        synchronized (subpoolsSizeLock) { 
        	// Each subpool is shut down before it leaves the map, so none is dropped while still
        	// running.
        	for (Iterator<DatabaseSessionPool> iterator = subpools.values().iterator(); iterator.hasNext(); ) { 
        		DatabaseSessionPool subpool = iterator.next();
        		subpool.shutdown();
        		iterator.remove();
        	}
        	subpools.clear(); // calling clear just in case...
        }
        
        if(waitForCompletion) {
        	// Queued stop and kill tasks still run, but this call returns without waiting for
        	// them.
        	stopAndKillExecutor.shutdown();
        }
	}

    public CmSession allocateSession(UserInfo userInfo) throws UnknownDatabaseException, CcmApiException, InterruptedException {
        return getPoolFor(userInfo.getDatabase()).allocateSession(userInfo);
    }
    
    public boolean hasBusySessions() {
		for (DatabaseSessionPool subPool : subpools.values()) {
			if (subPool.hasBusySessions()) {
				return true;
			}
		}
		return false;
    }
    
    public void clearBusySessions() {
		for (DatabaseSessionPool subPool : subpools.values()) {
			subPool.clearBusySessions();
		}
    }

    /**
     * Kills timed out sessions
     */
	public void killTimedOutSessions() {
		for (DatabaseSessionPool subPool : subpools.values()) {
			subPool.killTimedOutSessions();
		}
	}
	
	public void freeSession(CmSession session) {
		try {
			getPoolFor(session.getDatabase()).freeSession(session);
		} catch (UnknownDatabaseException e) {
			// If the pool does not exist then just kill the session as
			// it is disconnected from the current database. Normally
			// though a disabled or down database will still have a pool. 
			log.info("Session pool not found for database '" + session.getDatabase() + "'; killing session " + session.getSessionId());
			session.kill();
		}
	}

	public int getSize() {
		int size = 0;
		for (DatabaseSessionPool subPool : subpools.values()) {
			size += subPool.size();
		}
		return size;
	}

	public int getSizeFor(String database) throws UnknownDatabaseException {
		return getPoolFor(database).size();
	}

	public String sessionDescriptions() {
		Collection<DatabaseSessionPool> pool = new ArrayList<DatabaseSessionPool>(subpools.values());
		// When subpools share a session ID, the subpool merged later wins.
		Map<String, UserInfo> activeSessions = new HashMap<String, UserInfo>(31 * pool.size());
		
		for (DatabaseSessionPool subpool : pool) {
			activeSessions.putAll(subpool.getBusySessionIdsToUsers());
		}
		
		Set<String> sessionIds = activeSessions.keySet();
		Iterator<String> idIterator = sessionIds.iterator();
		StringBuilder returnMessage = new StringBuilder();
		returnMessage.append(PTUtility.Line_Separator
							 + PTUtility.getSystemData().getResourceString("activeSessions")
							 + PTUtility.Line_Separator);
		
		if(idIterator.hasNext()) {
			while(idIterator.hasNext()) {
				String sessionId = idIterator.next();
				UserInfo userInfo = activeSessions.get(sessionId);
				
                // Entries with no user are left out of the listing.
                if(userInfo == null) {
                    continue;
                }
                
				returnMessage.append(
						"     "
						+ PTUtility.getSystemData().getResourceString(
								"currentlyActiveSession",
								sessionId,
								userInfo.getUser()) + PTUtility.Line_Separator);
			}
		}
		else {
			returnMessage.append
				("     "
				 + PTUtility.getSystemData().getResourceString("noActiveSessions")
				 + PTUtility.Line_Separator); }

		returnMessage.append(PTUtility.Line_Separator + PTUtility.getSystemData().getResourceString("sessionPoolInfo"));
		
		for (DatabaseSessionPool subpool : pool) {
			returnMessage.append(subpool.sessionDescriptions() + PTUtility.Line_Separator);
		}
		
		return returnMessage.toString();
	}

	public void killSession(CmSession session) {
		try {
			getPoolFor(session.getDatabase()).killSession(session);
		} catch (UnknownDatabaseException e) {
			// If the pool does not exist then just kill the session as
			// it is disconnected from the current database. Normally
			// though a disabled or down database will still have a pool.  
			log.info("Session pool not found for database '" + session.getDatabase() + "'; killing session " + session.getSessionId());
			session.kill();
		}
	}

	public void stopSession(CmSession session) throws BusySessionException {
		try {
			getPoolFor(session.getDatabase()).stopSession(session);
		} catch (UnknownDatabaseException e) {
			// If the pool does not exist then just kill the session as
			// it is disconnected from the current database. Normally
			// though a disabled or down database will still have a pool.  
			log.info("Session pool not found for database '" + session.getDatabase() + "'; killing session " + session.getSessionId());
			session.kill();
		}
	}

	public void stopBusySession(CmSession session) {
		try {
			getPoolFor(session.getDatabase()).stopBusySession(session);
		} catch (UnknownDatabaseException e) {
			// If the pool does not exist then just kill the session as
			// it is disconnected from the current database. Normally
			// though a disabled or down database will still have a pool.  
			log.info("Session pool not found for database '" + session.getDatabase() + "'; killing session " + session.getSessionId());
			session.kill();
		}
	}

    private String normalizeDbName(String database)
    {
    	// Only names starting with two backslashes are matched to an existing key ignoring case,
    	// so "\\HOST\db" and "\\host\DB" share one subpool. Other names are matched exactly. A
    	// name with no match is returned unchanged.
    	if (database != null && database.startsWith("\\\\"))
    	{
            for (String key : subpools.keySet()) {
            	String comparedTo = key.toString();
            	if (database.equalsIgnoreCase(comparedTo)) {
            		return comparedTo;
            	}
            }
    	}
    	return database;
    }
    
	public DatabaseSessionPool getPoolFor(String database) throws UnknownDatabaseException {
	    database = normalizeDbName(database);
		// A null name passes through normalization, and ConcurrentHashMap.get(null) then throws
		// NullPointerException instead of UnknownDatabaseException.
		DatabaseSessionPool pool = subpools.get(database);
		if(null == pool) {
			throw new UnknownDatabaseException("Session pool does not exist for database: " + database);
		}
		return pool;	
	}
	
	public DatabaseSessionPool addDatabase(String database) {
		// The lock makes the check and the put one step, so two callers cannot create two subpools
		// for one name.
		synchronized (subpoolsSizeLock) {
		    database = normalizeDbName(database);
		    DatabaseSessionPool subPool = subpools.get(database);
            if (subPool == null) {
                subPool = new DatabaseSessionPoolImpl(database, this.hosts, this.api, this, this.stopAndKillExecutor, this.tx);
                this.subpools.put(database, subPool);
            }
            return subPool;
            }
	}
	
	public void dropSessionsFor(String database) {
		try {
			getPoolFor(database).dropSessions();
		} catch (UnknownDatabaseException e1) {
			// Do nothing
		}
	}
	
	public void removeDatabaseFromPool(String database) {
		try {
			// Sessions are dropped before the subpool leaves the map.
			getPoolFor(database).dropSessions();
            synchronized (subpoolsSizeLock) { 
                subpools.remove(normalizeDbName(database));
            }
		} catch (UnknownDatabaseException e1) {
			// Do nothing
		}
	}
	
	public void replaceSomeExpiredSessions(int maxSessionsToReplace) {
		CcmApi ccmApi = new CcmApi();
		// The key set is weakly consistent. A subpool removed during the loop shows up as the
		// ignored UnknownDatabaseException.
		for (String database : subpools.keySet()) {
			if (ccmApi.isDatabaseDown(database))
				continue;
			
			try {
				getPoolFor(database).replaceSomeExpiredSessions(maxSessionsToReplace);
			} catch(UnknownDatabaseException e) {
				// Do nothing
			}
		}
	}

	private final Object balanceLock = new Object();
	public void resize(UserTable table) {
		// Only one resize runs at a time.
		synchronized (balanceLock) {
			killTimedOutSessions();
			
			// iterate through DB list
			// determine the number of active users for each database
			// determine the intended number of sessions for each database
			// and make the number of sessions equal to the intended number
			
			Map<String, DatabaseConfigEntry> databases = PTUtility.getSystemData().getCcmDatabases();
			
		    // if a database is disabled then we don't need to allocate sessions for it
		    CcmApi ccmApi = new CcmApi();
		    
			for (String database : databases.keySet()) {
		        if (ccmApi.isDatabaseDisabled(database)) {
		        	// Disabled or single-user databases still get an empty subpool, so lookups
		        	// find a pool instead of failing.
		        	addDatabase(database);
		    		continue;
		        }
		        
		        // don't start a database if it is in single user mode
				if (DatabaseChangeListener.IsDatabaseInSingleUserMode(database)) {
					addDatabase(database);
					continue;
				}
				
				// Checked per database, so every remaining database is skipped once the
				// transaction server is reported down.
				if (PTUtility.getSessionTable().getTransactionServerDown()) {
					// This session resize is a background task, so no TransactionServerDownException
					// is thrown to the user here; the database is just skipped
					continue;
				}
					
				DatabaseConfigEntry entry = databases.get(database);
				
				int databaseSessionRatio = entry.getSessionRatio();
				int databaseMinSessions = entry.getMinSessions();
				int databaseMaxSessions = entry.getMaxSessions();
				int activeUserCount = table.activeUserCount(database);
				int sessionCount = calcNewPoolSize(activeUserCount, databaseSessionRatio, databaseMinSessions, databaseMaxSessions);

				try {
					// Only existing subpools are resized. A configured database with no subpool is
					// skipped silently.
					resizeOnePool(getPoolFor(database), sessionCount);
				} catch(UnknownDatabaseException e) {
					// Do nothing
				}
			}
		}
	}
	
	private void resizeOnePool(DatabaseSessionPool subPool, int actualSize) {
		String database = subPool.GetDatabase();
	    // Caps the work at the starting gap. A failed add uses up one pass, so a single resize
	    // cannot loop forever. The gap is recomputed on each pass because other threads may change
	    // the size.
	    int iterations = Math.abs(actualSize - subPool.size());
	    for (int i = 0; i < iterations; ++i) {
			if (PTUtility.getSessionTable().getTransactionServerDown()) {
				// XXX: check this in here so if the transaction server goes down we stop resizing this pool.
                //      This session resize is kind of background task, the user don't have to know if the transaction server
                //      is down, so we do not throw a TransactionServerDownException to user here
				break;
			}
			
			int dbSize = subPool.size();
	        int delta = actualSize - dbSize;
	        
	        if (delta == 0)
	            break; // nothing to do
	        
	        if (delta < 0) {
	        	log.info("Decreasing database '" + database + "' sessions from " + dbSize + " to " + actualSize);
	        	// False means every session is busy, so shrinking stops for this cycle.
	        	boolean dropped = subPool.dropWorstSession();
	        	
	        	if (!dropped) {
	        		log.info("Unable to drop a session from database '" + database + "'. All sessions are busy");
	        		break;
	        	}
	        } else {
	        	log.info("Increasing database '" + database + "' sessions from " + dbSize + " to " + actualSize);
	        	try {
	        		subPool.Add2SessionPool("Admin", true);
	        	} catch (CcmApiException e) {
	        		log.warn("Failed to add a session on database '" + database + "'. " + e.getMessage());
	        	} catch (DatabaseDisabledException e) {
					// No need to attempt to start more sessions if the database is disabled
	        		break;
	        	} catch (SessionException e) {
	        		log.warn("Failed to add a session on database '" + database + "'. " + e.getMessage());
	        		break;
	        	}
	        }
	    }
	}
	
	/**
	 * Calculates the number of sessions that should be started based on
	 * the number of active users and the supplied maximum and minimum
	 */
	private static int calcNewPoolSize(int activeUserCount, int userToSessionRatio, int min, int max){
		// For example, 25 users at a ratio of 10 gives ceil(2.5) = 3. That becomes 5 with a
		// minimum of 5, or 2 with a maximum of 2. A ratio of 0 gives Infinity, which casts to
		// Integer.MAX_VALUE and is clamped to max. With 0 users and a ratio of 0 the result is
		// NaN, which casts to 0 and is raised to min.
		int sessionCount = (int) Math.ceil((double) activeUserCount / userToSessionRatio);  //find intended number of sessions
		
		//actual number of sessions is never less than min or more than max
		if(sessionCount < min)
			sessionCount = min;
		else
			if(sessionCount > max)
				sessionCount = max;
		
		return sessionCount;	
	}

	public void StartSessionPool(int minimumSessions, boolean continueOnError) throws CcmApiException {
		log.info("Initializing the transaction server session pool...");
		Map<String, DatabaseConfigEntry> databases = PTUtility.getSystemData().getCcmDatabases();

		synchronized (startSessionsLock) {
	        // Loop through each database and start sessions
			for (String database : databases.keySet()) {
		        // if a database is down then we don't need to allocate sessions for it
		        CcmApi ccmApi = new CcmApi();
		        if (ccmApi.isDatabaseDown(database)) {
		        	addDatabase(database);
		    		continue;
		        }
		        
		        // don't start a database if it is in single user mode
				if (DatabaseChangeListener.IsDatabaseInSingleUserMode(database)) {
					addDatabase(database);
					continue;
				}
				
				int sessionCount = databases.get(database).getMinSessions();
				
				// Any value of zero or more overrides the configured minimum, including 0.
				if (minimumSessions >= 0)
					sessionCount = minimumSessions;
				
				// Add the database to the subpools
				int startingCount = addDatabase(database).size();
				
				if (sessionCount > startingCount) {
					int delta = sessionCount - startingCount;
					
					// Start the sessions
					DatabaseSessionPool subpool;
					try {
						subpool = getPoolFor(database);
					} catch (UnknownDatabaseException e) {
						// Just in case...
						continue;
					}
					
					// We are already inside a synchronized block. We do not need to lock the subpool again.
					for (int i = 0; i < delta; ++i) {
						try {
							subpool.Add2SessionPool("Admin", true);
						} catch(PortResolutionException pre){
							log.error(pre.getMessage());
							break;
						} catch (SessionException e){
							log.info("Failed to add a session on database '" + database + "'. (" + e.getMessage() + ")");
							break;
						} catch(CcmApiException cae) {
							log.info("Failed to add a session on database: " + database);
							
							// server not responding
							if (cae.getReturnCode() == CcmApiException.DATABASE_NO_START) {
								log.info("Database: " + database + " is not responding.");
								break;
							}

							// user roles could not be read
							if (cae.getReturnCode() == CcmApiException.USERS_ATTRIBUTE) {
								log.info("Failed to read CM user roles for database '" + database + "'.");
								break;
							}
							
							// session could not be started
							if (cae.getReturnCode() == CcmApiException.DATABASE_ERROR) {
								log.info("Failed to start session for database '" + database + "'.");
								break;
							}
							
							// For other return codes, continueOnError tries the next session.
							// Otherwise the exception is thrown, leaving already started sessions
							// running and later databases unstarted.
							if(continueOnError)
							{
								// Keep trying to start the remaining sessions
								log.error("Could not start minimum sized session pool for database '" + database + "'");
							}
							else
							{
								throw cae;
							}
						}
					}
				}
			}
		}
		
		log.info("Transaction server session pool started");
		
	} // StartSessionPool
}
