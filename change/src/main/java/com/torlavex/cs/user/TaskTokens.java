package com.torlavex.cs.user;

import com.torlavex.cs.api.TokenException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Pair;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TaskTokens {
    private static final Logger log = Logger.getLogger(TaskTokens.class);

    /**
     * Remote task tokens keyed by (user, database); tokens for local databases are never stored.
     * Guarded by this.
     */
    private final Map<Pair<String, String>, String> tokenStore = Generic.hashMap();

    /**
     * Add a token for a user on a particular database
     * 
     * @param user
     *            e.g. jdoe
     * @param database
     *            e.g. bugsdb
     * @param token
     */
    public void addTaskToken(String user, String database, String token) {
        // The central-database check comes first, so the central database is rejected with
        // TokenException even if it is local.
        ensureNotCentralDatabase(database);

        // Local databases are authorized afresh on each request, so storing a token for them would
        // be unused.
        if (ServiceLocator.databaseInfoProvider().isDatabaseLocal(database)) {
            return;
        }

        synchronized (this) {
            tokenStore.put(pair(user, database), token);
        }
    }

    private static Pair<String, String> pair(String a, String b) {
        return new Pair<String, String>(a, b);
    }

    /**
     * Remove all tokens cached for a user
     * 
     * @param user
     */
    public synchronized void clearTaskTokens(String user) {
        // Removing through the iterator avoids ConcurrentModificationException while scanning
        // keys.
        for (Iterator<Pair<String, String>> i = tokenStore.keySet().iterator(); i.hasNext();) {
            if (user.equals(i.next().getA())) {
                i.remove();
            }
        }
    }

    /**
     * Remove all tokens cached for all users
     */
    public synchronized void clearAllTaskTokens() {
        tokenStore.clear();
    }

    /**
     * Get a task token for the database admin user on a given database
     * 
     * @param database
     * @return a token
     */
    public String getDatabaseAdminTaskToken(String database) {
        String dbAdmin = ServiceLocator.getLocalAdminService().getDatabaseAdmin();

        return getExactTaskToken(dbAdmin, database, "Admin");
    }
    
    /**
     * Get an Admin token for the (remote) server using the database admin
     * id and an online database on the server.
     * 
     * If the database admin cannot be logged to a remote server, then the local
     * admin is authorized on the remote server instead.
     * 
     * @param serverName
     * @return an admin token
     */
    public String getAdminTaskToken(String serverName) {
        String token = "";
        // log in as the database admin on the first online database of the server.
        try {
            List<DatabaseEntry> dbs =                 
                ServiceLocator.databaseInfoProvider().getRemoteServerDatabaseList(serverName);
            // Only the first online database is tried; an empty or all-offline list leaves the
            // token empty.
            for (DatabaseEntry db : dbs) {
                if (db.isOnline()) {
                    token = getDatabaseAdminTaskToken(db.getName());
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, including the listing, falls through to the local admin path below.
            log.debug("Failed to login _change_admin to remote server:" + serverName);
        }
        
        // if connecting to the remote server using the database admin didn't work, then perform
        // an authorize to the remote server using the local admin.
        if(token.equals("")) {
            // Throws TokenException if this also fails.
            token = authorizeLocalAdminOnRemoteServer(serverName);
        }
        return token;
    }
    
    /**
     * Remove the specified task token and re-authorize against the database that it
     * was cached against.
     *
     * @param token
     * @return a replacement token
     * @throws LoginException
     */
    public String refreshRemoteTaskToken(String token) throws LoginException {
        final Pair<String, String> userAndDatabase;
        synchronized (this) {
            // Lookup by token value is a linear scan; the lookup and removal share one lock so no
            // other thread reads the stale token between them.
            userAndDatabase = getUserAndDatabaseForToken(token);

            if (userAndDatabase == null) {
                throw new LoginException("Could not refresh stale task token. Old token not found.");
            }

            log.debug("Refreshing stale task token for " +
                    userAndDatabase.getA() + " on '" + userAndDatabase.getB() + "'.");
            tokenStore.remove(userAndDatabase);
        }

        // even if another thread has changed the cache in the meantime, doing an
        // authorization on the remote system will produce a valid token.
        String role = ServiceLocator.getLocalAdminService().getDatabaseAdmin().equals(userAndDatabase.getA()) ?
                "Admin" : "_InternalUser";
        // The cache does not keep the original role: the database admin id gets Admin, everyone
        // else _InternalUser.
        return getExactTaskToken(userAndDatabase.getA(), userAndDatabase.getB(), role);
    }
    
    /**
     * @param user a UserInfo object containing a task token applicable to a given user
     * @param database a task database
     * @return if the user is logged to the given database then the token on the UserInfo is 
     * returned. Otherwise a suitable token is retrieved.
     */
    public String getTaskToken(UserInfo user, String database) {
        // On the user's own database the user's token is returned without touching the cache.
        if (user.getDatabase().equals(database)) {
            return user.getToken();
        } else {
            // use the user's own role on a stand-alone server, otherwise the internal user role.
            String role = ServiceLocator.getServerTypeService().isStandAloneServer() ?
                         user.getRole() : "_InternalUser";
                         
            return getExactTaskToken(user.getUser(), database, role);            
        }
    }
    
    
    private static void ensureNotCentralDatabase(String database) throws TokenException {
    	
    	// system data may not be available
    	SystemData systemData = PTUtility.getSystemData();
    	// Without system data the central-database check is skipped.
    	if (systemData == null) return;
    	
        if (database.equals(systemData.getCentralCrDatabase())) {
            throw new TokenException(
                PTUtility.getStringProvider().getResourceString("noTaskOperationsInCentralServer"));
        }
    }
    
    private String getExactTaskToken(String user, String database, String role) {
        ensureNotCentralDatabase(database);

        if (ServiceLocator.databaseInfoProvider().isDatabaseLocal(database)) {
            return authorizeOnLocalTaskDatabase(user, database, role);
        }

        // see if we already have a token for this user
        final Pair<String, String> commitAsUserPair = pair(user, database);

        // The lock is released during the remote authorize so a slow login blocks no other
        // lookups; two threads may both authorize and the later put wins.
        synchronized (this) {
            final String cachedToken = tokenStore.get(commitAsUserPair);
            if (cachedToken != null) {
                return cachedToken;
            }
        }

        // We do not have a token so authorize as the 'commitAs' user on the
        // remote task database.
        final String commitAsUserToken = authorizeOnRemoteTaskDatabase(
                user, database, role);

        synchronized (this) {
            tokenStore.put(commitAsUserPair, commitAsUserToken);
        }

        return commitAsUserToken;
    }

    private String authorizeOnLocalTaskDatabase(String user, String database, String role) {
        try {
            // CcmApi is tried first; only a CcmApiException falls back to LoginUtils, whose
            // failure becomes TokenException.
            return new CcmApi().GetUserInfo(user, database, null, role).getToken();
        } catch(CcmApiException e) {
            // fall back to authorizing directly on the local database
            try {
                return LoginUtils.authorizeOnLocalDatabase(user, database, null, role);
            } catch (Exception ex) {
                throw new TokenException(ex.getMessage(), ex);
            }
        }
    }

    String authorizeOnRemoteTaskDatabase(String user, String database,
                                         String role) {
        try {
            return LoginUtils.authorizeOnRemoteDatabase(user, database, role);
        } catch (Exception e) {
            throw new TokenException(e.getMessage(), e);
        }
    }
    
    String authorizeLocalAdminOnRemoteServer(String serverName) {
        try {
            // Authorizes the database admin id with an empty password and the Admin role.
            return LoginUtils.authorizeOnRemoteServer(
                    ServiceLocator.getLocalAdminService().getDatabaseAdmin(), "",
                    serverName, "Admin");
        } catch (Exception e) {
            throw new TokenException(e.getMessage(), e);
        }
    }

    private Pair<String, String> getUserAndDatabaseForToken(String token) {
        // Callers must hold this lock; if a token is stored under several keys, the first met in
        // iteration is returned.
        assert Thread.holdsLock(this);
        for (Map.Entry<Pair<String, String>, String> userAndDatabaseForToken :
                tokenStore.entrySet()) {
            if (token.equals(userAndDatabaseForToken.getValue())) {
                return userAndDatabaseForToken.getKey();
            }
        }

        return null;
    }
}
