/*
 * Handles administrator Ajax calls that join a remote server to a central server or remove it,
 * started from either side. Each public method first checks the session with
 * validateCentralServerRequest or validateRemoteServerRequest, so the caller must be an
 * administrator and this server must have the matching role. Requests to the other server are sent
 * as string-keyed maps through the ServiceLocator factories. The local registry is then updated
 * through ServiceUtils, with an AuditLogger passed only when admin auditing is enabled. On the
 * central side, license checkout is recounted from the number of registered remote servers after
 * each change, and failures reach the front end as AjaxException text built from resource strings.
 */
package com.torlavex.cs.internal.services;

import com.caucho.hessian.client.HessianRuntimeException;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditServerDetails;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.CentralLicenseException;
import com.torlavex.cs.util.ChallengeResponseStrings;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PasswordManager;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;

/**
 * Ajax entry points for registering and unregistering remote and central servers.
 */
@Version ( value = "%full_filespec: ServerRegistrarAjax.java,44:java:W#1 %" )
public class ServerRegistrarAjax
{
    // Shared by every method in the class; most catch blocks log here before rethrowing the
    // failure as an AjaxException.
    private static final Logger log = Logger.getLogger(ServerRegistrarAjax.class);

        /**
         * Registers the remote server at the given URL with this central server.
         * CcmApiException, RemoteServerException, CentralServerException and other
         * failures are reported to the front-end as AjaxException.
         */
       
        public String registerRemoteFromCentralServer(String remoteAdminSessionId, String remoteUrl) throws AjaxException
        {
        	//verify that a central cr database is set
        	validateCentralServerRequest(remoteAdminSessionId);
        	// The checks on the next line run in order: no cluster info, an empty or null central
        	// CR database name, or a disabled database all stop registration before any remote
        	// contact. getCcmDatabase is called only once the name is known to be non-empty.
        	String centralCrDb = PTUtility.getSystemData().getCentralCrDatabase();
        	if (PTUtility.getSystemData().getClusterInfo() == null || centralCrDb == null || centralCrDb.equals("") || !PTUtility.getSystemData().getCcmDatabase(centralCrDb).isEnabled())
        		throw new AjaxException(PTUtility.getSystemData().getResourceString("configureCentralCrDb"));
        	
        	//verify that another remote server license is available
 			String clusterGuid = PTUtility.getSystemData().getClusterInfo().getClusterGuid();
 			// The license check comes before any network call, so when no license is left nothing
 			// is sent to the remote server. The same clusterGuid is used again to fetch the remote
 			// description and to recount licenses.
 			if (!ServiceLocator.licenseManager().checkIfAdditionalServerLicensesAreAvailable(clusterGuid)){
 				throw new AjaxException(PTUtility.getSystemData().getResourceString("noMoreRemoteLicenses", ServiceLocator.licenseManager().getLicensePath()));
 			}

			RemoteServer rs = null;
			RemoteServerService rss = null;
			// The DWR WebContext supplies the servlet request; attributes set on it later are read
			// by the JSP rendered through forwardToString at the end.
			WebContext wctx = WebContextFactory.get();
			HttpServletRequest req = wctx.getHttpServletRequest();
            try
            {
				String centralBaseUrl = PTUtility.getBaseUrl();
                // Use the database information provided at this remote server.
				rs = ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl).getRemoteServer(clusterGuid);
                rs.setUrl(remoteUrl);
                ServiceUtils.checkNameCollision(rs);
                
                Map reqMap = new HashMap();
                
				// The session's active user becomes both the USER_ID sent to the remote server and
				// the user recorded by the audit logger.
				UserInfo centralAdmin = new CcmApi().GetActiveUserInfo(remoteAdminSessionId);
				String centralAdminUser = centralAdmin.getUser();
				reqMap.put("ENCODING", "UTF-8");
	         	reqMap.put("CLUSTER_INFO", PTUtility.getSystemData().getClusterInfo());
	         	reqMap.put("USER_ID", centralAdminUser);
	         	reqMap.put("RELEASE_LEVEL", ServiceUtils.RELEASE_LEVEL);
	         	reqMap.put("CHANGE_RELEASE", PTUtility.getRelease());
	         	reqMap.put("CENTRAL_SERVER_URL", centralBaseUrl);
				// The proxy URL is added only when this server is behind a proxy, and always next
				// to CENTRAL_SERVER_URL rather than in its place.
				if (PTUtility.isBehindProxy()) 
				{
					reqMap.put("PROXY_CENTRAL_SERVER_URL", PTUtility.getRealBaseUrl());
				}

                // Register with the remote server.
                rss = ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl);
                
        		try
                {
					// If the factory returns null, the call to the remote server is skipped but
					// local registration below still runs.
					if (rss != null) 
					{
				        rss.registerWithRemoteServer(reqMap);
					}
        		} 
                catch (RemoteServerEncodingMismatchException e)
                {
                    // An encoding mismatch does not abort registration; the flag is left on the
                    // request for the JSP, and the local registration steps still run.
                    req.setAttribute("isRemoteCentralEncodingMismatch", true);
                }

				AuditLogger logger = null;
				// With admin auditing disabled, logger stays null and registerRemoteServer
				// receives null.
				if (PTUtility.getSystemData().adminAuditEnabled())
				{
					Map operations = new HashMap();
					AuditServerDetails details = new AuditServerDetails();
					details.setInitiatingServerUrl(centralBaseUrl);
					operations.put(AuditConstants.ServerOperation.REGISTER, details);
					logger = new AuditLogger(centralAdminUser, AuditConstants.OperationType.SERVER, operations);
				}
				
         		
        		// Register the remote server at this central server
                ServiceUtils.registerRemoteServer(rs, logger);

                // Sort databases by label in descending order
                List sortedDBs = new ArrayList(rs.getDatabases());
                // The comparator swaps its arguments (o2 against o1), which reverses the natural
                // String order. For example, labels "A", "C", "B" come out as "C", "B", "A". Every
                // element must be a DatabaseEntry, or the cast fails.
                Collections.sort(sortedDBs, new Comparator()
                {
                    public int compare(Object o1, Object o2)
                    {
                        return ((DatabaseEntry)o2).getLabel().compareTo(((DatabaseEntry)o1).getLabel());
                    }
                });
                // Only the in-memory entry gets the sorted copy, after registerRemoteServer has
                // already run with the original order; the page therefore lists databases in
                // descending label order.
                rs.setDatabases(sortedDBs);
                
                // Add the newly registered remote server to the request
                List newRemoteServers = new ArrayList();
                // The list holds just the newly registered server, so the returned page shows only
                // that server.
                newRemoteServers.add(rs);
				
				//update the central license count
 				ServiceLocator.licenseManager().checkoutCentralLicenses(clusterGuid, ServiceLocator.remoteServers().getRemoteServers().size());

                // The JSP named in forwardToString reads this attribute.
                req.setAttribute("remoteServerList", newRemoteServers);
                
                // Return to remote server panel to display the newly registered remote server.
                return wctx.forwardToString("/WEB-INF/wsconfig/templates/pt/forms/admin_framework/admin_add_remote_servers.jsp");
            } 
            catch (ChangeRuntimeException bre) 
            {
            	// A ChangeRuntimeException is reported as a failure to reach the remote server,
            	// with the URL inserted into a localized message.
            	log.error("Failed to contact the remote server: " + remoteUrl, bre);
                throw new AjaxException(PTUtility.getSystemData().getResourceString("failedToContactRemoteServerX", remoteUrl));
            } 
            catch (RemoteServerException e)
            {
            	// The RemoteServerException message is passed to the front end unchanged.
            	log.error("Failed to register in the remote server: " + remoteUrl + ". " + e.getMessage());
                throw new AjaxException(e.getMessage());
            }
            catch (CentralServerException e)
            {
            	log.error("Failed to register in the central server: " + e.getMessage());
                throw new AjaxException(e.getMessage());
            } 
            catch (IOException io)
            {
            	// IOException and ServletException can come from forwardToString, which DWR
            	// declares with both.
            	log.error(io);
                throw new AjaxException(io.getMessage());
            } 
            catch (ServletException se)
            {
            	log.error(se);
                throw new AjaxException(se.getMessage());
            } 
            catch (CcmApiException e)
            {
            	log.error(e);
                throw new AjaxException(e.getMessage());
            } 
			catch (CentralLicenseException e) 
			{
				// The license recount runs after local registration, so when it fails the remote
				// server stays registered and only the license error is shown. The message
				// includes the license path and the license file.
				throw new AjaxException(PTUtility.getSystemData().getResourceString("centralLicenseErrorAdmin", new String[] {ServiceLocator.licenseManager().getLicensePath(), ServiceLocator.licenseManager().getLicenseFile()}));
			}
			
        }

        /**
         * Unregisters the remote server at the given URL from this central server.
         * Failures are reported to the front-end as AjaxException.
         */
        
        public boolean unregisterRemoteFromCentralServer(String sessionId, String remoteUrl) throws AjaxException
        {
        	validateCentralServerRequest(sessionId);
            String userId = null;
        	RemoteServer rs = null;
        	// Stays true unless the call to the remote server fails; it then decides which JSON
        	// error is thrown after the local removal.
        	boolean isLocalUnregisterOk = true;
        	String errorMessage = null;
        	String userErrorMessage = null;
        	
        	//if we can find this server in the list of remote servers, unregister at the remote server before unregistering locally
        	try
        	{
    			// A lookup failure is ignored and leaves rs null. In that case both unregistration
    			// steps are skipped, only the license recount runs, and the method returns true.
    			rs = ServiceLocator.remoteServers().getRemoteServer(remoteUrl);
        	} catch (ChangeRuntimeException e){};
        	
        	if (rs != null)
        	{
	            try
	            {
					String clusterGuid = PTUtility.getSystemData().getClusterInfo().getClusterGuid();
	            	UserInfo centralAdmin = new CcmApi().GetActiveUserInfo(sessionId);
					userId = centralAdmin.getUser();
					
					Map reqMap = new HashMap();

		            // A fresh challenge response string is generated for each unregistration
		            // request.
		            reqMap.put("CHALLENGE_RESPONSE_STRING", ChallengeResponseStrings.generate());
		    		reqMap.put("CLUSTER_GUID", clusterGuid);
		    		reqMap.put("USER_ID", userId);
					reqMap.put("CENTRAL_SERVER_URL", PTUtility.getBaseUrl());
					if (PTUtility.isBehindProxy()) 
					{
						reqMap.put("PROXY_CENTRAL_SERVER_URL", PTUtility.getRealBaseUrl());
					}
		            // connectTo is used here for an already registered server, while registration
		            // uses connectToUnregistered.
		            ServiceLocator.remoteServerFactory().connectTo(remoteUrl).unregisterWithRemoteServer(reqMap);
	            }
	            catch (ChangeRuntimeException bre)
	            {
	            	// A contact failure is recorded instead of thrown, so the local removal below
	            	// is still attempted.
	            	isLocalUnregisterOk = false;
	            	errorMessage =  PTUtility.getSystemData().getResourceString("failedToContactRemoteServerXForUnregistering", new String[]{rs.getName()});
	            }
	            catch (RemoteServerException e)
	            {
	                log.error("Failed to unregister in the remote server: " + remoteUrl + " ", e);
	            	isLocalUnregisterOk = false;
	            	errorMessage =  PTUtility.getSystemData().getResourceString("failedToContactRemoteServerXForUnregistering", new String[]{rs.getName()});
	            }
	            catch (CcmApiException e)
	            {
	            	// A session lookup failure ends the call before anything is removed locally;
	            	// the JSON reports isLocalUnregisterSuccess as false.
	            	log.error(e);
	                throw new AjaxException(getJsonForUnregisterFailures(e.getMessage(), false));
	            }
	            //always try unregistering from central
	            try
	            {
	        		AuditLogger logger = null;
	        		if (PTUtility.getSystemData().adminAuditEnabled())
	        		{
	        			Map operations = new HashMap();
	        			AuditServerDetails details = new AuditServerDetails();
	        			details.setInitiatingServerUrl(PTUtility.getBaseUrl());
	        			operations.put(AuditConstants.ServerOperation.UNREGISTER, details);
	        			logger = new AuditLogger(userId, AuditConstants.OperationType.SERVER, operations);
	        		}
	        		
	            	// The server is removed locally by its name, not by the URL the caller passed.
	            	ServiceUtils.unregisterRemoteServer(rs.getName(), logger);
	            } 
	            catch (Exception e)
	            {
	    			// Any failure in the local removal ends the call with the plain exception
	    			// message, and the license recount is skipped.
	    			log.error("Failed to unregister " + remoteUrl + " from the central server: ", e);
	                throw new AjaxException(e.getMessage());
	            } 
	            // This is reached only after a successful local removal, so the JSON reports true.
	            // Throwing here also skips the license recount below.
	            if (!isLocalUnregisterOk)
	            {
	            	throw new AjaxException(getJsonForUnregisterFailures(errorMessage, true));
	            }
        	}
			//update the central license count
			try 
			{
				// The license checkout is recounted from the number of remote servers still
				// registered after the removal.
				ServiceLocator.licenseManager().checkoutCentralLicenses(PTUtility.getSystemData().getClusterInfo().getClusterGuid(), ServiceLocator.remoteServers().getRemoteServers().size());
        	}
			catch(CentralLicenseException e)
			{
				throw new AjaxException(PTUtility.getSystemData().getResourceString("centralLicenseErrorAdmin", new String[] {ServiceLocator.licenseManager().getLicensePath(), ServiceLocator.licenseManager().getLicenseFile()}));
			}	
        	return true;
        }

		/**
		 * This method constructs the json string for the response with the values of 
		 * "errorMessage" and "isLocalUnregisterSuccess".
		 * It is for unregistering remote from central. 
		 */
		private String getJsonForUnregisterFailures(String errorMessage, boolean isLocalUnregisterSuccess)
		{
			// Produces an object such as {"errorMessage":"...","isLocalUnregisterSuccess":true};
			// the flag tells the front end whether the local entry is already gone.
			JSONObject result = new JSONObject();
			result.put("errorMessage", errorMessage);
			result.put("isLocalUnregisterSuccess", isLocalUnregisterSuccess);
			return result.toString();
		}
        
        /**
         * Registers this remote server with the central server at the given URL.
         * A failed login is returned in the result; other failures are reported
         * to the front-end as AjaxException.
         */
        
        public RegistrationResult registerRemoteFromRemoteServer(String sessionId, String centralUrl, 
                String serverName, String centralAdmin, String centralAdminPw) throws AjaxException
        {
        	validateRemoteServerRequest(sessionId);
            // The same result object is returned on success and on a failed central login, which
            // only sets its error message.
            RegistrationResult result = new RegistrationResult();
            RemoteServerConfiguration remoteConfig = RemoteServerConfiguration.getInstance();
            
            // Save server name if it has changed
            try
            {
                // The name is written to the configuration file only when it differs from the
                // saved one; a failed save stops registration before the central server is
                // contacted.
                if (!serverName.equals(remoteConfig.getServerName()))
                {
                    remoteConfig.setServerName(serverName);
                    remoteConfig.saveToFile();
                }
            } 
            catch (XMLStreamException e)
            {
            	log.error("Failed to save remote server name.", e);
                throw new AjaxException(PTUtility.getSystemData().getResourceString("unableToSaveRemoteServerName"));
            }
            
            // The guid is null when this remote server has no cluster info yet, and it is sent
            // that way.
            String clusterGuid =  PTUtility.getSystemData().getClusterInfo() != null ? PTUtility.getSystemData().getClusterInfo().getClusterGuid() : null;
            PasswordManager pwUtil = new PasswordManager();
            // Only the encrypted password goes into the request map; the plain one is not sent.
            String encryptedCentralAdminPw = pwUtil.encrypt(centralAdminPw);
            String encodingMismatchErrorMessage = null;
            try
            {
            	// The central release level is read before registering and later passed to
            	// registerCentralServer. A failed connection here is handled by the same catch
            	// blocks as registration.
            	int centralServerReleaseLevel = ServiceLocator.centralServerFactory().connectTo(centralUrl).getReleaseLevel();
                // Use the database information provided at this remote server.
                RemoteServer rs = 
                	new RemoteServer(PTUtility.getBaseUrl(), 
                					 remoteConfig.getServerName(),
                					 ServiceUtils.getValidDatabases(),
									 ServerUtils.getRemoteServerConfigurationTimeStamp());
                // The remote server reports this server's own release level, not the central
                // server's.
                rs.setReleaseLevel(ServiceUtils.RELEASE_LEVEL);
                
				UserInfo centralAdminInfo = new CcmApi().GetActiveUserInfo(sessionId);
				String centralAdminUser = centralAdminInfo.getUser();
				
				Map reqMap = new HashMap();
            	reqMap.put("ENCODING", "UTF-8");
                reqMap.put("REMOTE_SERVER", rs);
                // CENTRAL_ADMIN_USER is the administrator name typed by the caller, while USER_ID
                // is the user of the current session.
                reqMap.put("CENTRAL_ADMIN_USER", centralAdmin);
                reqMap.put("CENTRAL_ADMIN_PASSWORD", encryptedCentralAdminPw);
                reqMap.put("CLUSTER_GUID", clusterGuid);
        		reqMap.put("USER_ID", centralAdminUser);
				reqMap.put("CHANGE_RELEASE", PTUtility.getRelease());
				
				AuditLogger auditLogger = null;

				if (PTUtility.getSystemData().adminAuditEnabled())
				{
					Map operations = new HashMap();
					AuditServerDetails details = new AuditServerDetails();
					details.setInitiatingServerUrl(PTUtility.getBaseUrl());
					operations.put(AuditConstants.ServerOperation.REGISTER, details);
					auditLogger = new AuditLogger(centralAdminUser, AuditConstants.OperationType.SERVER, operations);
				}

                // The central server returns the cluster info that registerCentralServer stores
                // locally below.
                ClusterInfo clusterInfo = ServiceLocator.centralServerFactory().connectTo(centralUrl).registerRemoteServer(reqMap);
                
                clusterInfo.getClusterGuid();
				
				// The fourth argument is true when this server already had cluster info before
				// this registration, because it is evaluated before registerCentralServer runs.
				ServiceUtils.registerCentralServer(centralUrl, null, clusterInfo, 
						PTUtility.getSystemData().getClusterInfo() != null, auditLogger, centralServerReleaseLevel); 
				// A central encoding other than "UTF-8", including a null one, marks a mismatch in
				// the result rather than failing the registration.
				if ( !"UTF-8".equals(clusterInfo.getCentralServerEncoding()) )
					result.setRemoteCentralEncodingMismatch(true);
            } 
            catch (ChangeRuntimeException bre)
            {
            	log.error("Failed to contact the central server: " + centralUrl, bre);
            	String errorMessage = bre.getMessage();
            	Throwable e = bre.getCause();
            	// When the cause is a MalformedURLException, the raw message is replaced by the
            	// resource text for an invalid port.
            	if (e instanceof MalformedURLException)
            	{
            		errorMessage = PTUtility.getSystemData().getResourceString("tdsInvalidPortError");
            	}
                throw new AjaxException(errorMessage);
            } 
			catch (HessianRuntimeException hre)
			{
				// Hessian client failures are reported as a failure to contact the central server
				// at that URL.
				log.error("Failed to contact the central server: " + centralUrl + " " + hre.getMessage());
				throw new AjaxException(PTUtility.getSystemData().getResourceString("failedToContactCentralServerX", centralUrl));			   
			} 
            catch (RemoteServerLoginException e)
            {
            	log.error("Failed to login to central server " + centralUrl + ": " + e.getMessage());
                // A login failure is not thrown: the result carries the message and is returned
                // normally, so the front end can ask for the credentials again.
                result.setErrorMessage(PTUtility.getSystemData().getResourceString("invalidAdminOrPassword"));
            } 
            catch (CentralServerException e)
            {
            	log.error("Failed to register with central server " + centralUrl + ": " + e.getMessage());
                throw new AjaxException(e.getMessage());
            }
            catch (RemoteServerException e)
            {
            	log.error("Failed to register with remote server: " + e.getMessage());
                throw new AjaxException(e.getMessage());
            }
			catch (CcmApiException e)
			{
				log.error(e);
				throw new AjaxException(e.getMessage());
			}
            return result;
        }
        

        /**
         * Removes the given central server from this remote server without contacting it.
         * An IOException is reported to the front-end as AjaxException.
         */
        
        public void forceRemoveCentralServer(String sessionId, String centralUrl, String centralAlias) throws AjaxException
        {			
        	validateRemoteServerRequest(sessionId);
            // activateUser resolves the session into the UserInfo that
            // forceRemoveCentralServerViaRemote needs.
            UserInfo userInfo = AjaxUtils.activateUser(sessionId);
            try
			{
				ServiceUtils.forceRemoveCentralServerViaRemote(userInfo, centralUrl, centralAlias);
			}
			catch (IOException ex)
			{
				log.error("Failed to finish unregistration from central server",ex);
				// The IOException is wrapped whole rather than reduced to its message.
				throw new AjaxException(ex);
			}            
        }

        /**
         * Unregisters this remote server from all known central servers.
         * Returns a login error message, or an empty string on success; other
         * failures are reported to the front-end as AjaxException.
         */
        
        public String unregisterRemoteFromRemoteServer(String centralSessionId, 
                String centralAdmin, String centralAdminPw) throws AjaxException
        {
        	validateRemoteServerRequest(centralSessionId);
            // An empty string means no login failure occurred; this value is also what the method
            // returns.
            String loginError = "";
            String errorString = null;
			String userId = null;
          
            RemoteServerConfiguration remoteConfig = RemoteServerConfiguration.getInstance();
            PasswordManager pwUtil = new PasswordManager();
            String encryptedCentralAdminPw = pwUtil.encrypt(centralAdminPw);
            
	        try
            {
				UserInfo centralAdminInfo = new CcmApi().GetActiveUserInfo(centralSessionId);
				userId = centralAdminInfo.getUser();
				
				Iterator centralServers = remoteConfig.getAllCentralServerUrls().iterator();
				// Each known central server is asked in turn; depending on the failure, the loop
				// continues, records an error or stops.
				while (centralServers.hasNext())
                {
                    String centralUrl = (String)centralServers.next();
                    try
                    {
                    	unregisterFromCentralServer(userId, centralUrl, centralAdmin, encryptedCentralAdminPw);
                    } 
                    catch (HessianRuntimeException hre)
                    {
                        log.error("Failed to contact the central server: " + centralUrl + " " + hre.getMessage());
                        // A contact failure is recorded and the loop continues, and a later
                        // failure overwrites an earlier one. For example, if two central servers
                        // cannot be reached, only the message for the second is thrown at the end.
                        errorString = PTUtility.getSystemData().getResourceString("failedToContactCentralServerXForUnregistering", centralUrl);
                    }
                    catch (RemoteServerLoginException e)
                    {
                    	log.error("Failed to login to central server " + centralUrl + ": " + e.getMessage());
                        // A login failure stops the loop and clears any recorded contact error.
                        // Central servers later in the list are not asked, and the local removal
                        // below is skipped.
                        loginError = PTUtility.getSystemData().getResourceString("invalidAdminOrPassword");
                        errorString = null;
                        break;
                    }
                    catch (CentralServerException e)
                    {
                        log.error("Failed to unregister with central server " + centralUrl, e);
                        // Central server errors are logged only; they are never reported to the
                        // caller.
                        continue;
                    }
                }
            } 
	        catch (CcmApiException e)
			{
				log.error(e);
				throw new AjaxException(e.getMessage());
			}
            try
            {
                // Local removal of every central server runs only when no login failure happened,
                // including when some central servers could not be reached.
                if ("".equals(loginError))
                {
            		AuditLogger logger = null;
            		if (PTUtility.getSystemData().adminAuditEnabled())
            		{
            			Map operations = new HashMap();
            			AuditServerDetails details = new AuditServerDetails();
            			details.setInitiatingServerUrl(PTUtility.getBaseUrl());
            			operations.put(AuditConstants.ServerOperation.UNREGISTER, details);
            			logger = new AuditLogger(userId, AuditConstants.OperationType.SERVER, operations);
            		}
            	    ServiceUtils.unregisterAllCentralServers(logger);
                }
            }
            catch (RemoteServerException e)
            {
                throw new AjaxException(e.getMessage());
            }

            if (errorString != null)
            {
                // The contact error is thrown only after local removal has already run.
                throw new AjaxException(errorString);
            }
            
            // Returns "" on success, or the localized login error when the central credentials
            // were rejected.
            return loginError;
        }

        /**
         * Asks the central server at the given URL to unregister this remote server.
         * @param userId the active user
         * @param centralUrl the central server URL
         * @param centralAdminUser the central administrator
         * @param encryptedCentralAdminPw the encrypted central administrator password
         */
        private void unregisterFromCentralServer(String userId, String centralUrl, String centralAdminUser, String encryptedCentralAdminPw) 
            							throws RemoteServerLoginException, CentralServerException, AjaxException 
        {
            try
            {
    			
            	// The name sent is the one currently saved in the remote server configuration.
            	RemoteServerConfiguration remoteConfig = RemoteServerConfiguration.getInstance();
            	String remoteServerName = remoteConfig.getServerName();
            	
            	Map reqMap = new HashMap();

            	reqMap.put("CHALLENGE_RESPONSE_STRING", ChallengeResponseStrings.generate());
            	reqMap.put("REMOTE_SERVER_NAME", remoteServerName);
        		reqMap.put("CENTRAL_ADMIN_USER", centralAdminUser);
        		reqMap.put("CENTRAL_ADMIN_PASSWORD", encryptedCentralAdminPw);
    			// The cluster guid is read here without a null check, unlike
    			// registerRemoteFromRemoteServer.
    			reqMap.put("CLUSTER_GUID", PTUtility.getSystemData().getClusterInfo().getClusterGuid());
    			reqMap.put("USER_ID", userId);
    			
                ServiceLocator.centralServerFactory().connectTo(centralUrl).unregisterRemoteServer(reqMap);
            } 
            catch (ChangeRuntimeException bre)
            {
                log.error("Failed to contact the central server: " + centralUrl, bre);
                // A ChangeRuntimeException becomes an AjaxException, for which the caller's loop
                // names no handler. It therefore ends the whole unregistration before local
                // removal.
                throw new AjaxException(bre.getMessage());
            }
        }

        private void validateCentralServerRequest(String sessionId) throws AjaxException
        {
        	// The administrator check runs first, so a non-administrator gets the access error
        	// even on a server with the wrong role.
        	if (!AjaxUtils.isAdmin(sessionId))
        	{
        		throw new AjaxException(PTUtility.getSystemData().getResourceString("java0021"));
        	}
    		else if (!ServiceLocator.getServerTypeService().isCentralServer())
    		{
    			throw new AjaxException(PTUtility.getSystemData().getResourceString("unsupportedServerOperation"));
    		}
        }
        
        private void validateRemoteServerRequest(String sessionId) throws AjaxException
        {
        	// This mirrors validateCentralServerRequest but requires the remote server role.
        	if (!AjaxUtils.isAdmin(sessionId))
        	{
        		throw new AjaxException(PTUtility.getSystemData().getResourceString("java0021"));
        	}
    		else if (!ServiceLocator.getServerTypeService().isRemoteServer())
    		{
    			throw new AjaxException(PTUtility.getSystemData().getResourceString("unsupportedServerOperation"));
    		}
        }

        /**
         * Ping the remote server specified by the given URL, and return a JSON string with
         * the URL, status and response time. Also include an error message if the remote 
         * server is unavailable.
         */
        public String pingRemoteServer(String sessionId, String remoteUrl) throws AjaxException
        {
            // If the caller is not an administrator or the server is not
            // the central server, return an error.
            validateCentralServerRequest(sessionId);
            
            String jsonString = "";
            RemoteServerPinger pinger = ServiceLocator.pinger();
            // The pinger returns a map keyed by RemoteServerPinger.ResponseKeys, holding the
            // status, response time and error message read below.
            Map ret = pinger.pingRemoteServer(ServiceLocator.remoteServers().getRemoteServer(remoteUrl));
            // A response time of -1 is shown as the localized not-applicable text; any other value
            // is shown as its number, so 42 becomes "42".
            long responseTime = ((Long)ret.get(RemoteServerPinger.ResponseKeys.RESPONSE_TIME)).longValue();
            return getJSONString(remoteUrl, (ErrorConstants.ErrorStatus)ret.get(RemoteServerPinger.ResponseKeys.STATUS), 
            		responseTime==-1?PTUtility.getSystemData().getResourceString("notApplicable"):String.valueOf(responseTime), 
            		String.valueOf(ret.get(RemoteServerPinger.ResponseKeys.ERROR_MESSAGE))); 
        }

        /**
         * Return true if the calling remote server is already registered at the central server and
         * false otherwise.
         */
        public boolean isRemoteServerRegistered(String sessionId) throws AjaxException
        {
            // If the caller is not an administrator or the server is not
            // a remote server, return an error.
        	validateRemoteServerRequest(sessionId);
            
            boolean isRegistered = false;
            
            // To determine if this server has already been registered, ask the central server.
            try
            {
                RemoteServerConfiguration rsc = RemoteServerConfiguration.getInstance();
                
				// With central server load balancing the server is treated as registered
				if (rsc.isCentralServerLoadBalancing())
					return true;
				
				// Ask the default central server
                if (ServiceLocator.centralServerFactory().connectToDefault().isRemoteServerRegistered(rsc.getServerName())) 
                {
                	// Only the default central server is asked, and it is looked up by this
                	// server's configured name.
                	isRegistered = true;
                }
            } 
            catch (RuntimeException e)
            {
                // Central server communication error...
                isRegistered = true;
            }
            
            // Stays false only when the default central server answers and does not list this
            // server; a RuntimeException while asking sets it to true.
            return isRegistered;
        }
		
        /**
         * Return JSON string for the given ping result.
         */
        private String getJSONString(String remoteUrl, ErrorConstants.ErrorStatus status, String responseTime, String errorMessage)
        {
        	JSONObject result = new JSONObject();
        	result.put("remoteUrl", remoteUrl);
        	// The status is sent in its localized form rather than as the enum name.
        	result.put("status", status.getLocalizedStatus());
        	result.put("responseTime", responseTime);
        	// errorMessage is added only for UNAVAILABLE, so any other status produces JSON
        	// without that key.
        	if (status.equals(ErrorConstants.ErrorStatus.UNAVAILABLE))
        		result.put("errorMessage", errorMessage);
			return result.toString();
        }
}
