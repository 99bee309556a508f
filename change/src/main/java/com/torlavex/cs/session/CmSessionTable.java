package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.report.ReportCleanUpThread;
import com.torlavex.cs.search.SearchIndexerThread;
import com.torlavex.cs.trends.util.TrendUtility;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserSessionMgr;
import com.torlavex.cs.user.UserTable;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A class used by the transaction servers to manage sessions. The
 * details of session managemnt is delegated to the {@link SessionPool} class.
 */
public class CmSessionTable {
	private static final Logger log = Logger.getLogger(CmSessionTable.class);
	/**
	 * Guards the down counter and the pausing and resuming of the management threads. Readers of
	 * the counter do not take this lock; they rely on the fields being volatile.
	 */
	private final Object SyncLock = new Object();
	private volatile SessionBalancer sessionBalancer;
	private volatile ReportCleanUpThread reportDelete;
	private volatile SearchIndexerThread searchMgr;
	private volatile UserSessionMgr userSessionMgr;
	private SessionPool sessionPool;
	private UserTable userTable;
	private final CcmHostList ccmHostList;
	private String previousSnapShot = "";
	/**
	 * A nesting count, not a flag. Each setTransactionServerDown(true) adds one and each false
	 * call removes one, never going below zero. Threads pause when it goes from 0 to 1 and resume
	 * when it reaches 0. setTransactionServerUp resets it to 0 at once.
	 */
	private volatile int TransactionServerDown;
	/**
	 * Milliseconds that non-admin status checks sleep while the count is above zero. Only the call
	 * that takes the count from 0 to 1 sets it; it is cleared on resume.
	 */
	private volatile int TransactionServerDownDelay;

	/**
	 * Create a CmSessionTable
	 * 
	 * @param userTable
	 *            the user table used to manage users
	 */
	public CmSessionTable(UserTable userTable) {
		ccmHostList = new CcmHostList();
		// Hosts with an unknown type or an unresolvable name are dropped, so the list can be
		// shorter than the configuration, or empty.
		final List<CcmHost> initialHosts = createInitialHosts(PTUtility.getSystemData().GetCcmHosts());
		for (final CcmHost host : initialHosts) {
			ccmHostList.addHost(host);
		}
		this.userTable = userTable;
		// The CcmApi and the pool share the one host list built above.
		sessionPool = new SessionPoolImpl(new CcmApi(this, ccmHostList), ccmHostList, new SystemDataTransactionSettings(
				PTUtility.getSystemData()));
		// Now start processing requests
		TransactionServerDown = 0;
		TransactionServerDownDelay = 0;
	}

	/**
	 * Builds one CcmHost per configured entry. Each failure is logged and skipped, so one bad
	 * entry never stops construction. The list is sized for the full table even when entries are
	 * skipped.
	 */
	private static List<CcmHost> createInitialHosts(Hashtable<String, HostSettings> hosts) {
		final List<CcmHost> ret = new ArrayList<CcmHost>(hosts.size());
		for (Map.Entry<String, HostSettings> host : hosts.entrySet()) {
			final String name = host.getKey();
			final String hostType = host.getValue().getHostType();
			try {
				ret.add(new CcmHost(name, CcmHost.Type.fromString(hostType), PTUtility.getCcmHome(),
						new SystemDataTransactionSettings(PTUtility.getSystemData())));
			} catch (IllegalArgumentException e) {
				log.warn("Skipping host '" + name + "'. Unknown host type '" + hostType + "'");
			} catch (UnknownHostException e) {
				log.warn("Skipping host '" + name + "'. Unable to resolve IP address");
			}
		}
		return ret;
	}

	/**
	 * Called by the Garbage Collector just before destroying the object
	 */
	protected void finalize() {
		// Covers a table discarded without stopSessionPool. stopMgrThreads ignores threads already
		// stopped, so running it after a normal stop does nothing.
		stopMgrThreads();
	}

	/**
	 * get the list of CCM hosts available to this table
	 * 
	 * @return the list of CCM hosts
	 * @deprecated use {@link #getSessionPool()} to fetch session information
	 */
	@Deprecated
	public CcmHostList getHostList() {
		return ccmHostList;
	}

	/**
	 * Start management (balance, report deletion, search indexing and user session) threads managing the sessions.
	 */
	private void startMgrThreads() {

		// The fields are volatile so the pause and resume code in setTransactionServerDown sees
		// the new threads. This method does not pause threads it starts while the server is down.
		sessionBalancer = new SessionBalancer();
		sessionBalancer.startSessionBalancingThread();
		reportDelete = new ReportCleanUpThread();
		reportDelete.start();
		searchMgr = new SearchIndexerThread();
		searchMgr.startSearchIndexingThread();
		searchMgr.startOptimizerThread();
		userSessionMgr = new UserSessionMgr();
		userSessionMgr.start();
	}

	/**
	 * Signals each thread to stop and clears its field. The null checks make repeated calls
	 * harmless. Afterwards the getters return null, so pause and resume skip these threads.
	 */
	private void stopMgrThreads() {
		if (sessionBalancer != null) {
			sessionBalancer.setStopState(true);
			sessionBalancer = null;
		}
		if (reportDelete != null) {
			reportDelete.setStopState(true);
			reportDelete = null;
		}
		if (searchMgr != null) {
			searchMgr.shutdown();
			searchMgr = null;
		}
		if (userSessionMgr != null) {
			userSessionMgr.setStopState(true);
			userSessionMgr = null;
		}
	}

	/**
	 * Marks the session unavailable. This session will not be re-used, unlike stopbusysession (which stops every user with that session temporarily)
	 * 
	 * @param ccmSession
	 *            the session to be killed
	 */
	public void killSession(CmSession ccmSession) {
		sessionPool.killSession(ccmSession);
	}

	/**
	 * Stops a busy session. The session pool handles marking the session unavailable and suspending the users of this session.
	 * 
	 * @param ccmSession
	 *            the session to be stopped
	 */
	public void stopBusySession(CmSession ccmSession) {
		sessionPool.stopBusySession(ccmSession);
	}

	/**
	 * Clean up all local connection and re-initialise all locally connected hosts. This effectively restarts all locally connected hosts
	 * 
	 * @param fullDatabasePath
	 *            the id of the database to reinitialise localnconnections to this database.
	 * @throws UnknownDatabaseException
	 *             if for any reason the database is unknown to the CCM session table.
	 */
	public void reInitializeDatabase(String fullDatabasePath) throws UnknownDatabaseException {
		sessionPool.reinitializeDatabase(fullDatabasePath);
	}

	/**
	 * Clean up all local connection and re-initialise locally connected hosts. This effectively restarts all locally connected sessions
	 */
	public void reInitializeAllDatabases() {
		sessionPool.reinitializeAllDatabases();
	}

	/**
	 * Clean up activity for the session pool. This will clean up all connections, both local and remote calling destroy on each session
	 */
	public void ReinitializeSessions(int count) {
		sessionPool.reinitializeSessions(count);
	}

	/**
	 * Validate that the active sessions are running in good shape. If sessions are running slow (using more time than the slowtimeout), destroy them
	 */
	public synchronized void validateSessions() {
		sessionPool.validateSessions();
	}

	/**
	 * Suspend any sessions for the given database
	 * 
	 * @param dbpath
	 *            the path to the database
	 */
	private void stopDBUsers(String dbpath) {
		getUserTable().stopUsers(dbpath);
	}

	/**
	 * Suspend all onl;ine sessions
	 */
	private void stopAllUsers() {
		// Null entries in the name list are skipped.
		List<String> databases = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
		for (String dbpath : databases) {
			if (dbpath == null) {
				continue;
			}
			getUserTable().stopUsers(dbpath);
		}
	}

	/**
	 * Return the sessionpool of the given database
	 * 
	 * @param database
	 *            the path to the database
	 * @return the session pool for the given database
	 * @throws UnknownDatabaseException
	 *             if there is no such database registered with the CCMSessionTable
	 */
	public DatabaseSessionPool getPoolFor(String database) throws UnknownDatabaseException {
		return getSessionPool().getPoolFor(database);
	}

	/**
	 * Make sure the database of the given role has a session pool, and add a session to it if the pool is empty
	 * 
	 * @param role
	 *            role new connections are connecting under
	 * 
	 * @throws CcmApiException
	 */
	public void SessionCheck(final String role) throws CcmApiException {
		// CcmApiException passes through unchanged. Any other failure is wrapped with code 100,
		// keeping the original as the cause. A session is added only when the database pool is
		// empty, so repeated checks do not grow it.
		try {
			final CcmApi ccm = new CcmApi();
			final UserInfo deflt = ccm.GetUserInfo(role);
			final DatabaseSessionPool pool = getSessionPool().addDatabase(deflt.getDatabase());
			if (pool.size() == 0) {
				pool.Add2SessionPool(deflt.getRole(), false);
			}
		} catch (CcmApiException e) {
			throw e;
		} catch (Exception e) {
			CcmApiException ccmApiException = new CcmApiException(e.getMessage(), CcmApiException.FATAL_ERROR);
			ccmApiException.initCause(e);
			throw ccmApiException;
		}
	}

	/**
	 * Get the last error raised during the startup of the database.
	 * 
	 * @param database
	 *            the aboslute path to the database in question
	 * @return the last error raised when this session pool was created
	 */
	public String getLastStartupError(String database) {
		return getSessionPool().addDatabase(database).getLastStartupError();
	}

	/**
	 * Stop the session pool for the given database. Remove all sessions and users associated with the given database.
	 * 
	 * @param database
	 *            the path to the database in question
	 * @see CmSessionTable#sessionPool
	 */
	public void StopSessionPool(String database) {
		// Users are suspended before their sessions are dropped.
		stopDBUsers(database);
		sessionPool.dropSessionsFor(database);
	}

	/**
	 * Remove all sessions and users associated with the given database.
	 * 
	 * @param database
	 *            the path to the database in question
	 * @see CmSessionTable#sessionPool
	 */
	public void removeDatabaseFromPool(String database) {
		stopDBUsers(database);
		sessionPool.removeDatabaseFromPool(database);
	}

	/**
	 * Shutdown the session pool. Stops all users, set them offline, remove all sessions and shutdown management threads
	 * 
	 * @param shutdown
	 *            true for immediate shutdown, False to wait for normal completion
	 * @see CmSessionTable#sessionPool
	 */
	public void stopSessionPool(boolean shutdown) {
		// Users are stopped first, then the sessions, then the management threads.
		stopAllUsers();
		sessionPool.shutdown(shutdown);
		stopMgrThreads();
	}

	/**
	 * Start the session pool and, if requested, the management threads.
	 * 
	 * @param sizeEachSite
	 *            number of session to create per site
	 * @param clean
	 *            start the management threads
	 * @param force
	 *            passed on to the session pool when starting it
	 * 
	 * @see CmSessionTable#sessionPool
	 */
	public void StartSessionPool(int sizeEachSite, boolean clean, boolean force) throws CcmApiException {
		// The management threads start only after the pool has started. If starting the pool
		// throws, no thread is started.
		sessionPool.StartSessionPool(sizeEachSite, force);
		if (clean)
			startMgrThreads();
	}

	/**
	 * Start the session pool and, if requested, the management threads, without forcing.
	 * 
	 * @param sizeEachSite
	 *            number of session to create per site
	 * @param clean
	 *            start the management threads
	 * 
	 * @see CmSessionTable#sessionPool
	 */
	public void StartSessionPool(int sizeEachSite, boolean clean) throws CcmApiException {
		StartSessionPool(sizeEachSite, clean, /* force */false);
	}

	/**
	 * Return the number of sessions in the session pool. Note that this number represents the total number of sessions for all databases in the session pool.
	 * 
	 * @return total number of active session over all databases
	 * @see CmSessionTable#sessionPool
	 */
	private int getActiveSize() {
		return sessionPool.getSize();
	}

	/**
	 * Return the index searching and indexing manager thread
	 * 
	 * @return the index manager thread
	 * @see SearchIndexerThread
	 */
	public SearchIndexerThread getSearchMgr() {
		return searchMgr;
	}

	/**
	 * Return the user session mangement thread
	 * 
	 * @return the user session management thread
	 * @see UserSessionMgr
	 */
	private UserSessionMgr getUserSessionMgr() {
		return userSessionMgr;
	}

	/**
	 * Return the report manager thread
	 * 
	 * @return the report mangement thread
	 * @see ReportCleanUpThread
	 */
	private ReportCleanUpThread getReportMgr() {
		return reportDelete;
	}

	/**
	 * Return the session balancer thread
	 * 
	 * @return the session balancer thread
	 * @see SessionBalancer
	 */
	public SessionBalancer getSessionBalancer() {
		return sessionBalancer;
	}

	/**
	 * Replace the sessions whose idle time is older than the given timeoutMillis
	 * 
	 * @param timeoutMillis
	 *            number of millseconds limit before a session timed out
	 * @see CmSessionTable#sessionPool
	 */
	public void replaceSomeExpiredSessions(int timeoutMillis) {
		sessionPool.replaceSomeExpiredSessions(timeoutMillis);
	}

	/**
	 * Make the inactive users of the user table idle.
	 * 
	 * @see UserTable#makeInactiveUsersIdle()
	 */
	public synchronized void BalanceSessionUsers() {
		getUserTable().makeInactiveUsersIdle();
	}

	/**
	 * Resize the session pool according to the users in the user table.
	 */
	public synchronized void BalanceSessionPool() {
		sessionPool.resize(getUserTable());
	}

	/**
	 * Return the stored session pool
	 * 
	 * @return the stored session pool
	 * @see CmSessionTable#sessionPool
	 */
	public SessionPool getSessionPool() {
		return sessionPool;
	}

	/**
	 * Return the state of whether the TS is down
	 * 
	 * @return boolean state if TS is down
	 */
	public boolean getTransactionServerDown() {

		// Expect all admin requests that edit user info or lookup user roles to run delayed.
		// Note the fields could be changed during this sleep, so act only on the original values for consistency.
		int LocalDown = TransactionServerDown;
		int LocalDelay = TransactionServerDownDelay;
		try {
			if (LocalDown <= 0 || LocalDelay <= 0)
				return LocalDown > 0;
			// Only a down server with a positive delay sleeps. An interrupt ends the sleep early
			// and is swallowed, which clears the interrupted status.
			Thread.sleep(LocalDelay);
		} catch (InterruptedException e) {
		}
		// The count is read again after the sleep, so a request that slept through a restart goes
		// ahead. Example: delay 5000 and setTransactionServerUp during the sleep gives false.
		return TransactionServerDown > 0;
	}

	/**
	 * Return the state of whether the TS is down
	 * 
	 * @return boolean state if TS is down
	 */
	public boolean getTransactionServerDown(String role) {
		// No delay for Admin users
		boolean bDown = false;

		// The match is exact and case-sensitive. A null role gets the delayed check like any
		// non-admin.
		if (role == null || !role.equals("Admin"))
			bDown = getTransactionServerDown();

		return bDown;
	}

	/**
	 * Set the state of whether the TS is up. Don't set or clear the global if in an upgrade sequence.
	 * 
	 * @param down
	 *            - Whether the TS should be brought down (true) or up (false)
	 * @return Whether this TS scheduled the upgrade.
	 */
	public boolean setTransactionServerDown(boolean down) {
		return setTransactionServerDown(down, 0L);
	}

	/**
	 * Set the state of whether the TS is up with a possible delay Don't set or clear the global if in an upgrade sequence.
	 * 
	 * @param down
	 *            - Whether the TS should be brought down (true) or up (false))
	 * @param delay
	 *            - delay in milliseconds applied to non-admin requests while the TS is down
	 * @return Whether this TS scheduled the upgrade.
	 */
	public boolean setTransactionServerDown(boolean down, long delay) {

		synchronized (SyncLock) {
			if (down) {
				// Only the first down call (count 0 to 1) records the delay, waits, pauses the
				// threads and returns true. Nested calls only count and return false, and their
				// delay is ignored.
				TransactionServerDown++;
				if (TransactionServerDown == 1) {
					log.info("Stopping all transaction server access");
					TransactionServerDownDelay = (int) delay;
					try {
						// The 10 s wait runs while holding SyncLock, so other down and up calls
						// block for it too. An interrupt cuts the wait short and pausing goes on.
						if (getSessionPool().hasBusySessions()) {
							// We can't actually do anything, just delay
							Thread.sleep(10000);
						}
					} catch (InterruptedException e) {
					}

					if (getSearchMgr() != null)
						getSearchMgr().suspendIndexing(true);
					if (getUserSessionMgr() != null)
						getUserSessionMgr().setPauseThread(true);
					if (getReportMgr() != null)
						getReportMgr().setPauseThread(true);
					if (getSessionBalancer() != null)
						getSessionBalancer().pause();

					return true;
				}
				// If already set, don't set again
			} else {
				// An up call with the count already at 0 still runs the resume block below.
				if (TransactionServerDown > 0)
					TransactionServerDown--;

				// Example: after two down calls, the first up leaves 1 and nothing resumes; the
				// second reaches 0 and resumes.
				if (TransactionServerDown == 0) {
					log.info("Restarting transaction server access");
					TransactionServerDownDelay = 0;
					// Restart all sessions

					if (getSearchMgr() != null)
						getSearchMgr().suspendIndexing(false);
					if (getUserSessionMgr() != null)
						getUserSessionMgr().setPauseThread(false);
					if (getReportMgr() != null)
						getReportMgr().setPauseThread(false);
					if (getSessionBalancer() != null)
						getSessionBalancer().unpause();
				}
			}
		}
		return false;
	}

	/**
	 * Clear the state of whether the TS is up. There is no one else waiting for this to be released, so just clear it.
	 */
	public void setTransactionServerUp() {
		// Ends the outage at any nesting depth in one call, unlike
		// setTransactionServerDown(false).
		synchronized (SyncLock) {
			// Don't wake up all the managers and session pools and balancers if theye weren't already paused.
			if (TransactionServerDown > 0) {
				log.info("Restarting transaction server access");

				if (getSearchMgr() != null)
					getSearchMgr().suspendIndexing(false);
				if (getUserSessionMgr() != null)
					getUserSessionMgr().setPauseThread(false);
				if (getReportMgr() != null)
					getReportMgr().setPauseThread(false);
				if (getSessionBalancer() != null)
					getSessionBalancer().unpause();
			}

			TransactionServerDown = 0;
			TransactionServerDownDelay = 0;
		}
	}

	/**
	 * @return the userTable
	 */
	public UserTable getUserTable() {
		return userTable;
	}

	/**
	 * Return a session for the requesting user.
	 * 
	 * @param info
	 *            the information of the requesting user (determine the database)
	 * @throws UnknownDatabaseException
	 *             if the database of the user is unknown
	 * @throws CcmApiException
	 *             if the transaction server is down for maintenance
	 * @throws InterruptedException
	 * @return a CmSession object for the requesting user
	 */
	public CmSession getASession(UserInfo info) throws UnknownDatabaseException, CcmApiException, InterruptedException {
		// Non-admin callers may sleep for the configured delay here before the exception is
		// thrown.
		if (getTransactionServerDown(info.getRole()))
			throw new CcmApiException("Transaction Server is down for Maintenance", log.isDebugEnabled());

		return sessionPool.allocateSession(info);
	}

	/**
	 * Return freed session back into the session pool.
	 * 
	 * @param session
	 *            the session to free
	 * @see SessionPool#freeSession(CmSession)
	 */
	public void freeASession(CmSession session) {
		sessionPool.freeSession(session);
	}

	/**
	 * Build the xml snapshot of the state of this Session Table, log it if it changed and update the trend information.
	 */
	public synchronized void logXMLSnapShot(CcmHostList ccmHostList) {
		// Synchronized so that one caller at a time compares and replaces previousSnapShot. The
		// parameter hides the field of the same name. Passing null leaves out the host section.
		StringBuilder ret = new StringBuilder();
		// Sessions and active users currently connected to the system
		final CcmApi ccm = new CcmApi();
		Map<String, Integer> dbSizes = new HashMap<String, Integer>();
		ret.append("SESSIONS=\"").append(sessionPool.getSize()).append("\" ACTIVE_USERS=\"")
				.append(userTable.activeUserCount()).append("\">");
		// Databases and their session count
		final List<String> databases = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
		for (String dbpath : databases) {
			if (dbpath == null)
				continue;
			try {
				final Integer dbSize = sessionPool.getSizeFor(dbpath);
				// Disabled or offline?
				ret.append("<DATABASE ENABLED=\"").append(!ccm.isDatabaseDown(dbpath)).append("\" SESSIONS=\"")
						.append(dbSize).append("\">").append(dbpath + "</DATABASE>");
				// Trend sizes are keyed by the last path segment; with / as separator, "/data/db1"
				// gives "db1". Databases sharing that segment overwrite each other. Databases
				// unknown to the pool are left out.
				dbSizes.put(dbpath.substring(dbpath.lastIndexOf(File.separator) + 1), dbSize);
			} catch (UnknownDatabaseException e) {
			}

		}

		// CcmHosts against DCM Connections on them
		if (ccmHostList != null)
			ret.append(ccmHostList.getXMLSnapShot());

		// Return the string for comparison and logging
		String curSnapShot = ret.toString();
		Date dateChecked = new Date();
		// The data log gets a line only when the snapshot text changed. Trend info is updated on
		// every call.
		if (!curSnapShot.equals(previousSnapShot)) {
			previousSnapShot = curSnapShot;
			DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// ret starts with the SESSIONS and ACTIVE_USERS attributes and the ">" that ends the
			// opening tag, so this prefix completes the TS_SNAPSHOT element.
			DbUtils.PrintDataLog("<TS_SNAPSHOT DATE=\"" + formatter.format(dateChecked) + "\" " + ret
					+ "</TS_SNAPSHOT>");
		}

		TrendUtility.updateTrendInfo(userTable.activeUserCount(), sessionPool.getSize(), dbSizes, dateChecked);
	}

	/**
	 * return a string describing the transaction server including all session and user information.
	 * 
	 * @return a string describing the transaction server
	 * @see SessionPool#sessionDescriptions()
	 * @see UserTable#toString()
	 * @see PTUtility#getSystemData()
	 */
	public String toString() {
		// Timer values are milliseconds shown as whole minutes by integer division; 90000 gives 1.
		StringBuilder ret = new StringBuilder("");
		String indent = "     ";

		// Transaction Server information
		ret.append(PTUtility.getSystemData().getResourceString("transServerInfo")).append("" + PTUtility.Line_Separator);

		// Date and time this listing was started
		ret.append(indent).append(PTUtility.getSystemData().getResourceString("timeOfQuery", new Date().toString()))
				.append(PTUtility.Line_Separator);

		// Session manager timer for reoccuring session resizing.
		ret.append(indent).append(PTUtility.getSystemData().getResourceString("resizeEvent",
				(PTUtility.getSystemData().GetSessionManagerTimer() / (60 * 1000L)))).append(PTUtility.Line_Separator);

		// Timeout for active user
		ret.append(indent).append(PTUtility.getSystemData().getResourceString("userTimeout",
				(PTUtility.getSystemData().GetActiveUserTimeout() / (60 * 1000L)))).append(PTUtility.Line_Separator);

		// Total number of active sessions
		ret.append(indent).append(PTUtility.getSystemData().getResourceString("totalNumSession", getActiveSize()))
				.append(PTUtility.Line_Separator);

		// Descriptions of all active session
		ret.append(sessionPool.sessionDescriptions());

		// CcmHosts against DCM Connections on them
		ret.append(ccmHostList.hostDescriptions());

		// Listings of all users both active and not actice
		ret.append(PTUtility.Line_Separator).append(PTUtility.getSystemData().getResourceString("users")).append(
				PTUtility.Line_Separator);
		ret.append(userTable.toString());
		return ret.toString();
	}

	/**
	 * Forcibly shutdown all locally connected connections
	 */
	public void shutdown() {
		// Users, sessions and threads are shut down immediately before access is stopped.
		stopSessionPool(true);
		new CcmApi().stopAccess();
	}
}
