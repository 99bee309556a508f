package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.ChangeObject;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.api.Task;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.internal.services.types.DatabaseListboxRequest;
import com.torlavex.cs.internal.services.types.DatabaseListboxResponse;
import com.torlavex.cs.internal.services.types.FileDownloadInfo;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.or.OrEvent;
import com.torlavex.cs.or.OrException;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.task.ClusterTask;

import java.io.File;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A central server uses this API to communicate with a remote server.
 */
@Version("%full_filespec: RemoteServerService.java,67:java:W#1 %")
public interface RemoteServerService {

    /**
     * Asynchronous msgbox that lets us send back bulletins to one or more Central Server.
     *
     */
    public void dispatchBulletins(Map<String, Object> bulletins);

    /**
     * Looks for baselines named in the format snapshot-{release}-{finish_prep_purpose} (releases which
     * produced snapshots have baselines with this naming convention)
     *
     * @param releaseName  The Release in question (prefix-label combination)
     * @return The matching baselines.
     */
    public List<Map<String, Object>> getBaselinesForRelease(String token, String releaseName);

    /**
     * Queries a release for it's prepPurposes and returns theses values as a List of Strings.
     *
     * @param releaseName  The Release in question (prefix-label combination)
     * @return A list of prepPurpose Strings.
     */
    public List<String> getPrepPurposes(String token, String releaseName);

    /**
     * Sends Or Events to the server we're connected to.
     * @param database
     * @param orEvents
     * @throws OrException 
     */
    public void dispatchOrEvents(String database, Collection<? extends OrEvent> orEvents) throws OrException;

    /**
     * Test to see if the string we generate is the same we receive.
     *
     * @param challengeResponseString String to seed the roundtrip with.
     *
     * @return true if challengeResponseString is the same as the string returned from the server, false otherwise
     */
    public boolean validateChallengeResponseString(java.lang.String challengeResponseString);

    /**
     * Returns token for the current session if the user is authorized on the database.
     *
     * @param challengeResponseString The central server's challenge-response string.
     * @param userName The user to authorize.
     * @param database The database the user is trying to log in to.
     * @param webRole The role the user logs in with.
     *
     * @return A token for the current session.
     */
    public String authorizeOnDatabase(String challengeResponseString, String userName, String database, String webRole) throws RemoteServerLoginException;

    /**
     * Returns the databases enabled on this server.
     *
     */
    public List<DatabaseEntry> getDatabaseList(String clusterGuid) throws RemoteServerException;

    /**
     * Returns an instance of RemoteServer if it is registered to the currently connected Central Server.
     */
    public RemoteServer getRemoteServer(String clusterGuid) throws RemoteServerException;

    /**
     * Registers the Central Server with this Remote Server.
     *
     * @param parameters The registration parameters.
     */
    public void registerWithRemoteServer(Map<String, Object> parameters) throws RemoteServerException;

    /**
     * Unregisters the Central Server from this Remote Server.
     *
     * @param parameters The unregistration parameters.
     */
    public void unregisterWithRemoteServer(Map<String, Object> parameters) throws RemoteServerException;

    /**
     * Return some listbox values for CRs and Tasks, if the token has sufficient privileges to execute a query.
     *
     * @param token The current session.
     * @param interestedItems A list of requests for listboxes.
     * @return a List of listboxes, according to the current config.
     *
     * @throws InvalidTokenException If <code>token</code> has expired, or if
     * <code>token</code> is invalid.
     */
    public List<DatabaseListboxResponse> getDatabaseListboxes(String token, List<DatabaseListboxRequest> interestedItems)
            throws InvalidTokenException;

    /**
     * Executes a query and returns all GLOBAL_IDs of matching items.
     *
     * @param token
     *
     * @param query
     *
     * @return A list of cvids of items matching the criteria.
     *
     * @throws InvalidTokenException if the token was invalid.
     *
     * @throws RemoteServerException if the query was invalid.
     */
    public List<String> queryForCvids(String token, String query) throws InvalidTokenException, RemoteServerException;

    /**
     * Executes a search and returns the cvids of matching CRs and Tasks.
     *
     * @param token
     *
     * @param query
     *
     * @return A list of cvids of CRs/Tasks in the order they match.
     *
     * @throws InvalidTokenException if the token was invalid.
     */
    public List<String> searchForCvids(String token, String query, boolean objectIsChangeRequest, boolean includeAllObjects, long lastSyncTime) throws InvalidTokenException, RemoteServerException, SQLException;

    /**
     * Looks up a CR by CVID, Global CVID, Object ID and returns the corresponding CR.
     *
     * @param token
     *
     * @param crAttributes
     *
     * @return A CR
     *
     * @throws InvalidTokenException if the token was invalid.
     */
    public ChangeRequest[] bulkCrLookUp(String token, Attribute[] crAttributes) throws InvalidTokenException, RemoteServerException;

    /**
     * Looks up a Task by CVID, Global CVID, Object ID and returns the corresponding Task.
     *
     * @param token
     *
     * @param taskAttributes
     *
     * @return A Task
     *
     * @throws InvalidTokenException if the token was invalid.
     */
    public Task[] bulkTaskLookUp(String token, Attribute[] taskAttributes) throws InvalidTokenException, RemoteServerException;

    /**
     * Gets updated cache of cm privileges for token.
     *
     * @param token
     *
     * @return Map of policy privileges
     *
     * @throws InvalidTokenException if the token was invalid.
     */
    public Map<String, List<String>> getLiveCmPrivilegesUpdateCache(String token) throws InvalidTokenException, RemoteServerException;

    /**
     * Looks up a Task by task number, attributes and returns the corresponding Task.
     *
     * @param token
     *
     * @param taskNumber
     *
     * @param requestedAttributes
     *
     * @return A task
     *
     * @throws InvalidTokenException if the token was invalid.
     */
    public Map<String, Attribute> showTask(String token, String taskNumber, List<String> requestedAttributes) throws InvalidTokenException, IdException, RemoteServerException;

    /**
     * Looks up a ClearCase Change Object by CVID, attributes and returns the corresponding Task.
     *
     * @param token
     *
     * @param cvid
     *
     * @param requestedAttributes
     *
     * @return A task
     *
     * @throws InvalidTokenException if the token was invalid.
     */
    public Map<String, Attribute> showObject(String token, String cvid, List<String> requestedAttributes) throws InvalidTokenException, IdException;

    /**
     * 
     * @param token
     * @param cvid
     * @return
     */
    public FileDownloadInfo getObjectSource(String token, String cvid);

    /**
     * Allow other servers to ping this server for configuration information.
     */
    public RemoteServerPingResponse pingRemoteServer(String clusterGuid, int latestReleaseLevel);

    /**
     * Remote server will return it's java system properties and environment variables.
     *
     * @param token
     * @return ServerSystemInfo
     *
     * @throws RemoteServerException
     */
    public ServerSystemInfo getServerSystemInfo(String token) throws RemoteServerException;

    /**
     * Look up relationship info for a struct.
     *
     * @param token
     * @param id
     * @param fields
     * @param relationName
     * @param direction
     * @param max
     *
     * @return Task
     *
     * @throws InvalidTokenException
     */
    public Task[] lookupTaskRelationshipInfo(
            String token,
            String id,
            List<String> fields,
            String relationName,
            int direction,
            int max) throws InvalidTokenException, RemoteServerException;

    /**
     * Look up relationship info for a ClearCase object.
     *
     * @param token
     * @param id
     * @param fields
     * @param relationName
     * @param direction
     * @param max
     *
     * @return ClearCase Change Object
     *
     * @throws InvalidTokenException
     */
    public ChangeObject[] lookupObjectRelationshipInfo(
            String token,
            String id,
            List<String> fields,
            String relationName,
            int direction,
            int max) throws InvalidTokenException, RemoteServerException;

    /**
     * Fetch a list of CRs from the given Task.
     *
     * @param token
     * @param cvid
     * @param max
     *
     * @return List of CVIDs
     *
     * @throws InvalidTokenException
     */
    public java.util.List<String> getCentralCrCvidsFromTask(
            String token,
            String cvid,
            int max) throws InvalidTokenException, RemoteServerException;

    /**
     * Modifies a Task.
     *
     * @param token
     * @param attrs
     *
     * @throws InvalidTokenException
     *
     * @return CVID of the modifed Task.
     */
    public String modifyTask(String token, Attribute[] attrs) throws InvalidTokenException, RemoteServerException;

    /**
     * Moves a task to the specified state.
     *
     * @param token
     * @param attrs
     *
     * @throws InvalidTokenException
     *
     * @return CVID of the modified task.
     */
    public String transitionTask(String token, Attribute[] attrs) throws InvalidTokenException, RemoteServerException;

    /**
     * Query for structs.
     *
     * @param tk
     * @param requestId
     * @param queryString
     * @param queryFields
     * @param maxRows
     *
     * @return A table of data matching the criteria.
     *
     * @throws InvalidTokenException
     * @throws RemoteServerException
     */
    public QueryResultBean queryForTasks(
            String tk,
            String requestId,
            String queryString,
            List<String> queryFields,
            String maxRows) throws InvalidTokenException, RemoteServerException;

    /**
     * Query for CRs.
     *
     * @param tk
     * @param requestId
     * @param queryString
     * @param queryFields
     * @param maxRows
     *
     * @return A table of CR data matching the criteria.
     *
     * @throws InvalidTokenException
     * @throws RemoteServerException
     */
    public QueryResultBean queryForChangeRequests(String tk, String requestId,
            String queryString,
            List<String> queryFields, String maxRows) throws InvalidTokenException, RemoteServerException;

    /**
     * Query for CRs using SQL.
     *
     * @param tk
     * @param requestId
     * @param queryText
     * @param queryFields
     * @return A table of CR data matching the criteria.
     * @throws InvalidTokenException
     * @throws RemoteServerException
     */
    public QueryResultBean sqlQueryForChangeRequests(
            String tk,
            String requestId,
            String queryText,
            java.util.List<String> queryFields) throws InvalidTokenException, RemoteServerException, java.sql.SQLException;

    /**
     * CVID lookup for structs.
     *
     * @param tk
     * @param requestId
     * @param cvids
     * @param queryFields
     *
     * @return A table of data matching criteria
     *
     * @throws InvalidTokenException
     * @throws RemoteServerException
     */
    public QueryResultBean cvidLookUpForTasks(
            String tk,
            String requestId,
            int[] cvids,
            List<String> queryFields) throws InvalidTokenException, RemoteServerException;

    /**
     * Relation expansion/zoom for structs.
     *
     * @param token
     * @param requestId
     * @param queryName
     * @param queryText
     * @param queryFields
     * @param cvidList
     * @param srcType
     *
     * @return A table of struct data matching the criteria.
     */
    public QueryResultBean bulkRelationQueryForTasks(
            String token,
            String requestId,
            String queryName,
            String queryText,
            java.util.List<String> queryFields,
            java.util.List<String> cvidList,
            int srcType);

    /**
     * Query for clearcase objects.
     *
     * @param tk
     * @param requestId
     * @param queryString
     * @param queryFields
     * @param maxRows
     *
     * @return A table of clearcase object data matching the criteria.
     *
     * @throws InvalidTokenException if <code>tk</code> is invalid.
     * @throws RemoteServerException
     */
    public QueryResultBean queryForObjects(
            String tk,
            String requestId,
            String queryString,
            List<String> queryFields,
            String maxRows) throws InvalidTokenException, RemoteServerException;

    /**
     * CVID lookup for CoreMetaObjects.
     *
     * @param tk
     * @param requestId
     * @param cvids
     * @param queryFields
     *
     * @return A table of data matching criteria
     *
     * @throws InvalidTokenException
     * @throws RemoteServerException
     */
    public QueryResultBean cvidLookUpForObjects(
            String tk,
            String requestId,
            int[] cvids,
            List<String> queryFields) throws InvalidTokenException, RemoteServerException;

    /**
     * Relation expansion/zoom for objects.
     *
     * @param token
     * @param requestId
     * @param queryName
     * @param queryText
     * @param queryFields
     * @param cvidList
     * @param srcType
     *
     * @return A table of object data matching the criteria.
     */
    public QueryResultBean bulkRelationQueryForObjects(
            String token,
            String requestId,
            String queryName,
            String queryText,
            java.util.List<String> queryFields,
            java.util.List<String> cvidList,
            int srcType);

    /**
     * cancel remote long running operation/query.
     * @param cancelRequestIds
     */
    public void cancelRemoteLongRequests(java.util.List<String> cancelRequestIds);

    /**
     * submit a structs change request.
     * @param token
     * @param attributes
     * @return Task
     * @throws CreateException
     *
     */

    public ClusterTask submitTask(String token, Collection<Attribute> attributes) throws CreateException;

    /**
     * Push a snapshot to this server.
     * @param token
     * @param snapshot
     */
    public void pushSnapshot(String token, Snapshot snapshot);

    /**
     * Pushes all snapshots as a list to the remote database using a single connection.
     * @param token
     * @param snapshots
     */
    public void pushAllSnapshots(String token, List<Snapshot> snapshots);

    /**
     * Disable remote databases that have collision error.
     * @param dbErrorList
     * @param centralServerId
     * @throws RemoteServerException
     */
    public void disableInvalidDatabases(List<DatabaseError> dbErrorList, String centralServerId) throws RemoteServerException;

    /**
     * Returns the list of remote database errors.
     * @return
     */
    public List<DatabaseError> getRemoteDatabaseErrors(String token) throws RemoteServerException;
    
    /**
     * Make existing task tokens idle.
     * @param user
     */
    public void makeTaskTokensIdle(String user);  
    
    /**
     * Validates whether remote server is configured to designated router or not
     * @param token
     * @param routerId
     * @param routerSecret
     * @return
     */
    public boolean validateRouterToken(String token, String routerId, String routerSecret);

    /**
     * 
     * @param token
     * @param database
     * @return
     */
    public List<Integer> getExportCandidates(String token, String database);
    
    /**
     * Takes ids as Integer, the same element type getExportCandidates returns, so that result can
     * be passed in directly. Declares no checked exceptions.
     */
    public List<File> exportCrs(String token, String database, List<Integer> cvids, String packageName, String centralDbid);
    
    /**
     * Called with the same database as exportCrs. Declares no checked exceptions.
     */
    public void finishExport(String token, String database);

    /**
     * Find the admin username associated with this token.
     * @param token
     * @return
     */
    public String getAdminUsernameForToken(String token);

    /**
     * Returns the base URL for the current deployment.  This URL must not have a trailing
     * slash after the last path element or a query parameter.
     * @return
     */
    public String getBaseUrl();
    
    /**
     * Takes no token or cluster GUID, unlike most calls in this interface.
     */
    public Map<String, String> getCcmProperties();
    
    /**
     * Get the eventId that Legacy Base needs to check for.
     * @param database
     * @return
     */
    public long getLegacyNextSyncEventId(String database, String centralServerUrl);
}
