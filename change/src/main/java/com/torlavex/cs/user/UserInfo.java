package com.torlavex.cs.user;

import com.ibm.rcl.telelogic.LicenseExpiredException;
import com.ibm.rcl.telelogic.LicenseNotAvailableException;
import com.ibm.rcl.telelogic.LicenseNotFoundException;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.session.CanceledSessionRequestException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.session.UnknownDatabaseException;
import com.torlavex.cs.util.CentralLicenseException;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.LicenseManager;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * UserInfo is a class to hold all the user related information.
 * 
 */
public class UserInfo
{
    static final Logger log = Logger.getLogger(UserInfo.class);
    private final String            role;
    private final String            username;
    private final String            database;
    private final String            contextDatabase;
    private final String            token;
    private final String            appId;
    private final String            license_Key;
    private final boolean           isAdminTriggerUser;

    // The attribute key-to-value (empty string if none) that indicates this
    // user has read security.
    private volatile String readSecurityValue = "";

    private volatile long           lastAccessTimeMs;
    private final long              tokenCreationTime;

    /**
     * Creates the user information for an integration user.
     */
    public static UserInfo forIntegrationUser(
        String role, String username, String database, String contextDatabase, String appID)
    {
        return new UserInfo(role, username, database, contextDatabase, appID);
    }

    public static UserInfo forChangeUser(
        String role, String username, String database, String contextDatabase)
    {
        return new UserInfo(role, username, database, contextDatabase);
    }

    protected UserInfo(String r, String u, String d, String c)
    {
        // Change users get a null appId and the default licence key.
        this(r, u, d, c, null, "standard_cs");
    }

    protected UserInfo(String r, String u, String d, String c, String appId)
    {
        // Integration users get the same default licence key.
        this(r, u, d, c, appId, "standard_cs");
    }

    private UserInfo(String r, String u, String d, String c, String appID, String licensekey)
    {
        role = r;
        username = u;
        database = d;
        contextDatabase = c;
        // A new random token is drawn for every instance, so two logins of the same user get
        // different tokens.
        token = getNextUserToken();
        appId = appID;
        license_Key = licensekey;
        lastAccessTimeMs = System.currentTimeMillis();
        tokenCreationTime = System.currentTimeMillis();

        LocalAdminService adminSvc = ServiceLocator.getLocalAdminService();
        // This is fixed at construction. The role match here is case-sensitive, unlike the isAdmin
        // test in performLicenseCheck. It is false when no local admin service exists.
        isAdminTriggerUser =
            (adminSvc != null && adminSvc.getDatabaseAdmin().equals(username) && "Admin"
                .equals(role));
    }

    /**
     * Allocates a session from the provided pool in a manner that catches and handles the different
     * ways the operation can fail.
     */
    private static CmSession allocateSessionFromPool(UserInfo userInfo)
        throws SessionException
    {
        try {
            return PTUtility.getSessionTable().getASession(userInfo);
        } catch (CcmApiException e) {
            throw new SessionException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interrupt is turned into a cancellation.
            Thread.currentThread().interrupt();
            throw new CanceledSessionRequestException(PTUtility.getStringProvider()
                .getResourceString("operationCanceled"));
        }
    }

    private static void awaitCondition(Condition c, long durationMs, TimeUnit units)
        throws SessionException
    {
        try {
            // await returns false when the time runs out, and that is reported as a timeout rather
            // than a retry.
            if (!c.await(durationMs, units)) {
                throw new SessionException(PTUtility.getStringProvider()
                    .getResourceString(
                        "getSessionTimedOut"));
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interrupt is turned into a cancellation.
            Thread.currentThread().interrupt();
            throw new CanceledSessionRequestException(PTUtility.getStringProvider()
                .getResourceString("operationCanceled"));
        }
    }

    /**
     * The set of all allocated sessions
     */
    private final ReentrantLock             sessionLock         = new ReentrantLock();
    private final Condition                 sessionFreedOrCanceled = sessionLock.newCondition();
    /**
     * There is at most one lease per thread. Nested reservations from the same thread share it
     * through the reference count.
     */
    private final Map<Thread, RefCountedSession> allSessions    =
        new HashMap<Thread, RefCountedSession>();
    
    private static SecureRandom            random;
    static {
        try {
            random = SecureRandom.getInstance("DRBG");
        } catch (NoSuchAlgorithmException nsae) {
            log.error(nsae);
        }
    }

    int getMaxAdminSessions() throws UnknownDatabaseException
    {
        // The caller must not hold sessionLock, because this reaches into the session table.
        assert !sessionLock.isHeldByCurrentThread();
        // The admin limit is a percentage of the database's pool size, rounded up, with a floor of
        // 2. For example, a pool of 10 with a ratio of 25 gives ceil(2.5) = 3, and a pool of 4
        // with the same ratio gives 2.
        return Math.max(
            (int) Math.ceil(
                PTUtility.getSessionTable().getSessionPool().getPoolFor(database)
                    .size() * (PTUtility.getSystemData().getAdminSessionRatio() / 100f)),
            2);
    }

    private boolean canAllocateMoreSessions(int cachedMaxAdminSessions)
    {
        // The caller must hold sessionLock, since it reads allSessions.
        assert sessionLock.isHeldByCurrentThread();
        if (isAdminTriggerUser) {
            return allSessions.size() < cachedMaxAdminSessions;
        } else {
            // Non-admin users are capped by the configured per-user session count. Sessions are
            // counted per UserInfo instance, across all its threads.
            return allSessions.size() < PTUtility.getSystemData().getUserSessionCount();
        }
    }

    /**
     * This method is called by users running backend request processing.
     * They obtain a new session lease if there isn't one already held.
     * The client must eventually call {@code freeMySession}.
     */
    public CmSession reserveMySession()
        throws SessionException
    {
        // 6 hours
        return reserveMySessionWithin(6 * 60 * 60, TimeUnit.SECONDS);
    }

    /**
     * Acquire a session lease, waiting up to the given duration for one to become available if
     * there are no free sessions.
     * 
     * @throws SessionException If the operation is canceled, or no session becomes available within
     *             the given duration.
     */
    CmSession reserveMySessionWithin(long timeout, TimeUnit unit) throws SessionException
    {
        touch();
        long start = System.currentTimeMillis();
        try {
            for (;;) {
                RefCountedSession refCountedSession = allocateOrReuseSession(timeout, unit);

                // A dead session has its thread entry removed, so the next pass allocates a fresh
                // one instead of reusing it.
                if (refCountedSession.getSession().isStillActive()) {
                    return refCountedSession.getSession();
                }
                // if session is dead, clean it up and retry
                clearMySession();
            }
        } finally {
            // This runs on success and on failure, so slow failed waits are logged too. The
            // threshold defaults to 20000 ms.
            if (ServiceLocator.appSettings() != null) {
                long duration = System.currentTimeMillis() - start;
                if (duration > ServiceLocator.appSettings().getAbsLong(
                    "user.session.wait_time_threshold_ms", 20000)) {
                    log.warn("User " + username + " waited to get a session for " + duration
                        + " ms on database " + database + ".");
                }
            }
        }
    }

    private void clearMySession()
    {
        sessionLock.lock();
        try {
            // This only drops the current thread's bookkeeping. It neither changes the pool nor
            // signals waiters.
            allSessions.remove(Thread.currentThread());
        } finally {
            sessionLock.unlock();
        }

    }

    private RefCountedSession allocateOrReuseSession(long timeout, TimeUnit units)
        throws SessionException
    {
        Thread currentThread = Thread.currentThread();
        int cachedMaxAdminSessions;
        for (;;) {
            // The limit is recomputed outside the lock on every retry, because getMaxAdminSessions
            // must not run while sessionLock is held.
            cachedMaxAdminSessions = getMaxAdminSessions();
            sessionLock.lock();
            try {
                // Reuse if we already have one.
                RefCountedSession refCountedSession = allSessions.get(currentThread);
                if (refCountedSession != null) {
                    refCountedSession.incrementRefCount();
                    return refCountedSession;
                }

                // Otherwise start the process of trying to allocate a session.
                while (!canAllocateMoreSessions(cachedMaxAdminSessions)) {
                    log.info("Queuing parallel backend requests from user " + getUser());
                    awaitCondition(sessionFreedOrCanceled, timeout, units);
                    assert allSessions.get(currentThread) == null;
                }
            } finally {
                sessionLock.unlock();
            }

            // Now actually allocate one not holding the lock.
            CmSession session = allocateSessionFromPool(this);

            // Check that we are still under the limit and record it.
            sessionLock.lock();
            try {
                assert allSessions.get(currentThread) == null;
                // The limit is checked again because another thread of this user may have taken
                // the last slot while the lock was released. If the check fails, the session is
                // returned to the pool below and the whole sequence restarts.
                if (canAllocateMoreSessions(cachedMaxAdminSessions)) {
                    RefCountedSession refCountedSession = new RefCountedSession(session);
                    allSessions.put(currentThread, refCountedSession);
                    return refCountedSession;
                }
            } finally {
                sessionLock.unlock();
            }

            // Otherwise free the session back to the pool and restart.
            PTUtility.getSessionTable().freeASession(session);
        }
    }

    private void touch()
    {
        lastAccessTimeMs = System.currentTimeMillis();
    }

    public long getLastAccess()
    {
        return lastAccessTimeMs;
    }

    /**
     * Release the current thread's reserved session directly back to the pool.
     * 
     * @return True if a reserved session was released.
     */
    public boolean freeMySession()
    {
        final Thread currentThread = Thread.currentThread();
        CmSession session;
        sessionLock.lock();
        try {
            RefCountedSession refCountedSession = allSessions.get(currentThread);
            touch();
            if (refCountedSession == null) {
                // Nothing to free.
                return false;
            }

            // Every reserveMySession call from a thread must be matched by one free. The session
            // goes back to the pool only when the count reaches zero.
            int newRefCount = refCountedSession.decrementAndGetRefCount();
            if (newRefCount > 0) {
                // Still have more refs; save the map the trouble of removing the bookkeeping.
                return true;
            }

            session = refCountedSession.getSession();
            allSessions.remove(currentThread);
            // NOTE: make sure to do the signal before releasing the lock or
            // stuff might get missed.
            sessionFreedOrCanceled.signal();
        } finally {
            sessionLock.unlock();
        }
        // The session is returned to the pool after the lock is released, so sessionLock is never
        // held while calling into the session table.
        PTUtility.getSessionTable().freeASession(session);
        return true;
    }

    /**
     * Stop the actively reserved sessions.
     * This method will not attempt to stop any sessions that are still waiting for a lock.
     */
    public void cancelMySession()
    {
        touch();
        List<CmSession> sessionsToCancel;
        sessionLock.lock();
        try {
            Collection<RefCountedSession> unwrappedResults =
                new ArrayList<RefCountedSession>(allSessions.values());
            // Clearing under the lock means no thread can reuse a session that is about to be
            // stopped. All waiters are signalled.
            allSessions.clear();
            sessionFreedOrCanceled.signalAll();
            if (unwrappedResults.isEmpty()) {
                // Nothing to do.
                return;
            }

            sessionsToCancel = new ArrayList<CmSession>(unwrappedResults.size());
            for (RefCountedSession unwrappedResult : unwrappedResults) {
                sessionsToCancel.add(unwrappedResult.getSession());
            }
        } finally {
            sessionLock.unlock();
        }
        // Sessions are stopped outside the lock, using the copy taken above.
        for (CmSession session : sessionsToCancel) {
            PTUtility.getSessionTable().stopBusySession(session);
            // Log it for debug purposes.
            log("Canceled operation against session " + session.getSessionId()
                + " for " + username);
        }
    }

    void log(String msg)
    {
        log.info(msg);
    }

    boolean isUsingSession()
    {
        sessionLock.lock();
        try {
            // This is true while any thread of this user holds a lease.
            return !allSessions.isEmpty();
        } finally {
            sessionLock.unlock();
        }
    }

    /**
     * This method returns the user's role
     * 
     * @return - Role assigned to user
     */
    public String getRole()
    {
        return role;
    }

    /**
     * This method returns the user's name
     * 
     * @return - username for user
     */
    public String getUser()
    {
        return username;
    }

    /**
     * This method returns the app_id
     * 
     * @return - apllication ID
     */
    public String getAppID()
    {
        return appId;
    }

    /**
     * This method returns the licensing key
     * 
     * @return - license key
     */
    public String getLicenseKey()
    {
        return license_Key;
    }

    /**
     * This method returns the user's database name
     * 
     * @return - database name assigned to user
     */
    public String getDatabase()
    {
        return database;
    }

    /**
     * Get the context database of the user info; in case one is not explicitly given, the database
     * is assumed
     * 
     * @return the context database
     */
    public String getContextDatabase()
    {
        // TODO make sure context database is not null and remove this hack
        return contextDatabase != null ? contextDatabase : database;
    }

    /**
     * Does this user have an explictly given context database?
     * 
     * @return true if there is a context database
     */
    public boolean hasContextDatabase()
    {
        return contextDatabase != null;
    }

    /**
     * This method returns a users existing task token.
     * 
     * @return The task token.
     */
    public String getcontextDatabaseToken()
    {
        return ServiceLocator.taskTokens().getTaskToken(this, getContextDatabase());
    }

    /**
     * This method returns the token generated for the user.
     * 
     * @return a token
     */
    public String getToken()
    {
        return token;
    }

    public long getTokenCreationTime()
    {
        return tokenCreationTime;
    }

    /**
     * This method returns the user's groups
     * 
     * @return - list of groups assigned to user
     */
    public List<String> getGroups()
    {
        return ServiceLocator.ldapUserGroupCache().getAUsersGroups(username);
    }

    /**
     * This method retrieves and returns a users global privileges from the privilege provider
     * 
     * @return - global privileges
     */
    public List<String> getPrivileges()
    {
        List<String> globalPriv =
            ServiceLocator.privilegeProvider().getAUsersGlobalPrivileges(username,
                getDatabase());
        // When the privilege provider has no global privileges, CM roles are used instead. That
        // list is empty when the database is offline or the role lookup returns null.
        if (globalPriv.isEmpty()) {
            globalPriv = getCmRoles();
        }

        // This user info may be shared with other threads
        return Collections.unmodifiableList(globalPriv);
    }

    /**
     * This method returns a string listing the user's information name/role/database/last access
     * time/and active session ids.
     * 
     * @return - user information
     */
    public String toString()
    {
        StringProvider stringProvider = PTUtility.getStringProvider();
        StringBuilder buffer = new StringBuilder("");
        final String prefix = "     ";

        buffer.append(prefix);
        buffer.append(stringProvider.getResourceString("name", username));
        buffer.append(PTUtility.Line_Separator + prefix);
        buffer.append(stringProvider.getResourceString("role", role));
        buffer.append(PTUtility.Line_Separator + prefix);
        buffer.append(stringProvider.getResourceString("database", database));

        // if there's a separate context datbase, then display it
        if (contextDatabase != null) {
            buffer.append(PTUtility.Line_Separator + prefix);
            buffer.append(stringProvider.getResourceString("contextDatabase"));

            buffer.append(contextDatabase);
        }

        buffer.append(PTUtility.Line_Separator + prefix);
        buffer.append(PTUtility.getSystemData().getResourceString(
            "timeout",
            new Date(lastAccessTimeMs + PTUtility.getSystemData().GetActiveUserTimeout())
                .toString()));

        buffer.append(PTUtility.Line_Separator + prefix);
        buffer.append(stringProvider.getResourceString("lastAccess", new Date(
            lastAccessTimeMs).toString()));

        List<RefCountedSession> sessionsCopy;
        sessionLock.lock();
        try {
            // The sessions are copied under the lock so the formatting can run without holding it.
            sessionsCopy = new ArrayList<RefCountedSession>(allSessions.values());
        } finally {
            sessionLock.unlock();
        }

        if (!sessionsCopy.isEmpty()) {
            for (RefCountedSession refCountedSession : sessionsCopy) {
                buffer.append(PTUtility.Line_Separator + prefix);
                buffer.append(stringProvider.getResourceString("activeSessionId",
                    refCountedSession.getSession().getSessionId()));
            }
        }

        buffer.append(PTUtility.Line_Separator);

        return buffer.toString();
    }

    static String getNextUserToken()
    {
        // Generate a non-negative integer.
        long userToken = random.nextLong();
        // Clearing the sign bit keeps the token non-negative, so its decimal form matches
        // TOKEN_PATTERN with no leading minus. For example, -1 becomes 9223372036854775807, and
        // Long.MIN_VALUE becomes 0.
        userToken = userToken & 0x7fffffffffffffffL;
        return String.valueOf(userToken);
    }

    public static final Pattern   TOKEN_PATTERN        = Pattern.compile("[0-9]+");

    /**
     * Get user can access java applet
     * 
     * @return boolean - has or not
     */
    public boolean getCanAccessApplet()
    {
        List<String> userRole =
            ServiceLocator.privilegeProvider().getCmPrivilegeProvider().getAUsersPrivileges(
                username, database);
        if (userRole.isEmpty()) {
            return false;
        }
        String[] has_role = PTUtility.getSystemData().getJavaAppletRoles();
        for (int i = 0; i < has_role.length; i++) {
            if (userRole.contains(has_role[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the read security value for the user. The value is sacred!
     * 
     * @param value
     */
    public void setReadSecurityValue(String value)
    {
        readSecurityValue = value;
    }

    /**
     * Get the read security value. The value is sacred!
     * @return
     */
    public String getReadSecurityValue()
    {
        return readSecurityValue;
    }
    
    /**
     * Retrieves the appropriate read security value from LDAP to the use cached class. If the call
     * to LDAP fails the cached class attribute will be empty. The value is sacred!
     */
    public void initReadSecurityValue()
    {
        // Get user's read security value
        Hashtable<String, String> ldapOptions = new Hashtable<String, String>(1);
        // The key must be present beforehand so the lookup knows which attribute to fill.
        ldapOptions.put("user_read_security_value", "");
        if (!UserPreferenceMgr.getUserLdapInfoCached(getUser(), getToken(), ldapOptions)) {
            log.info("UserPreferenceMgr: Failed to look up read security attribute value for '"
                + getUser() + "'");
            log.info("Read security is not in effect for '" + getUser() + "'");
            // We should not fail because of this.
            readSecurityValue = "";
            return;
        }
        readSecurityValue = ldapOptions.get("user_read_security_value");
    }

    /**
     * Get a user's configuration management (CM) roles
     */
    private List<String> getCmRoles()
    {
        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);
        if (!ServiceLocator.databaseInfoProvider().isDatabaseOnline(database)) {
            return Collections.emptyList();
        }
        String cmRoles = api.ccmGetAUsersRoles(this, username);
        if (cmRoles == null) {
            return Collections.emptyList();
        } else {
            // CM roles arrive as one string separated by "|".
            return Arrays.asList(PTUtility.parseValuesMultiDelimWithNoReferences(cmRoles,
                "|"));
        }
    }

    public List<String> getOnlineTaskDatabases()
    {
        return asNames(getTaskDatabaseEntries(false));
    }

    public List<DatabaseEntry> getTaskDatabases()
    {
        return getTaskDatabaseEntries(true);
    }

    private List<DatabaseEntry> getTaskDatabaseEntries(boolean includeOffline)
    {
        DatabaseInfoProvider databaseInfoProvider = ServiceLocator.databaseInfoProvider();
        // A non-central server returns only the user's own database, whether it is online or not.
        if (!ServiceLocator.getServerTypeService().isCentralServer()) {
            return Collections.singletonList(databaseInfoProvider.getDatabase(database));
        }
        // This is a mutable copy, so entries can be removed while iterating.
        List<DatabaseEntry> entries = Generic.arrayList(getLoginDatabaseEntries());
        String crDatabaseName = PTUtility.getSystemData().getCentralCrDatabase();
        for (Iterator<DatabaseEntry> i = entries.iterator(); i.hasNext();) {
            DatabaseEntry databaseEntry = i.next();
            boolean offline = !databaseEntry.isOnline();
            // Remove the CR database.
            if (databaseEntry.getName().equals(crDatabaseName)) {
                i.remove();
            }
            // And remove offline databases based on the arguments.
            else if (offline && !includeOffline) {
                i.remove();
            }
        }
        return entries;
    }

    public List<String> getLoginDatabases()
    {
        return asNames(getLoginDatabaseEntries());
    }

    public static List<String> asNames(List<DatabaseEntry> databaseEntries)
    {
        List<String> dbNames = Generic.arrayList(databaseEntries.size());
        for (DatabaseEntry databaseEntry : databaseEntries) {
            dbNames.add(databaseEntry.getName());
        }
        return dbNames;
    }

    private List<DatabaseEntry> getLoginDatabaseEntries()
    {
        List<DatabaseEntry> permittedDbs = Generic.arrayList();
        /**
         * There is no privilege provider for client-ant. In this case we don't need databases list
         * at all
         */
        if (ServiceLocator.privilegeProvider() == null) {
            return Collections.emptyList();
        }
        Set<String> dbNames =
            new HashSet<String>(ServiceLocator.databaseInfoProvider().getAllDatabaseNames());
        // The user's own database is always considered, even if the provider does not list it.
        dbNames.add(database);

        for (String dbName : dbNames) {
            DatabaseEntry dbEntry = ServiceLocator.databaseInfoProvider().getDatabase(dbName);

            // Skip invalid databases
            if (dbEntry != null && dbEntry.isInvalid()) {
                continue;
            }

            if (UserUtils.checkDatabaseAccess(username, dbEntry) != null) {
                permittedDbs.add(dbEntry);
            }
        }
        return permittedDbs;
    }

    public boolean isCrProcessAdmin()
    {
        return ServiceLocator.privilegeProvider().isCrProcessAdmin(username, database);
    }

    /**
     * License auth check will be performed every time when user logins from any interface or gets
     * validated.<br>
     * If user is having Admin role, he is provided with alert message if any licence expiration
     * scenario is occurring.
     * 
     * @exception LicensingException
     */
    public void performLicenseCheck() throws LicensingException
    {
        boolean isAdmin = false;
        // Any case of "Admin" counts here.
        if (role.equalsIgnoreCase("Admin")) {
            isAdmin = true;
        }

        LicenseManager mgr = ServiceLocator.licenseManager();

        // First check the central licenses if necessary.
        if (!mgr.hasCorrectCentralLicenses()) {
            try {
                ClusterInfo clusterInfo = PTUtility.getSystemData().getClusterInfo();
                // If we're not clustered, don't check c_cm or the remote servers license.
                if (clusterInfo == null) {
                    // With no cluster information, the method returns here, so the per-user
                    // checkLicense below is also skipped.
                    return;
                }
                mgr.checkoutCentralLicenses(clusterInfo.getClusterGuid(),
                    ServiceLocator.remoteServers().getRemoteServers().size());
            } catch (CentralLicenseException e) {
                // The message is only useful for admin users.
                if (!isAdmin) {
                    throw new LicensingException(PTUtility.getSystemData().getResourceString(
                        "centralLicenseError"));
                }
            }
        }

        // Now proceed with any other license checks that are necessary.
        String licenseMessage;
        try {
            mgr.checkLicense(this);
            licenseMessage = null;
        } catch (LicenseNotAvailableException e) {
            log.error(e.getMessage());
            licenseMessage =
                PTUtility.getSystemData().getResourceString("licenseNotAvailable");

        } catch (LicenseNotFoundException e) {
            log.error(e.getMessage());
            licenseMessage =
                isAdmin ? PTUtility.getSystemData().getResourceString(
                    "licenseNotFoundAdmin", mgr.getLicensePath(), mgr.getLicenseFile())
                    : PTUtility.getSystemData()
                        .getResourceString("licenseNotFound");

        } catch (LicenseExpiredException e) {
            log.error(e.getMessage());
            licenseMessage =
                isAdmin ? PTUtility.getSystemData().getResourceString(
                    "licenseExpiredAdmin", mgr.getLicensePath(), mgr.getLicenseFile())
                    : PTUtility.getSystemData().getResourceString("licenseExpired");

        } catch (Exception e) {
            log.error(e.getMessage());
            licenseMessage =
                PTUtility.getSystemData().getResourceString("licenseError");
        }
        if (licenseMessage != null) {
            throw new LicensingException(licenseMessage);
        }
    }
}
