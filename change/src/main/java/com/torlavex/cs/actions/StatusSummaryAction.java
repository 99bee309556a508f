/*
 * Struts dispatch action behind the server status summary. After checking the session token and
 * the formName parameter, it builds one system load entry per server and filters each database's
 * user list by role. It then fills the form with host, database, remote server and license errors
 * before forwarding to the form named in the request. On a central server it also adds a
 * placeholder entry for each remote server, and it gathers database errors from all remote servers
 * in parallel on a shared thread pool, with each wait bounded by a ping timeout. A second dispatch
 * method returns the system info of one named server: it reads it locally or fetches it remotely,
 * and sets a cached or fallback error message when that fails.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.Errors;
import com.torlavex.cs.errors.RemoteServerError;
import com.torlavex.cs.errors.ServerError;
import com.torlavex.cs.internal.services.RemoteServerException;
import com.torlavex.cs.internal.services.ServerPropertyUtils;
import com.torlavex.cs.internal.services.ServerSystemInfo;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DatabaseObject;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

public class StatusSummaryAction extends DispatchAction {
	
	private final Logger logger = Logger.getLogger(StatusSummaryAction.class);
	/**
	 * Shared cached pool for the remote error lookups. A cached pool starts new threads on demand,
	 * so an outer task that blocks on an inner task it submitted to the same pool still gets a
	 * thread to run it.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	
	/**
	 * The token and formName checks run first and each returns its own forward, so an invalid
	 * token or a missing form name never reaches the error store or the remote servers.
	 */
	public ActionForward initStatusSummary(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		UserInfo sessionUser = null;
		
		// Get the session user
		DynaActionForm aForm = (DynaActionForm) form;
		try {
			sessionUser = ActionUtils.activateUser(aForm.getString("token"));
			request.setAttribute("user", new User(sessionUser));
			
		} catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}
		
		// Make sure the return form is specified
		String formName = aForm.getString("formName");
		if (ActionUtils.isMissing(formName))
		{
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
	        return mapping.findForward("blockMessage");
		}
		
		// Sorting uses ServerSystemInfo's natural ordering, so the local-first order built by
		// populateServerSystemInfo need not survive it.
		List<ServerSystemInfo> systemLoadList = populateServerSystemInfo();
		Collections.sort(systemLoadList);
		
		//Filtering of active user count and user list based on role filtering
		for (ServerSystemInfo serverInfo: systemLoadList) {
			List<DatabaseObject> databaseObjectList=serverInfo.getDatabaseObjects();
			List<DatabaseObject> databaseObjectListNew=new ArrayList<DatabaseObject>();
			for (DatabaseObject dbObject:databaseObjectList){ 
				// The new DatabaseObject carries only the users kept by verifyUserRole, while the
				// active user and CM session counts are copied unchanged from the original. The
				// two status setters run last, once the object holds its final users and counts.
				DatabaseObject dbObjectNew=new DatabaseObject(dbObject.getDatabase(),dbObject.getDatabaseAlias(),verifyUserRole(dbObject.getUserList()));
				dbObjectNew.setActiveUserCount(dbObject.getActiveUserCount());
				dbObjectNew.setCmSessionCount(dbObject.getCmSessionCount());
				dbObjectNew.setActiveStatus();
				dbObjectNew.setSessionList();
				databaseObjectListNew.add(dbObjectNew);
			}
			// The list is replaced inside the same ServerSystemInfo objects, so the list stored in
			// the form below holds the filtered user lists.
			serverInfo.setDatabaseObjects(databaseObjectListNew);
		}
		
		aForm.set("systemLoadList", systemLoadList);	
		
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			// get the central CR database
			String centralCrDbName = PTUtility.getSystemData().getCentralCrDatabase();
			// set the central CR database to request scope so it can be used in the jsp's
			request.setAttribute("centralCrDbName", centralCrDbName);
		}
		else {
			request.setAttribute("centralCrDbName", "");
		}
		
		// True for any URL beginning with http, which covers https as well; any other value,
		// including an empty string, marks help as not configured.
		if (PTUtility.getSystemData().getHelpServerURL().startsWith("http")) {
			request.setAttribute("isHelpServerConfigured", true);
		}
		else {
			request.setAttribute("isHelpServerConfigured", false);
		}
		
		// Populate the form with local errors...
		aForm.set("hostErrorList", Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.HOST));
		List<DatabaseError> databaseErrors = new ArrayList<DatabaseError>();
		databaseErrors.addAll(Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.DATABASE));
		// Counts only the errors gathered from remote servers. They are added to the form's list
		// but not to the shared Errors store, so this count is added to the store's count
		// separately below.
		int remoteDatabaseErrorCount = 0;
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			
			List<RemoteServer> remoteServers = ServiceLocator.remoteServers().getRemoteServers();
			
			List<Future<List<DatabaseError>>> databaseErrorsFutures = new ArrayList<Future<List<DatabaseError>>>();
			
			if (!remoteServers.isEmpty()) {
				List<DatabaseError> remoteDatabaseErrors = new ArrayList<DatabaseError>();
				for (RemoteServer remoteServer : remoteServers) {
					// Every request is submitted before any result is awaited, so the remote
					// servers are queried in parallel rather than one after another.
					databaseErrorsFutures.add(getdatabaseErrorsFromRemoteServer(remoteServer.getUrl()));
				}
	 
			for (Future<List<DatabaseError>> link : databaseErrorsFutures) {
				try {
					// get has no timeout here, but each task bounds its own wait on the remote
					// call, so this wait is limited by that inner timeout.
					remoteDatabaseErrors.addAll(link.get());
				}
				catch (InterruptedException e) {
					// Restores the interrupt flag and moves on to the next future; a task that
					// fails in any other way adds no errors.
					Thread.currentThread().interrupt();
				}
				catch (Exception e) {
					logger.debug("Unable to get errors from the remote server");
				}
				}
			
			databaseErrors.addAll(remoteDatabaseErrors);
			// Example: two remote servers returning 3 and 0 errors give a count of 3.
			remoteDatabaseErrorCount = remoteDatabaseErrors.size();
			}
		}
		aForm.set("databaseErrorList", databaseErrors);
		aForm.set("remoteServerErrorList", Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.REMOTE_SERVER));
		aForm.set("licenseErrorList", Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.LICENSE));
		
		// Set error count
		aForm.set("errorCount", Errors.getInstance().getErrorCount() + remoteDatabaseErrorCount);
		
		return ActionUtils.validateFoward(formName, mapping, request);
	}
	
	/**
	 * Builds the unsorted server list: this server's full system info first. Only on a central
	 * server, it then adds one entry per configured remote server that holds just the server name
	 * and central=false, with no load data filled in.
	 */
	private List<ServerSystemInfo> populateServerSystemInfo() {
		List<ServerSystemInfo> systemLoadList = new ArrayList<ServerSystemInfo>();
		
		// Add this server's system info first
		systemLoadList.add(ServerPropertyUtils.getServerSystemInfo());
		
		// Add remote servers to the list
		ServerSystemInfo remoteServerSystemInfo = null; 
		
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			List<RemoteServer> remoteServers = ServiceLocator.remoteServers().getRemoteServers();
			
			for (RemoteServer remoteServer : remoteServers) {
				remoteServerSystemInfo = new ServerSystemInfo();
				remoteServerSystemInfo.setServerName(remoteServer.getName());
				remoteServerSystemInfo.setCentral(false);
				systemLoadList.add(remoteServerSystemInfo);
			}
		}
		return systemLoadList;
	}
	
	/**
	 * Returns the system info for the server named in serverName. The request attribute error
	 * stays true, and serverSysInfo stays null, unless the local lookup or the remote call
	 * succeeds.
	 */
	public ActionForward getServerSystemInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		UserInfo sessionUser = null;
		boolean error = true;
		// Get the session user
		DynaActionForm aForm = (DynaActionForm) form;
		try {
			sessionUser = ActionUtils.activateUser(aForm.getString("token"));
			new User(sessionUser);
		} catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

		// Make sure the return form is specified
		String formName = aForm.getString("formName");
		if (ActionUtils.isMissing(formName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
			return mapping.findForward("blockMessage");
		}

		// Empty when there is no cluster info, so on such a system any non-empty name goes down
		// the remote branch.
		String centralServerName = PTUtility.getSystemData().getClusterInfo() != null ? PTUtility.getSystemData()
				.getClusterInfo().getCentralServerName() : "";
		ServerSystemInfo serverSysInfo = null;
		error = true;
		String actualError = null;
		String serverName = aForm.getString("serverName");
		if(serverName.equals(centralServerName)){
			serverSysInfo = ServerPropertyUtils.getServerSystemInfo();
			error = false;
		}else{
			ServerError remoteServerError = getRemoteServerErrorFromCache(serverName);
			// The remote server is contacted only when there is no cached error for it or the
			// cached error's isInvalid() is false. Otherwise the call is skipped and the cached
			// error supplies the message.
			if (remoteServerError == null || !remoteServerError.isInvalid()) {
				try {
					RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServerByName(serverName);
					// If the name lookup returns null, this line throws and the catch below
					// records the exception message, leaving error true.
					String url = remoteServer.getUrl();
					String adminTaskToken = ServiceLocator.taskTokens().getAdminTaskToken(url);
					serverSysInfo = ServiceLocator.remoteServerFactory().connectTo(url)
							.getServerSystemInfo(adminTaskToken);
					error = false;
				} catch (Exception exception) {
					actualError = exception.getMessage();
				}
			}
			
			if(error){
				// The cache is read again after the attempt instead of reusing the earlier lookup.
				// The message comes from the cached error first, then from the exception message,
				// then from the generic failedToContactRemoteServer resource string.
				remoteServerError = getRemoteServerErrorFromCache(serverName);
				String errorMessage = remoteServerError != null ? remoteServerError.getErrorMessage() : actualError;
				if(errorMessage == null){
					errorMessage = PTUtility.getSystemData().getResourceString("failedToContactRemoteServer");
				}
				request.setAttribute("errorMessage",errorMessage);
			}
		}
		request.setAttribute("serverSysInfo", serverSysInfo);
		request.setAttribute("error", error);
		
		// Same rule as in initStatusSummary, but keyed on the requested name: the central CR
		// database name is exposed only when the central server itself was requested.
		if (serverName.equals(centralServerName)) {
			// get the central CR database
			String centralCrDbName = PTUtility.getSystemData().getCentralCrDatabase();
			// set the central CR database to request scope so it can be used in the jsp's
			request.setAttribute("centralCrDbName", centralCrDbName);
		}
		else {
			request.setAttribute("centralCrDbName", "");
		}
		return ActionUtils.validateFoward(formName, mapping, request);
	}

	/**
	 * Resolves the server name to its URL and returns the cached error for that URL; an unknown
	 * name is looked up with an empty URL.
	 */
	private RemoteServerError getRemoteServerErrorFromCache(String serverName) {
		RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServerByName(serverName);
		ServerError remoteServerError = ErrorUtils.getRemoteServerError(remoteServer != null ? remoteServer.getUrl(): "");
		return (RemoteServerError)remoteServerError;
	}
	
	/**
	 * Wraps the remote call in two tasks. The inner task makes the call and turns any failure into
	 * an empty list. The outer task waits for it for at most the
	 * internal.services.pinger.ping_response_timeout_secs setting, with 15 seconds as the
	 * fallback, so the returned future completes with a list, possibly empty.
	 */
	private Future<List<DatabaseError>> getdatabaseErrorsFromRemoteServer(final String remoteServerUrl) {
		return executor.submit(new Callable<List<DatabaseError>>() {
			public List<DatabaseError> call() {
				List<DatabaseError> errors = new ArrayList<DatabaseError>();
				Future<List<DatabaseError>> future = executor.submit(new Callable<List<DatabaseError>>() {
					public List<DatabaseError> call() {
						List<DatabaseError> remoteServerErrors = new ArrayList<DatabaseError>();
						try {
							String adminTaskToken = ServiceLocator.taskTokens().getAdminTaskToken(remoteServerUrl);
							remoteServerErrors = ServiceLocator.remoteServerFactory().connectTo(remoteServerUrl)
									.getRemoteDatabaseErrors(adminTaskToken);
							
						}
						catch (RemoteServerException e) {
							logger.info("Failed to contact the remote server: " + remoteServerUrl);
						}
						catch (Throwable th) {
							logger.info("Failed to contact the remote server: " + remoteServerUrl);
						}
						return remoteServerErrors;
					}
				});
				try {
					errors = future.get(ServiceLocator.appSettings().getAbsLong("internal.services.pinger.ping_response_timeout_secs", 15L),
							TimeUnit.SECONDS);
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				catch (Exception e) {
					// Reached on a timeout or a failure of the inner task; cancel(true) interrupts
					// the remote call if it is still running, and the empty list is returned.
					future.cancel(true);
					logger.debug("Unable get the database errors from the remote server: " + remoteServerUrl);
				}
				return errors;
			}
		});
	}
	
	/**
	 * Keeps every user whose role is not Admin, compared without case; an Admin user is kept only
	 * if their privileges contain the CR process admin role expression. Example: users with roles
	 * User, Admin without that privilege, and ADMIN with it yield the first and third users.
	 */
	private List<User> verifyUserRole(List<User> userList) {
		
		List<User> users = new ArrayList<User>();
		String crProcessRoleExpr =  PTUtility.getCRProcessSecurity().getProcessAdminRole();
		for (User user : userList) {
			
			if("Admin".equalsIgnoreCase(user.getRole())) {
				
				if(user.getPrivileges().contains(crProcessRoleExpr)) {
					
					users.add(user);					
				}									
			}
			else {
				
				users.add(user);
			}
		}
		return users;
	}
}
