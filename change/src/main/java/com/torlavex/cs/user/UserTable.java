package com.torlavex.cs.user;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** This class implements the table of active/idle users. */
public class UserTable {

    static final Logger log = Logger.getLogger(UserTable.class);

    /**
     * This lock guards both tables together, so a token moves between them in one step. Readers
     * copy values under the lock and work on the copy outside it.
     */
    private Object userLock = new Object();

    /** Table of active users, keyed by the token */
    private Hashtable<String, UserInfo> activeTokens = new Hashtable<String, UserInfo>();

    /** Table of idle users, keyed by the token */
    private Hashtable<String, UserInfo> idleTokens = new Hashtable<String, UserInfo>();

    /**
     * Gets the count of active users. Users may have multiple active sesions at
     * different database instances.
     * 
     * @return count
     */
    public int activeUserCount() {
        final ArrayList<UserInfo> users;
        synchronized (userLock) {
            users = Generic.arrayList(activeTokens.values());
        }
        // Counts distinct [user, role, database] entries rather than tokens, except on a
        // stand-alone server. For example, two tokens of one user with the same role and database
        // count once.
        return collapse(users).size();
    }

    /**
     * Gets the count of idle users. Users may have multiple idle sesions at
     * different database instances.
     * 
     * @return count
     */
    private int idleUserCount() {
        final ArrayList<UserInfo> users;
        synchronized (userLock) {
            users = Generic.arrayList(idleTokens.values());
        }
        return collapse(users).size();
    }

    /**
     * Provides a count of active users at a particular database instance.
     * 
     * @param database
     *            Database instance name
     * @return count
     */
    public int activeUserCount(String database) {
        final List<UserInfo> userInfos = Generic.arrayList();
        synchronized (userLock) {
            for (UserInfo ui : activeTokens.values()) {
                if (ui.getDatabase().equals(database)) {
                    userInfos.add(ui);
                }
            }
        }
        return collapse(userInfos).size();
    }

    /**
     * Determines if the database instance can take more active users. If the
     * role is Admin then this is always true.
     * 
     * @param database
     *            Database instance name
     * @param role
     *            Role for which to check
     * @return <code>true</code> if more active users are allowed;
     *         <code>false</code> otherwise
     */
    public boolean hasActiveUsersAvailable(String database, String role) {

        // The Admin role skips both the down check and the session limit.
        if (role != null && role.equals("Admin")) {
            return true;
        }
        if (new CcmApi().isDatabaseDown(database, role)) {
            return false;
        }
        DatabaseConfigEntry dbicfg = PTUtility.getSystemData().getCcmDatabase(database);
        int maxSessionRatio = dbicfg.getSessionRatio();
        int maxSessions = dbicfg.getMaxSessions();

        // The limit is ratio times max sessions. With ratio 3 and 10 sessions, a user is admitted
        // while at most 29 are active, and refused at 30. A product of zero refuses every
        // non-Admin role.
        return activeUserCount(database) <  (maxSessionRatio * maxSessions);
    }

    /**
     * Moves a user to the active user table.
     * 
     * @param info
     *            User details
     */
    public void makeUserActive(final UserInfo info) {
        // Null is rejected before anything is logged or stored.
        if (info == null) {
            throw new NullPointerException();
        }

        if (log.isDebugEnabled()) {
            log.debug("Adding an active user: " + info.getUser());
        }

        final String token = info.getToken();
        synchronized (userLock) {
            activeTokens.put(token, info);
            // After the put and remove, the token sits only in the active table.
            idleTokens.remove(token);
        }
    }

    /**
     * Moves a user back to the idle user table.
     * 
     * @param info
     *            User details
     */
    public void makeUserIdle(final UserInfo info) {
        // Don't idle the database administrator's Admin sessions
        if (ServiceLocator.getLocalAdminService().getDatabaseAdmin().equals(info.getUser()) && "Admin".equals(info.getRole())) {
            return;
        }

        boolean cs = ServiceLocator.getServerTypeService().isCentralServer();
        boolean allTaskTokensDeleted = false;
        // Cached data is flushed even when the token turns out not to be active below.
        LdapCacheService.flushCachedDataToLdapServer(info);

        // Attempt to move it out of the active table
        synchronized (userLock) {
            final UserInfo ui = activeTokens.remove(info.getToken());
            // A token that was not active is neither moved to idle nor triggers task-token
            // cleanup.
            if (ui == null) {
                return;
            }

            log.debug("Adding an idle user: " + ui.getUser());
            idleTokens.put(ui.getToken(), ui);

            if (cs) {
                // On a central server this also idles the user's local "_InternalUser" tokens. It
                // returns false if the user still holds a non-Admin session with a context
                // database.
                allTaskTokensDeleted = makeTaskTokensIdle(ui.getUser());
            }
        }
        uncacheRemoteTaskTokens(info.getUser());

        if (cs && allTaskTokensDeleted) {
            // Remote servers are asked only once no non-Admin context session remains locally.
            makeRemoteTaskTokensIdle(info.getUser());
        }
    }

    /**
     * Moves a user back to the idle user table. For an Admin session only its
     * own token is made idle; otherwise all non-Admin active tokens held in any
     * database for that user are made idle. The database administrator's Admin
     * session is never made idle.
     * 
     * @param info
     *            User details
     */
    public void makeUserIdleEverywhere(final UserInfo info) {
        LdapCacheService.flushCachedDataToLdapServer(info);

        if (ServiceLocator.getLocalAdminService().getDatabaseAdmin().equals(info.getUser()) && "Admin".equals(info.getRole())) {
            // DA is never set idle in "Make Idle everywhere".
            return;
        }

        boolean cs = ServiceLocator.getServerTypeService().isCentralServer();

        // Attempt to move it out of the active table
        synchronized (userLock) {
            // For an Admin session only this token moves, and it is put into idle even if it was
            // not active.
            if ("Admin".equals(info.getRole())) {
                log.debug("Adding an idle Admin user: " + info.getUser());
                idleTokens.put(info.getToken(), info);
                activeTokens.remove(info.getToken());
            } else {
                // This iterates a copy of the entries, since entries are removed from activeTokens
                // inside the loop.
                for (final Map.Entry<String, UserInfo> entry : Generic.arrayList(activeTokens.entrySet())) {
                    final String token = entry.getKey();
                    final UserInfo ui = entry.getValue();

                    // Admin sessions of the same user stay active.
                    if (ui.getUser().equals(info.getUser()) && !"Admin".equals(ui.getRole())) {
                        log.debug("Adding an idle user: " + ui.getUser());
                        idleTokens.put(token, ui);
                        activeTokens.remove(token);
                    }
                }
            }
        }
        uncacheRemoteTaskTokens(info.getUser());

        // Unlike makeUserIdle, a central server always idles remote task tokens here.
        if (cs) {
            makeRemoteTaskTokensIdle(info.getUser());
        }
    }

    /**
     * Moves the user's active "_InternalUser" tokens to idle and returns true. If the user holds
     * an active non-Admin session with a context database, nothing moves and false is returned.
     * The callers that already hold userLock can re-enter it, since Java monitors are reentrant.
     */
    public boolean makeTaskTokensIdle(final String user) {
        final List<String> activeTokensToExpire = Generic.arrayList();
        final List<UserInfo> activeUsers;
        synchronized (userLock) {
            // The scan runs on a copy outside the lock, and moves happen under the lock again. A
            // token removed in between is skipped by the null check.
            activeUsers = Generic.arrayList(activeTokens.values());
        }
        for (final UserInfo ui : activeUsers) {
            if (!ui.getUser().equals(user)) {
                continue;
            }

            if (ui.hasContextDatabase() && !"Admin".equals(ui.getRole())) {
                // This user has non-admin tasks that should not be removed.
                return false;
            }

            // The context-database test runs first, so a non-Admin "_InternalUser" entry with a
            // context database makes the method return false.
            if ("_InternalUser".equals(ui.getRole())) {
                activeTokensToExpire.add(ui.getToken());
            }
        }

        synchronized (userLock) {
            for (final String token : activeTokensToExpire) {
                final UserInfo ui = activeTokens.remove(token);
                if (ui != null) {
                    idleTokens.put(token, ui);
                }
            }
        }
        return true;
    }

    private void makeRemoteTaskTokensIdle(final String user) {
        // Unavailable servers are skipped. A failure is logged at debug level so one unreachable
        // server does not stop the rest.
        for (final RemoteServer remote : ServiceLocator.remoteServers().getRemoteServers()) {
            if (!remote.isAvailable()) {
                continue;
            }

            try {
                ServiceLocator.remoteServerFactory().connectTo(remote.getUrl()).makeTaskTokensIdle(user);
            } catch (Exception ex) {
                log.debug("Could not disable task tokens on remote server " + remote.getName() + " for " + user + ".", ex);
            }
        }
    }

    /**
     * Gets details about the specified user if that users is in the active
     * state.
     * 
     * @param token
     *            User key
     * @return User details
     */
    public UserInfo getActiveUserInfo(String token) {
        // This reads without userLock and relies on Hashtable's own method synchronization.
        return activeTokens.get(token);
    }

    /**
     * Gets details about the specified user if that users is in the idle state.
     * 
     * @param token
     *            User key
     * @return User details
     */
    public UserInfo getIdleUserInfo(String token) {
        return idleTokens.get(token);
    }

    /**
     * Searches for a user with the specified details, if that user is in the
     * active state.
     * 
     * @param user
     *            User ID
     * @param database
     *            Host database instance name
     * @param contextDatabase
     *            Context database name
     * @param role
     *            Role
     * @return User details
     */
    public UserInfo getActiveUserInfo(final String user, final String database, final String contextDatabase, final String role) {
        final ArrayList<UserInfo> clone;
        synchronized (userLock) {
            clone = Generic.arrayList(activeTokens.values());
        }
        return getUserInfoFromTable(clone, user, database, contextDatabase, role);
    }

    /**
     * Searches for a user with the specified details, if that user is in the
     * active state.
     * 
     * @param user
     *            User ID
     * @param database
     *            Host database instance name
     * @param contextDatabase
     *            Context database name
     * @return User details
     */
    public UserInfo getActiveUserInfo(final String user, final String database, final String contextDatabase) {
        final ArrayList<UserInfo> clone;
        synchronized (userLock) {
            clone = Generic.arrayList(activeTokens.values());
        }
        return getUserInfoFromTable(clone, user, database, contextDatabase);
    }

    public UserInfo getActiveUserInfo(final String user, final String database, final String contextDatabase, final String role, final String appID) {
        final ArrayList<UserInfo> clone;
        synchronized (userLock) {
            clone = Generic.arrayList(activeTokens.values());
        }
        return getUserInfoFromTable(clone, user, database, contextDatabase, role, appID);
    }

    public UserInfo getIdleUserInfo(final String user, final String database, final String contextDatabase, final String role) {
        final ArrayList<UserInfo> clone;
        synchronized (userLock) {
            clone = Generic.arrayList(idleTokens.values());
        }
        return getUserInfoFromTable(clone, user, database, contextDatabase, role);
    }

    public UserInfo getIdleUserInfo(final String user, final String database, final String contextDatabase) {
        final ArrayList<UserInfo> clone;
        synchronized (userLock) {
            clone = Generic.arrayList(idleTokens.values());
        }
        return getUserInfoFromTable(clone, user, database, contextDatabase);
    }

    public UserInfo getIdleUserInfo(final String user, final String database, final String contextDatabase, final String role, final String appID) {
        final ArrayList<UserInfo> clone;
        synchronized (userLock) {
            clone = Generic.arrayList(idleTokens.values());
        }
        return getUserInfoFromTable(clone, user, database, contextDatabase, role, appID);
    }

    /**
     * 
     * @param table
     *            the table to search for user info
     * @param user
     *            User ID
     * @param database
     *            Host database instance name
     * @param contextDatabase
     *            Context database name
     * @param role
     *            Role
     * @return User details
     */
    private static UserInfo getUserInfoFromTable(final List<UserInfo> table, final String user, final String database, final String contextDatabase, final String role) {
        // Returns the first match in the copy's order, which Hashtable does not fix. Entries
        // carrying an appID are never returned by this overload.
        for (final UserInfo ui : table) {
            if (ui == null) {
                continue;
            }
            if (!ui.getUser().equals(user)) {
                continue;
            }
            if (!ui.getDatabase().equals(database)) {
                continue;
            }
            if (!equalContextDatabase(ui, contextDatabase)) {
                continue;
            }
            if (!ui.getRole().equals(role)) {
                continue;
            }
            if (ui.getAppID() != null) {
                continue;
            }
            return ui;
        }
        return null;
    }

    /**
     * 
     * @param table
     *            the table to search for user info
     * @param user
     *            User ID
     * @param database
     *            Host database instance name
     * @param contextDatabase
     *            Context database name
     * @return User details
     */
    private static UserInfo getUserInfoFromTable(final List<UserInfo> table, final String user, final String database, final String contextDatabase) {
        // No role or appID filter applies here, so an entry of any role can match.
        for (final UserInfo ui : table) {
            if (ui == null) {
                continue;
            }
            if (!ui.getUser().equals(user)) {
                continue;
            }
            if (!ui.getDatabase().equals(database)) {
                continue;
            }
            if (!equalContextDatabase(ui, contextDatabase)) {
                continue;
            }
            return ui;
        }
        return null;
    }

    private static UserInfo getUserInfoFromTable(final List<UserInfo> table, final String user, final String database, final String contextDatabase, final String role, final String appID) {
        for (final UserInfo ui : table) {
            if (ui == null) {
                continue;
            }
            if (!ui.getUser().equals(user)) {
                continue;
            }
            if (!ui.getDatabase().equals(database)) {
                continue;
            }
            if (!equalContextDatabase(ui, contextDatabase)) {
                continue;
            }
            if (!ui.getRole().equals(role)) {
                continue;
            }
            // A null appID matches only an entry without one.
            if (!appIDsMatch(appID, ui.getAppID())) {
                continue;
            }
            return ui;
        }
        return null;
    }

    private static boolean equalContextDatabase(final UserInfo ui, final String contextDatabase) {
        // The database administrator's Admin entry matches any context database.
        if (ServiceLocator.getLocalAdminService().getDatabaseAdmin().equals(ui.getUser()) && "Admin".equals(ui.getRole())) {
            // The User Administrator always has the same contextDatabase
            return true;
        }

        if (ui.hasContextDatabase()) {
            return ui.getContextDatabase().equals(contextDatabase);
        } else {
            // A null context database matches only an entry that has none.
            return (contextDatabase == null);
        }
    }

    private static boolean appIDsMatch(final String appID, final String appID2) {
        // Null-safe equality: two nulls match, while null and non-null do not.
        if (appID == null) {
            return (appID2 == null);
        } else if (appID2 == null) {
            return false;
        } else {
            return appID.equals(appID2);
        }
    }

    /**
     * Moves all active users whose last interatction with the server was longer
     * ago than the currently configured timeout to the idle state.
     */
    public void makeInactiveUsersIdle() {
        log.debug("Timing out inactive users...");
        Date now = new Date();
        int changed = 0;

        List<UserInfo> clone;
        synchronized (userLock) {
            clone = Generic.arrayList(activeTokens.values());
        }
        for (final UserInfo currInfo : clone) {
            // While the transaction server is flagged down, every entry is skipped and nothing is
            // idled.
            if (PTUtility.getSessionTable().getTransactionServerDown()) {
                continue;
            }

        	// Skip users that are still within the timeout or using a session
            if (!now.after(new Date(currInfo.getLastAccess() + PTUtility.getSystemData().GetActiveUserTimeout()))) {
                continue;
            } else if (currInfo.isUsingSession()) {
                continue;
            }

            if (log.isDebugEnabled()) {
                log.debug(currInfo.getUser() + ": active" + " --> " + "idle");
            }

            makeUserIdle(currInfo);
            PTUtility.getSystemData().releaseUserCfg(currInfo);
            changed++;
        }

        if (log.isDebugEnabled()) {
            log.debug(changed + " user(s) changed from active to idle");
        }
    }

    /**
     * Moves all users in the active state and at a specific database instance
     * to the idle state.
     * 
     * @param database
     *            Database instance name
     */
    public void stopUsers(final String database) {
        log.info("Stopping all users in database '" + database + "'...");
        List<UserInfo> clone;
        synchronized (userLock) {
            clone = Generic.arrayList(activeTokens.values());
        }
        // This iterates a copy because makeUserIdle changes the tables. The database
        // administrator's Admin session stays active, since makeUserIdle returns early for it.
        for (final UserInfo ui : clone) {
            if (ui.getDatabase().equals(database)) {
                makeUserIdle(ui);
                PTUtility.getSystemData().releaseUserCfg(ui);
            }
        }
    }

    /**
     * Formats and creates a string containing detailed information about active
     * and idle users.
     * 
     * @return generated information string
     */
    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder();
        final String lead = "     ";

        s.append(lead + PTUtility.getSystemData().getResourceString("activeUsers", activeUserCount()));
        s.append(PTUtility.Line_Separator + lead);

        s.append(PTUtility.getSystemData().getResourceString("idleUsers", idleUserCount()));
        s.append(PTUtility.Line_Separator + PTUtility.Line_Separator);

        s.append(PTUtility.getSystemData().getResourceString("activeDBUsers"));
        s.append(PTUtility.Line_Separator);

        for (String name : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames()) {
            // Null names and databases reported down are left out of the per-database counts.
            if (name == null) {
                continue;
            }

            if (new CcmApi().isDatabaseDown(name)) {
                continue;
            }

            s.append(lead + PTUtility.getSystemData().getResourceString("activeDBUserCount", activeUserCount(name), name));
            s.append(PTUtility.Line_Separator);
        }
        s.append(PTUtility.Line_Separator);

        s.append(PTUtility.getSystemData().getResourceString("activeUserInfo"));
        s.append(PTUtility.Line_Separator);
        // Enumerating the live table needs the lock. The counts above take it separately, so the
        // figures may come from different moments.
        synchronized (userLock) {
            for (Enumeration<UserInfo> e = activeTokens.elements(); e.hasMoreElements();) {
                UserInfo ui = e.nextElement();
                if (ui == null)
                    continue;
                s.append(ui.toString());
                s.append(PTUtility.Line_Separator);
            }
        }

        return s.toString();
    }

    /**
     * Find any sessions that haven't been touched within the expiration time,
     * and expires them.
     */
    public void expireInactiveUsers() {
        long expirationInterval = PTUtility.getSystemData().GetUserSessionTimeout();
        // A timeout of zero or less turns expiry off.
        if (expirationInterval <= 0)
            return;

        long now = System.currentTimeMillis();
        List<UserInfo> toExpire = Generic.arrayList();
        synchronized (userLock) {
            toExpire.addAll(activeTokens.values());
            toExpire.addAll(idleTokens.values());
        }
        for (final UserInfo currInfo : toExpire) {
            // Admin sessions and sessions in use never expire here.
            if (currInfo.getRole().equals("Admin"))
                continue;
            if (currInfo.isUsingSession())
                continue;
            // With an interval of 3,600,000 ms and a last access at 10,000, the entry expires at
            // 3,610,001. At exactly 3,610,000 it is kept.
            if (now - currInfo.getLastAccess() > expirationInterval) {
                expireUser(currInfo);
            }
        }
    }

    /**
     * Removes the token from both tables, whereas makeUserIdle keeps it as idle. This method
     * applies no role check itself.
     */
    public void expireUser(final UserInfo info) {
        boolean cs = ServiceLocator.getServerTypeService().isCentralServer();
        boolean allTaskTokensDeleted = false;

        synchronized (userLock) {
            activeTokens.remove(info.getToken());
            idleTokens.remove(info.getToken());
            log.debug("Expiring user " + info.getUser());
            if (cs) {
                allTaskTokensDeleted = makeTaskTokensIdle(info.getUser());
            }
        }
        PTUtility.getSystemData().releaseUserCfg(info);
        uncacheRemoteTaskTokens(info.getUser());

        if (cs && allTaskTokensDeleted) {
            makeRemoteTaskTokensIdle(info.getUser());
        }
    }

    private static void uncacheRemoteTaskTokens(final String user) {
        final TaskTokens taskTokens = ServiceLocator.taskTokens();
        // A null TaskTokens service means there is nothing to clear.
        if (taskTokens != null) {
            taskTokens.clearTaskTokens(user);
        }
    }

    /**
     * Updates the cached read security value for all active and idle users with
     * the given user name.
     * 
     * @param user
     *            The name of the user
     * @param securityValue
     *            The new security value
     */
    public void updateReadSecurityValue(final String user, final String securityValue) {
        final List<UserInfo> allUsers = Generic.arrayList();
        synchronized (userLock) {
            allUsers.addAll(activeTokens.values());
            allUsers.addAll(idleTokens.values());
        }

        // The new value is set on the shared UserInfo objects outside the lock, so both active and
        // idle entries see it.
        updateReadSecurityValue(allUsers, user, securityValue);
    }

    private void updateReadSecurityValue(final List<UserInfo> table, final String user, final String securityValue) {
        for (final UserInfo ui : table) {
            if (ui == null || !ui.getUser().equals(user)) {
                continue;
            }
            ui.setReadSecurityValue(securityValue);
        }
    }

    public Collection<UserInfo> getCollapsedActiveUsers() {
        final ArrayList<UserInfo> users;
        synchronized (userLock) {
            users = Generic.arrayList(activeTokens.values());
        }
        return collapse(users);
    }

    /**
     * Keeps only the most recently accessed entry per user, role and database,
     * unless this is a stand-alone server.
     */
    @SuppressWarnings("unchecked")
    private static Collection<UserInfo> collapse(final Collection<UserInfo> users) {
        // A stand-alone server returns every entry. Otherwise one entry per [user, role, database]
        // is kept, the one with the latest lastAccess, and a tie keeps the first seen. For
        // example, entries at times 100 and 200 collapse to the one at 200.
        if (ServiceLocator.getServerTypeService().isStandAloneServer()) {
            return Generic.arrayList(users);
        }

        final Map<List<String>, UserInfo> map = Generic.hashMap(); // [user, role, database] -> UserInfo
        for (final UserInfo ui : users) {
            // Lists compare by element values, so equal triples map to the same key.
            final List<String> infoIdentification = Arrays.asList(ui.getUser(), ui.getRole(), ui.getDatabase());
            final UserInfo mapEntry = map.get(infoIdentification);
            if (mapEntry == null || ui.getLastAccess() > mapEntry.getLastAccess()) {
                map.put(infoIdentification, ui);
            }
        }

        return map.values();
    }
}
