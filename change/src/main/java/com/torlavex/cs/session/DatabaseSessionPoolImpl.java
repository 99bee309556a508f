/*
 * Keeps one database's pool of CmSession objects keyed by session ID, plus a second map from busy
 * session IDs to the user holding each; a session is free when it is in the first map but not the
 * second. allocateSession waits on sessionLock until markAsBusy can claim a session, and
 * freeSession clears the mark and notifies one waiter. New sessions come from Add2SessionPool: it
 * checks the database state, picks a host, starts a backend and runs setup (cluster stamping,
 * admin roles, listboxes). Only then does it put the session in the map, and the listener hears
 * online when the count goes from zero to one; removeSession reports offline when it drops back to
 * zero. Maintenance methods (reinitialize, validate, replace expired, drop) copy the map under the
 * lock and work on the copy, while stopping and killing backends is handed to an executor.
 */
package com.torlavex.cs.session;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.accent.CentralRemoteDatabaseInfo;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.cmapi.DatabaseProtectedException;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.ServerError;
import com.torlavex.cs.integration.CmIntegration;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.user.CmRoleAssignments;
import com.torlavex.cs.user.CmSessionUser;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * {@inheritDoc}
 * 
 * <h3>Synchronization</h3> This implementation uses a single lock,
 * {@link #sessionLock}, to avoid locking worries.
 */
public class DatabaseSessionPoolImpl implements DatabaseSessionPool {
    private static final Logger log = Logger.getLogger(DatabaseSessionPoolImpl.class);

    /**
     * Name of the database every session here is created against; the listener's online and
     * offline events and all log and error messages carry it.
     */
    private final String database;

    /**
     * Session ID to live session, guarded by sessionLock. replaceSession may swap the value under
     * an existing key, so code that released the lock re-checks identity with get(...) == session,
     * not just containsKey.
     */
    private final Map<String, CmSession> sessions = new HashMap<String, CmSession>();
    /**
     * Holds a session's ID exactly while some caller has allocated it. markAsBusy refuses an ID
     * already present, which is what stops two callers from getting the same session. Guarded by
     * sessionLock.
     */
    private final Map<String, UserInfo> busySessionIdsToUsers = Generic.hashMap();

    /**
     * dcmId and dcmDelimiter are written once, by loadDatabaseListboxes, and read by the getters
     * without a lock, hence volatile.
     */
    private volatile String dcmId;
    private volatile String dcmDelimiter;
    /**
     * Set when a backend fails to start, or when setup fails with DATABASE_NO_START. Cleared by
     * the next backend that starts successfully.
     */
    private volatile String lastStartupError;

    private final CcmApi ccmApi;
    /**
     * getNextHost treats a null host from this list as "session capacity reached".
     */
    private final CcmHostList hosts;
    
    /**
     * An executor for asynchronously stopping and killing sessions.
     */
    private final Executor stopAndKillExecutor;
    /**
     * ID of the session reinitializeDatabase is working on, or null. allocateSessionOnce skips the
     * session with this ID. Written only under sessionLock.
     */
    private String initBusySessionId;
    
    /**
     * Separate from sessionLock; it only guards listboxesInited, so the one-time listbox load runs
     * once per pool even when several sessions start at the same time.
     */
    private Object listboxLock = new Object(); 
    private boolean listboxesInited;

    /**
     * The single lock. See {@link DatabaseSessionPoolImpl}.
     */
    private final Object sessionLock = new Object();
    /**
     * Times each allocateSession call. The count of callers still waiting and the average wait go
     * into the slow-allocation warning.
     */
    private final PoolMetrics metrics = new PoolMetrics();
    private final TransactionSettings tx;
    private final DatabaseListener dbListener;

    /**
     * Constructs the pool. This constructor does not start any sessions.
     * 
     * @param database
     *            the database which this pool always returns. Never {@code
     *            null}.
     * @param hosts
     *            the hosts that may be used by this pool. Never {@code null}.
     * @param ccmApi
     *            used for database status queries. Never {@code null}.
     * @param dbListener
     *            the listener that observes database session states. Never
     *            {@code null}.
     * @param stopAndKillExecutor
     *            the executor for stopping and killing sessions. Never
     *            {@code null}.
     * @throws NullPointerException
     *             if {@code database} is {@code null}
     */
    DatabaseSessionPoolImpl(String database, CcmHostList hosts, CcmApi ccmApi,
            DatabaseListener dbListener, Executor stopAndKillExecutor,
            TransactionSettings tx) {
        // Only database is checked; the other arguments are stored as given.
        if (null == database) {
            throw new NullPointerException("null database");
        }

        this.ccmApi = ccmApi;
        this.hosts = hosts;
        this.database = database;
        this.tx = tx;
        this.dbListener = dbListener;
        this.stopAndKillExecutor = stopAndKillExecutor;
    }

    private void notifyDatabaseOnline() {
        this.dbListener.databaseOnline(database);
    }

    private void notifyDatabaseOffline() {
        this.dbListener.databaseOffline(database);
    }

    /**
     * Test-and-set under the lock. It returns false when the ID is already busy, so of two racing
     * callers only one gets true. The lock is re-entrant, so callers that already hold sessionLock
     * may call this.
     */
    private boolean markAsBusy(CmSession session, UserInfo user) {
        synchronized (sessionLock) {
            if (busySessionIdsToUsers.containsKey(session.getSessionId())) {
                return false;
            }

            busySessionIdsToUsers.put(session.getSessionId(), user);
            return true;
        }
    }

    @Override
    public String getLastStartupError() {
        return lastStartupError;
    }

    @Override
    public String getDcmId() {
        return dcmId;
    }

    @Override
    public String GetDCMDelimiter() {
        return dcmDelimiter;
    }

    @Override
    public String GetDatabase() {
        return database;
    }

    @Override
    public void reinitializeDatabase() {
        // Works on a copy of the sessions and loops until every copied session is either
        // reinitialized or no longer active. Sessions held by users cannot be marked busy, so they
        // stay in the list and are retried on the next pass, 5 seconds later.
        List<CmSession> sessionsToReinit;

        synchronized (sessionLock) {
            sessionsToReinit = new ArrayList<CmSession>(sessions.values());
        }

        while (!sessionsToReinit.isEmpty()) {
            for (Iterator<CmSession> sit = sessionsToReinit.iterator(); sit
                    .hasNext();) {
                CmSession session = sit.next();
                // An inactive session is dropped from the work list without being reinitialized.
                if (!session.isStillActive()) {
                    sit.remove();
                    continue;
                }

                PTError error = new PTError();
                ChangeApi api = new ChangeApi(error);

                // Marking busy and publishing initBusySessionId happen in one hold of the lock, so
                // no allocator can take the session between the two steps.
                synchronized (sessionLock) {
                    if (!markAsBusy(session, UserInfo.forChangeUser("None",
                            "reinitalize", "", ""))) {
                        continue;
                    }
                    initBusySessionId = session.getSessionId();
                }
                try {
                    reinitializeSession(session, api, error);
                    // The session leaves the work list only when reinitializeSession returns. If
                    // that call throws, the finally block still frees the session and the
                    // exception leaves reinitializeDatabase.
                    sit.remove();

                } finally {
                    // Runs even when reinitializeSession stopped or killed the session.
                    // freeSession on a removed session only clears its busy entry and notifies a
                    // waiter.
                    synchronized (sessionLock) {
                        initBusySessionId = null;
                        freeSession(session);
                    }
                }
            }
            // Pauses only when sessions remain, which means they were busy on this pass. An
            // interrupt ends the whole reinitialization early, with the interrupt flag set again.
            if (!sessionsToReinit.isEmpty()) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Success means ccmReinitializeDatabase returned and the shared PTError holds no fatal error;
     * a CcmApiException or a fatal error falls through to the log and stop. When the caller itself
     * holds the session as busy, as reinitializeDatabase does, no one else frees it, so
     * stopSession waits its full 10 seconds and throws. BusySessionException must be unchecked for
     * the catch below to compile, and the session is then killed. A session that is not in the map
     * yet is left alone by stopSession.
     */
    private void reinitializeSession(CmSession session, ChangeApi api,
            PTError error) {
        try {
            api.ccmReinitializeDatabase(session);
            if (!error.isFatalError()) {
                return;
            }
        } catch (CcmApiException e) {
            // handled below: the session is stopped
        }
        log.error("Failed to reload new user and security information for session "
                + session.getSessionId()
                + ". "
                + error.getMessage());
        try {
            stopSession(session);
        } catch (RuntimeException e) {
            // okay. after having logged an error message, this session can
            // be killed.
            killSession(session);
        }
    }

    @Override
    public void reinitializeSessions(int option) {
        // Unlike reinitializeDatabase, this does not mark sessions busy or retry. Each copied
        // session is handled once, even if a user holds it.
        List<CmSession> sessionsToReinit;
        synchronized (sessionLock) {
            sessionsToReinit = new ArrayList<CmSession>(sessions.values());
        }

        for (CmSession session : sessionsToReinit) {
            reinitSessionData(session, option);
        }
    }

    private void reinitSessionData(CmSession session, int option) {
        PTError error = new PTError();
        // Both a true return and the absence of a fatal error are needed. Either failure stops the
        // session, and kills it if stopping throws.
        if (!new ChangeApi(error).ccmReinitializeSessions(session, option)
                || error.isFatalError()) {

            log.error("Failed to reinit session "
                    + session.getSessionId() + ". " + error.getMessage());
            try {
                stopSession(session);
            } catch (RuntimeException e) {
                // okay. after having logged an error message, this session
                // can be killed.
                killSession(session);
            }
        }
    }

    @Override
    public void validateSessions() {
        log.info("Validating Sessions on Database: " + database);
        log.info("Current Sessions on Database:");
        log.info(sessionDescriptions());

        // One PTError and ChangeApi pair is shared by every session validated in this call.
        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);

        Collection<CmSession> sessionsToValidate;
        synchronized (sessionLock) {
            sessionsToValidate = new ArrayList<CmSession>(sessions.values());
        }
        // Null entries are skipped. An inactive session, or one whose ping throws CcmApiException,
        // is killed. Any other exception leaves the loop and ends validation.
        for (CmSession session : sessionsToValidate) {
            if (null == session) {
                continue;
            }
            try {
                log.info("Validating session: " + session.getSessionId());
                if (!session.isStillActive()) {
                    log.info("Session is not active: " + session.getSessionId());
                    killSession(session);
                    continue;
                }
                api.pingCmSession(session, "%CS_ADMIN%");
                log.info("Valid session: " + session.getSessionId());
            } catch (CcmApiException e) {
                log.warn("Could not validate session: "
                        + session.getSessionId() + ". ", e);
                killSession(session);
            }
        }
    }

    @Override
    public void shutdown() {
        // Everything runs under sessionLock, which stopSession releases only while it waits for a
        // busy session. stopSession re-enters the same lock. Each busy
        // session costs a 10-second wait in stopSession before it is killed.
        synchronized (sessionLock) {
            // copy to avoid a ConcurrentModificationException
            for (CmSession session : new ArrayList<CmSession>(
                    sessions.values())) {
                try {
                    stopSession(session);
                } catch (BusySessionException e) {
                    killSession(session);
                }
            }
            if (!sessions.isEmpty()) {
                // shouldn't happen as sessions are removed as they're stopped
                log.warn("Session pool is not empty after shutting down. "
                        + "May be leaking sessions.");
            }
            // These clears run even though stopSession and killSession have already removed the
            // sessions. Together with the offline notice below, they leave the pool empty and
            // offline whatever happened in the loop, so listeners may hear offline twice.
            sessions.clear();
            clearBusySessions();
            notifyDatabaseOffline();
        }
    }

    /**
     * Each attempt fails at once with DatabaseDisabledException if the database is down for the
     * user's role. Otherwise it tries allocateSessionOnce; if that finds nothing, it waits on
     * sessionLock (releasing it) for up to the configured pause. Example: 3 retries and a
     * 10-second pause give up after about 30 seconds with NoFreeSessionsException; freeSession,
     * Add2SessionPool and addSession notify one waiter, which may end a wait early. With 0 retries
     * the exception is thrown without any attempt. An interrupt during the wait propagates.
     */
    @Override
    public CmSession allocateSession(UserInfo user)
            throws CcmApiException, InterruptedException {
        // This is safe to call outside of the lock, because the minimum session
        // count changes infrequently.
        int minSessions = PTUtility.getSystemData().getCcmDatabase(
                user.getDatabase()).getMinSessions();
        int retries = PTUtility.getSystemData().GetRequestRetry();

        synchronized (sessionLock) {
            boolean databaseDown = false;
            // Computed once on entry and used only to hold back the slow-allocation warning while
            // the pool is still filling up.
            boolean belowMinSessions = sessions.size() < minSessions;
            PoolMetrics.AllocTimer allocTimer = metrics.startAlloc();
            try {
                for (int i = 0; i < retries; i++) {
                    if (ccmApi.isDatabaseDown(database, user.getRole())) {
                        databaseDown = true;
                        throw new DatabaseDisabledException(PTUtility
                                .getSystemData().getResourceString(
                                        "databaseDownForMaintenance"));
                    }

                    CmSession session = allocateSessionOnce(user);
                    if (session != null) {
                        return session;
                    }

                    long pauseSecs = ServiceLocator.appSettings()
                            .getAbsLong("session.pool.retry_allocate_every_secs", 10);
                    // An early wake-up, whether from notify or a spurious one, still uses up one
                    // retry.
                    TimeUnit.SECONDS.timedWait(sessionLock, pauseSecs);
                }
            } finally {
                // The finally block runs on success, on exhaustion and on the database-down
                // exception, so every call is timed and considered for the warning.
                long waitMillis = allocTimer.stop();
                logSlowAlloc(user, waitMillis, databaseDown, belowMinSessions);
            }

            throw new NoFreeSessionsException(PTUtility.getStringProvider()
                    .getResourceString("exceededRetryLimit"));
        }
    }

    private void logSlowAlloc(UserInfo user, long waitMillis,
            boolean databaseDown, boolean belowMinSessions) {
        // Reads busySessionIdsToUsers and sessions without taking the lock, so it relies on the
        // caller holding it.
        assert Thread.holdsLock(sessionLock);

        boolean slowAlloc = waitMillis > ServiceLocator
                .appSettings()
                .getAbsLong("session.pool.log_slow_allocate_after_millis", 5000);
        // Example: with the default threshold of 5000 ms, a wait of 7250 ms warns only if the
        // database was up and the pool was at or above its minimum size when the call began.
        if (!slowAlloc || databaseDown || belowMinSessions) {
            // either we got the session fast enough (slowAlloc == false),
            // the allocate failed due to database down (databaseDown == true),
            // or an additional session is being started (belowMinSessions ==
            // true)
            return;
        }

        // Example: 7250 ms becomes "7.250 secs".
        String waitClause = String.format("%.3f secs", waitMillis / 1000.0);
        String avgWaitClause = String.format("%.3f secs",
                metrics.getAvgAllocTimeMillis() / 1000.0);

        int numAdminSessions = 0;
        // Counts busy sessions held under the configured database admin's user name, so the
        // warning shows how much of the pool admin work holds.
        for (UserInfo busyUser : busySessionIdsToUsers.values()) {
            if (ServiceLocator.getLocalAdminService().getDatabaseAdmin()
                    .equals(busyUser.getUser())) {
                numAdminSessions++;
            }
        }

        String NL = PTUtility.Line_Separator;
        String message = "Slow to get a session. Your session pool may be too small: "
                + NL
                + "  User ID:            "
                + user.getUser()
                + NL
                + "  Database:           "
                + user.getDatabase()
                + NL
                + "  Waited for:         "
                + waitClause
                + NL
                + "  Avg. wait time:     "
                + avgWaitClause
                + NL
                + "  No. waiting users:  "
                + metrics.getActiveAllocCount()
                + NL
                + "  No. busy sessions:  "
                + busySessionIdsToUsers.size()
                + " of "
                + sessions.size()
                + NL
                + "  No. admin sessions: "
                + numAdminSessions;

        log.warn(message);
    }

    /**
     * assumes 'sessionLock' gets obtained
     * 
     * @return an assigned session. If no free session, then return null.
     */
    private CmSession allocateSessionOnce(UserInfo user) throws CcmApiException {
        // Only a caller whose role is "Admin", facing an empty pool, starts a session here, and
        // synchronously while holding sessionLock. Other callers facing an empty pool get null and
        // wake the balancer.
        if (0 == sessions.size() && "Admin".equals(user.getRole())) {
            log.debug("Adding an admin session to empty pool for '"
                    + user.getDatabase() + "'");

            // disabledCheckOnly is false, so the full "database down" check for the role applies.
            // A newly started session has a fresh ID, so markAsBusy succeeds.
            CmSession session = Add2SessionPool(user.getRole(), false);
            markAsBusy(session, user);
            return session;
        }

        // A copy is needed because removeSession below changes the map during the loop.
        CmSession[] sessionsArray = sessions.values().toArray(
                new CmSession[sessions.size()]);
        // Example: with 3 sessions and a start index of 1, the loop visits indexes 1, 2 and 0. The
        // same user name always gets the same start index for a given pool size, which spreads
        // different users across sessions.
        int minValue = getPreferredSessionIndex(user, sessionsArray);
        for (int i = 0; i < sessionsArray.length; i++) {
            CmSession session = sessionsArray[(minValue + i)
                    % sessionsArray.length];

            if (null == session) {
                continue;
            }
            if (!session.isStillActive()) {
                log.info("Removing inactive session "
                        + session.getSessionId() + ".");
                removeSession(session);
                continue;
            }
            // The session under reinitializeDatabase is left alone even though it is in the map.
            if (session.getSessionId().equals(initBusySessionId)) {
                continue;
            }
            if (markAsBusy(session, user)) {
                return session;
            }
        }

        log.debug("No sessions currently available for "
                + user.getUser()
                + " on '"
                + user.getDatabase() + "'.");

        // The balancer may start more sessions, and a new one notifies the waiting
        // allocateSession.
        wakeSessionBalancer();

        return null;
    }

    /**
     * <p>
     * Returns an array index indicating the preferred session, derived from
     * the hash code of the user's name.
     * </p>
     * <p>
     * If <code>sessions</code> is a zero-length array, -1 is returned.
     * </p>
     */
    private static int getPreferredSessionIndex(UserInfo user,
            CmSession[] sessions) {
        // -1 is returned only for an empty array, and then the caller's loop does not run, so it
        // is never used as an index.
        if (sessions.length == 0) {
            return -1;
        }
        // Masking off the sign bit keeps the value non-negative even for negative hash codes.
        // Example: a hash of -5 masks to 2147483643, and 2147483643 % 4 = 3.
        return (user.getUser().hashCode() & Integer.MAX_VALUE)
                % sessions.length;
    }

    private static final void wakeSessionBalancer() {
        // When the session table has no balancer, nothing happens.
        SessionBalancer sessionBalancer = PTUtility.getSessionTable()
                .getSessionBalancer();
        if (sessionBalancer != null) {
            sessionBalancer.wakeUp();
        }
    }

    @Override
    public boolean hasBusySessions() {
        synchronized (sessionLock) {
            return !busySessionIdsToUsers.isEmpty();
        }
    }

    /**
     * 
     * @param disabledCheckOnly
     *            if true, only checks whether the database is disabled
     */
    private void checkDatabaseState(String systemRole,
            boolean disabledCheckOnly, String database)
            throws DatabaseDisabledException {
        // Single-user mode rejects every caller, whatever the flag. After that, the flag chooses
        // between the weaker "disabled" check and the role-specific "down" check.
        if (DatabaseChangeListener.IsDatabaseInSingleUserMode(database)) {
            throw new DatabaseDisabledException(PTUtility.getSystemData()
                    .getResourceString("databaseXIsInSingleUserMode", database));
        }

        if (disabledCheckOnly) {
            if (ccmApi.isDatabaseDisabled(database)) {
                throw new DatabaseDisabledException(PTUtility.getSystemData()
                        .getResourceString("databaseDownForMaintenance"));
            }
        } else {
            if (ccmApi.isDatabaseDown(database, systemRole)) {
                throw new DatabaseDisabledException(PTUtility.getSystemData()
                        .getResourceString("databaseDownForMaintenance"));
            }
        }
    }

    private CcmHost getNextHost() throws CcmApiException {
        CcmHost host = hosts.getNextHost();
        if (host == null) {
            throw new CcmApiException(
                    "Could not start a new session; session capacity reached",
                    CcmApiException.SESSION_CAPACITY_REACHED,
                    log.isDebugEnabled());
        }

        return host;
    }

    /**
     * adminExistsInDatabase becomes true once the admin's roles are ensured, and is read and
     * written under sessionLock in setupNewSession. crProcessDirty means a CR process set by
     * installCrProcess has not yet been accepted by any session.
     */
    private boolean adminExistsInDatabase = false;
    private boolean crProcessDirty;

    @Override
    public CmSession Add2SessionPool(String role, boolean disabledCheckOnly)
            throws CcmApiException, SessionException {
        // Fails before using a host when the database is disabled, down or in single-user mode.
        checkDatabaseState(role, disabledCheckOnly, database);

        CmSession session;
        try {
            // startNewSessionForHost counts the session against the host and undoes that count
            // itself if it fails.
            session = startNewSessionForHost(getNextHost());
        } catch (SessionException e) {
            throw new SessionException(PTUtility.getStringProvider()
                    .getResourceString("noStartSessionXDueToX", database,
                            e.getMessage()), e);
        } catch (DatabaseProtectedException e) {
            // A protected database shuts the whole pool down before the exception is rethrown.
            shutdown();
            throw e;
        }

        // Setup failures kill the session before the exception is rethrown. It was never put in
        // the map, yet removeSession still lowers the host's count, and on an empty pool it
        // reports offline.
        try {
            setupNewSession(session);
        } catch (CcmApiException e) {
            if (e.getReturnCode() == CcmApiException.DATABASE_NO_START) {
                lastStartupError = e.getMessage();
            }

            killSession(session);
            throw e;
        } catch (RuntimeException e) {
            killSession(session);
            throw e;
        }

        // The session becomes visible to allocators only after setup has finished. notify wakes
        // one allocateSession caller waiting for a session.
        synchronized (sessionLock) {
            sessions.put(session.getSessionId(), session);
            sessionLock.notify();

            // A size of 1 right after the put means the pool just went from empty to one session,
            // so this block runs once per such change.
            if (sessions.size() == 1) {
                // we just went from zero to one session
                new CcmApi().setDatabaseXMLProcess(database);
                notifyDatabaseOnline();
            }
        }

        return session;
    }

    /**
     * With an empty DCM id, the database is marked down with DB_DCM_NOT_INITIALIZED and a
     * CcmApiException is thrown. Otherwise the database's central/remote info is read and checked
     * by the helper for this server's type; a server of neither type checks nothing. An
     * IOException while reading is only logged, so the session setup goes on.
     */
    private void stampClusterInfo(final CmSession session, ChangeApi sessionAPI)
            throws CcmApiException {
        try {
            String dcmId = DbUtils.GetDCM_dbid(session);
            if (dcmId.equals("")) {
                // On a central server the error names the central server; on a remote server it
                // names this remote server.
                String dbName = session.getDatabase();
                String centralServerName = "";

                if (ServiceLocator.getServerTypeService().isCentralServer()) {
                    centralServerName = getCentralServerName();
                } else {
                    centralServerName = RemoteServerConfiguration.getInstance()
                            .getServerName();
                }

                ServerError dbError = new DatabaseError(PTUtility
                        .getSystemData().getDatabaseAlias(dbName),
                        ErrorConstants.ErrorCode.DB_DCM_NOT_INITIALIZED,
                        new String[] { dbName }, dbName, centralServerName);
                sessionAPI.setDatabaseDown(dbError, dbName, true);
                throw new CcmApiException(dbError.getErrorMessage(),
                        CcmApiException.DATABASE_ERROR);
            }
            CentralRemoteDatabaseInfo info = sessionAPI
                    .getCentralRemoteDatabaseInfo(session);
            if (ServiceLocator.getServerTypeService().isCentralServer()) {
                stampClusterInfoForCentralServer(session, sessionAPI, info);
            } else if (ServiceLocator.getServerTypeService().isRemoteServer()) {
                stampClusterInfoForRemoteServer(session, sessionAPI, info);
            }
        } catch (IOException e) {
            log.error("Failed to get cluster information from database: "
                    + session.getDatabase(), e);
        }
    }

    /**
     * Chooses in order: the central server name from cluster info; otherwise, when no central CR
     * database is configured, this server's name and port joined by a colon; otherwise the alias
     * of the configured central CR database.
     */
    private String getCentralServerName() {
        String centralServerName = "";
        if (PTUtility.getSystemData().getClusterInfo() != null) {
            centralServerName = PTUtility.getSystemData().getClusterInfo()
                    .getCentralServerName();
        } else {
            String centralDB = PTUtility.getSystemData()
                    .getCentralCrDatabase();
            if (centralDB == null || centralDB.equals("")) {
                centralServerName = PTUtility.getServerName()
                        + ":"
                        + PTUtility.getServerPort();
            } else {
                centralServerName = PTUtility.getSystemData()
                        .getCcmDatabase(centralDB).getAlias();
            }
        }
        return centralServerName;
    }

    /**
     * Compares the cluster info this server holds with what the database records: its guid, its
     * central flag and its server name. Every rejection first marks the database down through
     * setDatabaseDown, then throws CcmApiException. An IOException becomes a CcmApiException with
     * the "failedToStampClusterInfo" message.
     */
    private void stampClusterInfoForCentralServer(final CmSession session,
            ChangeApi sessionAPI, CentralRemoteDatabaseInfo info)
            throws CcmApiException {
        try {
            String centralDBName = PTUtility.getSystemData()
                    .getCentralCrDatabase();
            ClusterInfo centralClusterInfo = PTUtility.getSystemData()
                    .getClusterInfo();
            String remoteGuid = info.cluster_guid.getValue();
            boolean isCentral = info.is_central_cr_database.getValue();
            String remoteServerName = info.server_name.getValue();

            final String dbName = session.getDatabase();

            String centralServerName = getCentralServerName();

            // Taken when this server has cluster info and this database is the configured central
            // CR database, but the database's own flag says it is not central.
            if ((centralClusterInfo != null)
                    && (centralDBName.equals(dbName))
                    && !isCentral
                    | !centralDBName.equals(dbName)) {
                if (!isCentral) {
                    log.error("'"
                            + database
                            + "' has attribute is_central_cr_database set to FALSE.");
                } else if (!centralDBName.equals(dbName)) {
                    log.error("'" + database
                            + "' does not match expected central CR database '"
                            + centralDBName + "'.");
                }

                ServerError dbError = new DatabaseError(PTUtility
                        .getSystemData().getDatabaseAlias(dbName),
                        ErrorConstants.ErrorCode.DB_INVALID_CENTRAL, new String[] { dbName },
                        dbName, centralClusterInfo.getCentralServerName());

                sessionAPI.setDatabaseDown(dbError, dbName, true);
                throw new CcmApiException(dbError.getErrorMessage(),
                        CcmApiException.DATABASE_ERROR);
            } else if (centralClusterInfo == null) {
                // A database with no guid gets a new random UUID. The guid is stamped locally and
                // written back to the database with this server as central.
                if ("".equals(remoteGuid)) {
                    String clusterGuid = UUID.randomUUID().toString();
                    ServerUtils
                            .stampClusterInfo(new ClusterInfo(clusterGuid,
                                    centralServerName));
                    sessionAPI.setCentralRemoteDatabaseInfo(session, clusterGuid, centralServerName, true);
                } else if (isCentral) {
                    ServerUtils.stampClusterInfo(new ClusterInfo(remoteGuid,
                            remoteServerName));
                } else {
                    ServerError dbError = new DatabaseError(PTUtility
                            .getSystemData().getDatabaseAlias(dbName),
                            ErrorConstants.ErrorCode.DB_INVALID_CENTRAL,
                            new String[] { dbName }, dbName, centralServerName);

                    sessionAPI.setDatabaseDown(dbError, dbName, true);
                    throw new CcmApiException(dbError.getErrorMessage(),
                            CcmApiException.DATABASE_ERROR);
                }
            } else if (!isCentral) {
                if (!"".equals(remoteGuid)) {
                    if (!centralClusterInfo.getClusterGuid().equals(remoteGuid)) {
                        String[] args = {
                                dbName,
                                remoteServerName,
                                centralClusterInfo.getCentralServerName() };
                        ServerError dbError = new DatabaseError(PTUtility
                                .getSystemData().getDatabaseAlias(dbName),
                                ErrorConstants.ErrorCode.DB_CLUSTER_GUID_MISMATCH, args, dbName,
                                centralServerName);
                        sessionAPI.setDatabaseDown(dbError, dbName, true);
                        throw new CcmApiException(dbError.getErrorMessage(),
                                CcmApiException.DATABASE_ERROR);
                    }
                    // The guid matches, but the database records another central server name, so
                    // the cluster's name is written back to the database.
                    if (!centralClusterInfo.getCentralServerName().equals(
                            remoteServerName)) {
                        sessionAPI.setCentralRemoteDatabaseInfo(session, remoteGuid, centralClusterInfo
                                        .getCentralServerName(), false);
                    }
                } else {
                    // A database with no guid is stamped with the cluster's guid and this server
                    // as central, with the central flag false.
                    sessionAPI.setCentralRemoteDatabaseInfo(session, centralClusterInfo
                            .getClusterGuid(), centralServerName, false);
                }
            } else {
                // Cluster info exists and the database claims to be central. It must be the
                // configured central CR database and carry the cluster's guid; if its server name
                // differs, the local record is updated from the database instead.
                if (!dbName.equals(centralDBName)) {
                    ServerError dbError = new DatabaseError(PTUtility
                            .getSystemData().getDatabaseAlias(dbName),
                            ErrorConstants.ErrorCode.DB_DUPLICATE_CENTRAL,
                            new String[] { dbName }, dbName, centralServerName);
                    sessionAPI.setDatabaseDown(dbError, dbName, true);
                    throw new CcmApiException(dbError.getErrorMessage(),
                            CcmApiException.DATABASE_ERROR);
                }
                if (!centralClusterInfo.getClusterGuid().equals(remoteGuid)) {
                    String[] args = {
                            dbName,
                            remoteServerName,
                            centralClusterInfo.getCentralServerName() };
                    ServerError dbError = new DatabaseError(PTUtility
                            .getSystemData().getDatabaseAlias(dbName),
                            ErrorConstants.ErrorCode.DB_CLUSTER_GUID_MISMATCH, args, dbName,
                            centralServerName);
                    sessionAPI.setDatabaseDown(dbError, dbName, true);
                    throw new CcmApiException(dbError.getErrorMessage(),
                            CcmApiException.DATABASE_ERROR);
                }
                if (!centralClusterInfo.getCentralServerName().equals(
                        remoteServerName)) {
                    ServerUtils.updateCentralServerNameInCentralServer(remoteServerName, false);
                }
            }
        } catch (IOException e) {
            log.error("Failed to stamp cluster info on central server: "
                    + e.getMessage());
            throw new CcmApiException(PTUtility.getSystemData()
                    .getResourceString("failedToStampClusterInfo"));
        }

    }

    /**
     * Always logs the central-flag notice first. Then: with no local cluster info, this server
     * takes the database's guid and name if it has a guid. With local info and a database with no
     * guid, the local values are written to it. A different guid marks the database down and
     * throws. The same guid under another server name gets the local name written back.
     */
    private void stampClusterInfoForRemoteServer(final CmSession session,
            ChangeApi sessionAPI, CentralRemoteDatabaseInfo info)
            throws CcmApiException {
        try {
            ClusterInfo clusterInfo = PTUtility.getSystemData()
                    .getClusterInfo();
            String remoteGuid = info.cluster_guid.getValue();
            String remoteServerName = info.server_name.getValue();
            final String dbName = session.getDatabase();

            warnCentralDbForNonCentralServer(session, sessionAPI);

            if (clusterInfo == null) {
                if (!"".equals(remoteGuid)) {
                    ServerUtils.stampClusterInfo(new ClusterInfo(remoteGuid,
                            remoteServerName));
                }
            } else if ("".equals(remoteGuid)) {
                sessionAPI.setCentralRemoteDatabaseInfo(session, clusterInfo
                        .getClusterGuid(), clusterInfo
                        .getCentralServerName(), false);
            } else if (!clusterInfo.getClusterGuid().equals(remoteGuid)) {
                String[] args = { dbName, remoteServerName,
                        clusterInfo.getCentralServerName() };
                ServerError dbError = new DatabaseError(PTUtility
                        .getSystemData().getDatabaseAlias(dbName),
                        ErrorConstants.ErrorCode.DB_CLUSTER_GUID_MISMATCH, args, dbName,
                        RemoteServerConfiguration.getInstance().getServerName());
                sessionAPI.setDatabaseDown(dbError, dbName, true);
                throw new CcmApiException(dbError.getErrorMessage(),
                        CcmApiException.DATABASE_ERROR);
            } else if (!clusterInfo.getCentralServerName().equals(
                    remoteServerName)) {
                sessionAPI.setCentralRemoteDatabaseInfo(session, remoteGuid, clusterInfo
                        .getCentralServerName(), false);
            }
        } catch (IOException e) {
            log.error("Failed to stamp cluster info on remote server: "
                    + e.getMessage());
            throw new CcmApiException(PTUtility.getSystemData()
                    .getResourceString("failedToStampClusterInfo"));
        }
    }

    /**
     * The order matters. The backend is initialized, then, under sessionLock, cluster info is
     * checked and admin roles ensured, then the session user is published, listboxes loaded and
     * the integration status written. A failed initialization is only logged. Exceptions from
     * stamping or admin setup reach Add2SessionPool, which kills the session.
     */
    private void setupNewSession(CmSession session) throws CcmApiException {
        PTError error = new PTError();
        ChangeApi sessionAPI = new ChangeApi(error);

        if (!sessionAPI.ccmInitializeSession(session)) {
            log
                    .info("Verify that the Rational Synergy installation has been updated "
                            + "by the Rational Change installer");
        }
        synchronized (sessionLock) {
            // The new session is not in the map yet, so "empty" means no other session exists in
            // this pool.
            boolean isFirstSession = sessions.isEmpty();
            if (isFirstSession) {
                if (ServiceLocator.getServerTypeService().isCentralServer()
                || ServiceLocator.getServerTypeService().isRemoteServer()) {
                    stampClusterInfo(session, sessionAPI);
                } else {
                    warnCentralDbForNonCentralServer(session, sessionAPI);
                }
            } else {
                // On a central server, later sessions on the central CR database are checked
                // again; other databases are checked only on their first session.
                if (ServiceLocator.getServerTypeService().isCentralServer()) {
                    if (session.getDatabase().equals(
                            PTUtility.getSystemData().getCentralCrDatabase())) {
                        stampClusterInfo(session, sessionAPI);
                    }
                }
            }

            // Runs for the first session each time the pool is empty, and for every new session
            // until one run has completed.
            if (isFirstSession || !adminExistsInDatabase) {
                addAdminUserToDatabase(session);
                // Set only after addAdminUserToDatabase returns. If it throws, the flag stays
                // false and the next session tries again.
                adminExistsInDatabase = true;
            }
        }
        
        try {
            CmSessionUser.publishSessionUser(session);
        } catch (Exception e) {
            // ignore
        }

        loadDatabaseListboxes(session, error);

        setCmIntegerationStatus(session);
    }

    private void setCmIntegerationStatus(CmSession session) {
        // A CcmApiException from writing the status is logged at debug level only and does not
        // fail setup.
        CmIntegration.Status status = CmIntegration.instance().status();
        try {
            PTError error = new PTError();
            ChangeApi sessionApi = new ChangeApi(error);
            sessionApi.setPtAppInfo(session, status.isEnabled(), status.getUrl(), status.getRole());
        } catch (CcmApiException e) {
            log.debug("Error updating CM integration status on '" + session.getDatabase() + "'.");
        }
    }

    /**
     * Adds "ccm_admin" and, when a CR process is installed, its admin role to the database admin's
     * current roles. It saves only when something was added. Then it reloads the new session and
     * reinitializes every pooled session so they pick up the new roles. When called from
     * setupNewSession, the calling thread still holds sessionLock, and reinitializeDatabase
     * re-enters it.
     */
    private void addAdminUserToDatabase(CmSession newSession)
            throws CcmApiException {
        boolean updateUser = false;

        CmRoleAssignments roleAssignments = CmRoleAssignments
                .forSession(newSession);
        Collection<String> rolesForAdmin = roleAssignments.getCMRolesForUser(
                ServiceLocator.getLocalAdminService().getDatabaseAdmin(),
                database);
        // Additions go to this copy, not to the collection that getCMRolesForUser returned.
        List<String> newRoles = new ArrayList<String>(rolesForAdmin);

        if (!newRoles.contains("ccm_admin")) {
            newRoles.add("ccm_admin");
            updateUser = true;
        }

        String crProcessRole = null;
        if (PackageInstaller.isCRProcessInstalled()) {	
            crProcessRole = PTUtility.getCRProcessSecurity()
                    .getProcessAdminRole();

            if (!newRoles.contains(crProcessRole)) {
                newRoles.add(crProcessRole);
                updateUser = true;
            }
        }

        if (updateUser) {
            String user = ServiceLocator.getLocalAdminService()
                    .getDatabaseAdmin();

            roleAssignments.setCMRolesForUser(user, database, newRoles);

            // The message ends either "with the 'ccm_admin' role." or "with the 'ccm_admin' role
            // and '<process role>' role.", depending on whether a process role was found.
            StringBuffer message = new StringBuffer("Adding admin user '")
                    .append(user).append("' to database: '").append(database)
                    .append("' with the '").append("ccm_admin");

            if (crProcessRole != null) {
                message.append("' role and '").append(crProcessRole);
            }
            message.append("' role.");

            log.info(message.toString());

            roleAssignments.sessionSave(newSession);

            PTError reloadError = new PTError();
            // Reloads the new session first; it is not in the map yet, so reinitializeDatabase,
            // which works on the mapped sessions, would not reach it.
            reinitializeSession(newSession, new ChangeApi(reloadError),
                    reloadError);
            reinitializeDatabase();
        }
    }

    /**
     * Runs only for the first session to get here in the life of the pool. It records the DCM id
     * and delimiter, then loads each database-backed listbox, and only logs fatal errors.
     */
    private void loadDatabaseListboxes(CmSession session, PTError error) {
        synchronized (listboxLock) {
            if (listboxesInited == false) {
                if (!PackageInstaller.isCRProcessInstalled()) {
                    log.info("A CR process is not installed");
                }

                log.info("Initializing database variables for '" + database
                        + "'");

                dcmId = DbUtils.GetDCM_dbid(session);
                dcmDelimiter = DbUtils.GetDCMDelimiter(session);

                for (String listboxName : PTUtility.getSystemData()
                        .GetPTDataStruct().getFromDatabaseListboxNames()) {
                    DbUtils.LoadDBListbox(listboxName, session, error);
                    if (error.isFatalError()) {
                        log.info("SystemData: initWithToken: LoadDBListbox: "
                                + error.getMessage());
                    }
                }
                // Set even if some listboxes failed to load, so later sessions do not retry the
                // load.
                listboxesInited = true;
            }
        }
    }

    /**
     * Copies the sessions and replaces those older than the maximum session age, in the same
     * milliseconds as System.currentTimeMillis. It stops early when the transaction server is down
     * or after max replacements. Example: with max 2 and four expired sessions, it goes on until
     * two replacements succeed; failed replacements do not count. With max 0, nothing is replaced.
     */
    @Override
    public void replaceSomeExpiredSessions(int max) {
        long now = System.currentTimeMillis();

        Collection<CmSession> sessions2scan;
        synchronized (sessionLock) {
            // copy to avoid a ConcurrentModificationException
            sessions2scan = new ArrayList<CmSession>(sessions.values());
        }

        int replaced = 0;
        for (Iterator<CmSession> i = sessions2scan.iterator(); i.hasNext();) {
            if (PTUtility.getSessionTable().getTransactionServerDown()) {
                break;
            }

            if (replaced >= max) {
                break;
            }

            CmSession session = i.next();
            if ((now - session.getCreationTime()) > PTUtility.getSystemData()
                    .GetMaxSessionAge()) {
                log.info("Dropping an expired session:");
                log.info(session.toString());
                if (replaceSession(session)) {
                    replaced++;
                }
            }
        }
    }

    @Override
    public boolean dropWorstSession() {
        /*
         * look for an unblocked session to drop
         */
        List<CmSession> candidates = new ArrayList<CmSession>();

        // The whole choose-and-stop runs under the lock, so a candidate cannot become busy before
        // stopSession, and stopSession finds it idle without waiting.
        synchronized (sessionLock) {
            /*
             * We only want to consider sessions that aren't busy.
             */
            for (CmSession session : sessions.values()) {
                if (!busySessionIdsToUsers.containsKey(session.getSessionId())) {
                    candidates.add(session);
                }
            }

            if (candidates.isEmpty()) {
                log.info("Could not drop a session; all sessions busy");
                return false;
            }

            // sessions are comparable; the greatest one is dropped
            Collections.sort(candidates, Collections.reverseOrder());
            for (Iterator<CmSession> i = candidates.iterator(); i.hasNext();) {
                CmSession session = i.next();
                try {
                    log.info("Session is being dropped: ");
                    log.info(session.toString());
                    stopSession(session);
                    return true;
                } catch (BusySessionException e) {
                    // Only non-busy sessions were chosen and the lock was never released, so a
                    // busy one here is treated as an internal error.
                    throw new RuntimeException(
                            "internal error: attempted to drop busy session", e);
                }
            }
        }

        return false;
    }

    @Override
    public void dropSessionsForHost(final String hostname) {
        log.info("Sessions are being dropped on host '" + hostname + "'");

        Collection<CmSession> sessions2iterate;
        synchronized (sessionLock) {
            // copy to avoid a ConcurrentModificationException
            sessions2iterate = new ArrayList<CmSession>(sessions.values());
        }

        // Works on a copy outside the lock, comparing host names for exact equality. A busy
        // session gets stopSession's 10-second grace and is then killed. Any failure on one
        // session is logged and the loop goes on.
        for (Iterator<CmSession> i = sessions2iterate.iterator(); i.hasNext();) {
            try {

                CmSession session = i.next();
                if (session == null) {
                    continue;
                }

                if (session.getHost().getHostname().equals(hostname)) {
                    try {
                        log.info("Session is being dropped:");
                        log.info(session.toString());
                        stopSession(session);
                    } catch (BusySessionException e) {
                        log.info("Failed to drop session on " + hostname + ": "
                                + e.getMessage());
                        log.info("Session is being killed: "
                                + session.getSessionId());
                        killSession(session);
                    }
                }
            } catch (Exception e) {
                log.error("dropSessions(" + hostname
                        + "): Unknown Failure while Dropping Session: ", e);
            }
        }
    }

    @Override
    public void dropSessions() {
        log.info("Sessions are being dropped for database '" + database + "'");

        // Holds the lock for the whole loop, as shutdown does, but sends no explicit offline
        // notice; removeSession sends one when the last session goes. Each busy session costs 10
        // seconds before it is killed.
        synchronized (sessionLock) {
            // copy to avoid a ConcurrentModificationException
            for (CmSession session : new ArrayList<CmSession>(sessions.values())) {
                try {
                    log.info("Session is being dropped: ");
                    log.info(session.toString());
                    stopSession(session);
                } catch (BusySessionException e) {
                    log.info("Killing busy session '" + session.getSessionId()
                            + "'");
                    killSession(session);
                }
            }
            // Clears both maps, in case any entry was left after the loop.
            sessions.clear();
            clearBusySessions();
        }
    }

    @Override
    public int size() {
        synchronized (sessionLock) {
            return sessions.size();
        }
    }

    @Override
    public String sessionDescriptions() {
        Collection<CmSession> sessions2iterate;
        synchronized (sessionLock) {
            sessions2iterate = new ArrayList<CmSession>(sessions.values());
        }

        // Appends each session's toString with no separator added between them. An empty pool
        // gives one indented "noDBSessions" resource line.
        Iterator<CmSession> session2description = sessions2iterate.iterator();
        StringBuilder description = new StringBuilder();
        if (session2description.hasNext()) {
            for (; session2description.hasNext();) {
                CmSession session = session2description.next();

                if (session == null) {
                    continue;
                }

                description.append(session.toString());
            }
        } else {
            description.append("    "
                    + PTUtility.getSystemData().getResourceString(
                            "noDBSessions", this.GetDatabase())
                    + PTUtility.Line_Separator);
        }

        return description.toString();
    }

    /**
     * The host's session count goes up before the backend starts. The success flag makes every
     * failure path lower it again and kill the half-started session. A CmIoException becomes a
     * CcmApiException with a readable message. Other exceptions are logged as component errors,
     * except a CcmApiException with DATABASE_NO_START, and are rethrown as CcmApiException. Every
     * failure records lastStartupError.
     */
    private CmSession startNewSessionForHost(CcmHost host)
            throws CcmApiException, PortResolutionException {
        host.incrementSessions();

        boolean success = false;

        CmSession session = new CmSession(database, tx);
        try {
            log.info("Trying to start a session on '" + host.getHostname()
                    + "' against database '" + database + "'...");

            char[] password = tx.getSessionPassword();
            try {
                session.startBackend(tx.getSessionUsername(), password, host,
                        tx.allowSessionTimeouts(), tx.getSessionTimeoutMs());
            } finally {
                // The password array from tx is overwritten with '0' characters whether or not the
                // backend started.
                Arrays.fill(password, '0');
            }

            log.info("Session " + session.getSessionId() + " started successfully");

            // Only after an earlier failure: the recorded error is cleared, and the database's
            // component error is removed only when its code is the "unable to start sessions on
            // host" code.
            if (lastStartupError != null) {
                lastStartupError = null;

                ServerError dbError = ErrorUtils.getDatabaseError(database);
                if (dbError != null
                        && ErrorConstants.ErrorCode.DB_UNABLE_TO_START_SESSIONS_ON_HOST
                                .toString()
                                .equals(dbError.getErrorCode()))
                    ErrorUtils.removeComponentError(dbError);
            }

            // Inside the try, so a pending CR process goes to the new session before it is
            // returned.
            installCrProcessIfDirty(session);
            success = true;
            return session;

        } catch (CmIoException e) {
            // A connection reset gets its own resource message; any other I/O failure is wrapped
            // in "unableToStartSessionX" with the original message.
            String errMsg = e.getMessage().contains("Connection reset by peer") ? 
                    PTUtility
                    .getSystemData().getResourceString("connectionResetByPeer")
                    : PTUtility
                            .getSystemData().getResourceString(
                                    "unableToStartSessionX", e.getMessage());

            lastStartupError = errMsg;

            ErrorUtils.logComponentError(new DatabaseError(PTUtility
                    .getSystemData().getCcmDatabase(database).getAlias(),
                    ErrorConstants.ErrorCode.DB_UNABLE_TO_START_SESSIONS_ON_HOST,
                    new String[] { lastStartupError }, database, ServerUtils
                            .getServerName()));

            throw new CcmApiException(errMsg, e);

        } catch (Exception e) {
            lastStartupError = e.getMessage();

            // Logs a component error for every failure except a CcmApiException with
            // DATABASE_NO_START.
            if (!(e instanceof CcmApiException)
                    || (e instanceof CcmApiException && ((CcmApiException) e)
                            .getReturnCode() != CcmApiException.DATABASE_NO_START)) {
                ErrorUtils.logComponentError(new DatabaseError(PTUtility
                        .getSystemData().getCcmDatabase(database).getAlias(),
                        ErrorConstants.ErrorCode.DB_UNABLE_TO_START_SESSIONS_ON_HOST,
                        new String[] { lastStartupError }, database,
                        ServerUtils.getServerName()));
            }
            if (e instanceof CcmApiException) {
                throw (CcmApiException) e;
            }
            throw new CcmApiException(
                    "Could not start Rational Synergy session. "
                            + e.getMessage(), e);
        } finally {
            if (success == false) {
                host.decrementSessions();
                session.kill();
            }
        }
    }

    /**
     * Sets the package installer's loaded process XML on the session if the
     * CR process is dirty.
     */
    private void installCrProcessIfDirty(CmSession session) {
        // Called for every backend that starts. Nothing happens unless a process is pending and
        // the package installer has loaded process XML. When the session accepts the process, the
        // sessions already in the map (not the new one, which is not yet there) are reinitialized
        // with option 1 and the flag is cleared. Otherwise the flag stays set and the next new
        // session tries again. reinitializeSessions re-enters sessionLock.
        synchronized (sessionLock) {
            if (!crProcessDirty) {
                return;
            }
            String processXml = PackageInstaller.readProcessXmlIfLoaded();
            if (processXml == null) {
                return;
            }

            log.info("Setting updated CR process on '" + database + "'...");
            String resultString = new ChangeApi(new PTError())
                    .ccmSetCRProcess(session, processXml);
            if (resultString != null) {
                reinitializeSessions(1);
                crProcessDirty = false;
            }
            log.info("Done setting updated CR process on '" + database + "'");
        }
    }

    /**
     * Installs a CR process on the connected sessions of this pool.
     * 
     * <p>
     * If it doesn't have any connected sessions, then the CR process defined
     * by the package installer is installed on the next session started.
     * </p>
     */
    @Override
    public void installCrProcess(String processXml) {
        // A null process is ignored and leaves crProcessDirty as it was.
        if (processXml == null) {
            return;
        }

        synchronized (sessionLock) {
            // Set before anything is tried, so even with no sessions the next session that starts
            // picks the process up through installCrProcessIfDirty.
            crProcessDirty = true;
            if (sessions.size() == 0) {
                // no sessions, so we'll install the process when
                // the first one starts
                return;
            }

            // install the process on one session, and just reinitialize all
            // other sessions
            boolean oneSessionInstalledProcess = false;

            log.info("Setting updated CR process on '" + database + "'...");
            // Sessions are tried in turn until one accepts the process; later sessions are only
            // reinitialized. Example: for A, B and C, if A fails and B accepts, C is reinitialized
            // and A is left as it was. If none accepts, the flag stays set.
            for (CmSession session : new ArrayList<CmSession>(sessions.values())) {
                if (oneSessionInstalledProcess == false) {
                    String resultString = new ChangeApi(new PTError())
                            .ccmSetCRProcess(session, processXml);
                    if (resultString != null) {
                        oneSessionInstalledProcess = true;
                    }
                } else {
                    reinitSessionData(session, 1);
                }
            }
            crProcessDirty = !oneSessionInstalledProcess;
            log.info("Done setting updated CR process on '" + database + "'");
        }
    }

    private boolean sessionIsBusy(CmSession session, long time, TimeUnit unit) {
        // Returns false at once for an idle session. Otherwise it waits on sessionLock, which
        // freeSession notifies, until the session is freed or the time runs out.
        long deadline = System.nanoTime() + unit.toNanos(time);
        // Example: 10 seconds gives a deadline 10,000,000,000 ns ahead. timedWait needs the
        // sessionLock monitor, so callers must hold it, or the language throws
        // IllegalMonitorStateException.
        long remaining;
        // The check is repeated after each wake-up, because notify may have been for another
        // session or the wake-up may be spurious.
        while (busySessionIdsToUsers.containsKey(session.getSessionId())
                && (remaining = deadline - System.nanoTime()) > 0) {
            try {
                TimeUnit.NANOSECONDS.timedWait(sessionLock, remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return busySessionIdsToUsers.containsKey(session.getSessionId());
    }

    /**
     * Reads the busy map without waiting, so callers take sessionLock first.
     */
    private boolean sessionIsBusy(CmSession session) {
        return busySessionIdsToUsers.containsKey(session.getSessionId());
    }

    @Override
    public void stopSession(final CmSession session) throws BusySessionException {
        synchronized (sessionLock) {
            // A session not in the map returns quietly, so stopping twice or stopping an
            // unpublished session does nothing.
            if (!sessions.containsKey(session.getSessionId())) {
                return;
            }

            // A busy session gets one 10-second grace period, during which sessionLock is
            // released so freeSession can run, before BusySessionException is thrown. An
            // interrupt during the wait ends it early and re-sets the flag.
            if (sessionIsBusy(session, 10, TimeUnit.SECONDS)) {
                if (log.isDebugEnabled()) {
                    log.info("Tried to stop busy session "
                            + session.getSessionId() + " on database '"
                            + session.getDatabase() + "'");
                }
                throw new BusySessionException(
                        "Tried to stop a busy session on database '"
                                + session.getDatabase() + "'");
            }

            // The lock may have been released while waiting, so the session may be gone or
            // replaced.
            if (sessions.get(session.getSessionId()) != session) {
                return;
            }

            // The session leaves both maps under the lock; its backend is stopped afterwards,
            // outside the lock, on the executor.
            removeSession(session);
        }
        log.info("Stopping session " + session.getSessionId());
        stopBackendAsync(session);
    }

    /**
     * Asynchronously stops the backend of a session.
     */
    private void stopBackendAsync(final CmSession session) {
        // The "has stopped" line is logged even if stopBackend throws; the exception is then left
        // to the executor.
        stopAndKillExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String sessionId = session.getSessionId();
                try {
                    session.stopBackend();
                } finally {
                    log.info("Session " + sessionId + " has stopped");
                }
            }
        });
    }

    /**
     * Starts a new session that reuses the ID and host of the given session.
     * 
     * @throws Exception
     */
    private CmSession startReplacementSession(CmSession session)
            throws Exception {
        // Keeps the old ID so the map key and any busy entry stay the same. It logs in with the
        // root user and the offload settings from system data, not with tx's session credentials,
        // and it does not change the host's session count.
        CmSession replacement = new CmSession(database, tx, session
                .getSessionId());
        SystemData sd = PTUtility.getSystemData();

        replacement.startBackend(sd.GetRootUser(), sd.GetRootPassword()
                .toCharArray(), session.getHost(), PTUtility.getSystemData()
                .GetStartOffload(), PTUtility.getSystemData().GetOffloadWait());

        // When initialization fails, the new backend is stopped in the background and
        // SessionException is thrown, so replaceSession keeps or kills the original.
        if (!new ChangeApi(new PTError()).ccmInitializeSession(replacement)) {
            log.info("Session could not be initialized");
            log
                    .info("Verify that the Rational Synergy installation has been updated "
                            + "by the Rational Change installer");
            stopBackendAsync(replacement);
            throw new SessionException("session initialization failed");
        }

        return replacement;
    }

    /**
     * The replacement is started outside the lock, since that can be slow. The swap happens under
     * the lock only if the original is still mapped and not busy. Returns true only when the swap
     * happened. In every other case the replacement is stopped or never started.
     */
    private boolean replaceSession(CmSession session) {
        CcmHost host = session.getHost();

        log
                .info("Replacing session on '" + host.getHostname() + "'"
                        + " against database '" + database + "'...");

        CmSession replacement;
        try {
            // If no replacement can be started, the original session is killed rather than kept,
            // unless a user holds it.
            replacement = startReplacementSession(session);
        } catch (Exception e) {
            log.info("Unable to restart session: " + e.getMessage());
            synchronized (sessionLock) {
                if (sessionIsBusy(session)) {
                    return false;
                }
                killSession(session);
            }
            return false;
        }

        synchronized (sessionLock) {
            // the session may have been removed or become busy meanwhile
            if (!sessions.containsKey(session.getSessionId())) {
                stopBackendAsync(replacement);
                return false;
            }
            if (sessionIsBusy(session)) {
                log.info("Session '" + session.getSessionId()
                        + "' was busy and couldn't be replaced. "
                        + "Will try again later");
                stopBackendAsync(replacement);
                return false;
            }

            // The value under the same key is replaced. The old backend is stopped without
            // removeSession, so the host count it held now counts for the replacement on the same
            // host.
            sessions.put(session.getSessionId(), replacement);
        }

        stopBackendAsync(session);

        log.info("Session successfully replaced");
        return true;
    }

    @Override
    public void clearBusySessions() {
        // Drops every busy mark without notifying anyone, so waiters notice only when their timed
        // wait ends.
        synchronized (sessionLock) {
            busySessionIdsToUsers.clear();
        }
    }

    @Override
    public void freeSession(CmSession session) {
        // notify wakes a single waiter, either an allocateSession call or a stopSession grace
        // wait. Freeing a session that is not in the map only removes its busy entry.
        synchronized (sessionLock) {
            busySessionIdsToUsers.remove(session.getSessionId());
            sessionLock.notify();
        }
        // Allow other threads to get new sessions
        Thread.yield();
    }

    @Override
    public void killSession(final CmSession session) {
        // Map removal and the host count change happen at once on the calling thread; only the
        // kill itself runs on the executor.
        removeSession(session);
        log.info("Killing session " + session.getSessionId());
        stopAndKillExecutor.execute(new Runnable() {
            @Override
            public void run() {
                session.kill();
            }
        });
    }

    @Override
    public void stopBusySession(final CmSession session) {
        /*
         * Wait for session to complete. If not, then kill the session.
         */
        removeSession(session);
        stopAndKillExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String sessionId = session.getSessionId();
                log.debug("Giving session " + sessionId
                        + " time to complete its operation");
                long waitSecs = ServiceLocator.appSettings()
                        .getAbsLong("session.pool.wait_before_cancel_secs", 60);

                if (session.waitToComplete(waitSecs, TimeUnit.SECONDS)) {
                    log.debug("Session " + sessionId
                            + " finished in time and won't be killed");
                    if (addSession(session)) {
                        return;
                    }
                }

                log.debug("Waited too long for session " + sessionId);
                log.info("Killing session " + sessionId);
                session.kill();
            }
        });
    }

    // returns false if session cannot be added
    private boolean addSession(CmSession session) {
        // The host count goes up first. A CcmApiException, for example at host capacity, leaves
        // the session out of the pool, and the caller then kills it.
        try {
            session.getHost().incrementSessions();
        } catch (CcmApiException e) {
            log.info(e.getMessage());
            return false;
        }

        synchronized (sessionLock) {
            sessions.put(session.getSessionId(), session);
            sessionLock.notify();
        }
        return true;
    }

    /**
     * Removes the busy mark too, so a removed session never stays allocated. On any call that
     * leaves the map empty it reports offline, even if the session was never in it. The host count
     * is lowered on every call, outside the lock.
     */
    private void removeSession(CmSession session) {
        String id = session.getSessionId();
        synchronized (sessionLock) {
            busySessionIdsToUsers.remove(id);
            sessions.remove(id);

            if (sessions.isEmpty()) {
                // just went from one to zero sessions
                notifyDatabaseOffline();
            }
        }
        session.getHost().decrementSessions();
    }

    @Override
    public void killTimedOutSessions() {
        // Both maps are copied under the lock, then each busy session's timeout time is compared
        // with now. A session kept busy past its timeout is killed, which also clears its busy
        // mark.
        long currentTime = System.currentTimeMillis();

        Map<String, UserInfo> busyIdsSnapshot;
        Map<String, CmSession> sessionsSnapshot;
        synchronized (sessionLock) {
            busyIdsSnapshot = Generic.hashMap(busySessionIdsToUsers);
            sessionsSnapshot = Generic.hashMap(sessions);
        }

        for (Map.Entry<String, UserInfo> id2User : busyIdsSnapshot.entrySet()) {
            String busySessionID = id2User.getKey();
            UserInfo user = id2User.getValue();

            CmSession busySession = sessionsSnapshot.get(busySessionID);
            if (currentTime > busySession.getTimeoutTimeMs()) {
                log.info("Command exceeded time limit: ");
                log.info(busySession.toString());
                log.info("User of this Session: ");
                log.info(PTUtility.Line_Separator + user.toString());

                killSession(busySession);
            }
        }
    }

    @Override
    public Map<String, UserInfo> getBusySessionIdsToUsers() {
        synchronized (sessionLock) {
            // Returns copies, so callers can iterate without the lock and cannot change the pool's
            // state.
            return Generic.hashMap(busySessionIdsToUsers);
        }
    }

    @Override
    public Map<String, CmSession> getSessions() {
        synchronized (sessionLock) {
            return new HashMap<String, CmSession>(sessions);
        }
    }

    /**
     * Warns if the database is set as the central CR database but the database
     * is not being treated as a central database.
     */
    private void warnCentralDbForNonCentralServer(CmSession session,
            ChangeApi sessionAPI) throws CcmApiException {
        try {
            String dbName = session.getDatabase();                    
            CentralRemoteDatabaseInfo info = sessionAPI
            .getCentralRemoteDatabaseInfo(session);
            boolean isCentralCr = info.is_central_cr_database.getValue();
            if (isCentralCr) {
                log
                        .info("The database '"
                                + dbName
                                + "' is or was managed by a central server. This server will treat it as a stand-alone database, "
                                + "but users may be able to see the normally hidden ghost tasks created by the central.");
            }
        } catch (IOException e) {
            log.error("Failed to get information from the database: "
                    + e.getMessage(), e);
        }
    }
}
