/*
 * Handles the central server's service calls from remote servers and from other central servers.
 * These cover challenge-response checks, issuing a local admin token, registering and
 * unregistering remote servers, and accepting a remote's database list. Sync, bulletin and
 * cache-refresh calls are passed on to services from ServiceLocator. A challenge-response string
 * or local admin token that fails here is retried on each other central server through the ad-hoc
 * factory, and the first success counts. Registration and unregistration keep a fixed order: admin
 * login with the decrypted password, a cluster GUID match, the registry change with optional audit
 * logging, then a license checkout sized to the new remote count. The class keeps no instance
 * state; everything it reads or changes is reached through ServiceLocator and PTUtility system
 * data.
 */
package com.torlavex.cs.internal.services;

import com.caucho.services.server.ServiceContext;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditServerDetails;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.sync.SyncException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CentralLicenseException;
import com.torlavex.cs.util.ChallengeResponseStrings;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PasswordManager;
import com.torlavex.cs.util.ServiceLocator;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

@Version("%full_filespec: CentralServerServiceImpl.java,61:java:W#1 %")
public class CentralServerServiceImpl implements CentralServerService
{
    private static final Logger log = Logger.getLogger(CentralServerServiceImpl.class);
    
    
    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#refreshRedundantServers()
     */
    public void refreshRedundantServers()
    {
        // Refreshes the same redundant-servers registry whose getOtherCentralServers list drives
        // the fallback loops in this class.
        ServiceLocator.redundantServers().refresh();
    }

    
    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#validateChallengeResponseString(java.lang.String)
     */
    public boolean validateChallengeResponseString(String challengeResponseString)
    {
        // The local check runs first, so a string valid here costs no network calls to other
        // central servers.
        if (validateChallengeResponseStringOnThisServer(challengeResponseString))
        {
            return true;
        }
        
        AdHocCentralServerServiceFactory factory = ServiceLocator.adHocCentralServerFactory();
        
        log.debug("Checking C-R string on other central servers.");
        
        // Each other central server is tried in turn; a connection or call failure only moves on
        // to the next, and the first server that accepts ends the loop with true.
        for (URI centralServerUrl : ServiceLocator.redundantServers().getOtherCentralServers())
        {
            try
            {
                CentralServerService centralServer = factory.connectTo(centralServerUrl.toString());
                // The remote side is asked with the OnThisServer variant, not
                // validateChallengeResponseString, so that server checks only itself and does not
                // fan out again to its own peers, which would bounce requests back and forth
                // between central servers.
                if (centralServer.validateChallengeResponseStringOnThisServer(challengeResponseString))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("C-R string valid on redundant central servers at '" + centralServerUrl + "'.");
                    }
                    return true;
                }
            }
            catch (Exception e)
            {
                // Just try the next server.
            }
        }
        
        // Reached when this server and every reachable other central server reject the string, or
        // when there are no other central servers at all.
        return false;
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#validateChallengeResponseStringOnThisServer(java.lang.String)
     */
    public boolean validateChallengeResponseStringOnThisServer(String challengeResponseString)
    {
        return ChallengeResponseStrings.validate(challengeResponseString);
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#getLocalAdminToken(java.lang.String, java.lang.String)
     */
    public String getLocalAdminToken(String challengeResponseString, 
            String remoteServerName) throws CentralServerException
    {
        // The name must already be in the remote server registry; an unknown name gets a warning,
        // a 5 second pause and the same generic error as a failed verification.
        RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServerByName(remoteServerName);
        if (remoteServer == null) {
            log.warn("Unknown remote server name: " + remoteServerName + '.');
            
            // Delay the response for unknown remote server names.
            try
            {
                Thread.sleep(5 * 1000);     // Sleep 5 seconds.
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag so the calling thread can still see the
                // interruption; the exception below is thrown either way.
                Thread.currentThread().interrupt();
            }
            
            throw new CentralServerException(
                    PTUtility.getSystemData().getResourceString("unableToVerifyRequestFromRemoteServer"));
        }
        
        // Verification calls back the remote server at the URL stored for that name and asks it to
        // confirm the string, so the caller's name alone is not enough; a connection failure here
        // propagates to the caller.
        boolean canConnectToRemote = ServiceLocator.remoteServerFactory().connectTo(remoteServer.getUrl())
                .validateChallengeResponseString(challengeResponseString);
        if (!canConnectToRemote) {
            throw new CentralServerException(
                    PTUtility.getSystemData().getResourceString("unableToVerifyRequestFromRemoteServer"));
        }
        
        try
        {
            CcmApi ccmApi = new CcmApi();
            // The token comes from activating the database admin on the central CR database; any
            // failure in that call reaches the caller wrapped as a CentralServerException.
            return ccmApi.activateDatabaseAdmin(PTUtility.getSystemData().getCentralCrDatabase());
        }
        catch (Exception e)
        {
            throw new CentralServerException(e);
        }
    }

    
    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#registerRemoteServer(java.util.Map)
     */
    public ClusterInfo registerRemoteServer(Map<String, Object> options)
            throws RemoteServerLoginException, CentralServerException
    {

        String crDb = PTUtility.getSystemData().getCentralCrDatabase();
        ClusterInfo clusterInfo = PTUtility.getSystemData().getClusterInfo();
        
        // Registration requires cluster info and a non-empty central CR database name whose
        // database is enabled; otherwise it fails before the password is looked at.
        if (clusterInfo==null || crDb==null || crDb.equals("")
                || !PTUtility.getSystemData().getCcmDatabase(crDb).isEnabled()) {
            throw new CentralServerException(
                    PTUtility.getSystemData().getResourceString("centralServerMustHaveCentralCrDb"));
        }

        String remoteCrRelease = (String) options.get("CHANGE_RELEASE");
        String ourRelease = PTUtility.getRelease();
        
        // Plain string comparison: a central at "5.2" rejects a remote reporting "5.3" because
        // "5.2".compareTo("5.3") is negative, while a missing remote release skips the check.
        if (remoteCrRelease!=null && ourRelease.compareTo(remoteCrRelease) < 0) {
            throw new CentralServerException(
                    PTUtility.getSystemData().getResourceString("centralRemoteServerVersionMismatchX", ourRelease));
        }
        
        // check password and access rights
        try
        {
            PasswordManager passwordManager = new PasswordManager();

            String encryptedPassword = (String) options.get("CENTRAL_ADMIN_PASSWORD");
            // Any failure from decryption or from the login, including a missing user or password,
            // is turned into a RemoteServerLoginException by the catch below.
            String adminPassword = passwordManager.decrypt(encryptedPassword);

            String adminDb = PTUtility.getSystemData().getCentralCrDatabase();
            String adminUser = (String) options.get("CENTRAL_ADMIN_USER");
            String adminRole = "Admin";
            
            // Login uses role "Admin" against the central CR database, so the supplied user must
            // hold that role there.
            LoginUtils.login(adminUser, adminPassword, adminRole, adminDb);
        }
        catch (Exception e)
        {
            throw new RemoteServerLoginException(e);
        }
        
        String remoteClusterGuid = (String) options.get("CLUSTER_GUID");
        String clusterGuid = clusterInfo.getClusterGuid();
        
        // A remote sending no cluster GUID passes; one sending a GUID from a different cluster is
        // rejected with this central's name in the message.
        if (remoteClusterGuid!=null && !remoteClusterGuid.equals(clusterGuid)) {
            String m = PTUtility.getSystemData().getResourceString(
                    "remoteServerCannotbeRegisteredWithCentralX", clusterInfo.getCentralServerName());
            throw new CentralServerException(m);
        }

        // check for license constraint on availability or add it
        if (!ServiceLocator.licenseManager().checkIfAdditionalServerLicensesAreAvailable(clusterGuid))
        {
            String m = PTUtility.getSystemData().getResourceString(
                    "noMoreRemoteLicenses", ServiceLocator.licenseManager().getLicensePath());
            throw new CentralServerException(m);
        }
        else
        {
            
            RemoteServer remoteServer = (RemoteServer) options.get("REMOTE_SERVER");
            
            // Rig the URL to get the host from the incoming connection instead of the host that was passed in.
            ServletRequest request = ServiceContext.getContextRequest();
            // The host is replaced by the peer address of the current service request, and this
            // happens before the collision check and audit so both see the rewritten URL.
            remoteServer.setUrl(ServiceUtils.constructExternalUrl(remoteServer.getUrl(), request.getRemoteAddr()));
            
            ServiceUtils.checkNameCollision(remoteServer);

            // The audit logger stays null when admin auditing is off, and that null is what
            // registerRemoteServer receives.
            AuditLogger auditLogger = null;
            if (PTUtility.getSystemData().adminAuditEnabled())
            {
                Map<AuditConstants.ServerOperation, AuditServerDetails> opMap = new HashMap<>();
                
                AuditServerDetails auditDetails = new AuditServerDetails();
                auditDetails.setInitiatingServerUrl(remoteServer.getUrl());
                opMap.put(AuditConstants.ServerOperation.REGISTER, auditDetails);
                
                auditLogger = new AuditLogger((String) options.get("USER_ID"), 
                        AuditConstants.OperationType.SERVER, opMap);
            }
            
            ServiceUtils.registerRemoteServer(remoteServer, auditLogger);
            
            // check out licenses for the new server count
            String clusterGuidInService = PTUtility.getSystemData().getClusterInfo().getClusterGuid();
            String centralName = PTUtility.getSystemData().getClusterInfo().getCentralServerName();
            try
            {
                // The count includes the newly added server; with 3 remotes registered before,
                // licenses are checked out for 4.
                int countServersAfterRegistration = ServiceLocator.remoteServers().getRemoteServers().size();
                ServiceLocator.licenseManager().checkoutCentralLicenses(
                        clusterGuidInService, countServersAfterRegistration);
            }
            catch (CentralLicenseException e)
            {
                // A license checkout failure is only logged, so the registration already made
                // stays in place and the call still succeeds.
                log.error(e.getLicenseError());
            }
            
            ClusterInfo result = new ClusterInfo(clusterGuidInService, centralName);
            // The returned ClusterInfo always reports UTF-8 as the central server encoding.
            result.setCentralServerEncoding("UTF-8");
            return result;
        }
    }

    
    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#unregisterRemoteServer(java.util.Map)
     */
    public void unregisterRemoteServer(Map<String, Object> options)
            throws RemoteServerLoginException, CentralServerException
    {
        // Admin login comes first, so a bad password fails before the remote registry is
        // consulted.
        try
        {
            // check password and access rights
            PasswordManager passwordManager = new PasswordManager();

            String encryptedPassword = (String) options.get("CENTRAL_ADMIN_PASSWORD");
            String adminPassword = passwordManager.decrypt(encryptedPassword);

            String adminDb = PTUtility.getSystemData().getCentralCrDatabase();
            String adminUser = (String) options.get("CENTRAL_ADMIN_USER");
            String adminRole = "Admin";
            
            LoginUtils.login(adminUser, adminPassword, adminRole, adminDb);
        }
        catch (Exception e)
        {
            throw new RemoteServerLoginException(e);
        }
        
        String challenegResponseString = (String) options.get("CHALLENGE_RESPONSE_STRING");
        String remoteServerName = (String) options.get("REMOTE_SERVER_NAME");
        
        RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServerByName(remoteServerName);
        if (remoteServer == null) {
            // An unknown name returns quietly, so unregistering a server that is not registered is
            // not an error.
            return;
        }
        
        // As in getLocalAdminToken, the named remote must confirm the challenge-response string at
        // its registered URL before it can be removed.
        boolean canConnectToRemote = ServiceLocator.remoteServerFactory().connectTo(remoteServer.getUrl())
                .validateChallengeResponseString(challenegResponseString);
        if (!canConnectToRemote) {
            throw new CentralServerException(
                    PTUtility.getSystemData().getResourceString("unableToVerifyRequestFromRemoteServer"));
        }
        
        String remoteClusterGuid = (String) options.get("CLUSTER_GUID");
        
        // A null GUID skips this check; a GUID from another cluster is refused with this central's
        // name.
        if (remoteClusterGuid!=null
                && !remoteClusterGuid.equals(PTUtility.getSystemData().getClusterInfo().getClusterGuid())) {
            String m = PTUtility.getSystemData().getResourceString(
                    "remoteServerNotAssociatedWithCentralX", 
                    PTUtility.getSystemData().getClusterInfo().getCentralServerName());
            throw new CentralServerException(m);
        }
        
        // unregister remote server
        AuditLogger auditLogger = null;
        if (PTUtility.getSystemData().adminAuditEnabled())
        {
            Map<AuditConstants.ServerOperation, AuditServerDetails> opMap = new HashMap<>();
            
            AuditServerDetails auditDetails = new AuditServerDetails();
            auditDetails.setInitiatingServerUrl(remoteServer.getUrl());
            opMap.put(AuditConstants.ServerOperation.UNREGISTER, auditDetails);
            
            auditLogger = new AuditLogger((String) options.get("USER_ID"), 
                    AuditConstants.OperationType.SERVER, opMap);
        }
        ServiceUtils.unregisterRemoteServer(remoteServerName, auditLogger);
        
        // check out licenses for the new server count
        try
        {
            // Counted after removal, so going from 4 remotes to 3 checks out licenses for 3;
            // failures are logged and the unregistration stands.
            int countServersAfterUnregistration = ServiceLocator.remoteServers().getRemoteServers().size();
            String clusterGuidInService = PTUtility.getSystemData().getClusterInfo().getClusterGuid();
            ServiceLocator.licenseManager().checkoutCentralLicenses(
                    clusterGuidInService, countServersAfterUnregistration);
        }
        catch (CentralLicenseException e)
        {
            log.error(e.getLicenseError());
        }
    }

    
    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#updateDatabaseList(com.torlavex.cs.remote.RemoteServer, java.lang.String, java.lang.String)
     */
    public List<DatabaseError> updateDatabaseList(RemoteServer remoteServer, 
            String remoteClusterGuid, String localAdminToken) throws CentralServerException
    {
        // Throws InvalidTokenException unless the token is a valid admin token here or on another
        // central server, and does so before anything is read.
        verifyLocalAdminTokenOnAllCentralServers(localAdminToken);
        
        // The registered copy is looked up by name, and its URL, not the one in the passed object,
        // keys the collision checks and stored database info.
        RemoteServer registeredRemote = ServiceLocator.remoteServers().getRemoteServerByName(remoteServer.getName());
        
        List<DatabaseEntry> dbList = remoteServer.getDatabases();
        List<DatabaseError> errors = new ArrayList<>();
        
        // With a null cluster GUID nothing is updated and an empty error list is returned.
        if (remoteClusterGuid != null)
        {
            String clusterGuid = PTUtility.getSystemData().getClusterInfo().getClusterGuid();
            
            // allow addDatabase only from remote servers known to current central
            if (!clusterGuid.equals(remoteClusterGuid) || registeredRemote == null)
            {
                String centralName = PTUtility.getSystemData().getClusterInfo().getCentralServerName();
                String m = PTUtility.getSystemData().getResourceString("remoteServerNotAssociatedWithCentralX", centralName);
                throw new CentralServerException(m);
            }
            
            // An empty database list changes nothing and returns the still-empty error list.
            if (!dbList.isEmpty())
            {
                // invalidate or remove duplicates
                List<DatabaseEntry> duplicatesList = new ArrayList<>();
                
                // Look for collisions
                errors = ServiceUtils.checkDatabaseCollision(registeredRemote.getUrl(), dbList);
                
                // Check database IDs and DCM delimiters for conflicts
                errors.addAll(ServiceUtils.validateDbIdAndDcmDelimiter(registeredRemote.getUrl(), dbList));
                
                // pull out the entries that have errors
                for (DatabaseError error : errors)
                {
                    // Each error is matched to entries by name against the error path; with
                    // entries A, B and C and one error for B, only A and C are stored below.
                    for (DatabaseEntry entry : dbList)
                    {
                        if (entry.getName().equals(error.getPath()))
                        {
                            duplicatesList.add(entry);
                            log.error(error.getErrorMessage());
                        }
                    }
                }
                // removeAll drops every entry that had at least one error, so an entry hit by two
                // errors is still removed cleanly.
                dbList.removeAll(duplicatesList);
                
                // update database info in central
                ServiceLocator.databaseInfoProvider().put(registeredRemote.getUrl(), dbList);
                
                // Privileges are updated after the new database info is stored, so the update sees
                // the filtered list.
                ServiceLocator.privilegeProvider().performOnDemandUpdate();
                
                try
                {
                    // The registry is saved to file after the update; an XML write failure is
                    // logged at info level and the collected errors are still returned.
                    ServiceLocator.remoteServers().saveToFile();
                }
                catch (XMLStreamException e)
                {
                    log.info(e.getMessage());
                }
            }
        }
        
        return errors;
    }

    
    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#awaitSnapshotsSince(long, java.lang.String)
     */
    public List<Snapshot> awaitSnapshotsSince(long eventId, String databaseName) throws SyncException
    {
        return ServiceLocator.syncService().awaitSnapshotsSince(eventId, databaseName);
    }

    
    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#syncStaleTasks(java.util.List)
     */
    public void syncStaleTasks(List<String> taskNumbers) throws SyncException
    {
        ServiceLocator.syncService().syncStaleTasks(taskNumbers);
    }

    
    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#isRemoteServerRegistered(java.lang.String)
     */
    public boolean isRemoteServerRegistered(String remoteName)
    {
        // True only if a registration with exactly this name exists on this central server.
        return ServiceLocator.remoteServers().getRemoteServerByName(remoteName) != null;
    }

    
    /**
     * @return The release level of this server.
     */
    public int getReleaseLevel()
    {
        return ServiceUtils.RELEASE_LEVEL;
    }


    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#refreshRemoteCaches()
     */
    public void refreshRemoteCaches()
    {
        // Refreshes locally first, then asks each other central server to refresh only itself,
        // which keeps the call from fanning out again; unreachable servers are skipped.
        refreshRemoteCachesOnThisServer();

        AdHocCentralServerServiceFactory factory = ServiceLocator.adHocCentralServerFactory();
        for (URI centralServerUrl : ServiceLocator.redundantServers().getOtherCentralServers())
        {
            try
            {
                CentralServerService centralServer = factory.connectTo(centralServerUrl.toString());
                centralServer.refreshRemoteCachesOnThisServer();
            }
            catch (Exception e)
            {
                // Just try the next server.
            }
        }
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#refreshRemoteCachesOnThisServer()
     */
    public void refreshRemoteCachesOnThisServer()
    {
        // Clear all task tokens
        ServiceLocator.taskTokens().clearAllTaskTokens();
        
        // Ping all remotes now.
        ServiceLocator.pinger().pingNow();
    }


    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#awaitBulletins(java.lang.String, java.lang.String)
     */
    public Map<String, Object> awaitBulletins(String listenerSpec, String localAdminToken)
    {
        // The token is checked before the call to awaitBulletins, so an invalid token fails
        // immediately.
        verifyLocalAdminTokenOnAllCentralServers(localAdminToken);
        
        return ServiceLocator.bulletinBoard().awaitBulletins(listenerSpec);
    }

    
    /**
     * A token is valid only if its active user equals the configured database admin and its role
     * is "Admin".
     */
    private void verifyLocalAdminTokenOnThisServer(String localTokenToCheck) throws InvalidTokenException
    {
        try
        {
            CcmApi ccmApi = new CcmApi();
            
            UserInfo userInfo = ccmApi.GetActiveUserInfo(localTokenToCheck);
            if (   ! userInfo.getUser().equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin())
                || ! userInfo.getRole().equals("Admin"))
            {
                throw new InvalidTokenException("Invalid token", localTokenToCheck);
            }
        }
        catch (Exception e)
        {
            // This also catches the mismatch thrown just above, so every failure, including a null
            // user or a lookup error, ends as InvalidTokenException carrying the checked token.
            throw new InvalidTokenException(localTokenToCheck, e);
        }
    }
    
    
    /**
     * Remote central servers are asked through isLocalAdminTokenValid, which checks only that
     * server, so the fallback never cascades further.
     */
    private void verifyLocalAdminTokenOnAllCentralServers(String localTokenToCheck) throws InvalidTokenException
    {
        // If the local admin token is invalid here, we also check the other central server(s), if there are any.
        try
        {
            verifyLocalAdminTokenOnThisServer(localTokenToCheck);
        }
        catch (InvalidTokenException e)
        {
            AdHocCentralServerServiceFactory factory = ServiceLocator.adHocCentralServerFactory();
            
            log.debug("Checking local admin token on other central servers.");
            
            for (URI centralServerUrl : ServiceLocator.redundantServers().getOtherCentralServers())
            {
                try
                {
                    CentralServerService centralServer = factory.connectTo(centralServerUrl.toString());
                    if (centralServer.isLocalAdminTokenValid(localTokenToCheck))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Local admin token valid on redundant central servers at '" 
                                    + centralServerUrl + "'.");
                        }
                        return;
                    }
                }
                catch (Exception e2)
                {
                    // Just try the next server.
                }
            }
            
            log.debug("Local admin token was not valid on any central server.");
            // Rethrows the local failure, not any error from the remote servers, once no other
            // central server has accepted the token.
            throw e;
        }
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.torlavex.cs.internal.services.CentralServerService#isLocalAdminTokenValid(java.lang.String)
     */
    public boolean isLocalAdminTokenValid(String localTokenToCheck)
    {
        try
        {
            // Boolean form used by other central servers during fallback; any exception means
            // false.
            verifyLocalAdminTokenOnThisServer(localTokenToCheck);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

}
