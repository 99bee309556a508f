package com.torlavex.cs;

import com.ibm.rational.oauth.OAuthService;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.jrfc.router.CcmRouterFactory;
import com.torlavex.cs.api.ChangeTriggerApiImpl;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.caching.LdapUserGroupCache;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.acl.FolderSecurityMgr;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.dra.DraService;
import com.torlavex.cs.dynamicroles.DynamicPrivilegeProvider;
import com.torlavex.cs.dynamicroles.LdapDynamicPrivilegesMgr;
import com.torlavex.cs.dynamicroles.PrivilegeProvider;
import com.torlavex.cs.dynamicroles.ProjectService;
import com.torlavex.cs.errors.Errors;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.internal.services.AdHocCentralServerServiceFactory;
import com.torlavex.cs.internal.services.BulletinBoard;
import com.torlavex.cs.internal.services.BulletinDispatcher;
import com.torlavex.cs.internal.services.BulletinPushers;
import com.torlavex.cs.internal.services.CentralServerServiceFactory;
import com.torlavex.cs.internal.services.LegacyBulletinDispatchers;
import com.torlavex.cs.internal.services.RemoteServerPinger;
import com.torlavex.cs.internal.services.RemoteServerServiceFactory;
import com.torlavex.cs.ldap.ProfileCacheThread;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.lifecycle.ProcessServiceImpl;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.migrate.ExportSessions;
import com.torlavex.cs.migrate.Importer;
import com.torlavex.cs.migrate.LocalExporter;
import com.torlavex.cs.migrate.MigrateService;
import com.torlavex.cs.oauth.ChangeAuthorizer;
import com.torlavex.cs.oauth.OAuthConsumerService;
import com.torlavex.cs.oauth.OAuthFriendService;
import com.torlavex.cs.oauth.OAuthHttpRequester;
import com.torlavex.cs.or.CentralOrEvents;
import com.torlavex.cs.or.EnginePaths;
import com.torlavex.cs.or.NullOrEvents;
import com.torlavex.cs.or.ObjectRegistrars;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.ObjectProcessSecurity;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.TaskProcessSecurity;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.process.trigger.TriggerService;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.repo.Attypes;
import com.torlavex.cs.repo.Releases;
import com.torlavex.cs.repo.SqlRepository;
import com.torlavex.cs.repo.pseudoattr.StateMap;
import com.torlavex.cs.rest.UiPreviewService;
import com.torlavex.cs.rest.controller.PrefilledSubmits;
import com.torlavex.cs.search.Searcher;
import com.torlavex.cs.session.CmSessionTable;
import com.torlavex.cs.session.EsdSessionStarter;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.session.SystemDataTransactionSettings;
import com.torlavex.cs.sync.RedundantServers;
import com.torlavex.cs.sync.SnapshotPushers;
import com.torlavex.cs.sync.SyncService;
import com.torlavex.cs.sync.consume.StaleDetector;
import com.torlavex.cs.sync.consume.SyncEventConsumers;
import com.torlavex.cs.task.CentralTaskStrategy;
import com.torlavex.cs.task.StandaloneTaskStrategy;
import com.torlavex.cs.task.TaskService;
import com.torlavex.cs.trends.util.TrendDataLoader;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.TaskTokens;
import com.torlavex.cs.user.UserQueryService;
import com.torlavex.cs.user.UserTable;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.ForgotPasswordUtils;
import com.torlavex.cs.util.LicenseManager;
import com.torlavex.cs.util.LicenseManagerImpl;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PeriodicThread;
import com.torlavex.cs.util.ServerLogUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.Settings;
import com.torlavex.cs.util.SharedPreferencesOutsourcer;
import com.torlavex.cs.util.licenseprocess.LicenseManagerProcessImpl;
import com.torlavex.cs.wslet.TemplateCache;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executors;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates the server's shared state and services when the web application starts
 * (BootstrapContextListener.contextInitialized) and stops them when it stops (contextDestroyed).
 * The order matters: PTUtility's roots and server identity come first, since many classes read them
 * while they load; then SystemData, the strings, the process securities and the session table; then
 * the services the code reads through ServiceLocator; the CM sessions start once those are
 * registered, and the system init script runs last, with sessions.
 */
public class Bootstrap {
	private static final Logger log = Logger.getLogger(Bootstrap.class);

	/** CVIDs handed out per block when change requests are migrated to a central server. */
	private static final int MIGRATE_BLOCK_SIZE = 10;

	/** Started here and held by nothing else, so shutdown stops them through these fields. */
	private static StaleDetector staleDetector;
	private static BulletinPushers bulletinPushers;

	public static void startup(File changeHome, File ccmHome, String appVersion, String protocol,
			String hostname, int port, String contextRoot) {
		// The run area: every get*Dir() of PTUtility hangs off the root directory.
		PTUtility.setRootDir(changeHome.getPath());
		new File(PTUtility.getLogDir()).mkdirs();
		new File(PTUtility.getTempDir()).mkdirs();
		new File(PTUtility.getWsfilesDir()).mkdirs();
		PTUtility.createLog(PTUtility.getLogDir());
		// ts_data.xml: the session table's snapshots of the transaction server.
		DbUtils.CreateDataLog(PTUtility.getLogDir());
		log.info("Starting the change server in " + PTUtility.getRootDir() + " (" + appVersion + ")");

		// Server identity; the base URL is resolved further down, once SystemData is loaded.
		PTUtility.setCcmHome(ccmHome.getPath());
		PTUtility.setServerProtocol(protocol);
		PTUtility.setServerName(hostname);
		PTUtility.setServerPort(port);
		PTUtility.setContextRoot(contextRoot);

		// pt.cfg and its sister files; every other ConfigFile copies sections from this one.
		final SystemData systemData = new SystemData(new File(PTUtility.getWsconfigDir(), "pt.cfg"));
		PTUtility.setSystemData(systemData);
		PTUtility.setStringProvider(StringBundle.getDefault());

		PTUtility.setCRProcessSecurity(new CrProcessSecurity());
		PTUtility.setTaskProcessSecurity(new TaskProcessSecurity());
		PTUtility.setObjectProcessSecurity(new ObjectProcessSecurity());
		// the listboxes built from the installed process (SOURCE_ATTRIBUTES, crstatus, ...)
		systemData.loadSecurityData();

		// The session table and its pool; the sessions themselves start below, once the services
		// they use are registered.
		final CmSessionTable sessionTable = new CmSessionTable(new UserTable());
		PTUtility.setSessionTable(sessionTable);
		ServiceLocator.setSessionPool(sessionTable.getSessionPool());

		PTUtility.setBuildNumber(PackageInstaller.ReadFile(PTUtility.getSystemDir() + PTUtility.BuildNumFile, false).trim());
		// The report results folder, relative to the root directory (ResultsMetadataAccessor).
		PTUtility.setTrapezeWsfilesDir("trapeze/wsfiles/");
		PTUtility.setLicensingLibraryPath(changeHome.getPath());
		PTUtility.setCcmRouterPort();
		PTUtility.updateBaseUrl();
		ServerLogUtility.logServerStartup();
		log.info("Server URL: " + PTUtility.getBaseUrl());

		startServices(systemData, sessionTable, ccmHome);
		// the trend charts' data of the last run, padded over the time the server was down
		TrendDataLoader.loadSerializedInformation();

		log.info("Starting the CM sessions...");
		try {
			new CcmApi().startSessionPool(1);
		} catch (CcmApiException e) {
			log.error("Unable to start the CM session pool: " + e.getMessage(), e);
		}

		// Registers the CR databases in the directory's application registry, as an admin of each
		// database, so it needs the sessions.
		ServerUtils.initializeTdsApplicationRegistry();
		startThreads();
		PTUtility.executeSystemInitScript();
		log.info("The change server has started.");
	}

	/**
	 * Creates and registers each service the code reads through ServiceLocator, plus the
	 * initialisers nothing else calls. Central-server and remote-server services are made only on
	 * servers of that type, where their readers run.
	 */
	private static void startServices(SystemData systemData, CmSessionTable sessionTable, File ccmHome) {
		final ServerTypeService serverType = ServerTypeService.load();
		ServiceLocator.setServerTypeService(serverType);
		final boolean central = serverType.isCentralServer();
		final boolean remote = serverType.isRemoteServer();
		log.info("Server type: " + (central ? "central" : remote ? "remote" : "stand-alone"));

		final File systemDir = new File(PTUtility.getSystemDir());
		ServiceLocator.setAppSettings(new Settings(systemDir, Settings.APP_FILENAME));
		ServiceLocator.setSyncSettings(new Settings(systemDir, Settings.SYNC_FILENAME));

		// The persistent caches (user profiles, preferences) keep their disk store in this server's own temporary folder.
		final Configuration cacheConfiguration = ConfigurationFactory.parseConfiguration();
		cacheConfiguration.getDiskStoreConfiguration().setPath(PTUtility.getTempDir());
		final CacheManager cacheManager = CacheManager.create(cacheConfiguration);
		ServiceLocator.setCacheManager(cacheManager);
		ServiceLocator.setGenericThreadPool(Executors.newCachedThreadPool(new NamedThreadFactory("Generic Thread Pool")));
		ServiceLocator.setDateFormatProvider(systemData);

		ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
		ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
		ServiceLocator.setAccentApi(new AccentApi());
		ServiceLocator.setEnginePaths(new EnginePaths());
		ServiceLocator.setObjectRegistrars(new ObjectRegistrars());
		ServiceLocator.setStateMap(new StateMap());
		ServiceLocator.setTaskTokens(new TaskTokens());
		ServiceLocator.setUserQueryService(new UserQueryService());
		ServiceLocator.setLdapUserGroupCache(new LdapUserGroupCache());
		// The directory connection once more now that TDSClient has loaded: the connect made while it loads
		// leaves out the user and group count caches (ServiceLocator.userCountCache, groupCountCache).
		TDSClient.getInstance();
		TDSClient.getInstance(true);
		// the directory entry that locks the shared preferences while a server writes them
		TDSService.initializeSharedPreferenceLock();
		ServiceLocator.setFolderSecurityMgr(new FolderSecurityMgr());
		// the shared and system folders' security, read from the acl directory
		ServiceLocator.folderSecurityMgr().reInitialize();
		ServiceLocator.setAttributeControlCache(new TemplateCache());
		ServiceLocator.setPrefilledSubmits(new PrefilledSubmits());
		ServiceLocator.setCommonApi(new CommonApi(PTUtility.getStringProvider()));

		try {
			ServiceLocator.setEsdSessionStarter(new EsdSessionStarter(new SystemDataTransactionSettings(systemData)));
		} catch (Exception e) {
			log.error("Unable to reach the CM engine daemon: " + e.getMessage(), e);
		}

		// The CR process installed in the system folder, if any.
		final ProcessServiceImpl processService = new ProcessServiceImpl(systemDir, new XmlProcessLoader());
		ServiceLocator.setProcessService(processService);
		try {
			if (!processService.loadProcess())
				log.info("No CR process is installed yet.");
		} catch (Exception e) {
			log.error("Unable to load the installed CR process: " + e.getMessage(), e);
		}

		ServiceLocator.setPrivilegeProvider(new PrivilegeProvider(DynamicPrivilegeProvider.start(), new CmPrivilegeProvider()));
		ServiceLocator.setProjectService(new ProjectService(new LdapDynamicPrivilegesMgr()));

		final TriggerService triggerService = new TriggerService();
		final GeneralTriggerService generalTriggerService = new GeneralTriggerService();
		ServiceLocator.setTriggerService(triggerService);
		ServiceLocator.setGeneralTriggerService(generalTriggerService);
		ServiceLocator.setTransitionService(new TransitionServiceImpl(triggerService, processService,
				generalTriggerService, PTUtility.getStringProvider()));
		ServiceLocator.setModifyService(new ModifyServiceImpl());
		ServiceLocator.setChangeTriggerApi(new ChangeTriggerApiImpl());
		ServiceLocator.setAttachmentService(new AttachmentService());
		ServiceLocator.setTaskService(new TaskService(processService, PTUtility.getTaskProcessSecurity(),
				central ? new CentralTaskStrategy() : new StandaloneTaskStrategy()));
		ServiceLocator.setEventBroadcaster(central ? new CentralOrEvents() : new NullOrEvents());

		final Connections connections = new Connections(PTUtility.getWsconfigDir() + Connections.DATASOURCE_FILENAME);
		ServiceLocator.setRepository(new SqlRepository(connections, new Attypes(connections)));
		ServiceLocator.setReleases(new Releases(connections));

		final DraService draService = DraService.getInstance();
		draService.initializeCache();
		ServiceLocator.setDraService(draService);

		ServiceLocator.setOAuthFriendService(OAuthFriendService.load());
		final OAuthConsumerService oauthConsumers = OAuthConsumerService.load();
		ServiceLocator.setOAuthConsumerService(oauthConsumers);
		ServiceLocator.setOAuthService(new OAuthService(oauthConsumers, new ChangeAuthorizer()));
		ServiceLocator.setOAuthHttpRequester(new OAuthHttpRequester());
		ServiceLocator.setUiPreviewService(UiPreviewService.load());
		final SharedPreferencesOutsourcer outsourcer = new SharedPreferencesOutsourcer();
		outsourcer.initialize();
		ServiceLocator.setSharedPreferencesOutsourcer(outsourcer);

		// Licences: the licence server named in license_data.txt, in this process or in a
		// separate licence process as pt.cfg chooses.
		LicenseManager licenseManager = null;
		if (systemData.canUseSeparateLicenseProcess()) {
			try {
				licenseManager = new LicenseManagerProcessImpl();
			} catch (Exception e) {
				log.error("Unable to start the licence process: " + e.getMessage());
			}
		} else {
			licenseManager = new LicenseManagerImpl(PTUtility.getWsconfigDir() + "license_data.txt");
		}
		if (licenseManager != null) {
			ServiceLocator.setLicenseManager(licenseManager);
			PTUtility.setSupportIdAndPassword(licenseManager.getSupportId(), licenseManager.getSupportPassword());
			licenseManager.start();
		}

		// Remote and central servers.
		final RemoteServerConfiguration remoteConfig = RemoteServerConfiguration.getInstance();
		final RemoteServers remoteServers = new RemoteServers(PTUtility.getWsconfigDir());
		ServiceLocator.setRemoteServers(remoteServers);
		ServiceLocator.setRemoteServerFactory(new RemoteServerServiceFactory());
		ServiceLocator.setCentralServerFactory(new CentralServerServiceFactory(remoteConfig));
		ServiceLocator.setAdHocCentralServerFactory(new AdHocCentralServerServiceFactory());
		AdHocCentralServerServiceFactory.initHostNameVerifierForSsl();
		final BulletinBoard bulletinBoard = new BulletinBoard();
		ServiceLocator.setBulletinBoard(bulletinBoard);
		final RemoteServerPinger pinger = new RemoteServerPinger();
		ServiceLocator.setPinger(pinger);
		ServiceLocator.setLocalExporter(new LocalExporter(new ExportSessions(sessionTable.getHostList(),
				new SystemDataTransactionSettings(systemData))));

		if (central) {
			final SyncService syncService = SyncService.forCentralServer(PTUtility.getSyncLogDir());
			ServiceLocator.setSyncService(syncService);
			syncService.start();
			staleDetector = StaleDetector.forCentralServer();
			staleDetector.start();
			ServiceLocator.setMigrateService(MigrateService.forCentralServer(new Importer(), MIGRATE_BLOCK_SIZE, staleDetector));
			final String centralCrDatabase = systemData.getCentralCrDatabase();
			final SnapshotPushers snapshotPushers = SnapshotPushers.forCentralServer(centralCrDatabase,
					ServiceLocator.databaseInfoProvider(), PTUtility.getSyncLogDir(), ServiceLocator.sessionPool(),
					pinger, syncService);
			ServiceLocator.setSnapshotPushers(snapshotPushers);
			snapshotPushers.start();
			final URI proxyUrl = systemData.getProxyUrl();
			try {
				ServiceLocator.setRedundantServers(RedundantServers.forCentralServer(CcmRouterFactory.getCcmRouter(ccmHome),
						proxyUrl == null ? null : proxyUrl.toString(), PTUtility.getRealBaseUrl(), centralCrDatabase));
			} catch (CcmException e) {
				log.error("Unable to reach the CM router of " + ccmHome + ": " + e.getMessage(), e);
			}
			bulletinPushers = BulletinPushers.forCentralServer(remoteServers, bulletinBoard);
			bulletinPushers.start();
		} else if (remote) {
			staleDetector = StaleDetector.forRemoteServer();
			staleDetector.start();
			final BulletinDispatcher bulletinDispatcher = new BulletinDispatcher(remoteConfig.getCentralServerUrl());
			BulletinDispatcher.addKnownListeners(bulletinDispatcher);
			ServiceLocator.setBulletinDispatcher(bulletinDispatcher);
			ServiceLocator.setLegacyBulletinDispatchers(new LegacyBulletinDispatchers(remoteConfig));
		}
		if (central || remote) {
			final SyncEventConsumers consumers = SyncEventConsumers.forCentralOrRemoteServer();
			ServiceLocator.setSyncEventConsumers(consumers);
			consumers.start();
		}

		// The errors saved in errors.xml (a database or host disabled by the user, for one); they
		// name databases and remote servers, so they are read once those are known.
		try {
			Errors.getInstance().initialize();
		} catch (Exception e) {
			log.error("Unable to read the saved server errors: " + e.getMessage());
		}

		ForgotPasswordUtils.initializeForgotPasswordCache();
	}

	/** The periodic threads; the session pool starts its own four with the sessions. */
	private static void startThreads() {
		PeriodicThread.getInstance().start(PeriodicThread.updateRemoteServerCache);
		PeriodicThread.getInstance().start(PeriodicThread.updateListBoxCache);
		if (ServiceLocator.getServerTypeService().isCentralServer())
			PeriodicThread.getInstance().start(PeriodicThread.updateDatabaseListBoxCache);
		ProfileCacheThread.startProfileCacheThread();
		ServiceLocator.ldapUserGroupCache().startUpdateProjectSecurityMembersCacheThread();
		ServiceLocator.pinger().start();
	}

	/**
	 * Stops what startup started and nothing else stops, each step on its own so one failure does
	 * not keep the rest running. The event log closes last.
	 */
	public static void shutdown() {
		log.info("Stopping the change server...");
		try {
			PeriodicThread.getInstance().shutDown();
			ProfileCacheThread.shutDown();
		} catch (RuntimeException e) {
			log.error("Unable to stop the periodic threads: " + e.getMessage(), e);
		}
		try {
			if (ServiceLocator.snapshotPushers() != null)
				ServiceLocator.snapshotPushers().stop();
			if (ServiceLocator.syncEventConsumers() != null)
				ServiceLocator.syncEventConsumers().stop();
			if (staleDetector != null)
				staleDetector.stop();
			if (bulletinPushers != null)
				bulletinPushers.stop();
			if (ServiceLocator.pinger() != null)
				ServiceLocator.pinger().stop();
			if (ServiceLocator.syncService() != null)
				ServiceLocator.syncService().stop();
			if (ServiceLocator.legacyBulletinDispatchers() != null)
				ServiceLocator.legacyBulletinDispatchers().stopAndRemoveAll();
		} catch (RuntimeException e) {
			log.error("Unable to stop the server synchronisation: " + e.getMessage(), e);
		}
		try {
			if (ServiceLocator.licenseManager() != null)
				ServiceLocator.licenseManager().shutdown();
		} catch (RuntimeException e) {
			log.error("Unable to stop the licence manager: " + e.getMessage(), e);
		}
		try {
			if (PTUtility.getSessionTable() != null)
				PTUtility.getSessionTable().shutdown();
			Searcher.shutdown();
		} catch (RuntimeException e) {
			log.error("Unable to stop the CM sessions: " + e.getMessage(), e);
		}
		try {
			if (ServiceLocator.cacheManager() != null) {
				ForgotPasswordUtils.removeForgotPasswordCache();
				ServiceLocator.cacheManager().shutdown();
			}
			if (ServiceLocator.getGenericThreadPool() != null)
				ServiceLocator.getGenericThreadPool().shutdownNow();
		} catch (RuntimeException e) {
			log.error("Unable to stop the caches: " + e.getMessage(), e);
		}
		ServerLogUtility.shutdown();
		log.info("The change server has stopped.");
		DbUtils.closeDataLog();
		PTUtility.closeLog();
	}

	/**
	 * Removes the "oslc" servlet and its servlet-mapping from WEB-INF/web.xml, for when the OSLC
	 * package is uninstalled; the change takes effect when the server restarts.
	 */
	public static void removeOslcFromWebXml() throws Exception {
		final File webXml = new File(PTUtility.getWebInfDir(), "web.xml");
		final Document doc = XmlMgrBase.loadDocument(webXml);
		boolean changed = false;
		for (String tag : new String[] { "servlet", "servlet-mapping" }) {
			final NodeList nodes = doc.getElementsByTagName(tag);
			for (int i = nodes.getLength() - 1; i >= 0; i--) {
				final Element element = (Element) nodes.item(i);
				final String name = XmlMgrBase.getChildElementValue(element, "servlet-name");
				if (name != null && "oslc".equals(name.trim())) {
					element.getParentNode().removeChild(element);
					changed = true;
				}
			}
		}
		if (!changed)
			return;
		final Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(doc), new StreamResult(webXml));
		log.info("Removed the oslc servlet from " + webXml);
	}
}
