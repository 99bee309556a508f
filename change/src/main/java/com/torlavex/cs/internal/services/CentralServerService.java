package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.sync.SyncException;

import java.util.List;
import java.util.Map;

/**
 * Proxies for this interface are built with Hessian by AdHocCentralServerServiceFactory, so method
 * names and parameter types form the contract with the central server and must match on both ends.
 * awaitBulletins blocks on the server, so a socket read timeout on the client is an expected
 * outcome, and BulletinDispatcher retries it at once. An empty map from awaitBulletins means
 * nothing new arrived. In a non-empty result, the value under BulletinBoard.STAMP is passed back
 * as knownStamp on the next call. An InvalidTokenException from awaitBulletins makes
 * BulletinDispatcher fetch a new admin token before asking again.
 */
@Version("@version %full_filespec: CentralServerService.java,34:java:W#1 %")
public interface CentralServerService
{
    /**
     * Updated the tracking information about known redundant servers.
     */
    public void refreshRedundantServers();

    /**
     * This will be used to ensure that the clients' are only connecting via
     * trusted central server to receive their requests.
     * 
     * @return true/false based on the if the challengeResponseString matches
     *         what is sitting in the central server.
     * 
     * @param challengeResponseString
     *            : A challenge string that is forwarded to the Central Server's
     *            configuration to verify that this is indeed a server
     *            associated with the tracked servlet URL
     */
    public boolean validateChallengeResponseString(String challengeResponseString);

    /**
     * Simple method that returns true if the ChallengeResponseString passed in
     * is on this server. There is no redundancy here.
     */
    public boolean validateChallengeResponseStringOnThisServer(
            String challengeResponseStringToVerify);

    /**
     * Performs login with "admin" as the user name, and the admin password that
     * was supplied when the server was created.
     * 
     * @param centralServerUrl
     *            the Central Server to contact
     * @param redundantServerUrl
     *            the server to getLocalAdminToken
     * @return the session id
     * @throws CentralServerException
     */
    public String getLocalAdminToken(String centralServerUrl, String redundantServerUrl)
            throws CentralServerException;

    /**
     * Register a remote server to this central server.
     * 
     * @param serverInfo
     *            remote server's url is under
     *            {@link RemoteServer#URL RemoteServer.URL} and its description
     *            is under {@link RemoteServer#DESC RemoteServer.DESC}.
     * 
     * @return {@link ClusterInfo} information
     * 
     * @throws RemoteServerLoginException
     *             on login failure
     * @throws CentralServerException
     */
    public ClusterInfo registerRemoteServer(Map<String, Object> serverInfo)
            throws RemoteServerLoginException, CentralServerException;

    /**
     * Remove registration of a remote server.
     * 
     * @param serverInfo
     *            remote server's url is under {@link RemoteServer#URL}.
     * 
     * @throws CentralServerException
     * @throws RemoteServerLoginException
     *             on login failure
     * 
     */
    public void unregisterRemoteServer(Map<String, Object> serverInfo)
            throws RemoteServerLoginException, CentralServerException;

    /**
     * This is configuration method used by remote servers.
     * 
     * @throws CentralServerException
     * 
     */
    public List<DatabaseError> updateDatabaseList(RemoteServer remoteServer, 
    		                                      String remoteServerId, String sessionId) throws CentralServerException;

    /**
     * Returns a list of Snapshots since the given event ID. Method waits
     * until changes exist or a period of time has passed.
     * 
     * @return List of Snapshot objects
     */
    public List<Snapshot> awaitSnapshotsSince( long eventId, String databaseName ) throws SyncException;
    
    /**
     * This method takes a list of snapshotID's from tasks that have been created remotely
     * and calls the server to validate the task data.
     * 
     * @param snapshotIDs
     * @throws SyncException 
     */
    public void syncStaleTasks( List<String> snapshotIDs ) throws SyncException;
    
    /**
     * @return true if the remote server at {@code remoteServerId} is properly
     *         registered
     */
    public boolean isRemoteServerRegistered( String remoteServerId );
    
    /**
     * Get the minimum Cm release level allowed to join this cluster.
     */
    public int getReleaseLevel();
    
    /**
     * Refresh remote server caches in the entire cluster.
     */
    public void refreshRemoteCaches();

    /**
     * Refresh remote server caches on this server only.
     */
    public void refreshRemoteCachesOnThisServer();

    /**
     * @return {@code true } if the given session ID is the admin session for
     *         the current central server.
     */
    public boolean isLocalAdminTokenValid( String adminSessionId );
    
    /**
     * Wait until new bulletins have arrived since {@code knownStamp}. Needs a
     * localAdminToken for the Central service to accept the request.
     */
    public Map<String, Object> awaitBulletins(String knownStamp, String localAdminToken);

}
