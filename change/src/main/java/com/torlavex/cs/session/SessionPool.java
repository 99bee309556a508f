/*
 * Declares a pool of CM sessions split into one subpool per database, which also broadcasts
 * database online and offline events to listeners. Callers allocate a session for a user's
 * database and hand it back with freeSession. Resizing, replacing expired sessions and
 * reinitializing keep each subpool's size and health in line.
 */
package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserTable;

public interface SessionPool extends DatabaseBroadcaster {
    public abstract void reinitializeDatabase(String databaseName) throws UnknownDatabaseException;
    
    /**
     * Reinitializes every database subpool
     */
    public abstract void reinitializeAllDatabases();
    
    public abstract void reinitializeSessions(int countToReinitialize);
    
    /**
     * Validates the sessions of every database subpool
     */
    public abstract void validateSessions();
    
    /**
     * Shuts down all sessions
     */
    public abstract void shutdown(boolean waitForCompletion);
    
    /**
     * The user's database picks the subpool, and an unknown database raises
     * UnknownDatabaseException; the declared InterruptedException means the call may block.
     */
    public abstract CmSession allocateSession(UserInfo userInfo) throws UnknownDatabaseException, CcmApiException, InterruptedException;
    
    public abstract boolean hasBusySessions();
    
    public abstract void clearBusySessions();
    
    public abstract void killTimedOutSessions();
    
    public abstract void freeSession(CmSession session);
    
    public abstract int getSize();
    
    public abstract int getSizeFor(String database) throws UnknownDatabaseException;
    
    public abstract String sessionDescriptions();
    
    public abstract void killSession(CmSession session);
    
    public abstract void stopSession(CmSession session) throws BusySessionException;
    
    public abstract void stopBusySession(CmSession session);
    
    /**
     * In SessionPoolImpl, a name starting with two backslashes is matched case-insensitively
     * against existing subpool keys.
     */
    public abstract DatabaseSessionPool getPoolFor(String database) throws UnknownDatabaseException;

    /**
     * If a subpool exists, it is returned. Otherwise an empty new subpool 
     * is created and returned.
     */
    public abstract DatabaseSessionPool addDatabase(String database);
    
    public abstract void dropSessionsFor(String database);
    
    public abstract void removeDatabaseFromPool(String database);
    
    public abstract void replaceSomeExpiredSessions(int maxSessionsToReplace);
    
    public abstract void resize(UserTable userTable);
    
    /**
     * In SessionPoolImpl, a negative minimumSessions uses each database's configured minimum, and
     * continueOnError only applies to CcmApiException codes that do not already stop that
     * database.
     */
    public abstract void StartSessionPool(int minimumSessions, boolean continueOnError) throws CcmApiException;
}
