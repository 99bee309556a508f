/*
 * Static helpers that keep a central/remote server cluster consistent: registering and
 * unregistering remote servers on a central, and central servers on a remote; detecting database
 * path, label, DbId and DCM delimiter collisions; and exchanging listbox values and database lists
 * between servers. No state is held here: every method reads and changes shared state through
 * ServiceLocator, the RemoteServerConfiguration singleton and PTUtility system data. The change
 * methods follow a common order: alter the in-memory configuration, persist it with saveToFile,
 * print the audit trail only if admin auditing is enabled, then notify the dependent services.
 * Remote calls to other servers run on worker threads, and the waits on them are bounded where a
 * timeout is given.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.audit.AuditConstants.OperationType;
import com.torlavex.cs.audit.AuditConstants.ServerOperation;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditServerDetails;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorConstants.ErrorCode;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.RemoteServerError;
import com.torlavex.cs.errors.ServerError;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.internal.services.types.DatabaseListboxRequest;
import com.torlavex.cs.internal.services.types.DatabaseListboxResponse;
import com.torlavex.cs.internal.services.types.ListboxRequestInfo;
import com.torlavex.cs.internal.services.types.ListboxResponseInfo;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ChallengeResponseStrings;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class ServiceUtils {
	final static Logger log = Logger.getLogger(ServiceUtils.class);

	/*
	 * ###################################
	 * 
	 * Constants
	 * 
	 * ###################################
	 */

	/**
	 * Release levels.
	 */
	public static final int v5_0 = 0;
	/**
	 * Release levels are plain ints that rise with each release, so newer levels compare greater;
	 * updateCentralReleaseLevel relies on this numeric order.
	 */
	public static final int v5_0_01 = 50;
	public static final int v5_1_02 = 150;
	public static final int v5_1_03 = 175;
	public static final int v5_2 = 200;
	public static final int v5_2_0_2 = 225;
	public static final int v5_2_0_3 = 250;
	public static final int v5_2_0_4_04 = 275;
	public static final int v5_3 = 350;
	/**
	 * Current Release Level
	 */
	public final static int RELEASE_LEVEL = v5_3;
	/**
	 * RELEASE_LEVEL is 350 and RELEASE_LEVEL_MIN is 0, so every level listed above falls inside
	 * this range.
	 */
	public final static int RELEASE_LEVEL_MIN = v5_0;

	public final static String RELEASE_LEVEL_KEY = "RELEASE_LEVEL";

	public final static String REAL_CENTRAL_SERVER_URL = "PROXY_CENTRAL_SERVER_URL";
	public final static String CHANGE_RELEASE = "CHANGE_RELEASE";
	public final static String CENTRAL_SERVER_URL = "CENTRAL_SERVER_URL";
	public final static String CENTRAL_ADMIN_USER = "CENTRAL_ADMIN_USER";
	public final static String CENTRAL_ADMIN_PASSWORD = "CENTRAL_ADMIN_PASSWORD";
	public final static String CLUSTER_INFO = "CLUSTER_INFO";
	public final static String CLUSTER_GUID = "CLUSTER_GUID";
	public final static String REMOTE_SERVER = "REMOTE_SERVER";
	public final static String REMOTE_SERVER_NAME = "REMOTE_SERVER_NAME";
	public final static String CHALLENGE_RESPONSE_STRING = "CHALLENGE_RESPONSE_STRING";
	public final static String USER_ID = "USER_ID";
	public final static String ENCODING = "ENCODING";

	// [schemes]://[host]:[port]/[application_name]
	private final static Pattern URL_PATTERN = Pattern.compile(
			"(http[s]?):\\/\\/([\\w.-]+):(\\d+)\\/?([\\w.-]*)\\/?$",
			Pattern.CASE_INSENSITIVE);

	/*
	 * ###################################
	 * 
	 * Enums
	 * 
	 * ###################################
	 */
	/**
	 * Registration status of a remote server.
	 */
	public static enum RemoteServerResponse {
		OK, NOT_REGISTERED, REGISTERED_TO_ANOTHER;
	}

	/**
	 * Builds one request per listbox that is read from the database, except TRANSITION_USER, which
	 * createDatabaseUsersListboxRequest requests on its own. The two builders split the listboxes
	 * so that each one is fetched by exactly one of them.
	 */
	static List<ListboxRequestInfo> createDatabaseListboxRequest(
			String database, ConfigFile dbConfigFile) {
		List<ListboxRequestInfo> list = new ArrayList<ListboxRequestInfo>();
		String fileName;
		for (String listboxName : dbConfigFile.getFromDatabaseListboxNames()) {

			// Special handling of the TRANSITION_USER listbox.
			// as users will be obtained in a separate method.
			if (listboxName.equals("TRANSITION_USER"))
				continue;

			ConfigEntry entry = dbConfigFile.GetListBoxEntry(listboxName);
			// A file name set for this particular database takes priority. If that is null or
			// empty, the entry's general list is used instead, and when both are empty the listbox
			// is left out of the request.
			fileName = entry.GetDBFileName(database);
			if (fileName == null || fileName.length() == 0) {
				fileName = entry.GetList();
				if (fileName == null || fileName.length() == 0)
					continue;
			}

			list.add(new ListboxRequestInfo(listboxName, fileName));
		}
		return list;
	}

	/**
	 * Returns an empty list or a single TRANSITION_USER request, choosing the file name in the
	 * same order as createDatabaseListboxRequest. The configuration must contain a TRANSITION_USER
	 * entry, because the entry is used without a null check.
	 */
	static List<ListboxRequestInfo> createDatabaseUsersListboxRequest(
			String database, ConfigFile dbConfigFile) {
		List<ListboxRequestInfo> list = new ArrayList<ListboxRequestInfo>();
		String fileName;

		ConfigEntry entry = dbConfigFile.GetListBoxEntry("TRANSITION_USER");
		fileName = entry.GetDBFileName(database);
		if (fileName == null || fileName.length() == 0) {
			fileName = entry.GetList();
		}
		if (fileName != null && fileName.length() > 0) {
			list.add(new ListboxRequestInfo("TRANSITION_USER", fileName));
		}
		return list;
	}

	/**
	 * Writes the listbox values returned by a remote server into the shared listbox configuration,
	 * keyed by the response's database. Every listbox name in a response must already have an
	 * entry in that configuration.
	 */
	static void updateDatabaseListboxes(List<DatabaseListboxResponse> responses) {
		ConfigFile config = PTUtility.getSystemData().GetPTDataStruct();
		for (DatabaseListboxResponse response : responses) {
			for (ListboxResponseInfo listbox : response.getListboxes()) {
				config.GetListBoxEntry(listbox.getListboxName()).SetDBValues(
						listbox.getListboxValues(), response.getDatabase());
			}
		}
	}

	public static void registerRemoteServer(final RemoteServer server,
			AuditLogger auditLogger) throws CentralServerException {
		// Add to file.
		try {
			final RemoteServers remoteServers = ServiceLocator.remoteServers();
			// The server is added to the in-memory list first and then the whole list is written
			// out. An XMLStreamException from the save skips the database registration, the audit
			// and the refreshes below.
			remoteServers.add(server);
			remoteServers.saveToFile();

			// Add databases (not part of the file config)
			ServiceLocator.databaseInfoProvider().put(server.getUrl(),
					server.getDatabases());
		} catch (XMLStreamException e) {
			log.error("Failed to save the remote server details.", e);
			throw new CentralServerException(PTUtility
					.getSystemData()
					.getResourceString("remoteServerXRegistrationFailedY",
							server.getName(),
							PTUtility.getSystemData().getClusterInfo()
									.getCentralServerName()));
		}

		// Log the audit event.
		if (PTUtility.getSystemData().adminAuditEnabled()) {
			// When auditing is enabled, the caller's AuditLogger must already hold an
			// AuditServerDetails under REGISTER, or the cast fails. This method only fills in the
			// names and URLs.
			AuditServerDetails details = (AuditServerDetails) auditLogger.getDetails().get(
					ServerOperation.REGISTER);
			details.setCentralServerName(PTUtility.getSystemData()
					.getClusterInfo().getCentralServerName());
			// The real base URL is recorded only when this server sits behind a proxy; otherwise
			// the second argument is null.
			details.setCentralServerUrl(PTUtility.getBaseUrl(),
					PTUtility.isBehindProxy() ? PTUtility.getRealBaseUrl()
							: null);
			details.setRemoteServerName(server.getName());
			details.setRemoteServerUrl(server.getUrl());
			auditLogger.printAuditTrail();
		}

		// Schedule a privilege update so that these can propagate to the
		// remote servers.
		refreshPrivilegesIn(5, TimeUnit.SECONDS);

		// Update any snapshot pusher we might have.
		ServiceLocator.snapshotPushers().refresh();
	}

	/**
	 * Returns at once. The update runs on a new thread after the delay, and an interrupt during
	 * the sleep only shortens the wait, because the update still runs afterwards.
	 */
	private static void refreshPrivilegesIn(final long timeout,
			final TimeUnit unit) {
		new Thread(new Runnable() {
			public void run() {
				try {
					unit.sleep(timeout);
				} catch (InterruptedException e) {
				}
				ServiceLocator.privilegeProvider().performOnDemandUpdate();
			}
		}).start();
	}

	/**
	 * An unknown name makes this method do nothing, silently. For a known server, the database
	 * names are collected before the server and its databases are removed, because the provider no
	 * longer lists them once they are removed, and they are still needed for the cleanup loop.
	 */
	public static void unregisterRemoteServer(String name,
			AuditLogger auditLogger) throws CentralServerException {
		// Find the remote server.
		RemoteServers remoteServers = ServiceLocator.remoteServers();
		RemoteServer existingRemoteServer = remoteServers
				.getRemoteServerByName(name);
		List<String> dbcsNames = new ArrayList<String>();
		if (existingRemoteServer != null) {
			for (DatabaseEntry db : ServiceLocator.databaseInfoProvider()
					.getRemoteServerDatabaseList(existingRemoteServer.getUrl())) {
				dbcsNames.add(db.getName());
			}

			// Remove from remote server list
			remoteServers.remove(existingRemoteServer);

			// Remove databases.
			ServiceLocator.databaseInfoProvider().removeDatabasesForRemoteServer(
					existingRemoteServer.getUrl());

			// Save the updates.
			try {
				// A failed save throws before the audit and before the error, search index,
				// privilege and sync cleanup below, so none of those steps run.
				remoteServers.saveToFile();
			} catch (Exception e) {
				throw new CentralServerException(
						PTUtility
								.getSystemData()
								.getResourceString(
										"remoteServerXUnregistrationFailedY",
										existingRemoteServer.getName(),
										PTUtility.getSystemData()
												.getClusterInfo()
												.getCentralServerName()));
			}

			// Log the audit event.
			if (PTUtility.getSystemData().adminAuditEnabled()) {
				// The same precondition as in registration applies: the UNREGISTER entry in the
				// audit details must be an AuditServerDetails.
				AuditServerDetails details = (AuditServerDetails) auditLogger.getDetails().get(
						ServerOperation.UNREGISTER);
				details.setCentralServerName(PTUtility.getSystemData()
						.getClusterInfo().getCentralServerName());
				details.setCentralServerUrl(PTUtility.getBaseUrl(),
						PTUtility.isBehindProxy() ? PTUtility.getRealBaseUrl()
								: null);
				details.setRemoteServerName(existingRemoteServer.getName());
				details.setRemoteServerUrl(existingRemoteServer.getUrl());
				auditLogger.printAuditTrail();
			}

			// Remove privileges from the ACL.
			for (String dbcs : dbcsNames) {
				// Remove local error on all databases
				DatabaseError dbErr = ErrorUtils.getDatabaseError(dbcs);
				if (dbErr != null) {
					ErrorUtils.removeComponentError(dbErr);
				}

				// Remove search index
				PTUtility.getSessionTable().getSearchMgr()
						.databaseRemoved(dbcs);

				ServiceLocator.privilegeProvider().getCmPrivilegeProvider()
						.removeDatabase(dbcs);
			}

			// Remove any remote server errors
			ServerError err = new RemoteServerError();
			err.setName(existingRemoteServer.getName());
			ErrorUtils.removeComponentError(err);

			// Notify sync service that we unregistered a remote server.
			ServiceLocator.syncService().removedRemoteServer();

			// Update any snapshot pusher we might have.
			ServiceLocator.snapshotPushers().refresh();
		}
	}

	/**
	 * Fails first on a name that is already registered. Otherwise it gathers path or label
	 * collisions and DbId or delimiter problems for every database of the incoming server, and
	 * throws a single exception whose message holds one line per error. With no errors the method
	 * returns normally.
	 */
	public static void checkNameCollision(RemoteServer server)
			throws CentralServerException {
		if (ServiceLocator.remoteServers().doesRemoteServerNameExists(
				server.getName())) {
			throw new CentralServerException(PTUtility.getSystemData()
					.getResourceString("remoteServerNameXExists",
							server.getName()));
		}

		// now check dbc's
		List<DatabaseError> errors = checkDatabaseCollision(server.getUrl(),
				server.getDatabases());

		// Both checks exclude the server's own URL, so a server that registers again is not
		// compared against its own earlier database list.
		errors.addAll(validateDbIdAndDcmDelimiter(server.getUrl(),
				server.getDatabases()));

		StringBuilder collisions = new StringBuilder();

		for (DatabaseError error : errors)
			collisions.append(error.getErrorMessage()
					+ PTUtility.Line_Separator);

		if (!errors.isEmpty())
			throw new CentralServerException(collisions.toString());
	}

	/**
	 * The comparison set is all local databases plus the databases of every remote server except
	 * the one at excludedUrl. The URLs are matched by exact string equality.
	 */
	public static List<DatabaseError> checkDatabaseCollision(
			String excludedUrl, List<DatabaseEntry> remoteSeverDbcsList) {
		// Get all local dbcs and all remote dbcs except for the excluded.
		List<DatabaseEntry> dbcs = new ArrayList<DatabaseEntry>();
		dbcs.addAll(ServiceLocator.databaseInfoProvider()
				.getAllLocalDatabases());

		for (RemoteServer remoteServer : ServiceLocator.remoteServers()
				.getRemoteServers()) {
			if (!remoteServer.getUrl().equals(excludedUrl)) {
				dbcs.addAll(ServiceLocator.databaseInfoProvider()
						.getRemoteServerDatabaseList(remoteServer.getUrl()));
			}
		}

		// Validate remote server db's against all data (local, remote)
		return checkDatabaseCollision(remoteSeverDbcsList, dbcs);
	}

	/**
	 * Produces at most one error for each entry in errorDb. For each new database, the existing
	 * databases are scanned in order and the first match ends the scan; within that one existing
	 * database, a path collision is checked before a label match. Example: a new database "/a/b"
	 * labelled X, checked against an existing "\\a\\b" labelled Y, gets DB_PATH_COLLISION, not a
	 * label error.
	 */
	public static List<DatabaseError> checkDatabaseCollision(
			List<DatabaseEntry> errorDb, List<DatabaseEntry> allDbs) {
		List<DatabaseError> errors = new ArrayList<DatabaseError>();

		for (DatabaseEntry newDb : errorDb) {
			for (DatabaseEntry existingDb : allDbs) {
				if (checkPathCollision(existingDb.getName(), newDb.getName())) {
					DatabaseError error = new DatabaseError();
					error.setPath(newDb.getName());
					error.setName(newDb.getLabel());
					error.setErrorCode(ErrorCode.DB_PATH_COLLISION.toString());
					error
							.setErrorParameters(new String[] { newDb.getName() });
					errors.add(error);
					break;
				} else if (existingDb.getLabel().equals(newDb.getLabel())) {
					DatabaseError error = new DatabaseError();
					error.setPath(newDb.getName());
					error.setName(newDb.getLabel());
					error.setErrorCode(ErrorCode.DB_LABEL_COLLISION.toString());
					error.setErrorParameters(new String[] { newDb.getLabel() });
					errors.add(error);
					break;
				}
			}
		}
		return errors;
	}

	/**
	 * Splits the String s by both any combination of forward or back slashes
	 * ("/" or "\") and returns them as an array
	 * 
	 * @param s
	 *            - The string to be split.
	 * @return - The split String
	 */
	private static Object[] splitPath(String s) {
		// The tokens are taken from Generic.arrayList, and the returned array is compared element
		// by element in checkPathCollision.
		ArrayList<String> tokens = Generic.arrayList();
		Scanner scanner = new java.util.Scanner(s);
		// Either separator splits the string. Empty tokens come from doubled, leading or trailing
		// separators and are dropped below, so "/x//y/" and "x\\y" both give [x, y].
		scanner.useDelimiter("/|\\\\");
		while (scanner.hasNext()) {
			String token = scanner.next();
			if (!token.equals("")) {
				tokens.add(token);
			}
		}
		return tokens.toArray();
	}

	private static boolean checkPathCollision(String db1path, String db2path) {
		// Paths collide when their non-empty segments match exactly and in the same order. The
		// comparison is case-sensitive, so "A/b" and "a/b" do not collide.
		return Arrays.equals(splitPath(db1path), splitPath(db2path));
	}

	public static void registerCentralServer(String centralServerUrl,
			String realCentralServerUrl,
			ClusterInfo clusterInfo,
			boolean skipDatabaseUpdates, AuditLogger auditLogger,
			int centralReleaseLevel) throws RemoteServerException {

		// Adds the central server together with its release level to the singleton configuration.
		// The save and the per-database updates below share one try block, so any failure in them
		// becomes a RemoteServerException.
		RemoteServerConfiguration cfg = RemoteServerConfiguration.getInstance();
		cfg.addCentralServer(centralServerUrl, realCentralServerUrl,
				centralReleaseLevel);
		try {
			cfg.saveToFile();

			// When skipDatabaseUpdates is set, only the configuration is saved, and the cluster
			// stamp and per-database info are left untouched.
			if (skipDatabaseUpdates == false) {
				// Set cluster info in real config
				ServerUtils.stampClusterInfo(clusterInfo);

				// Set remote info in the db's.
				CcmApi ccmApi = new CcmApi();
				ChangeApi changeApi = new ChangeApi(new PTError());
				for (DatabaseEntry entry : ServiceLocator
						.databaseInfoProvider().getAllLocalDatabases()) {

					// Tries the sessions of each local database's pool in turn and stops after the
					// first one that succeeds. A CcmApiException is logged and the next session is
					// tried; if every session fails, that database is only logged.
					for (CmSession session : ccmApi
							.getPoolFor(entry.getName()).getSessions().values()) {
						try {
							changeApi.setCentralRemoteDatabaseInfo(session,
									clusterInfo.getClusterGuid(), clusterInfo
											.getCentralServerName(), false);
							break;
						} catch (CcmApiException e) {
							log.info("Failed to set cluster info in database: "
									+ session.getDatabase(), e);
						}
					}
				}
			}
		} catch (Exception e) {
			log
					.error("Failed to register central server details.", e);
			throw new RemoteServerException(
					PTUtility
							.getSystemData()
							.getResourceString(
									"unableToSaveRemoteServerConfiguration"),
					e);
		}

		// Log the audit event.
		if (PTUtility.getSystemData().adminAuditEnabled()) {
			// Here the remote server is this server: it is named from the configuration and
			// addressed by the local base URL, while the central URLs come from the arguments.
			AuditServerDetails details = (AuditServerDetails) auditLogger.getDetails().get(
					ServerOperation.REGISTER);
			details.setCentralServerName(clusterInfo.getCentralServerName());
			details.setCentralServerUrl(centralServerUrl,
					realCentralServerUrl);
			details.setRemoteServerName(RemoteServerConfiguration
					.getInstance().getServerName());
			details.setRemoteServerUrl(PTUtility.getBaseUrl());
			auditLogger.printAuditTrail();
		}

		// Schedule an a ccm db start notification for all dbcs.
		for (String dbcs : ServiceLocator.databaseInfoProvider()
				.getAllLocalDatabaseNames()) {
			ServiceLocator.syncEventConsumers().databaseOnline(dbcs);
		}

		// A legacy bulletin dispatcher is added for this central URL only when the dispatcher set
		// judges it needed.
		ServiceLocator.legacyBulletinDispatchers().addIfNeededForCentralUrl(
				centralServerUrl);
	}

	/**
	 * Removes the given central server from the local configuration only.
	 * 
	 * NOTE: No remote removal call is made.
	 * 
	 * @param user
	 *            - The user that is attempting to perform this action
	 * @param centralServerUrl
	 *            - The configured URL of the central server.
	 * @param realCentralServerUrl
	 *            - The URL of that the actual central is on. Only non-null if proxy is enabled.
	 * 
	 * @throws IOException if the configuration cannot be saved
	 */
	public static void forceRemoveCentralServerViaRemote(UserInfo user,
			String centralServerUrl, String realCentralServerUrl)
			throws IOException {
		// Load config
		RemoteServerConfiguration cfg = RemoteServerConfiguration.getInstance();

		// Remove central server
		if (cfg.removeCentralServer(centralServerUrl, realCentralServerUrl)) {
			// Save to file.
			try {
				cfg.saveToFile();
			} catch (XMLStreamException e) {
				throw new IOException(PTUtility.getSystemData()
						.getResourceString("failedToSaveToFileX",
								RemoteServerConfiguration.REMOTE_SERVER_CFG_PATH), e);
			}
			
			// Audit event
			if (PTUtility.getSystemData().adminAuditEnabled()) {
				ClusterInfo clusterInfo = PTUtility.getSystemData()
						.getClusterInfo();
				// There is no caller-supplied logger here, so a fresh AuditLogger is built for the
				// given user. The details map holds a one-element UNREGISTER list that names this
				// server as both the remote and the initiating server.
				AuditServerDetails serverDetails = new AuditServerDetails();
				serverDetails
						.setCentralServerName(clusterInfo.getCentralServerName());
				serverDetails.setCentralServerUrl(centralServerUrl,
						realCentralServerUrl);
				serverDetails.setRemoteServerName(cfg.getServerName());
				serverDetails.setRemoteServerUrl(PTUtility.getBaseUrl());
				serverDetails.setInitiatingServerUrl(PTUtility.getBaseUrl());

				Map<ServerOperation, List<AuditServerDetails>> details = Generic.hashMap();
				details.put(ServerOperation.UNREGISTER, Collections
						.singletonList(serverDetails));
				AuditLogger auditLogger = new AuditLogger(user.getUser(),
						OperationType.SERVER, details);
				auditLogger.printAuditTrail();
			}
		}
	}

	/**
	 * Marks every local database offline before changing the configuration, then removes all
	 * central servers, stops every legacy bulletin dispatcher and saves. The audit trail is
	 * printed only after the save succeeds.
	 */
	public static void unregisterAllCentralServers(AuditLogger auditLogger)
			throws RemoteServerException {
		RemoteServerConfiguration cfg = RemoteServerConfiguration.getInstance();
		String centralServerName = PTUtility.getSystemData().getClusterInfo()
				.getCentralServerName();

		// We should report the same name as the central which called the
		// remote....

		for (String dbcs : ServiceLocator.databaseInfoProvider()
				.getAllLocalDatabaseNames()) {
			ServiceLocator.syncEventConsumers().databaseOffline(dbcs);
		}

		// Log entire list to audit backup
		if (PTUtility.getSystemData().adminAuditEnabled()) {
			// The caller's single UNREGISTER entry supplies the initiating URL. It is then
			// replaced with a list holding one entry per configured central URL, which must be
			// built before removeAllCentralServers empties the configuration.
			AuditServerDetails details = (AuditServerDetails) auditLogger.getDetails().get(
					ServerOperation.UNREGISTER);
			List<AuditServerDetails> centralServers = Generic.arrayList();
			for (String centralUrl : cfg.getAllCentralServerUrls()) {
				AuditServerDetails centralDetails = new AuditServerDetails();
				centralDetails.setCentralServerName(centralServerName);
				// No real URL is known per central at this point, so null is passed for it.
				centralDetails.setCentralServerUrl(centralUrl, null);
				centralDetails.setRemoteServerName(cfg.getServerName());
				centralDetails.setRemoteServerUrl(PTUtility.getBaseUrl());
				centralDetails
						.setInitiatingServerUrl(details.getInitiatingServerUrl());
				centralServers.add(centralDetails);
			}
			auditLogger.getDetails().put(ServerOperation.UNREGISTER,
					centralServers);
		}
		cfg.removeAllCentralServers();

		ServiceLocator.legacyBulletinDispatchers().stopAndRemoveAll();

		try {
			cfg.saveToFile();
		} catch (XMLStreamException e) {
			throw new RemoteServerException(
					PTUtility
							.getSystemData()
							.getResourceString(
									"unableToSaveRemoteServerConfiguration"));
		}
		if (PTUtility.getSystemData().adminAuditEnabled()) {
			auditLogger.printAuditTrail();
		}
	}

	/**
	 * Removes one central server. Databases are taken offline only when no public central server
	 * remains; for example, removing one of two centrals leaves the count at 1, so the databases
	 * stay online.
	 */
	public static void unregisterOneCentralServer(String centralServerUrl,
			String realCentralServerUrl, AuditLogger auditLogger)
			throws RemoteServerException {
		RemoteServerConfiguration cfg = RemoteServerConfiguration.getInstance();
		String centralServerName = PTUtility.getSystemData().getClusterInfo()
				.getCentralServerName();

		// Log remote server details to audit backup
		if (PTUtility.getSystemData().adminAuditEnabled()) {
			// Replaces the caller's UNREGISTER entry with a one-element list, reusing the
			// initiating URL from that entry.
			AuditServerDetails details = (AuditServerDetails) auditLogger.getDetails().get(
					ServerOperation.UNREGISTER);
			List<AuditServerDetails> centralServers = Generic.arrayList();
			AuditServerDetails centralDetails = new AuditServerDetails();
			centralDetails.setCentralServerName(centralServerName);
			centralDetails.setCentralServerUrl(centralServerUrl,
					realCentralServerUrl);
			centralDetails.setRemoteServerName(cfg.getServerName());
			centralDetails.setRemoteServerUrl(PTUtility.getBaseUrl());
			centralDetails.setInitiatingServerUrl(details.getInitiatingServerUrl());
			centralServers.add(centralDetails);
			auditLogger.getDetails().put(ServerOperation.UNREGISTER,
					centralServers);
		}
		cfg.removeCentralServer(centralServerUrl, realCentralServerUrl);

		if (cfg.getPublicCentralServerCount() == 0) {
			// If the central count is now zero, we no longer have any central
			// servers.
			for (String dbcs : ServiceLocator.databaseInfoProvider()
					.getAllLocalDatabaseNames()) {
				ServiceLocator.syncEventConsumers().databaseOffline(dbcs);
			}
		}

		// Only the dispatchers bound to this central URL are stopped. A failed save below throws
		// before the audit trail is printed.
		ServiceLocator.legacyBulletinDispatchers().stopAndRemoveForCentralUrl(
				centralServerUrl);

		try {
			cfg.saveToFile();
		} catch (XMLStreamException e) {
			throw new RemoteServerException(
					PTUtility
							.getSystemData()
							.getResourceString(
									"unableToSaveRemoteServerConfiguration"));
		}
		if (PTUtility.getSystemData().adminAuditEnabled()) {
			auditLogger.printAuditTrail();
		}
	}

	/**
	 * Returns the local databases whose isInvalid is false, in provider order. updateCentralServer
	 * sends this list to the central servers.
	 */
	public static List<DatabaseEntry> getValidDatabases() {
		List<DatabaseEntry> allDb = ServiceLocator.databaseInfoProvider()
				.getAllLocalDatabases();
		List<DatabaseEntry> validDb = new ArrayList<DatabaseEntry>();
		for (DatabaseEntry dbEntry : allDb) {
			if (!dbEntry.isInvalid())
				validDb.add(dbEntry);
		}
		return validDb;
	}

	/**
	 * Reports duplicated labels within one list. The first database that carries a label is kept,
	 * and each later one gets DB_LABEL_COLLISION; for labels A, B, A, only the third entry is
	 * reported.
	 */
	public static List<DatabaseError> checkDatabaseAliasCollision(
			List<DatabaseEntry> allDbs) {
		List<DatabaseError> errors = new ArrayList<DatabaseError>();
		List<String> aliasLst = new ArrayList<String>();

		for (DatabaseEntry db : allDbs) {
			String dbAlias = db.getLabel();
			if (aliasLst.contains(dbAlias)) {
				DatabaseError error = new DatabaseError();
				error.setPath(db.getName());
				error.setName(dbAlias);
				error.setErrorCode(ErrorCode.DB_LABEL_COLLISION.toString());
				error.setErrorParameters(new String[] { dbAlias });
				errors.add(error);
			} else
				aliasLst.add(dbAlias);
		}

		return errors;
	}

	/**
	 * Loads local DBCS information and implements the following checks. 1. Are
	 * duplicate aliases present in the local database. In this case, the db's
	 * will be disabled with
	 * {@link ErrorConstants.ErrorCode.DB_LABEL_COLLISION}. 2. For a Central
	 * Server: Is there a name/alias collision between local and remote dbs? In
	 * this case, they will be disabled with the same error reason. 3. In order
	 * to verify 1 and 2: Go in and disable databases.
	 */
	public static void checkDBCollision() {
		// Local duplicates are disabled first, so the local list read again below reflects that
		// step.
		List<DatabaseError> errors = checkDatabaseAliasCollision(ServiceLocator
				.databaseInfoProvider().getAllLocalDatabases());
		disableDatabasesOnCollision(errors);

		// Central Server
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			// Check collision with remote dbcs only
			List<DatabaseEntry> cDBC = ServiceLocator.databaseInfoProvider()
					.getAllLocalDatabases();
			List<DatabaseEntry> rDBC = ServiceLocator.databaseInfoProvider()
					.getAllRemoteDatabases();
			if (rDBC != null && rDBC.size() > 0) {
				// On a central server the local databases are the errorDb argument, so a local
				// database whose path or label clashes with a remote one is the one reported and
				// disabled.
				errors = checkDatabaseCollision(cDBC, rDBC);
				disableDatabasesOnCollision(errors);
			}
		}
	}

	/**
	 * Wrapper method to disable databases with errors.
	 * 
	 * @param list
	 */
	public static void disableDatabasesOnCollision(List<DatabaseError> list) {
		CcmApi ccmAPI = new CcmApi();
		for (DatabaseError dberr : list) {
			// The stored error code string is turned back into an ErrorCode, and the database is
			// stopped with its error parameters.
			ccmAPI.stopDatabase(dberr.getPath(), true, ErrorCode.valueOf(dberr
					.getErrorCode()), dberr.getErrorParameters());
			log.error("Database " + dberr.getPath()
					+ "is disabled due to collision.");
		}
	}

	/**
	 * Does nothing unless this server is a remote server. Otherwise it asks the central for a new
	 * local admin token using a freshly generated challenge response string and stores the token
	 * under the central URL. On failure the error is logged at debug level and no token is stored.
	 */
	public static void refreshCentralLocalAdminToken(String centralServerUrl) {
		if (ServiceLocator.getServerTypeService().isRemoteServer() == false)
			return;
		String remoteServerName = RemoteServerConfiguration.getInstance()
				.getServerName();

		CentralServerService centralServer = ServiceLocator
				.centralServerFactory().connectTo(centralServerUrl);
		try {
			String localAdminToken = centralServer.getLocalAdminToken(
					ChallengeResponseStrings.generate(), remoteServerName);
			ServiceLocator.setCentralLocalAdminToken(centralServerUrl,
					localAdminToken);
		} catch (Exception e) {
			log.debug("Failed to refresh central local admin token.", e);
		}
	}

	public static String constructExternalUrl(String baseUrl,
			String realExternalUrlHost) {
		String[] urlComponents = splitUrl(baseUrl);
		StringBuilder sb = new StringBuilder();
		sb.append(urlComponents[0]); // scheme!
		sb.append("://");
		sb.append(realExternalUrlHost); // host
		sb.append(":"); // port seperator
		sb.append(urlComponents[2]); // port
		sb.append("/"); // path seperator
		if (!"".equals(urlComponents[3])) { // path?
			sb.append(urlComponents[3]); // application path
			sb.append("/"); // path seperator
		}
		return sb.toString();
	}

	private static String[] splitUrl(String baseUrl) {
		// URL_PATTERN accepts only an http or https scheme, in any case, followed by a host, an
		// explicit port and at most one path segment, with an optional trailing slash. When
		// baseUrl does not match, all four elements of the returned array stay null.
		Matcher patternMatch = URL_PATTERN.matcher(baseUrl);
		String[] urlComponents = new String[4];

		if (patternMatch.matches()) {
			urlComponents[0] = patternMatch.group(1); // scheme
			urlComponents[1] = patternMatch.group(2); // host
			urlComponents[2] = patternMatch.group(3); // port
			urlComponents[3] = patternMatch.group(4); // application
		}
		return urlComponents;
	}

	/**
	 * Updates the listbox cache from the databases of all available remote servers.
	 */
	public static void updateRemoteDatabasesListboxCache(boolean gettingAllTransitionUsers) {
		// Unavailable remote servers are skipped. For each remaining server, one request per
		// remote database is built, asking either only for TRANSITION_USER or for every other
		// listbox read from the database, depending on the flag.
		for (RemoteServer server : ServiceLocator.remoteServers()
				.getRemoteServers()) {
			if (!server.isAvailable()) {
				if (log.isDebugEnabled())
					log
							.debug("Skipping update of listbox cache for unavailable remote server "
									+ server.getUrl() + ".");
				continue;
			}
			String url = server.getUrl();
			List<DatabaseListboxRequest> dbRequests = new ArrayList<DatabaseListboxRequest>();
			for (DatabaseEntry entry : ServiceLocator.databaseInfoProvider()
					.getRemoteServerDatabaseList(url)) {
				String database = entry.getName();
				List<ListboxRequestInfo> listboxRequests;
				if (gettingAllTransitionUsers == true )
					listboxRequests = createDatabaseUsersListboxRequest(database,
							PTUtility.getSystemData().GetPTDataStruct());
				else
					listboxRequests = createDatabaseListboxRequest(database,
							PTUtility.getSystemData().GetPTDataStruct());
				dbRequests.add(new DatabaseListboxRequest(database,
						listboxRequests));
			}

			try {
				// The admin task token is looked up per server URL and sent with the batched
				// request. The responses are then applied through updateDatabaseListboxes.
				String adminTaskToken = ServiceLocator.taskTokens()
						.getAdminTaskToken(url);
				RemoteServerService remoteServer = ServiceLocator
						.remoteServerFactory().connectTo(url);
				List<DatabaseListboxResponse> responses = remoteServer
						.getDatabaseListboxes(adminTaskToken, dbRequests);

				updateDatabaseListboxes(responses);
			} catch (RuntimeConnectException e) {
				// Connection failures are ignored here.
			} catch (ChangeRuntimeException e){
				
			}catch (Throwable e) {
				log
						.error("Unexpected error while PeriodicThread is running: "
								+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Checks each test database independently and collects the non-null results, so the returned
	 * list holds at most one error per test database.
	 */
	public static List<DatabaseError> validateDbIdAndDcmDelimiter(
			List<DatabaseEntry> testDbs, List<DatabaseEntry> allDbs) {
		DatabaseError err = null;
		List<DatabaseError> errors = new ArrayList<DatabaseError>();
		for (DatabaseEntry testDb : testDbs) {
			err = validateDbIdAndDcmDelimiterForADatabase(testDb, allDbs);
			if (err != null)
				errors.add(err);
		}
		return errors;
	}

	/**
	 * Builds the same comparison set as checkDatabaseCollision(String, List): all local databases
	 * plus every other remote server's databases.
	 */
	public static List<DatabaseError> validateDbIdAndDcmDelimiter(
			String excludedUrl, List<DatabaseEntry> rsDbList) {
		// Get all local dbcs and all remote dbcs except for the excluded.
		List<DatabaseEntry> dbcs = new ArrayList<DatabaseEntry>();
		dbcs.addAll(ServiceLocator.databaseInfoProvider()
				.getAllLocalDatabases());
		for (RemoteServer remoteServer : ServiceLocator.remoteServers()
				.getRemoteServers()) {
			if (!remoteServer.getUrl().equals(excludedUrl)) {
				dbcs.addAll(ServiceLocator.databaseInfoProvider()
						.getRemoteServerDatabaseList(remoteServer.getUrl()));
			}
		}
		// Validate remote server db's against all data (local, remote)
		return validateDbIdAndDcmDelimiter(rsDbList, dbcs);
	}

	/**
	 * On a central server, the DCM delimiter is compared first with the central CR database; if
	 * both are non-null and differ, DB_DELM_NOT_SAME is returned and the DbId check is skipped.
	 * Otherwise DB_UID_COLLISION is returned for the first other database, meaning one with a
	 * different name, that is enabled, valid and free of recorded errors, and that has the same
	 * non-null DbId. When neither check fails, the result is null.
	 */
	public static DatabaseError validateDbIdAndDcmDelimiterForADatabase(
			DatabaseEntry testDb, List<DatabaseEntry> allDbs) {
		DatabaseError err = null;
		boolean checkUid = true;

		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			// validate db's for DCM delimiter
			DatabaseEntry centralDb = ServiceLocator.databaseInfoProvider()
					.getDatabase(PTUtility.getSystemData().getCentralCrDatabase());
			String testDelimiter = testDb.getDcmDelimiter();
			String centralDbDelimeter = centralDb.getDcmDelimiter();
			if (testDelimiter != null && centralDbDelimeter != null) {
				if (!testDelimiter.equals(centralDbDelimeter)) {
					err = new DatabaseError();
					err.setPath(testDb.getName());
					err.setName(testDb.getLabel());
					err.setErrorCode(ErrorCode.DB_DELM_NOT_SAME.toString());
					err.setErrorParameters(new String[] { testDelimiter });
					checkUid = false;
				}
			}
		}
		if (!checkUid)
			return err;

		// validate db's for UID
		for (DatabaseEntry db : allDbs) {
			String testDbUid = testDb.getDbid();
			// Databases that are disabled, invalid or already in error are ignored, so they cannot
			// cause a DbId collision for the test database.
			boolean status = db.isEnabled() && !db.isInvalid()
					&& ErrorUtils.getDatabaseError(db.getName()) == null;
			if (status && !testDb.getName().equals(db.getName())
					&& testDbUid != null && testDbUid.equals(db.getDbid())) {

				err = new DatabaseError();
				err.setPath(testDb.getName());
				err.setName(testDb.getLabel());
				err.setErrorCode(ErrorCode.DB_UID_COLLISION.toString());
				err.setErrorParameters(new String[] { testDbUid });
				break;
			}
		}
		return err;
	}

	/**
	 * Will iterate over all configured central servers and update them with the
	 * details of this remote server.
	 * 
	 * @param ccmApi
	 */
	public static void updateCentralServer(CcmApi ccmApi) {
		// Starts one task per configured central URL on a cached pool. Each task sends a snapshot
		// of this remote server, made of the base URL, the server name, the valid databases and
		// the configuration timestamp, and gets back the databases that the central rejected.
		ExecutorService executor = Executors.newCachedThreadPool();
		RemoteServerConfiguration cfg = RemoteServerConfiguration.getInstance();

		List<String> centralServerUrls = cfg.getAllCentralServerUrls();
		List<Future<List<DatabaseError>>> futures = Generic.arrayList();
		for (final String centralUrl : centralServerUrls) {
			futures.add(executor.submit(new Callable<List<DatabaseError>>() {
				public List<DatabaseError> call() {
					List<DatabaseError> erroredDatabases = Generic.arrayList();
					try {
						// A failure anywhere in a task, including building the snapshot, is logged
						// and yields an empty list, so one central server cannot fail the others.
						RemoteServer remoteServer = new RemoteServer(
								PTUtility.getBaseUrl(), RemoteServerConfiguration.getInstance().getServerName(), ServiceUtils.getValidDatabases(), ServerUtils.getRemoteServerConfigurationTimeStamp());
						try {
							erroredDatabases = ServiceLocator
									.centralServerFactory().connectTo(centralUrl)
									.updateDatabaseList(
											remoteServer,
											PTUtility.getSystemData()
													.getClusterInfo().getClusterGuid(),
											ServiceLocator
													.getCentralLocalAdminToken(centralUrl));

						} catch (InvalidTokenException e) {
							// The token was rejected: obtain a new local admin
							// token for this central server and retry once.
							refreshCentralLocalAdminToken(centralUrl);
							// The retry fetches the token again after the refresh, so it uses
							// whatever refreshCentralLocalAdminToken stored. A second
							// InvalidTokenException falls through to the outer catch.
							erroredDatabases = ServiceLocator
								.centralServerFactory().connectTo(centralUrl)
								.updateDatabaseList(
										remoteServer,
										PTUtility.getSystemData()
												.getClusterInfo().getClusterGuid(),
										ServiceLocator
												.getCentralLocalAdminToken(centralUrl));
						}
					} catch (Exception e) {
						log.warn("Could not update the central server '"
								+ centralUrl
								+ "' with the details of this remote server. Will try again soon.");
						log.debug("Failed to update database list on central server.", e);
					}

					return erroredDatabases;
				}
			}));
		}

		List<DatabaseError> errors = Generic.arrayList();
		// The setting is in seconds with a default of 15, so the shared budget is 15000 ms by
		// default.
		long maxTime = (int) ServiceLocator.appSettings().getAbsLong(
				"servlet.remote.response_timeout_secs", 15) * 1000;
		long startTime = System.currentTimeMillis();
		for (Future<List<DatabaseError>> future : futures) {
			try {
				// All futures share one deadline: each get waits only for the time that remains.
				// For example, if the first central answers after 4000 ms, the second is given up
				// to 11000 ms, and once the budget is spent a future that is not done times out
				// immediately.
				errors.addAll(future.get(maxTime
						- (System.currentTimeMillis() - startTime),
						TimeUnit.MILLISECONDS));
			} catch (TimeoutException e) {
				log.error("Response timed out while updating the central server");
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Throwable e) {
				log.error("Unexpected error while updating central server");
			}
		}

		if (errors != null && !errors.isEmpty()) {
			for (DatabaseError error : errors) {
				log.error(error.getErrorMessage());
				try {
					// Each rejected database is stopped locally with the error code the central
					// returned. A code this server's ErrorCode does not define makes valueOf throw
					// IllegalArgumentException, which is logged so that the remaining databases
					// are still handled.
					ccmApi.stopDatabase(error.getPath(), true, ErrorCode
							.valueOf(error.getErrorCode()), error
							.getErrorParameters());
				} catch (IllegalArgumentException ie) {
					log.error("Upgrade Torlavex Change." + ie.getMessage());
				}
			}
		}

		// shutdownNow interrupts any task still running after its wait timed out.
		executor.shutdownNow();
	}

	/**
	 * Validates a given challenge response string against all the configured
	 * central servers.
	 * 
	 * @param challengeResponse
	 *            A challenge response String.
	 * @return the {@link ChallengeResponseValidationResult}
	 */
	public static ChallengeResponseValidationResult validateAgainstAllCentralServers(
			String challengeResponse) {
		// All validation work is delegated to CentralChallengeResponseValidator, built for this
		// string.
		return new CentralChallengeResponseValidator(challengeResponse)
				.isValid();
	}

	/**
	 * 
	 * Looks for any configured central server with a lower release level than
	 * the given, and updates the configured servers with the new desired
	 * release level.
	 * 
	 * 
	 * @param releaseLevel
	 *            - The desired release level.
	 */
	public static void updateCentralReleaseLevel(int releaseLevel) 
	{
		// Core size 0 with a SynchronousQueue means each submission is handed directly to an idle
		// or new thread, up to 1000 threads. Beyond that limit, CallerRunsPolicy runs the task on
		// the calling thread, and idle threads end after 60 seconds.
		ExecutorService executor = new ThreadPoolExecutor(0, 1000, 60L,
				TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				new NamedThreadFactory("Central release level updator"),
				new ThreadPoolExecutor.CallerRunsPolicy());

		final RemoteServerConfiguration config = RemoteServerConfiguration
				.getInstance();

		// Only central servers whose stored level is below releaseLevel are queried.
		List<String> centralServersWithLowerReleaseLevel = config.getCentralServersWithLowerReleaseLevel(releaseLevel);
		List<Future<Boolean>> futures = Generic.arrayList();
		
		for (final String centralUrl : centralServersWithLowerReleaseLevel) {
			final String url = centralUrl;
			futures.add(executor.submit(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					try {
						int updateRelease = ServiceLocator.centralServerFactory()
								.connectTo(url).getReleaseLevel();
		
						// The stored level is only ever raised, to the level the central itself
						// reports. A central that reports the same or a lower level leaves the
						// configuration untouched.
						if (updateRelease > config.getCentralReleaseLevel(url)) {
							config.updateCentralReleaseLevel(url, updateRelease);
							try {
								config.saveToFile();
							} catch (XMLStreamException e) {
								// A failure to persist the release level is ignored.
							}
						}
					} catch (Exception e) {
						log.error("Failed to updated release level of " + url);
					}
					// Every task returns true, even after an error, so the futures serve only to
					// wait for completion.
					return true;
				}
			}));
		}

		for (Future<Boolean> future : futures) {
			try {
				// Waits for every task with no timeout, and failures from get are ignored.
				future.get();
			} catch (Exception e) {
			}
		}

		executor.shutdownNow();
	}
}
