/*
 * Answers calls that a central server makes on this remote server: cluster registration,
 * unregistration and pings, token-authenticated task, object and change request lookups and
 * queries, task updates, snapshot pushes and change request export. Token-based methods first turn
 * the token into a UserInfo through activateUser, and most then open a LocalDatabaseAccess on that
 * user's database with a fresh PTError, which collects failures that some methods rethrow as
 * RemoteServerException. Cluster methods check that system data holds cluster info before
 * validateClusterGuid compares the supplied guid with it. Query methods register a LongRequest
 * with the shared RequestTracker and end it in a finally block, and cancelRemoteLongRequests ends
 * requests by id.
 */
package com.torlavex.cs.internal.services;

import com.caucho.services.server.ServiceContext;
import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.ChangeObject;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.Task;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditServerDetails;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.dbaccess.LocalDatabaseAccess;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.Errors;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.internal.services.types.DatabaseListboxRequest;
import com.torlavex.cs.internal.services.types.DatabaseListboxResponse;
import com.torlavex.cs.internal.services.types.FileDownloadInfo;
import com.torlavex.cs.internal.services.types.ListboxRequestInfo;
import com.torlavex.cs.internal.services.types.ListboxResponseInfo;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.or.OrEvent;
import com.torlavex.cs.or.OrException;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.report.MaxQueryException;
import com.torlavex.cs.report.QueryException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.CmRoleAssignments;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ChallengeResponseStrings;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Performs remote actions (such as registering to a Central Server, or
 * looking up tasks and objects) on Remote Servers.
 */
public class RemoteServerServiceImpl implements RemoteServerService {

    /**
     * Shared class logger; it is package-visible and static, so every instance and the anonymous
     * thread-pool task write to the same logger.
     */
    static final Logger log = Logger.getLogger(RemoteServerServiceImpl.class);

    /**
     * Hands the bulletin map straight to the dispatcher from ServiceLocator, with no token or
     * cluster check.
     */
    public void dispatchBulletins(Map<String, Object> bulletins) {
        ServiceLocator.bulletinDispatcher().dispatchBulletins(bulletins);
    }

    /* (non-Javadoc)
	 * @see com.torlavex.cs.internal.services.RemoteServerService#getBaselinesForRelease(java.lang.String, java.lang.String)
	 */
    public List<Map<String, Object>> getBaselinesForRelease(String token,
            String release) {
        // The token is resolved first, so an invalid or stale token fails here before any database
        // access and surfaces as InvalidTokenException.
        UserInfo userInfo = activateUser(token);
        // Each call gets its own PTError; this method passes no error state back, so only the
        // returned list reaches the caller.
        LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), new PTError());
        return localDbAccess.getBaselinesForRelease(userInfo, release);
    }

    /* (non-Javadoc)
	 * @see com.torlavex.cs.internal.services.RemoteServerService#getPrepPurposes(java.lang.String, java.lang.String)
	 */
    public List<String> getPrepPurposes(String token, String release) {
        UserInfo userInfo = activateUser(token);
        LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), new PTError());
        return localDbAccess.getPrepPurposes(userInfo, release);
    }

    /* (non-Javadoc)
	 * @see com.torlavex.cs.internal.services.RemoteServerService#validateChallengeResponseString(java.lang.String)
	 */
    public boolean validateChallengeResponseString(String challengeResponseString) {
		return ChallengeResponseStrings.validate(challengeResponseString);
    }

    /* (non-Javadoc)
	 * @see com.torlavex.cs.internal.services.RemoteServerService#authorizeOnDatabase(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
    public String authorizeOnDatabase(String challengeResponseString,
            String userName, String database, String webRole) throws RemoteServerLoginException {

        // The string is checked against every central server this remote server knows; only after
        // one of them accepts it does the login go ahead.
        ChallengeResponseValidationResult result = ServiceUtils
                .validateAgainstAllCentralServers(challengeResponseString);
        if (!result.isValid) {
        	throw new RemoteServerLoginException("Server challenge-response string is invalid; unable to verify request came from the central server.");
        }
        try {
			// The password argument is null, so access rests on the challenge-response check
			// above. The role depends on the user. If userName equals the local database admin
			// name, the requested webRole is used; any other user is authorized as
			// "_InternalUser". A LoginException is wrapped so callers see only
			// RemoteServerLoginException.
			return LoginUtils.authorizeOnLocalDatabase(userName, database, null, ServiceLocator.getLocalAdminService().getDatabaseAdmin().equals(userName)? webRole : "_InternalUser");
		} catch (LoginException e) {
			throw new RemoteServerLoginException(e);
		}
    }

    /* (non-Javadoc)
	 * @see com.torlavex.cs.internal.services.RemoteServerService#getDatabaseList(java.lang.String)
	 */
    public List<DatabaseEntry> getDatabaseList(String clusterGuid)
            throws RemoteServerException {
        // A server that belongs to no cluster refuses to list its databases at all; a server in a
        // cluster lists them only for the matching guid.
        if (PTUtility.getSystemData().getClusterInfo() != null) {
            validateClusterGuid(clusterGuid);
            return ServiceUtils.getValidDatabases();
        } else {
            throw new RemoteServerException(PTUtility.getSystemData().getResourceString("remoteServerNotAssociated"));
        }
    }

    /* (non-Javadoc)
	 * @see com.torlavex.cs.internal.services.RemoteServerService#getRemoteServer(java.lang.String)
	 */
    public RemoteServer getRemoteServer(String clusterGuid)
            throws RemoteServerException {

        // A null or empty guid is taken to mean the request did not come from a central server.
        if (clusterGuid == null || "".equals(clusterGuid)) {
            throw new RemoteServerException(PTUtility.getSystemData().getResourceString("requestNotFromCentralServer"));
        } else {
            // If this remote server is associated to a cluster, validate that
            // the cluster guid passed is the same as the associated cluster's
            // guid.
            if (PTUtility.getSystemData().getClusterInfo() != null) {
                // When no cluster is associated the guid is not compared, so an unassociated
                // server still describes itself to any caller that sends a non-empty guid.
                validateClusterGuid(clusterGuid);
            }
            // The description combines the base URL, the configured server name, the databases
            // ServiceUtils currently treats as valid and the configuration timestamp; the release
            // level is set separately on the next line.
            RemoteServer server = new RemoteServer(
                    PTUtility.getBaseUrl(),
                    RemoteServerConfiguration.getInstance().getServerName(),
                    ServiceUtils.getValidDatabases(), 
                    ServerUtils
                            .getRemoteServerConfigurationTimeStamp());
            server.setReleaseLevel(ServiceUtils.RELEASE_LEVEL);
            return server;
        }
    }

    /**
     * Ensures a trailing slash so URLs compare the same whether or not the caller sent one: "a/b"
     * becomes "a/b/", "a/b/" is kept, and null stays null.
     */
    private static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        // Only one slash is added, and an empty string becomes "/".
        return url.endsWith("/") ? url : url + "/";
    }

    /* (non-Javadoc)
	 * @see com.torlavex.cs.internal.services.RemoteServerService#registerWithRemoteServer(java.util.Map)
	 */
    public void registerWithRemoteServer(Map<String, Object> serverObjectMap)
            throws RemoteServerException {

        // The map carries its values under fixed string keys; CLUSTER_INFO must hold a ClusterInfo
        // and the URL keys Strings, or the casts throw ClassCastException.
        ClusterInfo centralServer = (ClusterInfo) serverObjectMap.get("CLUSTER_INFO");

        String centralServerUrl = normalizeUrl((String) serverObjectMap
                .get("CENTRAL_SERVER_URL"));
        String proxyCentralServerUrl = normalizeUrl((String) serverObjectMap
                .get("PROXY_CENTRAL_SERVER_URL"));

        // If proxyCentralServerUrl is null, then the request didn't go through
        // a proxy.
        if (proxyCentralServerUrl == null) {
            // With no proxy, the URL the central server sent is rebuilt from the address this
            // request actually came from, so the stored URL matches what this server can reach.
            // This runs before the null and empty checks below, so those checks see the rebuilt
            // value.
            centralServerUrl = ServiceUtils.constructExternalUrl(centralServerUrl,
                    ServiceContext.getContextRequest().getRemoteAddr());
        }

        // The guid and name are rejected only when empty; a ClusterInfo with a null guid or name
        // passes this test.
        if (centralServer == null || centralServerUrl == null
                || "".equals(centralServerUrl) || "".equals(centralServer.getClusterGuid())
                        || "".equals(centralServer.getCentralServerName())) {
            throw new RemoteServerException(PTUtility.getSystemData().getResourceString("requestNotFromCentralServer"));
        }
        String releaseNumber = PTUtility.getRelease();
                            
        String changeRelease = (String) serverObjectMap
                .get("CHANGE_RELEASE");
        
        // compareTo compares the release strings character by character, and a central release
        // that sorts below this server's release is refused. For example, if this server reports
        // "5.2", a central "5.1" is rejected while "5.2" or "5.3" passes.
        if (changeRelease.compareTo(releaseNumber) < 0) {
            throw new RemoteServerException(PTUtility.getSystemData().getResourceString("centralRemoteServerVersionMismatchX", changeRelease));
        }
        String clusterGuid = centralServer.getClusterGuid();
        String centralServerName = centralServer.getCentralServerName();
        // It stays false unless this server already has cluster info and no central server is
        // configured yet. A server with no cluster info at all registers with the flag false.
        boolean isFirstRegistration = false;

        // If this remote server is associated to a cluster, validate that the
        // cluster guid passed is the same as the associated cluster's guid.
        if (PTUtility.getSystemData().getClusterInfo() != null) {
            validateClusterGuid(clusterGuid);
            // A central server already present under the same URL pair makes the call a no-op, so
            // repeated registration requests are harmless and write no audit record.
            if (RemoteServerConfiguration.getInstance().contains(
                    centralServerUrl, proxyCentralServerUrl)) {
                log.info("This remote server is already registered with the central"
                        + " server at '"
                        + centralServerUrl + "'. Ignoring request.");
                return;
            } else {
                // Assume that adding the first central on this remote Server is
                // the first registration.
                if (RemoteServerConfiguration.getInstance().isEmpty()) {
                    isFirstRegistration = true;
                }
            }
        }

        // Build up an AuditLogger for the registration
        AuditLogger auditLogger = null;
        // With admin auditing off, auditLogger stays null and registerCentralServer receives null.
        if (PTUtility.getSystemData().adminAuditEnabled()) {
            Map<AuditConstants.ServerOperation, AuditServerDetails> operations =
                new HashMap<AuditConstants.ServerOperation, AuditServerDetails>();
            AuditServerDetails auditServerDetails = new AuditServerDetails();
            auditServerDetails.setInitiatingServerUrl(centralServerUrl);
            operations.put(AuditConstants.ServerOperation.REGISTER,
                    auditServerDetails);
            // The audit entry records the USER_ID from the request map as the acting user and the
            // central server URL as the initiating server.
            auditLogger = new AuditLogger((String) serverObjectMap.get("USER_ID"),
                    AuditConstants.OperationType.SERVER, operations);
        }
        // RELEASE_LEVEL is passed on as an Integer taken from the map, and a missing key passes
        // null.
        ServiceUtils.registerCentralServer(centralServerUrl,
                proxyCentralServerUrl,
            new ClusterInfo(clusterGuid, centralServerName),
                isFirstRegistration, auditLogger, (Integer)serverObjectMap.get("RELEASE_LEVEL"));

        // The encoding check runs after registerCentralServer has already completed. A central
        // server that does not report "UTF-8" (or omits ENCODING) is registered, and the caller
        // then receives RemoteServerEncodingMismatchException.
        if (!"UTF-8".equals(serverObjectMap.get("ENCODING"))) {
            throw new RemoteServerEncodingMismatchException(PTUtility
                    .getSystemData().getResourceString("serverEncodingMismatch"));
        }
    }

    /* (non-Javadoc)
	 * @see com.torlavex.cs.internal.services.RemoteServerService#unregisterWithRemoteServer(java.util.Map)
	 */
    public void unregisterWithRemoteServer(Map<String, Object> serverObjectMap)
            throws RemoteServerException {
        // Unregistration is allowed only for a request whose challenge-response string one of the
        // known central servers accepts; the result also names which central server that was.
        ChallengeResponseValidationResult r = ServiceUtils.validateAgainstAllCentralServers((String) serverObjectMap
				.get("CHALLENGE_RESPONSE_STRING"));
        if (!r.isValid) {
            throw new RemoteServerException(PTUtility.getSystemData().getResourceString("unableToVerifyRequestFromCentralServer"));
        }

        String centralServerUrl = normalizeUrl((String) serverObjectMap
                .get("CENTRAL_SERVER_URL"));
        String proxyCentralServerUrl = normalizeUrl((String) serverObjectMap
                .get("PROXY_CENTRAL_SERVER_URL"));

        // Here the guid comes as a plain String under CLUSTER_GUID, unlike registration, which
        // reads it from a ClusterInfo object.
        String clusterGuid = (String) serverObjectMap
                .get("CLUSTER_GUID");

        if (clusterGuid == null || "".equals(clusterGuid)) {
            throw new RemoteServerException(PTUtility.getSystemData().getResourceString("requestNotFromCentralServer"));
        } else {
            // The audit entry uses validatedCentralServerUrl, the central server that passed the
            // challenge check, not the URL sent in the map.
            AuditLogger auditLogger = null;
            // If this remote server is associated to a cluster, validate that
            // the cluster guid passed is the same as the associated cluster's
            // guid.
            if (PTUtility.getSystemData().getClusterInfo() != null) {
                if (PTUtility.getSystemData().adminAuditEnabled()) {
                    Map<AuditConstants.ServerOperation, AuditServerDetails> operations = Generic.hashMap();
                    AuditServerDetails auditServerDetails = new AuditServerDetails();
                    auditServerDetails.setInitiatingServerUrl(r.validatedCentralServerUrl);
                    operations.put(AuditConstants.ServerOperation.UNREGISTER, auditServerDetails);
                    auditLogger = new AuditLogger(
                        (String) serverObjectMap.get("USER_ID"),
                        AuditConstants.OperationType.SERVER, operations);
                }
            	
                // The guid is checked only after the audit logger is built, so a mismatching guid
                // throws before any server is removed. If no cluster is associated, the method
                // returns without doing anything.
                validateClusterGuid(clusterGuid);
                ServiceUtils.unregisterOneCentralServer(
                        centralServerUrl, proxyCentralServerUrl, auditLogger);
            }
        }
    }

    /**
     * The token is checked once for the caller; each database is then read through its own
     * database-admin session.
     */
    public List<DatabaseListboxResponse> getDatabaseListboxes(String token, List<DatabaseListboxRequest> databaseListboxRequests)
        throws InvalidTokenException {
        activateUser(token);
        List<DatabaseListboxResponse> responses = new ArrayList<DatabaseListboxResponse>();
        for (DatabaseListboxRequest databaseListboxRequest : databaseListboxRequests) {
            String dbName = databaseListboxRequest.getDatabase();
            String sessionId;
            try {
                // A database whose admin session cannot be opened is skipped without an error, so
                // the response simply has no entry for it.
                sessionId = new CcmApi().activateDatabaseAdmin(dbName, false);
            } catch (Exception e) {
                continue;
            }
            List<ListboxRequestInfo> listboxRequests = databaseListboxRequest.getListboxes();
            DatabaseListboxResponse databaseListboxResponse = new DatabaseListboxResponse(dbName);
            for (ListboxRequestInfo listboxRequest : listboxRequests) {
                List<String> listboxElements = new ArrayList<String>(DbUtils
                    .loadDatabaseListbox(listboxRequest.getListboxName(), listboxRequest.getDatabaseAttribute(), sessionId));
                // Listboxes with no elements are left out, but the database entry is still added,
                // so a database can appear with no listboxes at all.
                if (!listboxElements.isEmpty()) {
                    databaseListboxResponse.addListboxResponse(new ListboxResponseInfo(
                        listboxRequest.getListboxName(), listboxElements));
                }
            }
            responses.add(databaseListboxResponse);
        }
        return responses;
    }

    /**
     * Resolves a token to the active user. InvalidTokenException is rethrown unchanged, and any
     * other failure is logged at debug level and wrapped in a new InvalidTokenException. Methods
     * that don't declare it still call this, so InvalidTokenException must be unchecked.
     */
    private UserInfo activateUser(String token) throws InvalidTokenException {
        try {
            return new CcmApi().getActiveUserInfo(token);
        } catch (InvalidTokenException e) {
            throw e;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Task token was stale: " + e.getMessage());
            }
            throw new InvalidTokenException(token, e);
        }
    }

    public void dispatchOrEvents(String database, Collection<? extends OrEvent> orEvents) throws OrException {
        String enginePath;
        try {
            // The engine path lookup throws ChangeRuntimeException for a database that is not
            // running; the events for that database are then dropped.
            enginePath = ServiceLocator.enginePaths().getEnginePath(database);
        } catch (ChangeRuntimeException e) {
            // Be forgiving for stopped databases.
            log.debug("Skipping OR events for offline database '" + database + "'.");
            return;
        }
        try {
            // All events are sent in one reportEvents call with an empty second argument. Any
            // failure in the registrar lookup or the report is wrapped in OrException.
            ServiceLocator.objectRegistrars().getObjectRegistrar(database).reportEvents(enginePath, "", asRfcEvents(database, orEvents));
        } catch (Exception e) {
            throw new OrException(e);
        }
    }

    /**
     * Converts events in order and keeps only those that convert; an empty input, or one where
     * every conversion throws, gives an empty array.
     */
    private static JEvent[] asRfcEvents(String database, Collection<? extends OrEvent> orEvents) {
        List<JEvent> rfcEvents = Generic.arrayList();
        for (OrEvent orEvent : orEvents) {
            try {
                // Only RuntimeException is caught, so only unchecked conversion failures are
                // skipped.
                rfcEvents.add(orEvent.toRfcEvent(database));
            } catch (RuntimeException re) {
                // Skip over events that cannot be converted.
            }
        }
        return rfcEvents.toArray(new JEvent[rfcEvents.size()]);
    }

    /**
     * The raw token is passed on to the database query as well as used to resolve the user.
     */
    public List<String> queryForCvids(String token, String whereClause) throws RemoteServerException {
        UserInfo userInfo = activateUser(token);
        PTError ptError = new PTError();
        LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), ptError);
        List<String> cvidList = localDbAccess.queryForCvids(token, whereClause);
        // Only a fatal PTError fails the call. Non-fatal errors are ignored, and the list comes
        // back even if the query recorded them.
        if (ptError.isFatalError()) {
            throw new RemoteServerException(ptError.getMessage());
        } else {
            return cvidList;
        }
    }

    public List<String> searchForCvids(
        String token, String query, boolean objectIsChangeRequest, boolean includeAllObjects, long lastSyncTime)
        throws InvalidTokenException, RemoteServerException, SQLException {
        UserInfo userInfo = activateUser(token);
        PTError ptError = new PTError();
        List<String> cvidList = new LocalDatabaseAccess(userInfo.getDatabase(), ptError).searchForCvids(
            token, query, objectIsChangeRequest, includeAllObjects, lastSyncTime);
        if (ptError.isFatalError()) {
            throw new RemoteServerException(ptError.getMessage());
        }
        return cvidList;
    }

    /**
     * The change request attributes are converted into FormData using the current CR process. The
     * lookup fills that FormData, and it is then converted back into ChangeRequest objects.
     */
    public ChangeRequest[] bulkCrLookUp(String token, Attribute[] crAttributes) throws RemoteServerException {
        UserInfo userInfo = activateUser(token);
        CrProcess crProcess = ServiceLocator.processService().getProcess();
        FormData formData = TypeConverter.convertCrAttributesToFormData(crAttributes, crProcess);
        PTError ptError = new PTError();
        final LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), ptError);
        // The names are captured before the lookup, and COMPVER_ARR is taken out, so the returned
        // ChangeRequests carry every requested attribute except COMPVER_ARR.
        List attrNames = formData.getAttributeNameList();
        attrNames.remove("COMPVER_ARR");
        try {
            // A false result means the lookup failed, and the PTError text becomes the exception
            // message. A SQLException is wrapped with its cause kept.
            if (!localDbAccess.bulkCrLookUp(token, formData)) {
                throw new RemoteServerException(ptError.getMessage());
            }
        } catch (SQLException e) {
            throw new RemoteServerException(e.getMessage(), e);
        }

        return TypeConverter.convertFormDataToChangeRequests(crProcess, formData, attrNames);
    }

    /**
     * Works like bulkCrLookUp but for tasks. No CR process is needed, so the conversion back to
     * Task objects gets null for it.
     */
    public Task[] bulkTaskLookUp(String token, Attribute[] taskAttributes) throws RemoteServerException {
        UserInfo userInfo = activateUser(token);
        FormData formData = TypeConverter.convertTaskAttributesToFormData(taskAttributes);
        List attrNames = formData.getAttributeNameList();
        attrNames.remove("COMPVER_ARR");
        PTError ptError = new PTError();
        final LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), ptError);
        try {
            if (!localDbAccess.bulkTaskLookUp(token, formData)) {
                throw new RemoteServerException(ptError.getMessage());
            }
        } catch (SQLException e) {
            throw new RemoteServerException(e.getMessage(), e);
        }

        return TypeConverter.convertFormDataToTasks(null, formData, attrNames);
    }

    /**
     * The on-demand privilege update runs before the token is checked, so it happens even when the
     * token later proves invalid.
     */
    public Map<String, List<String>> getLiveCmPrivilegesUpdateCache(String token) throws RemoteServerException {
        ServiceLocator.privilegeProvider().performOnDemandUpdate();
        String database = activateUser(token).getDatabase();
        CmRoleAssignments assignments;
        try {
            // Role assignments are loaded for the caller's own database only; a CcmApiException
            // becomes a RemoteServerException whose message names the database, and the cause is
            // not kept.
            assignments = CmRoleAssignments.forLocalDatabases(token, Collections.singleton(database));
        } catch (CcmApiException e) {
            throw new RemoteServerException("Unable to update cached CM privileges for '" + database + "'.");
        }
        // The nested mapping is database to user to roles. Only the entry for this database is
        // returned, and it is cast through a raw Map to the declared type.
        return (Map) assignments.getDatabaseToUsersToRolesMappings().get(database);
    }

	/**
	 * Reports how this server sees its relationship with the calling cluster and its own release
	 * level; the guid checks set the response instead of throwing.
	 */
	public RemoteServerPingResponse pingRemoteServer(String clusterGuid, int latestReleaseLevel) {
	    ServiceUtils.RemoteServerResponse response = ServiceUtils.RemoteServerResponse.OK;
	    RemoteServerConfiguration config = RemoteServerConfiguration.getInstance();
	    // The outcomes are these: same guid with a central server configured gives OK; same guid
	    // with an empty configuration gives NOT_REGISTERED; a different guid gives
	    // REGISTERED_TO_ANOTHER; no cluster info gives NOT_REGISTERED.
	    if (PTUtility.getSystemData().getClusterInfo() != null) {
	        try {
	            validateClusterGuid(clusterGuid);
	            if (config.isEmpty()) {
	                // Same cluster, but no central server is configured here.
	                response = ServiceUtils.RemoteServerResponse.NOT_REGISTERED;
	            }
	        } catch (RemoteServerException rse) {
	            // This remote server is associated with another cluster.
	            response = ServiceUtils.RemoteServerResponse.REGISTERED_TO_ANOTHER;
	        }
	    } else {
	        // This remote server is not associated to any central and must
	        // re-register.
	        response = ServiceUtils.RemoteServerResponse.NOT_REGISTERED;
	    }     
	    // Only a fully registered server reacts to a newer central release level, and the update
	    // runs on the generic thread pool, so the ping reply does not wait for it.
	    // latestReleaseLevel is captured by the anonymous Runnable, which the language allows only
	    // because it is never reassigned.
	    if (response == ServiceUtils.RemoteServerResponse.OK
	            && config.isReleaseLevelGreater(latestReleaseLevel)) {
	    	ServiceLocator.getGenericThreadPool().execute(new Runnable() {
				public void run() {
                    ServiceUtils.updateCentralReleaseLevel(latestReleaseLevel);
				}
			});
	    }
		// The reply always carries the configuration timestamp and this server's release level,
		// whatever the registration outcome.
		RemoteServerPingResponse pingResponse = new RemoteServerPingResponse();
		pingResponse.setRemoteServerConfigurationTimeStamp(ServerUtils
                    .getRemoteServerConfigurationTimeStamp());
		pingResponse.setRemoteResponse(response);
		pingResponse.setRemoteReleaseLevel(ServiceUtils.RELEASE_LEVEL);
		return pingResponse;
	}

    /**
     * Throws when the supplied guid differs from the associated cluster's guid, and the message
     * names the central server this server belongs to. It reads getClusterInfo() without a null
     * check, and every caller in this class checks for null first. clusterGuid must be non-null.
     */
    private void validateClusterGuid(String clusterGuid)
            throws RemoteServerException {
        if (!clusterGuid.equals(PTUtility.getSystemData().getClusterInfo()
                .getClusterGuid())) {
            throw new RemoteServerException(
                    PTUtility
                        .getSystemData()
                        .getResourceString("remoteServerAssociatedWithAnotherCentralX",
                            PTUtility.getSystemData().getClusterInfo()
                                    .getCentralServerName()));
        }
    }

	/**
	 * Builds a FormData request with one empty attribute per requested name, and the database read
	 * fills in the values.
	 */
	public Map<String, Attribute> showTask(String token,
			String taskNumber, List<String> attrNames) {
	    UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
	    LocalDatabaseAccess localDb = new LocalDatabaseAccess(userInfo.getDatabase(), err);
	    FormData taskFormData = new FormData();
	    for (String attributeName : attrNames) {
			taskFormData.addAttribute( new FormAttribute( attributeName, false ) );
		}
	    
	    // task_number is added as the key that identifies the task; it is not in attrNames, so the
	    // conversion below leaves it out unless the caller asked for it.
	    taskFormData.addAttribute( new FormAttribute( "task_number", taskNumber, false ) );
		// Both not-readable and not-writable exceptions are swallowed, so the caller still gets a
		// map converted from whatever the FormData holds after the failed read.
		try {
			localDb.showTask(userInfo, taskFormData, false, false, false);
		} catch (TaskNotReadableException e) {
		} catch (TaskNotWritableException e) {
		}
		return TypeConverter.convertTaskFormDataToAttributes(taskFormData, attrNames, true);
	}

	/**
	 * Same pattern as showTask, but the object is identified by its cvid, and only the
	 * not-readable case can be thrown and is swallowed.
	 */
	public Map<String, Attribute> showObject(String token,
			String databaseObjId, List<String> attrNames) {
		UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
	    LocalDatabaseAccess localDb = new LocalDatabaseAccess(userInfo.getDatabase(), err);
	    FormData objFormData = new FormData();
	    for (String attributeName : attrNames) {
	    	objFormData.addAttribute( new FormAttribute( attributeName, false ) );
		}
	    
	    objFormData.addAttribute( new FormAttribute( "cvid", databaseObjId, false ) );
		try {
			localDb.showObject(userInfo, objFormData, false);
		} catch (ObjectNotReadableException e) {
		}

		return TypeConverter.convertObjectFormDataToAttributes(objFormData, attrNames, true);
	}

	/**
	 * The database writes the object source to a temporary file and returns its name. The file is
	 * read into memory and deleted, so the content travels in the reply instead of on disk.
	 */
	public FileDownloadInfo getObjectSource(String token, String databaseObjId) {
		UserInfo userInfo = activateUser(token);
		PTError err = new PTError();
		LocalDatabaseAccess localDb = new LocalDatabaseAccess(userInfo.getDatabase(), err);
		String objectSourceFileName = localDb.getObjectSource(userInfo, databaseObjId);
        byte[] objectSourceFileContent = new byte[0];
        DataInputStream fileInputStream = null;
        File objectSourceFile = null;
        try {
            // capture file in memory so file can be deleted
            objectSourceFile = new File(PTUtility.getTempDir() + objectSourceFileName);
            fileInputStream = new DataInputStream(new FileInputStream(objectSourceFile));
            // The buffer size is the file length cast to int. If the open fails the content stays
            // a zero-length array. If the read fails partway, the buffer keeps its full length but
            // is only partly filled.
            objectSourceFileContent = new byte[(int) objectSourceFile.length()];
            fileInputStream.readFully(objectSourceFileContent);
        } catch (IOException ex) {
            // the filename is sent even if reading the file fails
            log.debug("Failed to capture object source in memory.", ex);
        } finally {
            IoUtils.closeQuietly(fileInputStream);
            // In debug mode the temporary file is kept; otherwise it is deleted whether or not the
            // read succeeded.
            if (objectSourceFile != null && !PTUtility.getDebug()) {
                objectSourceFile.delete();
            }
        }
        return new FileDownloadInfo(objectSourceFileName, objectSourceFileContent);
	}

	/**
	 * Only the "Admin" and "_InternalUser" roles receive system information; any other role gets
	 * null, not an exception.
	 */
	public ServerSystemInfo getServerSystemInfo(String token) throws RemoteServerException {
		UserInfo userInfo = activateUser(token);
		ServerSystemInfo result = null;
		String role = userInfo.getRole();
		if ("Admin".equals(role) || "_InternalUser".equals(role)) {
			result = ServerPropertyUtils.getServerSystemInfo();
		}
		return result;
	}
	
	/**
	 * Fetches tasks related to the given id. searchDirection picks which RelationApi lookup runs,
	 * and all of them fill the same FormData that is converted into Task objects.
	 */
	public Task[] lookupTaskRelationshipInfo(String token, String id, List<String> attrNames, String relationName, 
			int searchDirection, int maxHits) throws RemoteServerException {
		UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
	    RelationApi relApi = new RelationApi(err);
	    FormData relFormData = new FormData();
	    for (String attributeName : attrNames) {
	    	relFormData.addAttribute( new FormAttribute( attributeName, false ) );
		}
	    // Each case maps one direction constant from PTUtility to its lookup; a lookup that
	    // returns false raises the PTError message.
	    switch (searchDirection) {
	    case PTUtility.id_OBJECT_TASK:
	    	 if (!relApi.lookupObjectToTaskRelationship(userInfo, relFormData, relationName, id, maxHits)) {
	    		 throw new RemoteServerException(err.getMessage());
	    	 }
	    	break;
	    case PTUtility.id_TASK_TASK:
	    	 if (!relApi.lookupTaskToTaskRelationship(userInfo, relFormData, relationName, id, maxHits)) {
	    		 throw new RemoteServerException(err.getMessage());
	    	 }
	    	break;
	    case PTUtility.id_PROBLEM_TASK:
	    	if (!relApi.lookupProblemToTaskRelationship(userInfo, relFormData, relationName, id, maxHits)) {
	    		 throw new RemoteServerException(err.getMessage());
	    	 }
	    	break;
	    case PTUtility.id_TASK_PROBLEM:
	    	if (!relApi.lookupTaskToProblemRelationship(userInfo, relFormData, relationName, id, maxHits)) {
	    		 throw new RemoteServerException(err.getMessage());
	    	 }
	    	break;
	    // A direction not listed here, for example one that leads to objects, is rejected with a
	    // message naming the relation.
	    default:
	    	throw new RemoteServerException(PTUtility.getSystemData().getResourceString
	    			("invalidRelationshipTypeForRelationX", relationName));
	    }
	    return TypeConverter.convertFormDataToTasks(null, relFormData, attrNames);
	}

	/**
	 * Counterpart of lookupTaskRelationshipInfo for relations that end in objects, converting the
	 * filled FormData into ChangeObject results.
	 */
	public ChangeObject[] lookupObjectRelationshipInfo(String token, String id, List<String> attrNames,
			String relationName, int searchDirection, int maxHits) throws RemoteServerException {
		UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
	    RelationApi relApi = new RelationApi(err);
	    FormData relFormData = new FormData();
	    for (String attributeName : attrNames) {
	    	relFormData.addAttribute( new FormAttribute( attributeName, false ) );
		}
	    switch (searchDirection) {
	    case PTUtility.id_OBJECT_OBJECT:
	    	 if (!relApi.lookupObjectToObjectRelationship(userInfo, relFormData, relationName, id, maxHits)) {
	    		 throw new RemoteServerException(err.getMessage());
	    	 }
	    	break;
	    case PTUtility.id_TASK_OBJECT:
	    	 if (!relApi.lookupTaskToObjectRelationship(userInfo, relFormData, relationName, id, null, maxHits)) {
	    		 throw new RemoteServerException(err.getMessage());
	    	 }
	    	break;
	    case PTUtility.id_PROBLEM_OBJECT:
	    	if (!relApi.lookupProblemToObjectRelationship(userInfo, relFormData, relationName, id, maxHits)) {
	    		 throw new RemoteServerException(err.getMessage());
	    	 }
	    	break;
	    default:
	    	throw new RemoteServerException(PTUtility.getSystemData().getResourceString
	    			("invalidRelationshipTypeForRelationX", relationName));
	    }
	    
	    return TypeConverter.convertFormDataToChangeObjects(null, relFormData, attrNames);
	}

	/**
	 * Collects the central_cvid attribute of every problem linked to the task through the
	 * "has_associated_task" relation.
	 */
	public List<String> getCentralCrCvidsFromTask(String token,
			String taskId, int maxHits) throws InvalidTokenException,
			RemoteServerException {
		UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
	    RelationApi relApi = new RelationApi(err);
	    FormData relFormData = new FormData();
	    final String SOURCECVID_ATTRIBUTE_NAME = "central_cvid";
		relFormData.addAttribute( new FormAttribute( SOURCECVID_ATTRIBUTE_NAME, false ) );
        // A failed lookup is logged at debug level and yields an empty list, so callers cannot
        // tell a failure from a task with no linked problems.
        if (!relApi.lookupTaskToProblemRelationship(userInfo, relFormData, "has_associated_task", taskId,
        		maxHits)) {
        	log.debug(err.getMessage());
            return Collections.emptyList();
        }
        List<String> result = Generic.arrayList();
        // Each value in the filled FormData is one related item, and its central_cvid value is
        // taken in enumeration order.
        for (Iterator it = Collections.list(relFormData.enumValues()).iterator(); it.hasNext();) {
            FormItem formItem = (FormItem)it.next();
            result.add(formItem.getAttribute(SOURCECVID_ATTRIBUTE_NAME).getValue());
        }
	    return result;
	}

	/**
	 * Converts the attributes to FormData and returns the string result of the local modification
	 * unchanged; the PTError is not consulted.
	 */
	public String modifyTask(String token, Attribute[] taskAtts) {
		UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
		LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), err);
		return localDbAccess.modifyTask(userInfo, TypeConverter.convertTaskAttributesToFormData(taskAtts));
	}

	/**
	 * Same flow as modifyTask, but runs the database's transition operation.
	 */
	public String transitionTask(String token, Attribute[] taskAtts) {
		UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
		LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), err);
		return localDbAccess.transitionTask(userInfo, TypeConverter.convertTaskAttributesToFormData(taskAtts));
	}
	
	/**
	 * The LongRequest is created before the query and ended in the finally block, so the tracker
	 * loses the entry whether the query returns or throws. Both query exception types become
	 * RemoteServerException.
	 */
	public QueryResultBean queryForTasks(
	    String token, String requestId, String queryString, List<String> queryFields, String maxRows)
		throws RemoteServerException {
	    UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
	    final LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), err);
	    // requestId is the caller's handle, the same one that cancelRemoteLongRequests later uses
	    // to end the request.
	    final LongRequest longRequest = RequestTracker.instance().beginRequest(userInfo, "queryForTasks", requestId);
	    try {
	        return localDbAccess.queryForTasks(longRequest, queryString, queryFields, maxRows);
	    } catch (MaxQueryException e) {
	        throw new RemoteServerException(e);
	    } catch (QueryException e) {
	        throw new RemoteServerException(e);
	    } finally {
	        RequestTracker.instance().endRequest(longRequest);
	    }
	}

	public QueryResultBean queryForChangeRequests(
	    String token, String requestId, String queryString, List<String> queryFields, String maxRows)
		throws RemoteServerException {
	    UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
	    final LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), err);
	    final LongRequest longRequest = RequestTracker.instance().
	        beginRequest(userInfo, "queryForChangeRequests", requestId);
	    try {
	        return localDbAccess.queryForChangeRequests(longRequest, queryString, queryFields, maxRows);
	    } catch (QueryException e) {
	        throw new RemoteServerException(e);
	    } finally {
	    	RequestTracker.instance().endRequest(longRequest);
	    }
	}

	/**
	 * Runs caller-supplied query text against the database; QueryException is wrapped, while
	 * SQLException is declared and passes through unchanged.
	 */
	public QueryResultBean sqlQueryForChangeRequests(
	    String token, String requestId, String queryText, List<String> queryFields)
		throws RemoteServerException, SQLException {
	    UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
	    final LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), err);
	    final LongRequest longRequest = RequestTracker.instance().
                beginRequest(userInfo, "sqlQueryForChangeRequests", requestId);
	    try {
	        return localDbAccess.sqlQueryForChangeRequests(longRequest, queryText, queryFields);
	    } catch (QueryException e) {
	        throw new RemoteServerException(e);
	    } finally {
	    	RequestTracker.instance().endRequest(longRequest);
	    }
	}

	/**
	 * The int cvids are wrapped into CV values before the request runs; the lookup then uses them
	 * together with the tracked LongRequest.
	 */
	public QueryResultBean cvidLookUpForTasks(
	    String token, String requestId, int[] cvids, List<String> queryFields) throws RemoteServerException {
	    UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
	    final LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), err);
	    final LongRequest longRequest = RequestTracker.instance().beginRequest(userInfo, "cvidLookUpForTasks", requestId);
	    CV[] cvidsArray = convertCvIntArrayToCvArray(cvids);
	    try {
	        return localDbAccess.cvidLookUpForTasks(longRequest, cvidsArray, queryFields);
	    } catch (QueryException e) {
            throw new RemoteServerException(e);
	    } finally {
	        RequestTracker.instance().endRequest(longRequest);
	    }
	}

	/**
	 * No checked exceptions are caught here; the finally block still ends the tracked request if
	 * the query throws.
	 */
	public QueryResultBean bulkRelationQueryForTasks(
	    String token, String requestId, String queryName, String queryText, List<String> queryFields, List<String> cvidList, int srcType) {
	    UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
	    final LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), err);
	    final LongRequest longRequest = RequestTracker.instance().
	        beginRequest(userInfo, "bulkRelationQueryForTasks", requestId);
	    try {
	        return localDbAccess.bulkRelationQueryForTasks(longRequest, queryName, queryText, queryFields, cvidList, srcType);
	    } finally {
	        RequestTracker.instance().endRequest(longRequest);
	    }
	}
	
	public QueryResultBean bulkRelationQueryForObjects(
	    String token, String requestId, String queryName, String queryText, List<String> queryFields, List<String> cvidList, int srcType) {
	    UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
	    final LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), err);
	    final LongRequest longRequest = RequestTracker.instance().
	        beginRequest(userInfo, "bulkRelationQueryForObjects", requestId);
	    try {
	        return localDbAccess.bulkRelationQueryForObjects(longRequest, queryName, queryText, queryFields, cvidList, srcType);
	    } finally {
	        RequestTracker.instance().endRequest(longRequest);
	    }
	}

	/**
	 * Same structure as queryForTasks, but runs the object query and wraps only QueryException.
	 */
	public QueryResultBean queryForObjects(
	    String token, String requestId, String queryString, List<String> queryFields, String maxRows)
		throws RemoteServerException {
	    UserInfo userInfo = activateUser(token);
	    PTError err = new PTError();
	    final LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), err);
	    final LongRequest longRequest = RequestTracker.instance().beginRequest(userInfo, "queryForTasks", requestId);
	    try {
	        return localDbAccess.queryForObjects(longRequest, queryString, queryFields, maxRows);
	    } catch (QueryException e) {
	        throw new RemoteServerException(e);
	    } finally {
            RequestTracker.instance().endRequest(longRequest);
	    }
	}

    public QueryResultBean cvidLookUpForObjects(
        String token, String requestId, int[] cvids, List<String> queryFields) throws RemoteServerException {
        UserInfo userInfo = activateUser(token);
        PTError err = new PTError();
        final LocalDatabaseAccess localDbAccess = new LocalDatabaseAccess(userInfo.getDatabase(), err);
        final LongRequest longRequest = RequestTracker.instance().
            beginRequest(userInfo, "cvidLookUpForObjects", requestId);
        CV[] cvidsArray = convertCvIntArrayToCvArray(cvids);
        try {
            return localDbAccess.cvidLookUpForObjects(longRequest, cvidsArray, queryFields);
        } catch (QueryException e) {
            throw new RemoteServerException(e);
        } finally {
            RequestTracker.instance().endRequest(longRequest);
        }
    }

    /**
     * Ends each listed request in the shared tracker by id; an empty list does nothing.
     */
    public void cancelRemoteLongRequests(List<String> oldRequestIds) {
        final RequestTracker requestTracker = RequestTracker.instance();
        for (String requestId : oldRequestIds) {
            requestTracker.endRequest(requestId);
        }
    }

    /**
     * Wraps each int in a CV in the same order; an empty array gives an empty array.
     */
    private CV[] convertCvIntArrayToCvArray(int[] cvids) {
        CV[] cvidsArray = new CV[cvids.length];
        for (int i = 0; i < cvidsArray.length; i++) {
            cvidsArray[i] = new CV(cvids[i]);
        }
        return cvidsArray;
    }

    /**
     * Creates a task in the caller's database from the initial attribute values; CreateException
     * from the database layer reaches the caller.
     */
    public ClusterTask submitTask(String token, Collection<Attribute> initAttrValues) throws CreateException {
        final UserInfo userInfo = activateUser(token);
        PTError ptError = new PTError();
        return new LocalDatabaseAccess(userInfo.getDatabase(), ptError).submitTask(userInfo, initAttrValues);
    }

    /**
     * A single snapshot is wrapped in a one-element list so it goes through the same save path as
     * pushAllSnapshots.
     */
    public void pushSnapshot(String token, Snapshot snapshot) {
        final UserInfo userInfo = activateUser(token);
        ServiceLocator.accentApi().saveSnapshots(userInfo, Collections.singletonList(snapshot));
    }

    public void pushAllSnapshots(String token, List<Snapshot> snapshots) {
        final UserInfo userInfo = activateUser(token);
        ServiceLocator.accentApi().saveSnapshots(userInfo, snapshots);
    }

    /**
     * Requires cluster association and a matching guid even when there is nothing to disable.
     */
    public void disableInvalidDatabases(List<DatabaseError> dbErrors,
            String clusterGuid) throws RemoteServerException {
        if (PTUtility.getSystemData().getClusterInfo() != null) {
            validateClusterGuid(clusterGuid);
            // A null or empty error list is accepted and changes nothing.
            if (dbErrors != null && !dbErrors.isEmpty()) {
                try {
                    ServiceUtils.disableDatabasesOnCollision(dbErrors);
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from disabling is logged as a warning and not
                    // passed to the caller.
                    log.warn("Upgrade Rational Change.");
                }
            }
        } else {
            throw new RemoteServerException(PTUtility.getSystemData()
                .getResourceString("remoteServerNotAssociated"));
        }
        return;
    }
    
    /**
     * Only the "Admin" role receives the database error list; any other role, including
     * "_InternalUser", gets null.
     */
    public List<DatabaseError> getRemoteDatabaseErrors(String token) throws RemoteServerException {
        UserInfo ui = activateUser(token);
		List<DatabaseError> dbErrors = null;
		if (ui.getRole().equals("Admin")) {
			dbErrors = Errors.getInstance().getErrors(
					ErrorConstants.ErrorComponent.DATABASE);
		}
		return dbErrors;
	}

    /**
     * Takes a user name, not a token, and marks all of that user's task tokens idle in the session
     * table.
     */
    public void makeTaskTokensIdle(String user) {
        PTUtility.getSessionTable().getUserTable().makeTaskTokensIdle(user);
    }

    public boolean validateRouterToken(String token, String hostname, String ccmAddr) {
        // Resolving the token first makes an unknown token fail with InvalidTokenException before
        // the router check. A CcmApiException from that check is rethrown unchecked.
        activateUser(token); // throws InvalidToken if invalid
        try {
            return (new ChangeApi(new PTError())).validateToken(token, hostname, ccmAddr);
        } catch (CcmApiException e) {
            throw new ChangeRuntimeException(e);
        }
    }

    /**
     * Admin only. Exports the given change requests and returns the files in the export directory
     * that the exporter returns.
     */
    public List<File> exportCrs(String token, String database, List<Integer> cvids,
            String packageName, String centralDbid) {
        final UserInfo userInfo = activateUser(token);
        ensureAdmin(userInfo);
        File exportDir = ServiceLocator.localExporter().exportCrs(userInfo, database, cvids, packageName, centralDbid);
        File[] files = exportDir.listFiles();
        // listFiles returns null when the path is not a readable directory, and that case yields
        // an empty list.
        return files == null ? Collections.<File>emptyList() : Arrays.asList(files);
    }

    public void finishExport(String token, String database) {
        final UserInfo userInfo = activateUser(token);
        ensureAdmin(userInfo);
        ServiceLocator.localExporter().finishExport(userInfo, database);
    }

    public List<Integer> getExportCandidates(String token, String database) {
        final UserInfo userInfo = activateUser(token);
        ensureAdmin(userInfo);
        return ServiceLocator.localExporter().getExportCandidates(userInfo, database);
    }

    /**
     * Throws an unchecked ChangeRuntimeException with a localized message for any role other than
     * "Admin".
     */
    private void ensureAdmin(UserInfo userInfo) {
        if (!"Admin".equals(userInfo.getRole())) {
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("onlyAdminsCanMigrate"));
        }
    }

    /**
     * Resolves the token directly through CcmApi instead of activateUser, so a CcmApiException
     * becomes ChangeRuntimeException and not InvalidTokenException; a non-admin token is rejected
     * by ensureAdmin.
     */
    public String getAdminUsernameForToken(String token) {
        try {
            final UserInfo userInfo = new CcmApi().getActiveUserInfo(token);
            ensureAdmin(userInfo);
            return userInfo.getUser();
        } catch (CcmApiException e) {
            throw new ChangeRuntimeException(e);
        }
    }

    public String getBaseUrl() {
        return PTUtility.getBaseUrl();
    }

    /**
     * Returns a new map on each call with the CM release, home directory and router port under
     * fixed keys.
     */
    public Map<String, String> getCcmProperties() {
        final Map<String, String> ccmProperties = new HashMap<String, String>();
        ccmProperties.put("RELEASE", PTUtility.getSystemData().getCMRelease());
        ccmProperties.put("CCM_HOME", PTUtility.getCcmHome());
        ccmProperties.put("ROUTER_PORT", PTUtility.getCcmRouterPort());
        return ccmProperties;
    }

    /**
     * Delegates to the sync event consumers, keyed by database and central server URL.
     */
    public long getLegacyNextSyncEventId(String database, String centralServerUrl) {
        return ServiceLocator.syncEventConsumers().getLegacyNextId(database, centralServerUrl);
    }
}
