package com.torlavex.cs.cmapi;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.dynamicroles.ProjectsUtils;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.HostError;
import com.torlavex.cs.errors.ServerError;
import com.torlavex.cs.internal.services.RemoteServerPinger;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.session.CcmHost;
import com.torlavex.cs.session.CcmHostList;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.CmSessionTable;
import com.torlavex.cs.session.DatabaseSessionPool;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.session.SystemDataTransactionSettings;
import com.torlavex.cs.session.UnknownDatabaseException;
import com.torlavex.cs.user.CmSessionUser;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserTable;
import com.torlavex.cs.user.UserUtils;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.JApiCSReturn;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PeriodicThread;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CcmApi {

	/**
	 * Shared by all instances, since several methods create a fresh CcmApi. It makes each
	 * look-up-then-activate step on the user table atomic, so two logins cannot both pass the
	 * capacity check or both activate the same idle user.
	 */
	private static final Object loginLock = new Object();

	/**
	 * The class logger.
	 */
	private static final Logger log =  Logger.getLogger(CcmApi.class);
	
	private final CcmHostList hosts;
	
	private final CmSessionTable SessionRef;
	
	public CcmApi() {
		this(PTUtility.getSessionTable(), PTUtility.getSessionTable().getHostList());
	}
	
	public CcmApi(CmSessionTable cmSessionTable, CcmHostList ccmHostList) {
		this.SessionRef = cmSessionTable;
		this.hosts = ccmHostList;
	}
	
	public String SessionInformation() {
		// Returns an empty string when the table cannot be described.
		String SessionInfoStr = "";
		try {
			SessionInfoStr = SessionRef.toString();
		}
		catch (Exception e ) {
			log.info("Failed to get Session Information", e);
		}	
		return SessionInfoStr;
	}
	
	/**
	 * This function will balance the host users
	 *
	 */
	public void BalanceTransactionServer() {
		// A full session validation is run only in debug mode.
		if (PTUtility.getDebug()) {
			SessionRef.validateSessions();
		}
		// The snapshot is logged even when balancing throws, and the exception still propagates.
		try {
			SessionRef.BalanceSessionUsers();
			SessionRef.BalanceSessionPool();
		} 
		finally {
			SessionRef.logXMLSnapShot(hosts);
		}
	}
	
	/**
	 * This allows you to re-init all client sessions already in the pool
	 *
	 */
	public void ReinitializeSessions(int wait_seconds) {
		// Failures are logged, never thrown.
		try {
			SessionRef.ReinitializeSessions(wait_seconds);
		} catch(Exception e) {
			log.info("Failed to re-initialize sessions", e);
		}	
	}
	
	public DatabaseSessionPool getPoolFor(String database) throws UnknownDatabaseException {
		return SessionRef.getPoolFor(database);
	}
	
	private static final Object SESSION_USER_LOCK = new Object();
	/**
	 * Static, so only one publisher exists per JVM no matter how many CcmApi instances there are.
	 */
	private static Thread publisherThread;
	
	public void setCMSessionUserInfo(String userid, String password) throws IOException 
	{
		final CmSessionUser su = new CmSessionUser();
		// The whole sequence runs under one lock, so concurrent calls cannot leave two publisher
		// threads running. The previous publisher is interrupted and joined before its replacement
		// starts.
		synchronized (SESSION_USER_LOCK) {
			su.save(userid, password);
			if (null != publisherThread) {
				try {
					publisherThread.interrupt();
					publisherThread.join();
				} catch (final InterruptedException e) {
					log.info(e.getMessage(), e);
					// Restores the interrupt flag for the caller. The join did not complete, so
					// the old publisher may still be running when the new one starts.
					Thread.currentThread().interrupt();
				}
			}
			// The credentials are saved before the publisher starts, and the system root user and
			// password are updated only after it is running.
			publisherThread = new Thread(new SessionUserPublisher(userid, password), "Session User Publisher");
			publisherThread.start();
			PTUtility.getSystemData().GetPTDataStruct().SystemRootUser(userid);
			PTUtility.getSystemData().GetPTDataStruct().SystemRootPassword(password);
			
			SecureFile.setPermissionToSynergyLogDirs(userid);
		}
	}

	/**
	 * This function sets the session manager timer.
	 *
	 */
	public void setSessionManagerTimer(String timer) {
		log.info("Session Manager Timer set to: " + timer);
		PTUtility.getSystemData().GetPTDataStruct().SystemSessionManagerTimer(timer);	
	}

	/**
	 * This function sets the user token active expiration timer.
	 *
	 */
	public void setActiveUserTimeout(String activeUserTimeout) {
		log.info("Active User Timeout set to: " + activeUserTimeout);
		PTUtility.getSystemData().GetPTDataStruct().SystemActiveUserTimeout(activeUserTimeout);
	}
	
	/**
	 * This function sets the session maximum age.
	 *
	 */
	public void setMaxSessionAge(String MaxSessionAge) {
		log.info("Maximum Session Age set to: " + MaxSessionAge);
		PTUtility.getSystemData().GetPTDataStruct().SystemMaxSessionAge(MaxSessionAge);
	}

	/**
	 * This function will change the default Change database name.
	 *
	 */
        public void setDefaultDatabase(String DefaultDatabase) {
		log.info("Default Database set to: " + DefaultDatabase);
		PTUtility.getSystemData().GetPTDataStruct().SystemDefaultDatabase(DefaultDatabase);
	}
	
	public void setRequestRetry(String RequestRetry) {
		log.info("Request Retry set to: " + RequestRetry);
		PTUtility.getSystemData().GetPTDataStruct().SystemRequestRetry(RequestRetry);
	}
	

	public void setOptionalStartArgs(String New_OptionalStartArgs) throws CcmApiException {
		log.info("Optional Start Args set to: " + New_OptionalStartArgs);
		 
		// Access stays blocked for the whole change. A CcmApiException from restarting the pool is
		// rethrown, any other failure is only logged, and access is always restored.
		stopAccess();
		try {
			PTUtility.getSystemData().GetPTDataStruct().SystemOptionalStartArgs(New_OptionalStartArgs);
		 
			SessionRef.stopSessionPool(false);
			startSessionPool(1);
		}
		catch (CcmApiException e) { 
			throw e;  
		}
		catch (Exception e) { 
			log.info(e.getMessage(), e);
		}
		finally {
			restartAccess();
		}
	
	}
	
	/**
	 * This function stops the sessions connected to the specifed host_name.
	 *
	 */
	public void stopHostSessions(String host_name) {
 		log.info("Stopping Sessions for Host: " + host_name);

 		// The list is fetched before access is blocked.
 		List allDbNames = ServiceLocator 
				.databaseInfoProvider().getAllLocalDatabaseNames();

 		stopAccess();
 		
 		try {
 			// A null name is skipped, and an unknown database is ignored so that the remaining
 			// pools are still cleaned.
 			for (final Iterator i = allDbNames.iterator(); i.hasNext();) {
 				final String dbName = (String) i.next();
	 			if( dbName == null) {
	 				continue;
	 			}
	 			try {
		 			SessionRef.getPoolFor(dbName).dropSessionsForHost(host_name);
		 		} 
	 			catch(UnknownDatabaseException e) {}
 			}
		}
 		finally {
 			restartAccess();
 		}
	}
	
	/**
	 * This function disables a host and logs the component error.
	 *
	 */
	public void stopHost(ServerError error, boolean hostDown) {
		final String host_name = error.getName();

		log.info("Disabling Host: " + host_name);

		// The host must be in the configured host map, because the lookup result is used without a
		// check. The host is disabled and its error is logged in every case.
		HostSettings cfg = PTUtility.getSystemData().GetCcmHosts().get(host_name);
		cfg.setEnabled(Boolean.FALSE.toString());

		ErrorUtils.logComponentError(error);

		// Only when the host is really down are its sessions dropped and the load rebalanced.
		// Otherwise the existing sessions stay.
		if (hostDown) {
			stopHostSessions(host_name);
			BalanceTransactionServer();
		}
	}
	
	/**
	 * This function will reconnect the host to the sessions pool.
	 *
	 */
	public void restartHost(String host_name) {
		// Nothing happens unless the host is in the in-memory list. Its configured entry is then
		// expected to exist as well.
		final CcmHost host = hosts.getHost(host_name);
		if (host != null) {
			log.info("Restarting Host: " + host_name);
			
			final HostSettings cfg = PTUtility.getSystemData().GetCcmHosts().get(host_name);
			cfg.setEnabled(Boolean.TRUE.toString());
			
			host.clearFailCount();
			
			final ServerError error = new HostError();
			error.setName(host_name);
			ErrorUtils.removeComponentError(error);
		}
	}
	
	/**
	 * This function removes the host from the host table.
	 *
	 */
 	public void delHost(String host_name) {

 		final ServerError error = new HostError();
 		error.setName(host_name);

 		// The configuration entry is removed first, then the in-memory host, and only then are its
 		// sessions dropped and the load rebalanced.
 		PTUtility.getSystemData().GetCcmHosts().remove(host_name);     // Persist the change
 		hosts.delHost(host_name);
 		
 		stopHostSessions(host_name);
 		BalanceTransactionServer();

		ErrorUtils.removeComponentError(error);

		log.info("Deleted Host: " + host_name);
 	}
 		
	/**
	 * This function adds the new host to the host table.
	 *
	 */
	public void addHost(String New_CcmHost) {
		
		// The raw host data is persisted before it is parsed. A host with an unknown type or an
		// address that cannot be resolved stays in the configuration but is not added to the live
		// list.
		PTUtility.getSystemData().GetPTDataStruct().SystemCcmHost(New_CcmHost);     // Persist the New Host
		
	    final String NAME = StringUtils.extract(New_CcmHost, "[NAME]", "[/NAME]");
	    final String HOST_TYPE = StringUtils.extract(New_CcmHost, "[HOST_TYPE]", "[/HOST_TYPE]");
	    try {
			final CcmHost host = new CcmHost(
					NAME, 
					CcmHost.Type.fromString(HOST_TYPE), 
					PTUtility.getCcmHome(),
					new SystemDataTransactionSettings(PTUtility.getSystemData())
				);
			hosts.addHost(host);
			log.info("Added host '" + NAME + "'");
		} catch (IllegalArgumentException e1) {
			log.info("Skipping host '" + NAME + "'. Unknown host type '" + HOST_TYPE + "'");
		} catch (UnknownHostException e2) {
			log.warn("Skipping host '" + NAME + "'. Unable to resolve IP address");
		}
	}
	
	/**
	 * This function modifies the host in the host table.
	 *
	 */
	public void modifyHost(String modifyHostData) {

		final String NAME = StringUtils.extract(modifyHostData, "[NAME]", "[/NAME]");
		HostSettings cfg = PTUtility.getSystemData().GetCcmHosts().get(NAME);
		
		// An unknown host is logged and ignored. The extracted values are stored as strings
		// without validation.
		if (cfg == null) {
			log.info("Failed to modify host: the host '" + NAME + "' does not exist");
			return;
		}

		cfg.setMaxSessions(StringUtils.extract(modifyHostData, "[MAX_SESSIONS]", "[/MAX_SESSIONS]"));

		cfg.setDescription(StringUtils.extract(modifyHostData, "[DESCRIPTION]", "[/DESCRIPTION]"));

		cfg.setPriority(StringUtils.extract(modifyHostData, "[PRIORITY]", "[/PRIORITY]"));
		cfg.setThreshold(StringUtils.extract(modifyHostData, "[THRESHOLD]", "[/THRESHOLD]"));


		log.info("Modified Host: " + NAME);
	}
	

 	/**
 	 * This function stops the database
 	 * 
 	 */
 	public void stopDatabase(String database, boolean newThread, ErrorConstants.ErrorCode code,
    			String[] params) {
	
		log.info("Stopping Database: " + database);
	
		// Stays empty unless this is a central server with cluster info, or a remote server.
		String serverName = "";
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			final ClusterInfo clusterInfo = PTUtility.getSystemData()
					.getClusterInfo();
			if (clusterInfo != null) {
				serverName = clusterInfo.getCentralServerName();
			}
		} else if (ServiceLocator.getServerTypeService().isRemoteServer()) {
			final RemoteServerConfiguration rsConfig = RemoteServerConfiguration
					.getInstance();
			serverName = rsConfig.getServerName();
		}
	
		setDatabaseDown(new DatabaseError(PTUtility.getSystemData()
				.getDatabaseAlias(database), code, params, database,
				serverName), database, true);
	
		// The database's session pool is stopped only when newThread is set. Otherwise the
		// database is only marked disabled and its error is logged.
		if (newThread) {
			stopSessionPool(database);
		}
	}
	
	/**
	 * This function copies the installed process to the given database and
	 * re-initializes its sessions.
	 * 
	 */
	public void setDatabaseXMLProcess(String database) {
		
		// Does nothing when the process is not installed or the database is down.
		if(!PackageInstaller.isCRProcessInstalled())
			return;
		
		if (isDatabaseDown(database)) {
			log.info("Database is down; cannot set XML data: " + database);
			return;
		}
	
		try {  
			log.info("Setting database XML data: " + database);
			
			PackageInstaller.copyInstalledProcessToDatabase(database);

			try {
				// Reinitialising at 1 second. If it fails, the database is marked down with
				// DB_UNKNOWN_ERROR, the database name is the only parameter, and nothing is
				// thrown.
				SessionRef.getPoolFor(database).reinitializeSessions(1);
			} catch(Exception e) {
				log.info("Failed to re-initialize sessions", e);
				final String [] components = { database };  

				String serverName = "";
				if (ServiceLocator.getServerTypeService().isCentralServer()) {
					final ClusterInfo clusterInfo = PTUtility.getSystemData().getClusterInfo();
					if (clusterInfo != null) {
						serverName = clusterInfo.getCentralServerName();
					}
				} else if (ServiceLocator.getServerTypeService().isRemoteServer()) {
					final RemoteServerConfiguration rsConfig = RemoteServerConfiguration.getInstance();
					serverName = rsConfig.getServerName();
				} 
				
				setDatabaseDown(
						new DatabaseError(PTUtility.getSystemData().getDatabaseAlias( database), 
							ErrorConstants.ErrorCode.DB_UNKNOWN_ERROR,
							components, database, serverName), database, true);
			}
		}
		catch(Exception e) {
			// This also catches any failure while marking the database down.
			log.info(e.getMessage(), e);
		}
	}

	/**
	 * This function restarts a database
	 * 
	 */
	public void restartDatabase(String database) throws CcmApiException {

		log.info("Restarting Database: " + database);

		// The error is matched by alias and path so that the logged component error can be
		// removed.
		final DatabaseError error = new DatabaseError();
		error.setName(PTUtility.getSystemData().getDatabaseAlias(database));
		error.setPath(database);

		// Re-enables the database and clears its error before restarting pools with bRestart
		// false.
		setDatabaseDown(error, database, false);

		startSessionPool(1, false);
	}
 	
	/**
	 * This function adds the database to the configuration and starts the
	 * session pool.
	 * 
	 */

 	public void addDatabase(String NewDB) throws CcmApiException {
 		
 		final String Name = StringUtils.extract(NewDB, "[NAME]", "[/NAME]");
 		
 		log.info("Added Database: " + Name);
 		
 		PTUtility.getSystemData().GetPTDataStruct().SystemCcmDatabase(NewDB);   // Persist the New database

 		startSessionPool(1, false);
 	 }

 	/**
 	 * This function tests if the Database exists
 	 * 
 	 */
 	public boolean doesDatabaseExist(String databaseName) {
 		if (PTUtility.getSystemData().getCcmDatabase(databaseName) == null) {
 			return false;
 		}
 		else {
 			return true;
 		}
 	}
          
 	/**
 	 * This function tests if the Database is down for a given role (admin is always up)
 	 * 
 	 */
 	public boolean isDatabaseDown(String database, String role) {
 		
                // The Admin role is never blocked by a down database. The match is exact and
                // case-sensitive, and a null role falls through to the normal check.
                if ("Admin".equals(role)) {
                        return (false);
                }
                
                return (isDatabaseDown(database));
 	}

 	/**
 	 * This function tests if the Database is in a down state.
 	 * 
 	 */
 	public boolean isDatabaseDown(String database) {
 		return (isDatabaseDisabled(database));
 	}
                
   /**
 	 * This function tests if the Database is in a disabled state.
 	 * An unknown database counts as disabled.
 	 * 
 	 */
 	public boolean isDatabaseDisabled(String database) {

 		// An unknown database has no entry and counts as disabled, for example when a name is not
 		// in the configuration.
 		boolean enabled = false;
 		final DatabaseConfigEntry cfg = PTUtility.getSystemData().getCcmDatabase(database);
 		if (cfg != null) {
 			enabled = cfg.isEnabled();
 		}
 		
 		return (!enabled);
 	}

 	public void setDatabaseDown(ServerError error, String database, boolean disable) {
 		// The database must be configured, because the entry is used without a check.
 		final DatabaseConfigEntry cfg = PTUtility.getSystemData().getCcmDatabase(database);
 		cfg.setEnabled(!disable);

		// Disabling logs the component error, and enabling removes it.
		if (disable) {
			ErrorUtils.logComponentError(error);
		} else {
			ErrorUtils.removeComponentError(error);
		}
 	}

 	/**
 	 * This function deletes a database.
 	 * 
 	 */

 	public void delDatabase(String DatabaseToDel) {

		// The error is built while the configuration entry still exists, before it is removed.
		final DatabaseError error = new DatabaseError();
		error.setName(PTUtility.getSystemData().getDatabaseAlias(
				DatabaseToDel));
		error.setPath(DatabaseToDel);

 		PTUtility.getSystemData().getCcmDatabases().remove(DatabaseToDel);
 		
		removeDatabaseAndStopSessionPool(DatabaseToDel); 		
		// The search manager is told only on a non-remote server that has one.
		if (!ServiceLocator.getServerTypeService().isRemoteServer() && PTUtility.getSessionTable().getSearchMgr() != null) {
			PTUtility.getSessionTable().getSearchMgr().databaseRemoved(
					DatabaseToDel);
		}
		
		ServiceLocator.privilegeProvider().getCmPrivilegeProvider()
			.removeDatabase(DatabaseToDel);		

		ErrorUtils.removeComponentError(error);

		log.info("Deleted Database: " + DatabaseToDel);
 	}

 	/**
 	 * This function will modify the CCM Database on the database List.
 	 * <p>
 	 * 
 	 */
 	public void modifyDatabase(String modifyDatabaseData) {

 		final String NAME = StringUtils.extract(modifyDatabaseData, "[NAME]", "[/NAME]");
 		 
 		DatabaseConfigEntry cfg = PTUtility.getSystemData().getCcmDatabase(NAME);
 		
 		if (cfg == null) {
 			log.info("Failed to modify database: the database '" + NAME + "' does not exist");
 			return;
 		}
 		
 		cfg.setAlias(StringUtils.extract(modifyDatabaseData, "[ALIAS]", "[/ALIAS]"));
 		
		// A non-numeric value throws NumberFormatException. The alias is already set by then and
		// the remaining fields keep their old values.
		cfg.setSessionRatio(Integer.valueOf(StringUtils.extract(modifyDatabaseData, "[SESSION_RATIO]",
				"[/SESSION_RATIO]")));
		cfg.setMinSessions(Integer.valueOf(StringUtils.extract(modifyDatabaseData, "[MIN_SESSIONS]",
				"[/MIN_SESSIONS]")));
		cfg.setMaxSessions(Integer.valueOf(StringUtils.extract(modifyDatabaseData, "[MAX_SESSIONS]",
				"[/MAX_SESSIONS]")));

		cfg.setDescription(StringUtils.extract(modifyDatabaseData, "[DESCRIPTION]", "[/DESCRIPTION]"));

		BalanceTransactionServer();
		
		log.info("Modified Database: " + NAME);
 	}

 	private void loadListboxes(PTError error) {

 		// Load the listboxes of each local database.
 		try {
	 		// A new instance is created only for the down check, which reads shared system data.
	 		final CcmApi ccm = new CcmApi();
	
			final List allDbNames = ServiceLocator
					.databaseInfoProvider().getAllLocalDatabaseNames();
			for (final Iterator i = allDbNames.iterator(); i
					.hasNext();) {
				final String dbName = (String) i.next();
	 			if( dbName == null) {
	 				continue;
	 			}
				// Don't try to use a database that is down. 
				if (!ccm.isDatabaseDown( dbName)) {
					// activateDatabaseAdmin throws a runtime exception. The catch below then ends
					// the whole loop, so the remaining databases are not loaded.
					final String token = activateDatabaseAdmin(dbName);
					initWithToken( token, dbName, error);
				}
			}
 		}
 		catch(Exception e) {
 			// Any failure here marks the caller's PTError as a general error.
 			log.info("loadListboxes: Fatal Error While Loading Listbox Data", e); 
 			error.setGeneralError("Fatal Error While Loading Listbox Data");
 		}

	}
	
 	/**
 	 * This Function loads the database listboxes, making use
 	 * of the given user token.
 	 * 
 	 */
 	private void initWithToken( String token, String dbName, PTError error) {
 		
 		log.info("Initializing database variables: " + dbName);
 		
 		try {
 			// A token that fails the session check skips this database silently, apart from the
 			// log entry.
 			PTUtility.getSessionTable().SessionCheck(token);
 		}
 		catch(CcmApiException e) {
 			log.info("CcmApi: initWithToken: Session Error: " + e.getMessage());
 			return;
 		}
 		
 		try {
 			// Load the static and dynamic listboxes
 			final Enumeration dbListboxNames = PTUtility.getSystemData().EnumListBox();
 			while( dbListboxNames.hasMoreElements()) {
 				final String listboxName = (String)dbListboxNames.nextElement();
 				DbUtils.LoadDBListbox(listboxName, token, dbName, error);
 				// The error is logged but not cleared, and loading continues with the next
 				// listbox.
 				if( error.isFatalError()) {
 					log.info("CcmApi: initWithToken: LoadDBListbox: " + error.getMessage());
 				}
 			}
 		}
		catch(Exception e) {
 			log.info("initWithToken: Fatal Error While Loading Configuration Data", e);
 		}
 	}

        public void setAdminUsersTokens () throws Exception {
        }

        /**
	 * This function clears the user configuration data.
 	 * <p>
	 * 
	 * @throws Exception
	 */
	 public void ClearUserConfigData() throws Exception { 

		 log.info("Clearing User Configuration Data");

		// Access is blocked without a wait while user data is cleared.
		stopAccess();
 		try {
			PTUtility.getSystemData().ClearUserConfigData(); // Remove all user data keys

 		} catch(Exception e) {
			throw e;
 		}
 		finally {
 			restartAccess();
 		}
                        

   }
	 
    /**
 	 * This function primarily resets the timer value at which the Configuration Data Requires Loading
 	 * <p>
	 * 
	 * @throws Exception
	 */
     public void SetConfigurationDataLoadTime() throws Exception { 
 							
    	log.info("Resetting Configuration Data Load Time");
 	 	
    	try {
	 		// The wait is inside the try, so access is restored even if blocking fails. The wait
	 		// is 200 ms.
	 		stopAccessWithWait( 200L);

			PTUtility.getSystemData().SetConfigurationDataLoadTime(); // Reset Configuration Data Load Time (in Memory)
    	}
    	catch(Exception e) {
    		throw e;
    	}
    	finally {
	 		restartAccess();   		
    	}
     } 

    /**
	* This function refreshes the string cache
	*/
    public void ClearStringData() throws Exception {
		log.info("Reloading String Table");
		try {
			stopAccessWithWait(200L);
			StringBundle.reloadAll();
		} catch (Exception e) {
			throw e;
		} finally {
			restartAccess();
		}
	}
    
     /**
 	 * This function clears the Transition User Key
 	 * <p>
	 * 
	 * @throws Exception
	 */
 	public void ClearTransitionUsers() throws Exception {
 	 	
 		log.info("Clearing Transition User List");

		PTUtility.getSystemData().ClearTransitionUsers(); // Clear the Transition Users on the PersistentDataObj
 	 }

 	/**
 	 * This blocks access for the busy session delay and clears the busy sessions
 	 * of the session pool.
 	 * <p>
 	 *  
	 * @throws Exception
 	 */
	public void ClearBusySessions() throws Exception
	{
		
		log.info("Clearing Busy Sessions");
		
		try {
			// Blocks access for the configured busy-session delay before clearing.
			stopAccessWithWait(PTUtility.getSystemData().GetBusySessionDelay() );

		 	SessionRef.getSessionPool().clearBusySessions();
		 }
		catch(Exception e) {
			throw e;
		}
		finally {
			restartAccess();		
		}
	}
	
	/**
	 * Refresh all database listboxes.
	 * @throws Exception if failed to refresh database listboxes
	 */
	public void refreshDatabaseListboxes(boolean trace) throws Exception {
		// Load the Listbox from the database xml extracts
		final ConfigFile tempUserRoleData = PTUtility.getSystemData().GetPTDataStruct();
		// Uses the live configuration and keeps TRANSITION_USER.
		LoadDatabaseListboxes(tempUserRoleData, trace, false);
	}

 	 /**
 	 * This takes all the user profile files and loads the user config data on the PersistentDataObj
 	 * and restarts sessions as required
 	 * <p>
 	 *  
 	 * @throws Exception
 	 * @throws IOException
 	 * @throws FileNotFoundException
 	 */
 	 public void loadAllConfigurationFiles() throws FileNotFoundException, IOException, Exception {
 		log.info("Loading all Configuration Files");

		// The new configuration and its security data are built before access is blocked, so the
		// blocked interval covers only the swap below.
		final ConfigFile tempUserRoleData = PTUtility.getSystemData().getAllConfigurationFiles();
 		// Get the latest security data
 		tempUserRoleData.loadSecurityData();

		// The update runs before the new data is installed, and the on-demand update at the end
		// runs after it.
		PeriodicThread.getInstance().performOnDemandUpdate(0);
 	 	
		PTUtility.getSystemData().loadConfigurationFiles();

		final ServerTypeService serverTypeService = ServiceLocator
				.getServerTypeService();
		// Only a central server pushes snapshots. A missing pinger is tolerated.
		if (serverTypeService.isCentralServer()) {
			// Push the changes to the remote servers
			ServiceLocator.snapshotPushers().refresh();
		}
		final RemoteServerPinger pinger = ServiceLocator.pinger();
		if (pinger != null) {
			pinger.pingNow();
		}

		try {
			stopAccessWithWait(PTUtility.getSystemData()
					.GetConfigFilesDelay());

			PTUtility.getSystemData().SetPTDataStruct(tempUserRoleData);
			PTUtility.getSystemData().ResetSystemSectionUserConfigData(
					tempUserRoleData.GetSystemSection(),
					tempUserRoleData.getCfgDefinedAttributes(),
					tempUserRoleData.GetProfileSection(),
					tempUserRoleData.GetLdapMappingSection());
			PTUtility.getSystemData().initializeCMRelease();
			PTUtility.updateBaseUrl();
			PeriodicThread.getInstance().performOnDemandUpdate(2);

    	} catch(Exception e) {
    		throw e;
		} finally {
			restartAccess();

			/*
			 * Update all TDS objects.
			 */
			if (!serverTypeService.isRemoteServer()) {
				ServerUtils.initializeTdsApplicationRegistry();
			}
		}
    }  

    /**
     * Log messages differently depending on whether trace level is requested.
     * @param message the message being logged
     * @param trace <code>true</code> to log the message at trace level
     */
    private static void info(String message, boolean trace) {
    	if (trace) {
    		log.trace(message);
    	} else {
    		log.info(message);
    	}
    }
    
    /**
     * This function loads the database listboxes of the databases in the given configuration.
     * 
	 * @param trace <code>true</code> to log progress at trace level
     * 
     */
	public void LoadDatabaseListboxes(ConfigFile tempUserRoleData,
			boolean trace, boolean skipTransitionUser) throws Exception {
		info("Loading Temporary Database Listboxes", trace);
		
		try {
			final PTError tempErr = new PTError();
			// Get the database list from the temporary user/role data
			// instead of using the system data.
			final Map databases = tempUserRoleData.getCcmDatabases();
			// Query each database and load the listbox
			final CcmApi ccm = new CcmApi();
			// The database names come from the given configuration, but the down check reads the
			// live system data, where an unknown database counts as disabled. A database that
			// exists only in the new configuration is skipped.
			for (final Iterator i = databases.keySet()  
					.iterator(); i.hasNext();) {
				final String dbName = (String) i.next();
				if (dbName == null) {
					continue;
				}
				// Don't try to use a database that is down. 
				if (!ccm.isDatabaseDown(dbName)) {
					try {
						info("Initializing Temporary Rational Change Database Variables: " + dbName, trace);
						final String token = activateDatabaseAdmin(dbName);
						try {
							PTUtility.getSessionTable().SessionCheck(token);
						} catch (CcmApiException e) {
							log.warn("Session Error: " + e.getMessage());
							continue;
						}
						// Retrieve the dynamic listbox list from the given
						// configuration then load the dynamic listboxes.
						final List listboxes = tempUserRoleData.getFromDatabaseListboxNames();
						// The listbox names come from the given configuration, and each database
						// gets its own admin token.
						for (final Iterator it = listboxes.iterator(); it.hasNext();) {
							final String listboxName = (String) it.next();
							// TRANSITION_USER is skipped only when the caller asks for it.
							if (listboxName.equals("TRANSITION_USER")
									&& skipTransitionUser) {
								continue;
							}
							DbUtils.LoadDBListbox(tempUserRoleData,
									listboxName, token, dbName, tempErr);
							if (tempErr.isFatalError()) {
								// Retrieval error
								log.warn(
												"CcmApi: LoadDatabaseListboxes: LoadDBListbox: "
														+ tempErr
																.getMessage());
								// Cleared after each fatal error so that one failed listbox does
								// not flag the listboxes that follow.
								tempErr.ClearError();
							}
						}
					} catch (final Exception e1) {
						// A failure in one database is logged and the loop moves on to the next.
						log.warn("LoadDatabaseListboxes: Fatal Error While Loading Configuration Data",
										e1);
						// Proceed to next
					}	
				}
			}
		} catch (final Exception e) {
			// Exceptions are logged and not rethrown, although the signature declares Exception.
			log.warn("LoadDatabaseListboxes: Fatal Error While Loading Listbox Data",
							e);
		}
	}

    /**
     * This takes all the user profile files and loads the user config data on the PersistentDataObj
     * and restarts sessions as required
     * <p>
     *  
     * @throws Exception
     * @throws IOException
     * @throws FileNotFoundException
     */
	 public void loadMergeConfigurationFiles() throws FileNotFoundException, IOException, Exception { 
		log.info("Loading all Merged Configuration Files");

		final ConfigFile tempUserRoleData = PTUtility.getSystemData()
				.getAllConfigurationFiles();

		// Get the latest security data
		tempUserRoleData.loadSecurityData();

		// Load the Listbox from the database xml extracts
		LoadDatabaseListboxes(tempUserRoleData, false, false);

		// Listboxes have already been loaded into the new configuration, so access is blocked only
		// while it replaces the live one.
		try {
			stopAccessWithWait(PTUtility.getSystemData()
					.GetConfigFilesDelay());

			PTUtility.getSystemData().SetPTDataStruct(tempUserRoleData);
			PTUtility.getSystemData().ResetSystemSectionUserConfigData(
					tempUserRoleData.GetSystemSection(),
					tempUserRoleData.getCfgDefinedAttributes(),
					tempUserRoleData.GetProfileSection(),
					tempUserRoleData.GetLdapMappingSection()); 
    	}
    	catch(Exception e) {
    		log.info(e.getMessage(), e);
    		throw e;
    	}
    	finally {
	 		restartAccess();
    	}
    }   

    
    /**
     * This takes all the user profile files and the given file and loads the user config
     * data on the PersistentDataObj and restarts sessions as required
     * <p>
     *  
     * @throws Exception
     * @throws IOException
     * @throws FileNotFoundException
     */
     public void loadConfigurationFile(String fileName) throws FileNotFoundException, IOException, Exception { 
 							
    	log.info("Loading Configuration File");
 	
 		final ConfigFile tempUserRoleData = PTUtility.getSystemData().getAllConfigurationFiles();
 	
    	// Get the latest security data
    	tempUserRoleData.loadSecurityData();
    	
		// Load the Listbox from the database xml extracts
       LoadDatabaseListboxes(tempUserRoleData, false, false);      
       // A null or empty name means only the combined configuration files are used.
       if ( fileName != null && fileName.length() > 0 ) {
    	  tempUserRoleData.Load( fileName);
       }
 	  		  
    	try {
	 		stopAccessWithWait(PTUtility.getSystemData().GetConfigFilesDelay());
	 		
			PTUtility.getSystemData().SetPTDataStruct( tempUserRoleData );
			PTUtility.getSystemData().ResetSystemSectionUserConfigData(tempUserRoleData.GetSystemSection(), tempUserRoleData.getCfgDefinedAttributes(), tempUserRoleData.GetProfileSection(), tempUserRoleData.GetLdapMappingSection());
    	}
    	catch(Exception e) {
    		log.info(e.getMessage(), e);
    		throw e;
    	}
    	finally {
	 		restartAccess();
    	}
     }   
    
 	/**
 	 * This reloads the Database Listboxes
 	 * <p>
 	 *  
 	 * @throws Exception
 	 */
 	public void LoadDatabaseListboxes() throws Exception { 
    	
    	log.info("Loading Database Listboxes");
		
    	final PTError error = new PTError();
    	
		// Unlike the other reloads, the wait is outside the try, and a fatal PTError is only
		// logged after access is restored. It is not thrown.
		stopAccessWithWait(PTUtility.getSystemData().GetConfigFilesDelay());
 		try {
	 		loadListboxes(error);
 		}
 		catch(Exception e) {
 			log.info(e.getMessage(), e);
			throw e;
 		}
 		finally {
 			restartAccess();
 		}
    	
		if( error.isFatalError()) {
			log.info("LoadDatabaseListboxes Exception: " + error.getMessage());
		}
    }
    
	 	

  	/**     
 	 * This marks the transaction server as down, blocking access.
 	 */
	public void stopAccess() {
		// Every stop must be paired with restartAccess in a finally block, or the transaction
		// server stays marked down.
		SessionRef.setTransactionServerDown(true);
	}  

  	/**     
 	 * This marks the transaction server as down, waiting for the given interval.
 	 *  
 	 * @param intervalMillis the wait interval in milliseconds
 	 */
	public void stopAccessWithWait(long intervalMillis) {
		SessionRef.setTransactionServerDown(true, intervalMillis);
	}
	

  	/**   
 	 * This marks the transaction server as up again, restoring access.
 	 *
 	 */
	public void restartAccess() {
		SessionRef.setTransactionServerDown(false);
	}

 	/**     
 	 * Restores access; with <code>status</code> set the transaction server is explicitly set up.
	 */
	public void restartAccess(boolean status) {
		// True calls setTransactionServerUp, which is a different call from
		// setTransactionServerDown(false).
		if( status) {
			SessionRef.setTransactionServerUp();
		}
		else {
			SessionRef.setTransactionServerDown(false);
		}
	}
	
	/**	    
	 * This function refreshes the CM security and users of the given database
	 *
	 */
	public void reInitializeDatabase(final String database) throws UnknownDatabaseException {
		log.info("Refreshing CM security and users for database '" + database + "'");
		SessionRef.reInitializeDatabase(database);

	}

	
	/**	    
	 * This function refreshes the users and privileges of all databases
	 *
	 */
	public void reInitializeAllDatabases() {

	
		log.info("Updating users and privileges for all databases...");
		SessionRef.reInitializeAllDatabases();
		log.info("Updated users and privileges.");
	}
	
	
	/**	    
	 * This function initializes the session pool
	 *
	 */
	public void startSessionPool(int MinConnections) throws CcmApiException {

		log.info("Starting Session Pool to Minimum Sessions of: " + Integer.toString(MinConnections));
	
		try {
			// Always asks for a restart. A CcmApiException is rethrown, while any other failure is
			// only logged.
			SessionRef.StartSessionPool(MinConnections, true);
		}
		catch(CcmApiException e) {
			log.info(e.getMessage(), e);
			throw e;
		}
		catch(Exception e) {
			log.info(e.getMessage(), e);
		}
	}

	/**	    
	 * This function initializes the session pool
	 *
	 */
	public void startSessionPool(int MinConnections, boolean bRestart) throws CcmApiException {

		// A CcmApiException is rethrown, while any other failure is only logged.
		log.info("Starting Session Pool to Minimum Sessions of: " + Integer.toString(MinConnections));
	
		try {
			SessionRef.StartSessionPool(MinConnections, bRestart);
		}
		catch(CcmApiException e) {
			log.info(e.getMessage(), e);
			throw e;
		}
		catch(Exception e) {
			log.info(e.getMessage(), e);
		}
	}
	
	/**	    
	 * This function stops the session pool.
	 *
	 */

	public void stopSessionPool(String Database) {
		
		 
		log.info("Stopping all sessions servicing database: " + Database);
		
		SessionRef.StopSessionPool(Database);
	}
	
	/**
	 * removeDatabaseAndStopSessionPool
	 *
	 * Removes the database from the session pool, stopping its sessions.
	 *
	 */

	private void removeDatabaseAndStopSessionPool(String Database) {
		
		 
		log.info("Stopping all sessions servicing database: " + Database);
		
		SessionRef.removeDatabaseFromPool(Database);
	}
	
	/**	    
	 * This function stops the session pool.
	 *
	 */

	public void stopSessionPool() {
		// Access is blocked while the pool stops and is restored even if stopping throws.
		log.info("Stopping All Sessions");
		stopAccess();
		try {
			SessionRef.stopSessionPool(false);
		}
		finally {
			restartAccess();
		}
	}

	public UserInfo GetUserInfo(String Token) throws CcmApiException {
		try {
			return getUserInfo(Token);
		} catch(InvalidTokenException e) {
			throw new CcmApiException(e.getMessage());
		}
	}
	
	/**
	* This function return the user information for the given token.
 	*/
	public UserInfo getUserInfo(String Token) throws CcmApiException {
		// A null token is a programming error here, not a login failure.
		if (Token == null) {
			throw new NullPointerException("Missing token.");
		}

		// Always check the active first
		UserInfo commitUI = SessionRef.getUserTable().getActiveUserInfo(Token);
		
		// Falls back to the idle set without activating the user and without taking loginLock. A
		// token that is found only among idle users stays idle.
		if (commitUI == null) {
			commitUI = SessionRef.getUserTable().getIdleUserInfo(Token);
			if( commitUI == null) {
         	   throw new InvalidTokenException(PTUtility.getSystemData().getResourceString("invalidTokenMessage"),
        		Token);
			}
		}
        
        return(commitUI);
	}
	

	/**
	 * This function tests for (and returns) an active (or idle) user; an idle user is made active.
	 * <p>
 	 * 
   	 * @param changeUser
   	 * @param refDb
	 * @param CcmWorkingDir
	 * @param role
	 * @return the user information
	 * @throws CcmApiException if the user is not logged in
	 */
	public UserInfo GetUserInfo(String changeUser, String refDb, String CcmWorkingDir, String role) throws CcmApiException {
		if (changeUser == null || refDb == null || role == null) {
			throw new NullPointerException("Missing user data");
		}
		
		final UserTable utable = SessionRef.getUserTable();

		UserInfo commitUI;
		
		// An idle match is made active with no capacity check, unlike activateUserAndUpdate.
		synchronized(loginLock) {
			// Always check the active first

			commitUI = utable.getActiveUserInfo(changeUser, refDb, CcmWorkingDir, role);

			if (commitUI == null)  {			
				// If the user is not active then reuse the next available idle user
				// that has all the same user arguments.
				commitUI = utable.getIdleUserInfo(changeUser, refDb, CcmWorkingDir, role);
				if( commitUI == null) {
					throw new CcmApiException("User '" + changeUser
							+ "' is not logged in. Please re-login.");
				}

				// Move it out of the idle pool...
				utable.makeUserActive(commitUI);
			}
		}
       
        return(commitUI);
	}


	public UserInfo GetUserInfo(String changeUser, String refDb, String CcmWorkingDir) throws CcmApiException {
		if (changeUser == null || refDb == null) {
			throw new NullPointerException("Missing user data");
		}
		
		UserInfo commitUI;
		
		// Always check the active first

		commitUI = SessionRef.getUserTable().getActiveUserInfo(changeUser, refDb, CcmWorkingDir);

		// The active set is searched first, then the idle set, but an idle match is returned
		// without being made active.
		if (commitUI == null)  {			
			// If the user is not active then look for an idle user
			// that has all the same user arguments.
			commitUI = SessionRef.getUserTable().getIdleUserInfo(changeUser, refDb, CcmWorkingDir);
			if( commitUI == null) {
				throw new CcmApiException( "Invalid user data", PTUtility.getDebug());
			}
		}
		
        return(commitUI);
	}
	
	public UserInfo GetActiveUserInfo(String Token) throws CcmApiException {
		try {
			return getActiveUserInfo(Token);
		} catch(InvalidTokenException e) {
			throw new CcmApiException(e.getMessage());
		}
	}
	 
	/**
	 * (Single password activation version)
	 * This checks to see if the user is logged in as a valid user and then returns the
	 * associated user info 
	 * @param Token
	 * @return the UserInfo instance for the given token
	 * @throws CcmApiException if the login is invalid
	 */
	public UserInfo getActiveUserInfo(String Token) throws CcmApiException {
		// A null token gives CcmApiException here, while getUserInfo throws NullPointerException
		// for the same input.
		if (Token == null) {
			throw new CcmApiException("Missing token.");
		}

		// Unlike getUserInfo, an idle match is made active here and its LDAP groups are reloaded.
		// The same token therefore always resolves to an active user after this call.
		synchronized(loginLock) {
			// First check the active users
			UserInfo commitUI = SessionRef.getUserTable().getActiveUserInfo(Token);
			if (commitUI != null) {
				return commitUI;
			}
			commitUI = SessionRef.getUserTable().getIdleUserInfo(Token);
			if( commitUI == null) {
				throw new InvalidTokenException(PTUtility.getSystemData().getResourceString(
						"invalidTokenMessage"), Token);
			}
			
			// Capacity is checked only on the move from idle to active. The error text tells a
			// disabled database apart from a full one, and only the database name in the capacity
			// message is HTML-encoded.
			if (!SessionRef.getUserTable().hasActiveUsersAvailable(commitUI.getDatabase(), commitUI.getRole())) {		
				String errormsg = "";
				final CcmApi ccm = new CcmApi();
				if(ccm.isDatabaseDown( commitUI.getDatabase())) {
					errormsg = PTUtility.getSystemData().getResourceString("databaseXNotAvailable", commitUI.getDatabase());
				}
				else {
					errormsg = PTUtility.getSystemData().getResourceString(
							"noMoreUsersAllowedForDatabaseX",
							StringUtils.encodeString(commitUI.getDatabase(), "HTML"));
				}
		
				throw new CcmApiException(errormsg);			
			}	
			// Now activate it and then return it
			SessionRef.getUserTable().makeUserActive(commitUI);
			
			// We've moved from idle to active.. so pull in the information.
			ServiceLocator.ldapUserGroupCache().updateUserGroupsCache(commitUI.getUser());
			
			return commitUI;
		}
	}

	/**
	 * Activates the database admin user for the given database.
	 * @param database the name of the database for which to activate the user
	 * @param allowDisabled <code>true</code> to allow the activation on a disabled database
	 * @return the token of the database admin user that was logged in
	 * @throws CcmApiException if it is the case
	 * @throws DatabaseUnavailableException if the database is disabled and this is not allowed
	 */
	public String activateDatabaseAdmin(String database, boolean allowDisabled) throws CcmApiException, DatabaseUnavailableException {
		// Only this overload refuses a disabled database unless allowDisabled is set. The
		// one-argument form activates regardless.
		if (!allowDisabled && isDatabaseDisabled(database)) {
			throw new DatabaseUnavailableException("Database is disabled");
		}
		return activateUser(ServiceLocator.getLocalAdminService().getDatabaseAdmin(), database, null, "Admin");
	}
	
	/**
	 * Activates the database admin user for the given database.
	 * @return the token of the database admin user that was logged in
	 * @throws ChangeRuntimeException if anything goes wrong
	 */
	public String activateDatabaseAdmin(String database) {
		// Turns the checked exception into ChangeRuntimeException, so callers in loops are stopped
		// by any activation failure.
		try {
			return activateUser(ServiceLocator.getLocalAdminService().getDatabaseAdmin(), database, null, "Admin");
		} catch(CcmApiException e) {
			throw new ChangeRuntimeException(e);
		}
	}
	
	/**
	 * Returns a user for an admin login
	 * @return the user that was logged in
	 */
	public UserInfo activateDatabaseAdminUser(String database) {
		// The token just returned is already active, so the lookup does not need to revive an idle
		// user.
		try {
			return getActiveUserInfo(
					activateUser(ServiceLocator.getLocalAdminService().getDatabaseAdmin(), database, null, "Admin"));
		} catch(CcmApiException e) {
			throw new ChangeRuntimeException(e);
		}
	}
	
	/**
	 * (Single password activation version)
	 * Activates the user without forcing an update.
	 * @param changeUser
	 * @param refDb
	 * @param CcmWorkingDir
	 * @param role
	 * @return the token of the activated user
	 * @throws CcmApiException
	 */
	public String activateUser(String changeUser, String refDb, String CcmWorkingDir, String role) throws CcmApiException {
		return activateUserAndUpdate(changeUser, refDb, CcmWorkingDir, role, false);
	}

	/**
	 * (Legacy Two Password Activation Version)
	 * Does what activateUser does but allows for a forced update to the database.
	 */
	public String activateUserAndUpdate(String changeUser, String refDb, String CcmWorkingDir, String role, boolean bForceUpdate) throws CcmApiException {

		if (changeUser == null || role == null) {
			throw new NullPointerException("Missing user data");
		}
		// A null or empty database is accepted only for the Admin role, and the match is exact and
		// case-sensitive.
		if (!role.equals("Admin") && (refDb == null || refDb.length() == 0)) {
			throw new IllegalArgumentException("Database is required for non-Admin roles");
		}				
		// For the Admin role with no database, a default database is chosen and the working
		// directory is dropped, so the lookups below never pair a chosen database with a caller's
		// directory.
		if (role.equals("Admin") && (refDb == null || refDb.length() == 0)) {
			// basically a default database works...
			refDb = UserUtils.chooseAdminLoginDatabase(changeUser);
			CcmWorkingDir = null;
		}
		
		UserInfo commitUI = null;
		boolean bNeedToCreateNewSession = false;
		boolean bReusedIdleUser = false;
		// The lookup, the capacity check and the move to the active set all happen under
		// loginLock. The slower LDAP and security work below runs only after the lock is released.
		synchronized(loginLock) {
			// Always check the active first
			final UserTable table = SessionRef.getUserTable();
			
			// If the user is active (i.e. logged in at the time) then no need to go creating 
			// a new session.
			commitUI = table.getActiveUserInfo(changeUser, refDb, CcmWorkingDir, role); 

			if (commitUI == null)  {			
				// Capacity is checked only when the user is not already active, so a user who is
				// already logged in is never refused here. The message names the working directory
				// when one is given, and otherwise the database.
				if (!table.hasActiveUsersAvailable(refDb, role)) {
					String which = CcmWorkingDir;
					if( which == null) {
						which = refDb;
					}
					throw new CcmApiException(PTUtility.getSystemData().getResourceString(
							"noMoreUsersAllowedForDatabaseX", which), PTUtility.getDebug());
				}

				// If the user is not active then either reuse the next available idle user
				// that has all the same user arguments or create one if it doesn't exist.
				commitUI = table.getIdleUserInfo(changeUser, refDb, CcmWorkingDir, role);
				if( commitUI == null) {
					commitUI = UserInfo.forChangeUser(role, changeUser, refDb, CcmWorkingDir);
					bNeedToCreateNewSession = true;
				}
				else {
					bReusedIdleUser = true;
				}

				// Move it out of the idle pool...
				table.makeUserActive(commitUI);
			}
		}

		// User data is refreshed only for a new or revived user, unless bForceUpdate is set. An
		// already active user keeps its cached groups and security values.
		if (bNeedToCreateNewSession || bReusedIdleUser || bForceUpdate) {
			// The database admin account never has its LDAP groups refreshed.
			if( !changeUser.equals( ServiceLocator.getLocalAdminService().getDatabaseAdmin()) ){
				ServiceLocator.ldapUserGroupCache().updateUserGroupsCache(commitUI.getUser());
			}        
			// Security values are read only when a TDS context exists. Without one, the user keeps
			// whatever the UserInfo already holds.
			if( TDSClient.getInstance().getTdsCtx() != null) {
				// Read the security information.
				commitUI.initReadSecurityValue();
			}
		}
		log.debug("User '" + changeUser + "' logged into database '"
				+ refDb + "' as role '" + role + "'");

		return(commitUI.getToken());
	}
	

	/**
	 * (Legacy Two Password Login Version)
	 * Activates an integration user and returns its token.
	 * 
	 * @param changeUser
	 * @param refDb
	 * @param CcmWorkingDir
	 * @param role
	 * @param wsUser
	 * @param wsPass
	 * @return information associated with the user's token.
	 * @throws CcmApiException if the user data is invalid, the database users count is exceeded or the activation fails
	 */
	public String loginIntegrationUser(
				String changeUser, 
				String refDb, 
				String CcmWorkingDir, 
				String role, 
				String wsUser, 
				String wsPass
	) throws CcmApiException {

		if (changeUser == null || refDb == null || role == null || wsUser == null || wsPass == null) {
			throw new CcmApiException("Invalid user data");
		}

		try {
			UserInfo commitUI = null;
			boolean bActivated = false;
	
			// Matching includes wsUser, so the same change user with a different integration user
			// gets a separate UserInfo. wsPass is only checked for null here.
			synchronized(loginLock) {		
				// If the user is active (i.e. logged in at the time) then no need to go creating 
				// a new session.
				commitUI = SessionRef.getUserTable().getActiveUserInfo(changeUser, refDb, CcmWorkingDir, role, wsUser); 
	
				if (commitUI == null)  {			
					if( !SessionRef.getUserTable().hasActiveUsersAvailable(refDb, role)) {
						String which = CcmWorkingDir;
						if( which == null) {
							which = refDb;
						}
						throw new CcmApiException(PTUtility.getSystemData().getResourceString(
								"noMoreUsersAllowedForDatabaseX", which), PTUtility.getDebug());
					}

					// If the user is not active then either reuse the next available idle user
					// that has all the same user arguments or create one if it doesn't exist.
					commitUI = SessionRef.getUserTable().getIdleUserInfo(changeUser, refDb, CcmWorkingDir, role, wsUser);
					if( commitUI == null) {
						commitUI = UserInfo.forIntegrationUser(role, changeUser, refDb, CcmWorkingDir, wsUser);
					}

					// Move it out of the idle pool...
					SessionRef.getUserTable().makeUserActive(commitUI);
					bActivated = true;
				}
			}		
			
			// Security values are read only when this call moved the user into the active set.
			if (bActivated) {
				// Read the security information.
				commitUI.initReadSecurityValue();
			}
			log.debug("User '" + changeUser + "' logged into database '"
					+ refDb + "' as role '" + role + "'");
	
			return commitUI.getToken();
		}
		catch(Exception e) {
			// Every failure, including the capacity limit, is rewrapped with a "Could not
			// activate" prefix. Callers cannot tell the causes apart by exception type.
			throw new CcmApiException("Could not activate " + changeUser + ": " + e.getMessage(), PTUtility.getDebug());
		}
	}

	/**
	 * This completely deactivates the specified user everywhere, allowing it to be
	 * assigned to a new context.
	 * @param aToken the token of the user to deactivate
	 */
	public void deactivateUserEverywhere(String aToken) {
		// Only an active user is made idle and has its profile released. An idle or unknown token
		// does nothing.
		if (aToken == null) {
			throw new NullPointerException("Missing token");
		}

		// Always check the active first
		final UserInfo commitUI = SessionRef.getUserTable().getActiveUserInfo(aToken);

		if (commitUI != null)  {			
			SessionRef.getUserTable().makeUserIdleEverywhere(commitUI);
			// Get rid of the user profile too.
			PTUtility.getSystemData().releaseUserCfg(commitUI);
		}			
	}
		
	/**
	 * Changes the database context (and safely authorizes the current user on the new context)
	 * @param token the token of the current user
	 * @param database the name of the default database to use from now on
	 * @return the token of the user on the newly created context
	 * @throws CcmApiException if the newly created context cannot be reached with the specified user
	 */
	public String switchDatabase(String token, String database) throws CcmApiException {
		
		final UserInfo ui = GetUserInfo(token);
		
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			return switchDatabaseCentralServer(ui, database);
		} else {
			return switchDatabaseStandard(ui, database);
		}
	}

	private String switchDatabaseCentralServer(final UserInfo ui, final String database) throws CcmApiException {
		// This holds only when assertions are enabled. It expects the current user to be on the
		// central CR database.
		assert ui.getDatabase().equals(PTUtility.getSystemData().getCentralCrDatabase());
		// The name is normalised before authorisation, on both server types.
		final String dbnorm = DbUtils.normalizeDbName(database);
		try {
			return LoginUtils.authorizeOnCentralAndContextDatabase(
					ui.getUser(), dbnorm, ui.getRole());
		}
		catch(final LoginException e) {
			throw new CcmApiException(e.getMessage(), e);
		}
	}

	private String switchDatabaseStandard(final UserInfo ui, final String database) throws CcmApiException {
		final String dbnorm = DbUtils.normalizeDbName(database);
		try {
			return LoginUtils.authorizeOnLocalDatabase(ui.getUser(), dbnorm, null, ui.getRole());
		}
		catch (final LoginException e) {
			throw new CcmApiException( e.getMessage(), e);
		}
	}
	
	
	/**
	 * Executes the specified PTRC or Object XML document as a command
	 *
	 */
	public void PTCommandExecute(CmSession synSession, AccentEnvelope env)
	throws CcmApiException 
	{
		// The caller owns this session. It is killed on any failure but never freed here.
		try {
			synSession.ExecuteCommand(env);
		}
		 
		catch (IOException ie )
		{
			// A null session makes ExecuteCommand throw, which lands in the generic catch below.
			// It becomes CcmApiException("Unknown Exception") and no kill is attempted.
			if (synSession != null) {
				SessionRef.killSession( synSession);
			}
			throw new CcmApiException( ie.getMessage());
		}
		catch (Exception e)
		{
			if (synSession != null) {
				SessionRef.killSession( synSession);
			}
			log.info( "Unknown Exception");
			throw new CcmApiException( "Unknown Exception", e);
		}
	} 
	
	/**
	 * Executes an RPC command for the active user identified by the token.
	 *
	 */
	public <T extends Acc_Object> T executeCommand(String token, String jarString, String aArgs,
                                                       RFC_Argument[] takeArguments,
                                                       final RFCType<T> type)
   			throws IOException
	{
		UserInfo userInfo;
		
		try {
			userInfo = GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			// The signature allows only IOException, so token errors are rewrapped with the
			// original as the cause.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
		return executeCommand( userInfo, jarString, aArgs, takeArguments, type);
	}

	public <T extends Acc_Object> T executeCommand(UserInfo userInfo, String jarString, String aArgs,
            RFC_Argument[] takeArguments,
            final RFCType<T> type)
			throws IOException {
				
		try {
			CmSession mySession = userInfo.reserveMySession();
			try {
				return mySession.executeCommand(jarString, aArgs, takeArguments, type);
			} catch(IOException e) {
				// Only I/O failures kill the session. Other exceptions propagate and leave it
				// alive.
				SessionRef.killSession(mySession);
				throw e;
			} finally {
				// Runs after a kill as well, so the user's reservation is always released whether
				// the command succeeds, fails or the session dies.
				userInfo.freeMySession();
			}
		} catch(SessionException e) {
			throw (IOException) new IOException(e.getMessage()).initCause(e);
		}
	}

	/**
	 * Executes an RPC command using the specified session.  The session is killed
	 * if the command fails with an I/O error.
	 *
	 */
	public <T extends Acc_Object> T executeCommand(CmSession omySession, String jarString, String aArgs,
            RFC_Argument[] takeArguments,
            final RFCType<T> type)
			throws IOException {
				
		try {
			// The session is neither reserved nor freed here. Only an I/O failure kills it, and
			// releasing it is up to the caller.
			try {
				return omySession.executeCommand(jarString, aArgs, takeArguments, type);
			} catch(IOException e) {
				SessionRef.killSession( omySession);
				throw e;
			} 
		} catch(SessionException e) {
			throw (IOException) new IOException(e.getMessage()).initCause(e);
		}
	}

	/**
	 * Executes the specified PTRC or Object CM command
	 *
	 */
	public void PTCommandExecute(String token, AccentEnvelope env)
			throws CcmApiException, SessionException {
		final UserInfo userInfo = GetActiveUserInfo(token);
		PTCommandExecute(userInfo, env);
	}
	
	/**
	 * Executes the specified PTRC or Object CM command, using the given active user
	 * 
	 * @param userInfo the userInfo representing active user credentials to use for this command
	 * @param env the envelope with the command
	 * @throws CcmApiException if this exception occurs
	 * @throws SessionException if no session can be reserved
	 */
	public void PTCommandExecute(UserInfo userInfo, AccentEnvelope env)
			throws CcmApiException, SessionException {
				
		// A SessionException from reserving propagates before the try, so no free is attempted for
		// a session that was never reserved.
		CmSession mySession = userInfo.reserveMySession();
		try {
			mySession.ExecuteCommand(env);
		}
		
		catch (IOException ie )
		{
			// Killed before the finally block frees the reservation.
			SessionRef.killSession( mySession);
			throw new CcmApiException( ie );
		}
		finally{
			userInfo.freeMySession();
		}
	}  

	/**
	 * Executes the PTRC_CS or Object CM Commands
	 * @param token
	 * @param takeArguments (can be null)
	 * @param aCMStr
	 * @param aArgs
	 * @throws CcmApiException
	 */
	public JApiCSReturn PTCommandExecute(String token, RFC_Argument[] takeArguments, String aCMStr, String aArgs)
   			throws CcmApiException, SessionException {
		final UserInfo userInfo = GetActiveUserInfo(token);

		CmSession mySession = userInfo.reserveMySession();
		try {
			final JApiCSReturn toReturn;
			try {
				toReturn = mySession.ExecuteCommand( takeArguments, aCMStr, aArgs);
				// The full result is logged only in debug mode.
				if( PTUtility.getDebug()) {
					
					log.info( toReturn.toString());
				}
			}
			catch (IOException ie )
			{
				SessionRef.killSession( mySession);
				throw new CcmApiException( ie );
			}
	
			return( toReturn);
		}
		finally{
			userInfo.freeMySession();
		}
	}

	/**
	 * Executes the CRQR Query Commands
	 * @throws SessionException 
	 */
	public JApiCSQuery longQueryCommandExecute(LongRequest lr, String dbName, RFC_Argument[] takeArguments, String aCMStr, String aArgs)
	   			throws CcmApiException, SessionException {
		
		 
		// The session belongs to the long request and is released through it, never through a
		// UserInfo.
		CmSession mySession = lr.reserveSessionForDatabase( dbName);
		try {
			final JApiCSQuery toReturn;
			try {
				toReturn = mySession.ExecuteQueryCommand( takeArguments, aCMStr, aArgs);
				if( PTUtility.getDebug()) {
					
					log.info( toReturn.toString());
				}
				
			}
			catch (IOException ie )
			{
				SessionRef.killSession( mySession);
				throw new CcmApiException( ie );
			}
	
			return( toReturn);
		}
		finally{
			lr.freeSession();
		}
	}
	
	/**  
	 * Executes the CRQR Query Commands
	 * @throws SessionException 
	 */
	public JApiCSQuery QueryCommandExecute(UserInfo userInfo, RFC_Argument[] takeArguments, String aCMStr, String aArgs)
   			throws CcmApiException, SessionException {
		
		// Fetch the session and go...
   		CmSession mySession = userInfo.reserveMySession();
		try {
			final JApiCSQuery toReturn;
			try {
				toReturn = mySession.ExecuteQueryCommand( takeArguments, aCMStr, aArgs);
				if( PTUtility.getDebug()) {
					
					log.info( toReturn.toString());
				}
			} 
			catch (IOException ie )
			{
				SessionRef.killSession( mySession);
				throw new CcmApiException( ie );
			}

			return( toReturn);
		}
		finally{
			userInfo.freeMySession();
		}
	}

	public CV ObjectCommandExecute(String token, RFC_Argument[] takeArguments, String aCMStr, String aArgs)
		   throws CcmApiException, SessionException  {
	   	
   		 
		final UserInfo userInfo = GetActiveUserInfo(token);  

		CmSession mySession = userInfo.reserveMySession();
		try {
			final CV toReturn = mySession.ExecuteObjectCommand( takeArguments, aCMStr, aArgs);
			return( toReturn);
		}
		catch (IOException ie )
		{
			SessionRef.killSession( mySession);
			throw new CcmApiException( ie );
		}
		finally{
			userInfo.freeMySession();
		}
	}	

	public Acc_StringArray StrArrCommandExecute(String token, String dbName, LongRequest lr, RFC_Argument[] takeArguments, String aCMStr, String aArgs)
		   throws CcmApiException,	SessionException {
		
		 
		// Used only to check the token. It may move an idle user to active, and its result is
		// discarded because the session comes from the long request, not from the user.
		GetActiveUserInfo(token);
		CmSession mySession = lr.reserveSessionForDatabase( dbName);
		try {
			final Acc_StringArray toReturn = mySession.ExecuteStrArrCommand( takeArguments, aCMStr, aArgs);
			return( toReturn);
		}
		catch (IOException ie )
		{
			SessionRef.killSession( mySession);
			throw new CcmApiException( ie );
		}
		finally{
			lr.freeSession();
		}
	}
	
	public void PTCommandExecute(CmSession mySession, RFC_Argument[] takeArguments, String aCMStr, String aArgs)
	   			throws CcmApiException {
		
		// Checked up front because this overload has no generic catch to turn a null session into
		// CcmApiException.
		if( mySession == null) {
			throw new CcmApiException( "Failed to allocate a Rational Synergy session");
		}
	   	try {
	   		mySession.ExecuteSystemCommand( takeArguments, aCMStr, aArgs);
	   	}
	   	catch (IOException ie )
	   	{
			SessionRef.killSession( mySession);
			throw new CcmApiException( ie.getMessage(), ie);
	   	}
	}
	
	public void loadConfigurationData(PTError error) throws Exception {

		String SmallError = "";
		
		log.info("Loading configuration files");
 

		try {
			// A null argument is replaced with a local PTError, so the caller never sees its
			// errors.
			if (error == null) {
				error = new PTError();
			}
			
			// Order matters: configuration files, dynamic privileges, timestamp, collision check,
			// on-demand update, rebalance, listboxes, busy sessions, consistency check, then the
			// DRA cache.
			loadAllConfigurationFiles();
			
			ProjectsUtils.refreshDynamicPrivilegeData();
			
			ServerUtils.updateConfigurationTimeStamp();

			ServiceUtils.checkDBCollision();

 			PeriodicThread.getInstance().performOnDemandUpdate(1); 
 			 
			BalanceTransactionServer();
			
			loadListboxes(error);
			
			// Busy sessions are cleared after listboxes load, without blocking access, unlike
			// ClearBusySessions.
			SessionRef.getSessionPool().clearBusySessions();

			if (error.isFatalError()) {
				SmallError += "Error: " + error.getMessage();
			}

			// Messages are joined with ", ", for example "Error: x, Configuration Data Consistency
			// Check Error".
			if (!PTUtility.getSystemData().CheckData()) {
				SmallError += (SmallError.equals("")) 
					? "Configuration Data Consistency Check Error" : ", Configuration Data Consistency Check Error";
			}
			
			if(ServiceLocator.getDraService().isDraEnabled()){
				ServiceLocator.getDraService().initializeCache();
			}

			if (!SmallError.equals("")) {
				log.error("Errors occurred while reloading the configuration data: " + SmallError);
			}
		} catch (Exception e) {
			
			// Logs whatever error text has been gathered so far and rethrows.
			log.error("An error occured while reloading the configuration data." + SmallError);
			throw e;
		}
	}

}
