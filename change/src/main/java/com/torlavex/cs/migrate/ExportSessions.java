package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.session.CcmHost;
import com.torlavex.cs.session.CcmHostList;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.session.TransactionSettings;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Manages the sessions to external databases. There is only one session created per database,
 * and multiple calls to execute commands are allowed to re-use the same session.
 * Sessions that have been idle for some time are stopped automatically.
 */
@Version("@(#) %full_filespec: ExportSessions.java,11:java:W#1 %")
public class ExportSessions {
	
	private static final Logger log = Logger.getLogger(ExportSessions.class);
	
	private final CcmHostList hosts;
	private final TransactionSettings txSettings;
	
	/**
	 * Guarded by this. Every read and write of the map happens inside a synchronized block or
	 * method.
	 */
	private final Map<String, CmSession> sessions = Generic.hashMap();
	/**
	 * Only one monitor task is submitted at a time, as threadRunning ensures.
	 */
	private final ExecutorService exec =
		Executors.newCachedThreadPool(new NamedThreadFactory("Export session stopper"));

	public ExportSessions(CcmHostList hosts, TransactionSettings txSettings) {
		this.hosts = hosts;
		this.txSettings = txSettings;
	}
	
	/**
	 * Executes an RPC command on the given database. If needed, starts a new session
	 * to perform the specified operation and re-uses that session. If operations on
	 * the session fail, it is automatically stopped and another session will be
	 * created on the next call to this method.
	 * @param <T> The return type associated with the RPC command to execute.
	 */
	public <T extends Acc_Object> T startAndCall(String database, String commandName, String tableName,
		RFC_Argument arguments[], RFCType<T> returnType) 
	{
		CmSession session = getSession(database);
		try {
			return session.executeCommand(commandName, tableName, arguments, returnType);
		} catch (IOException e) {
			// Any failure removes and stops the session, so the next call starts a new one.
			// IOException is rethrown wrapped in SessionException.
			stop(database);
			throw new SessionException(e);
		} catch (RuntimeException e) {					
			stop(database);
			throw e;
		}
	}

	/** Gets a session for a database, starting one if necessary. Handles session timeouts. */
	synchronized CmSession getSession(String database) {
		CmSession session = sessions.get(database);
		// A missing or inactive session is replaced. Each addition must start the monitor so the
		// new session eventually times out.
		if (session == null || !session.isStillActive()) {
			session = startSession(database);
			sessions.put(database, session);
			monitorIdleSessions();
		}
		return session;
	}
	
	/** True if the session monitor thread is running. */
	private boolean threadRunning = false;
	
	/**
	 * Starts monitoring the idle sessions by sleeping and then stopping any that exceed
	 *  their timeout. When there are no sessions left, the thread stops. This needs to be called
	 *  whenever a new session is added to the hash map.
	 */
	private void monitorIdleSessions() {
		// The caller holds the lock, which also guards threadRunning.
		assert Thread.holdsLock(this);
		if (threadRunning) return;
		
		exec.submit(new Runnable() {		
			@Override
			public void run() {
				log.debug("Monitoring idle export sessions.");
				// timedWait releases the lock while waiting, so getSession and stop can run
				// between sweeps. The loop ends once the map is empty.
				synchronized (ExportSessions.this) {
					try {
						do {
							// Sleep a while.
							TimeUnit.MINUTES.timedWait(ExportSessions.this, 5);

							// Cleanup all sessions and get out as soon as there are none left.
						} while (!stopAllIdleSessions());
					} catch (InterruptedException help) {
						// The interrupt flag is restored and one last sweep runs. Sessions not yet
						// idle stay in the map until the next getSession starts a new monitor.
						Thread.currentThread().interrupt();
						stopAllIdleSessions();
					} finally {
						log.debug("Done monitoring idle export sessions. All sessions stopped.");
						// Reset under the lock, so the next added session submits a fresh monitor.
						threadRunning = false;
					}
				}
			}
		});
		// Set while still holding the lock. The task cannot enter its synchronized block and reset
		// the flag before this line runs.
		threadRunning = true;
		assert exec instanceof ThreadPoolExecutor ? ((ThreadPoolExecutor)exec).getPoolSize() == 1 : true;
	}
	
	/**
	 * Stops every session whose timeout has passed.
	 * @return <code>true</code> if all sessions have been stopped.     
	 */
	private boolean stopAllIdleSessions() {
		assert Thread.holdsLock(this);
		
		// A copy is iterated because stop removes entries from the map. stop's own lock is
		// reentrant here.
		for (CmSession session : Generic.arrayList(sessions.values())) 
			if (session.getTimeoutTimeMs() <= System.currentTimeMillis()) {
				log.info("Found stale migrate session for foreign database '"
					+ session.getDatabase() + "'.");
				stop(session.getDatabase());
			}
		
		return sessions.isEmpty();
	}
	
	/** Starts a session on some node on which the database can be located. */
	private CmSession startSession(String database) {
		// The array is overwritten in the finally block on every path, success or failure.
		char[] password = txSettings.getSessionPassword();
		try {
			try {
				CcmHost host = new CcmHost(hosts.getNextHost());
				CmSession session = new CmSession(database, txSettings);
				
				log.info("Starting session on '" + host.getHostname() + "' to migrate from database '"
					+ database + "'.");
				
				session.startBackendForExport(
					txSettings.getSessionUsername(), password,
					host, txSettings.allowSessionTimeouts(), txSettings.getSessionTimeoutMs()
				);
				
				boolean verified = false;
				try {
					// Make sure that we aren't trying to migrate FROM a central database.
					ChangeApi api = new ChangeApi(new PTError());
					api.ccmInitializeSession(session);
					if (api.getCentralRemoteDatabaseInfo(session).is_central_cr_database.getValue())
					{
						throw new ChangeRuntimeException(PTUtility
							.getStringProvider().getResourceString("centralDatabaseXCannotBeMigrated", database));
					} else {				
						verified = true;
						return session;
					}
				} finally {
					// A started backend that is not handed out is stopped here.
					if (!verified) session.stopBackend();
				}
			} catch (SessionException e) {
				// SessionException is rethrown as is, so it is not wrapped twice.
				throw e;
			} catch (Exception e) {
				throw new SessionException(
					PTUtility.getStringProvider().getResourceString(
						"noStartExportSessionXDueToX", database, e.getMessage()), e
					);
			}
		} finally {
			Arrays.fill(password, 'J'); // Overwrite the password in memory.
		}
	}
	
	/** Stops the export session for the given database. */
	public void stop(String database) {
		CmSession session;
		// Only the map removal is locked. When called from startAndCall, stopBackend runs outside
		// the lock, so a slow stop does not block other databases.
		synchronized(this) {
			session = sessions.remove(database);
		}
		// Null when the session was already removed, so repeated calls do nothing.
		if (session != null) {
			log.info("Stopping session used for migrate.");
			session.stopBackend();
		}
	}
}
