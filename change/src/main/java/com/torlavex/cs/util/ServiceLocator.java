/*
 * A process-wide registry of service objects that other code looks up through static methods
 * instead of passing them around. Each service sits in a private static field. Startup code is
 * expected to store it through the matching setter, and every later caller reads that same
 * reference back through the getter. No getter creates anything on demand, so a lookup made before
 * its setter has run returns null. The only logic beyond plain storage is a per-URI token map: a
 * lookup that misses asks ServiceUtils to refresh the token, then reads the map again.
 */
package com.torlavex.cs.util;

import com.ibm.rational.oauth.OAuthService;
import com.torlavex.cs.AttachmentService;
import com.torlavex.cs.ModifyService;
import com.torlavex.cs.TransitionService;
import com.torlavex.cs.acl.FolderSecurityMgr;
import com.torlavex.cs.api.ChangeTriggerApi;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.caching.LdapUserGroupCache;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.dra.DraService;
import com.torlavex.cs.dynamicroles.LdapDynamicPrivilegesMgr;
import com.torlavex.cs.dynamicroles.PrivilegeProvider;
import com.torlavex.cs.dynamicroles.ProjectService;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.internal.services.AdHocCentralServerServiceFactory;
import com.torlavex.cs.internal.services.BulletinBoard;
import com.torlavex.cs.internal.services.BulletinDispatcher;
import com.torlavex.cs.internal.services.CentralServerServiceFactory;
import com.torlavex.cs.internal.services.LegacyBulletinDispatchers;
import com.torlavex.cs.internal.services.RemoteServerPinger;
import com.torlavex.cs.internal.services.RemoteServerServiceFactory;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.ldap.TdsApplicationRegistry;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.migrate.LocalExporter;
import com.torlavex.cs.migrate.MigrateService;
import com.torlavex.cs.oauth.OAuthConsumerService;
import com.torlavex.cs.oauth.OAuthFriendService;
import com.torlavex.cs.oauth.OAuthHttpRequester;
import com.torlavex.cs.or.EnginePaths;
import com.torlavex.cs.or.ObjectRegistrars;
import com.torlavex.cs.or.OrEvents;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.process.trigger.TriggerService;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.repo.Releases;
import com.torlavex.cs.repo.SqlRepository;
import com.torlavex.cs.repo.pseudoattr.StateMap;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.rest.UiPreviewService;
import com.torlavex.cs.rest.controller.PrefilledSubmits;
import com.torlavex.cs.session.EsdSessionStarter;
import com.torlavex.cs.session.SessionPool;
import com.torlavex.cs.sync.RedundantServers;
import com.torlavex.cs.sync.SnapshotPushers;
import com.torlavex.cs.sync.SyncService;
import com.torlavex.cs.sync.consume.SyncEventConsumers;
import com.torlavex.cs.task.TaskService;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.TaskTokens;
import com.torlavex.cs.user.UserQueryService;
import com.torlavex.cs.wslet.TemplateCache;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import net.sf.ehcache.CacheManager;

/**
 * Has only static members, so one set of references is shared by every caller that loads this
 * class. Setters are plain assignments with no lock, so the reference from the most recent call
 * replaces the earlier one. Passing null clears a slot, and its getter then returns null.
 */
public class ServiceLocator {

	public static final String SCCS_ID = "@(#) %full_filespec: ServiceLocator.java,88.1.2:java:W#1 %";
	
	/**
	 * Every field from here on starts as null and changes only through its own setter. Nothing in
	 * this class builds, checks, starts or closes the objects it stores; their lifecycle belongs
	 * to whoever registered them.
	 */
	private static ProcessService processService;
	private static TransitionService transitionService;
	private static DateFormatProvider dateFormatProvider;
	/**
	 * The user and group count caches share a type but are held in separate fields.
	 * setUserCountCache and setGroupCountCache each write only their own, so giving the same
	 * instance to both makes the two lookups share it.
	 */
	private static CountCache userCountCache;
	private static CountCache groupCountCache;
	private static AttachmentService attachmentService;
	private static SessionPool sessionPool;
	private static ModifyService modifyService;
	private static EsdSessionStarter esdSessionStarter;
	private static UserQueryService userQueryService;
	private static ChangeTriggerApi changeTriggerApi;
	private static GeneralTriggerService generalTriggerService;
	private static PrivilegeProvider privilegeProvider;
	private static DatabaseInfoProvider databaseInfoProvider;
	private static CommonApi commonApi;
	private static TriggerService triggerService;
	private static ServerTypeService serverTypeService;
	private static OrEvents orEvents;
	/**
	 * The field is spelled licenseManger. It is written by setLicenseManager and read by
	 * licenseManager(), so callers never see the field name itself.
	 */
	private static LicenseManager licenseManger;
	private static CentralServerServiceFactory centralServerFactory;
	private static AdHocCentralServerServiceFactory adHocCentralServerFactory;
	private static RemoteServerServiceFactory remoteServerFactory;
	/**
	 * Two independent Settings references: appSettings() and syncSettings() each return only the
	 * instance given to their own setter, even though the type is the same.
	 */
	private static Settings appSettings;
	private static Settings syncSettings;
	private static TaskTokens taskTokens;
	private static SyncService syncService;
	private static AccentApi accentApi;
	private static TaskService taskService;
	private static RemoteServers remoteServers;
	private static ObjectRegistrars objectRegistrars;
	private static CacheManager cacheManager;
	/**
	 * The executor is only stored and returned here. This class never submits work to it or shuts
	 * it down, so whoever registers it also decides when it stops.
	 */
	private static ExecutorService genericThreadPool;
	private static EnginePaths enginePaths;
	private static RemoteServerPinger pinger;
	private static BulletinBoard bulletinBoard;
	private static TdsApplicationRegistry tdsApplicationRegistry;
	private static LdapUserGroupCache ldapUserGroupCache;
	private static LocalAdminService localAdminService;	
	private static SyncEventConsumers syncEventConsumers;
	private static MigrateService migrateService;
	private static LocalExporter localExporter;
	private static FolderSecurityMgr folderSecurityMgr;
	/**
	 * Holds a TemplateCache, but it is reached only through the attributeControlCache accessors. A
	 * search by type name alone will not turn up those methods.
	 */
	private static TemplateCache attributeControlCache;
	private static PrefilledSubmits prefilledSubmits;
	/**
	 * Registered and read through setRedundantServers and redundantServers(), not through methods
	 * named after the field.
	 */
	private static RedundantServers peerServers;
	private static SnapshotPushers snapshotPushers;
	private static BulletinDispatcher bulletinDispatcher;
	private static LegacyBulletinDispatchers legacyBulletinDispatchers;
	private static LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr;
	private static ProjectService projectService;
	private static SqlRepository repository;
	private static Releases releases;
	private static OAuthService oauthService;
	private static OAuthConsumerService oauthConsumerService;
	private static StateMap stateMap;
	private static OAuthHttpRequester oauthHttpRequester;
	/**
	 * Exposed as oauthFriendService() and set by setOAuthFriendService, so the accessor names
	 * differ from this field name.
	 */
	private static OAuthFriendService oauthFriends;
	private static UiPreviewService uiPreviewService;
	private static SharedPreferencesOutsourcer sharedPreferencesOutsourcer;
	private static RestApi1 restApi1;
	private static RestApi2 restApi2;
	private static DraService draService;
	
	/**
	 * A matched getter/setter pair. Like the rest of the class, it returns whatever was last set,
	 * with no default.
	 */
	public static RedundantServers redundantServers() { return peerServers; }
	public static void setRedundantServers(RedundantServers svrs) { peerServers = svrs; }
	public static PrefilledSubmits prefilledSubmits() { return prefilledSubmits; }
	public static void setPrefilledSubmits(PrefilledSubmits val) { prefilledSubmits = val; }
	/**
	 * Maps a central server URI to its local-admin token. Unlike the service slots, it is created
	 * once when the class loads and is never replaced. Every read and write in this class locks on
	 * the map object itself, so synchronized access does not depend on what kind of map
	 * Generic.hashMap() returns.
	 */
	private static Map<String,String> centralLocalAdminTokens=Generic.hashMap();
	/**
	 * Assigns through the class name because the parameter has the same name as the field and
	 * would otherwise hide it.
	 */
	public static void setFolderSecurityMgr(FolderSecurityMgr folderSecurityMgr) { 
		ServiceLocator.folderSecurityMgr = folderSecurityMgr; 
	}
	public static FolderSecurityMgr folderSecurityMgr() { return ServiceLocator.folderSecurityMgr; }

	public static void setAttributeControlCache(TemplateCache attributeControlCache) { 
		ServiceLocator.attributeControlCache  = attributeControlCache;
	}
	
	public static void setRestApi1(RestApi1 restApi) { ServiceLocator.restApi1 = restApi; }
		/**
		 * The two REST API versions are kept in separate slots. Registering one leaves the other
		 * unchanged, and restApi1() and restApi2() return each independently.
		 */
		public static void setRestApi2(RestApi2 restApi) { ServiceLocator.restApi2 = restApi; }
	
	public static TemplateCache attributeControlCache() { 
		return attributeControlCache;
	} 
	
	public static SyncEventConsumers syncEventConsumers() { return syncEventConsumers; }
	/**
	 * The parameter name does not match the field. The value is still stored as the
	 * SyncEventConsumers returned by syncEventConsumers().
	 */
	public static void setSyncEventConsumers(SyncEventConsumers syncEventListener2) { ServiceLocator.syncEventConsumers = syncEventListener2; }
	public static BulletinBoard bulletinBoard(){return bulletinBoard;}
	public static void setBulletinBoard(BulletinBoard bulletinBoard){ServiceLocator.bulletinBoard=bulletinBoard;}
	public static RemoteServerPinger pinger(){return pinger;}
	public static void setPinger(RemoteServerPinger pinger){ServiceLocator.pinger=pinger;}
	
	public static EnginePaths enginePaths(){return enginePaths;}
	public static void setEnginePaths(EnginePaths paths){ServiceLocator.enginePaths=paths;}
	
	public static ObjectRegistrars objectRegistrars(){return objectRegistrars;}
	public static void setObjectRegistrars(ObjectRegistrars objectRegistrars){ServiceLocator.objectRegistrars=objectRegistrars;}
	
	/**
	 * Stores the pool reference only; it does not open, size or drain the pool.
	 */
	public static void setSessionPool(SessionPool pool){ sessionPool = pool; }
	public static SessionPool sessionPool(){ return sessionPool; }
	
	public static void setUserCountCache(CountCache cache){ userCountCache = cache; }
	public static CountCache userCountCache(){ return userCountCache; }

	public static void setGroupCountCache(CountCache cache){ groupCountCache = cache; }
	public static CountCache groupCountCache(){ return groupCountCache; }
	
	public static ProcessService processService() { return processService; }
	public static void setProcessService( ProcessService svc ){ processService = svc; }
	
	public static void setDateFormatProvider( DateFormatProvider p ) { dateFormatProvider = p; }
	public static DateFormatProvider dateFormatProvider() { return dateFormatProvider; }
	
	public static AttachmentService attachmentService() { return attachmentService; }
	public static void setAttachmentService( AttachmentService svc ) { attachmentService = svc; }
	
	public static TransitionService transitionService() { return transitionService; }
	public static void setTransitionService( TransitionService svc ) { transitionService = svc; }
	
	public static void setModifyService( ModifyService svc ) { modifyService = svc; }
	public static ModifyService modifyService() { return modifyService; }
	
	public static void setEsdSessionStarter( EsdSessionStarter s ) { esdSessionStarter = s; }
	/**
	 * The getter is named esdStarter(), not esdSessionStarter(), so callers must use that shorter
	 * name.
	 */
	public static EsdSessionStarter esdStarter() { return esdSessionStarter; }
	
	public static void setUserQueryService( UserQueryService svc ) { userQueryService = svc; }
	public static UserQueryService userQueryService() { return userQueryService; }
	
	public static void setChangeTriggerApi( ChangeTriggerApi api ) { changeTriggerApi = api; }
	public static ChangeTriggerApi changeTriggerApi() { return changeTriggerApi; }
	
	public static void setGeneralTriggerService( GeneralTriggerService svc ) { generalTriggerService = svc; }
	public static GeneralTriggerService generalTriggerService() { return generalTriggerService; }
	
	public static void setPrivilegeProvider( PrivilegeProvider pvdr ) { privilegeProvider = pvdr; }
	public static PrivilegeProvider privilegeProvider() { return privilegeProvider; }
	
	public static void setDatabaseInfoProvider(DatabaseInfoProvider p){ ServiceLocator.databaseInfoProvider=p; }
	public static DatabaseInfoProvider databaseInfoProvider() { return ServiceLocator.databaseInfoProvider; }
	
	public static void setCommonApi(CommonApi api) { ServiceLocator.commonApi = api; }
	public static CommonApi commonApi() { return ServiceLocator.commonApi; }
	
	public static void setTriggerService( TriggerService svc ) { triggerService = svc; }
	public static TriggerService triggerService() { return triggerService; }
	
	public static void setServerTypeService(ServerTypeService serverTypeService){ ServiceLocator.serverTypeService=serverTypeService; }
	/**
	 * Uses a get prefix, unlike most getters here, and returns the instance given to
	 * setServerTypeService.
	 */
	public static ServerTypeService getServerTypeService() { return ServiceLocator.serverTypeService; }
	
	public static OrEvents orEvents(){ return orEvents; }
	/**
	 * The setter for the OrEvents slot is named setEventBroadcaster, while the matching getter is
	 * orEvents(); both refer to the same field.
	 */
	public static void setEventBroadcaster( OrEvents eb ) { ServiceLocator.orEvents = eb; }
	
	public static void setLicenseManager( LicenseManager lm ) { ServiceLocator.licenseManger = lm; }
	public static LicenseManager licenseManager() { return ServiceLocator.licenseManger; }
	
	/**
	 * Central and ad-hoc central factories are separate slots with separate setters. Registering
	 * one does not fill in the other.
	 */
	public static void setCentralServerFactory( CentralServerServiceFactory factory ) { ServiceLocator.centralServerFactory = factory; }
	public static CentralServerServiceFactory centralServerFactory() { return ServiceLocator.centralServerFactory; }
	
	public static RemoteServerServiceFactory remoteServerFactory() {
		return ServiceLocator.remoteServerFactory;
	}
	public static void setRemoteServerFactory(RemoteServerServiceFactory remoteServerFactory) {
		ServiceLocator.remoteServerFactory = remoteServerFactory;
	}
	public static void setTaskTokens( TaskTokens tt ) { taskTokens = tt; }
	public static TaskTokens taskTokens() { return taskTokens; }

	public static Settings appSettings() { return appSettings; }
	public static void setAppSettings(Settings appSettings){ ServiceLocator.appSettings=appSettings; }
	
	public static SyncService syncService() { return syncService; }
	public static void setSyncService(SyncService svc) { syncService = svc; }
	
	public static void setAccentApi(AccentApi n) { accentApi = n; }
	public static AccentApi accentApi() { return accentApi; }
	
	public static TaskService taskService() { return taskService; }
	public static void setTaskService( TaskService svc ) { taskService = svc; }
	
	public static Settings syncSettings() { return syncSettings; }
	public static void setSyncSettings(Settings syncSettings) { ServiceLocator.syncSettings = syncSettings; }
	public static void setRemoteServers(RemoteServers remoteServers) { ServiceLocator.remoteServers = remoteServers; }
	public static RemoteServers remoteServers() { return ServiceLocator.remoteServers; }
	/**
	 * Holds the ehcache CacheManager reference as given. This class neither creates nor shuts down
	 * the manager or its caches.
	 */
	public static void setCacheManager(CacheManager cacheManager) { ServiceLocator.cacheManager = cacheManager; }
	public static CacheManager cacheManager() { return ServiceLocator.cacheManager; }
	
	public static void setLdapUserGroupCache( LdapUserGroupCache cache ) { ServiceLocator.ldapUserGroupCache = cache; }
	public static LdapUserGroupCache ldapUserGroupCache() { return ServiceLocator.ldapUserGroupCache; }

	/**
	 * Uses a get prefix like getServerTypeService and getTdsApplicationRegistry, so accessor
	 * naming is not uniform across the class.
	 */
	public static ExecutorService getGenericThreadPool() { return ServiceLocator.genericThreadPool; }
	public static void setGenericThreadPool(ExecutorService genericThreadPool) { ServiceLocator.genericThreadPool = genericThreadPool; }
	
	public static TdsApplicationRegistry getTdsApplicationRegistry() { return tdsApplicationRegistry; }
	public static void setTdsApplicationRegistry(TdsApplicationRegistry tdsApplicationRegistry) {
		ServiceLocator.tdsApplicationRegistry = tdsApplicationRegistry;
	}
	
	public static LocalAdminService getLocalAdminService() { return localAdminService; }
	public static void setLocalAdminService(LocalAdminService impl) { localAdminService = impl;}
	
	/**
	 * Returns the cached token for a central URI, filling the map on a miss. For example, on the
	 * first call for URI A the map has no entry, so the refresh runs and the map is read again. A
	 * second call for A then finds the stored value and returns without refreshing. If nothing was
	 * stored for A during the refresh, the result is null.
	 */
	public static String getCentralLocalAdminToken(String centralUri){
		String token=null;
		// The lookup runs under the map's lock so it does not interleave with a concurrent put
		// from setCentralLocalAdminToken.
		synchronized (centralLocalAdminTokens) {
			token=centralLocalAdminTokens.get(centralUri);
			// A stored token is returned straight from inside the synchronized block, skipping the
			// refresh entirely. Only a missing or null entry goes on to the refresh step.
			if(token!=null)
				return token;
		}
		// The refresh runs outside the lock, so other token lookups and stores are not blocked
		// while it works. One result is that concurrent misses for the same URI can each start
		// their own refresh.
		ServiceUtils.refreshCentralLocalAdminToken(centralUri);
		// The map is read again after the refresh because this method gets no token back from the
		// refresh call. Whatever was stored for the URI by the time this read runs becomes the
		// result.
		synchronized (centralLocalAdminTokens) {
			token=centralLocalAdminTokens.get(centralUri);
		}
		return token;
	}
	/**
	 * Stores or overwrites the token for a URI, so the value given by the latest call is what
	 * later lookups return without a refresh.
	 */
	public static void setCentralLocalAdminToken(String centralUri, String token){
		// Locks on the same map object as the lookup, so a put cannot interleave with a read in
		// progress.
		synchronized(centralLocalAdminTokens){
			centralLocalAdminTokens.put(centralUri, token);
		}
	}

	public static MigrateService migrateService() { return migrateService; }
	public static void setMigrateService(MigrateService svc) { migrateService = svc; }
	
	public static LocalExporter localExporter() { return localExporter; }
	public static void setLocalExporter(LocalExporter exp) { localExporter = exp; }
	
	/**
	 * The ad-hoc factory is held apart from the central factory; code that needs one will not find
	 * it in the other's slot.
	 */
	public static void setAdHocCentralServerFactory(AdHocCentralServerServiceFactory factory) { 
		adHocCentralServerFactory = factory;
	}
	public static AdHocCentralServerServiceFactory adHocCentralServerFactory() {
		return adHocCentralServerFactory;
	}

	public static void setSnapshotPushers(SnapshotPushers snapshotPushers) {
		ServiceLocator.snapshotPushers = snapshotPushers;
	}
	public static SnapshotPushers snapshotPushers() {
		return ServiceLocator.snapshotPushers;
	}

	public static void setBulletinDispatcher(BulletinDispatcher bulletinDispatcher) {
		ServiceLocator.bulletinDispatcher = bulletinDispatcher;
	}
	public static BulletinDispatcher bulletinDispatcher() {
		return ServiceLocator.bulletinDispatcher;
	}

	/**
	 * The parameter name starts with a capital letter but is an ordinary local parameter, and its
	 * value is assigned to the legacyBulletinDispatchers field.
	 */
	public static void setLegacyBulletinDispatchers(LegacyBulletinDispatchers LegacyBulletinDispatchers) {
		ServiceLocator.legacyBulletinDispatchers = LegacyBulletinDispatchers;
	}
	public static LegacyBulletinDispatchers legacyBulletinDispatchers() {
		return ServiceLocator.legacyBulletinDispatchers;
	}

	/**
	 * Assigns through the class name because the parameter shadows the static field of the same
	 * name.
	 */
	public static void setRepository(SqlRepository repository) {
		ServiceLocator.repository = repository;
	}
	
	/**
	 * Returns the SqlRepository last registered, or null before setRepository has been called.
	 */
	public static SqlRepository repository() {
		return repository;
	}

	public static void setReleases(Releases releases) {
		ServiceLocator.releases = releases;
	}
	public static Releases releases() {
		return releases;
	}
	public static void setLdapDynamicPrivilegesMgr( LdapDynamicPrivilegesMgr svc ) { ServiceLocator.ldapDynamicPrivilegesMgr = svc; }
	public static LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr() { return ServiceLocator.ldapDynamicPrivilegesMgr; }
	public static void setProjectService(ProjectService projectService) { ServiceLocator.projectService = projectService; }
	public static ProjectService projectService() { return ServiceLocator.projectService; }
	/**
	 * Holds the externally supplied OAuthService separately from the consumer, friend and HTTP
	 * requester services registered below. Each has its own setter and getter.
	 */
	public static void setOAuthService(OAuthService oauthService) { ServiceLocator.oauthService = oauthService; }
	public static OAuthService oauthService() { return ServiceLocator.oauthService; }
	public static void setOAuthConsumerService(OAuthConsumerService oauthConsumerService) { ServiceLocator.oauthConsumerService = oauthConsumerService; }
	/**
	 * The getter is spelled oAuthConsumerService(), with a lowercase o and uppercase A, which
	 * differs from the oauthService() and oauthHttpRequester() getters beside it.
	 */
	public static OAuthConsumerService oAuthConsumerService() { return ServiceLocator.oauthConsumerService; }
	public static void setStateMap(StateMap stateMap) { ServiceLocator.stateMap = stateMap; }
	public static StateMap stateMap() { return ServiceLocator.stateMap; }
	public static void setOAuthHttpRequester(OAuthHttpRequester oauthHttpRequester) { ServiceLocator.oauthHttpRequester = oauthHttpRequester; }
	public static OAuthHttpRequester oauthHttpRequester() { return ServiceLocator.oauthHttpRequester; }
	public static void setOAuthFriendService(OAuthFriendService oauthFriends) { ServiceLocator.oauthFriends = oauthFriends; }
	public static OAuthFriendService oauthFriendService() { return ServiceLocator.oauthFriends; }
	/**
	 * Stores the given instance as is, and sharedPreferencesOutsourcer() returns it unchanged.
	 */
	public static void setSharedPreferencesOutsourcer(SharedPreferencesOutsourcer sharedPreferencesOutsourcer) { ServiceLocator.sharedPreferencesOutsourcer = sharedPreferencesOutsourcer; }
	public static SharedPreferencesOutsourcer sharedPreferencesOutsourcer() { return ServiceLocator.sharedPreferencesOutsourcer; }
	public static void setUiPreviewService(UiPreviewService uiPreviewService) { ServiceLocator.uiPreviewService = uiPreviewService; }
	public static UiPreviewService uiPreviewService() { return ServiceLocator.uiPreviewService; }
	/**
	 * Returns only what setRestApi1 stored. There is no fallback to restApi2 when this slot is
	 * empty.
	 */
	public static RestApi1 restApi1() { return ServiceLocator.restApi1; }
	public static RestApi2 restApi2() { return ServiceLocator.restApi2; }
	/**
	 * Uses a get prefix, unlike its neighbours, and returns the DraService given to setDraService,
	 * or null before that call.
	 */
	public static DraService getDraService(){return ServiceLocator.draService;}
	public static void setDraService(DraService draService){ServiceLocator.draService = draService;}
	
}
