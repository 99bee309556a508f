package com.torlavex.cs.config;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.DateFormatProvider;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The server-wide configuration. It is the configuration read from wsconfig/pt.cfg and its
 * sister files, and it also gives
 * <ul>
 * <li>the resource strings of the server's locale (wsconfig/system/resource_strings*.properties);</li>
 * <li>the configuration in use (the PT data struct), which a reload replaces;</li>
 * <li>the users' and the shared configurations (saved queries, reports, folders), kept as
 * preferences in the directory, per database;</li>
 * <li>the cluster info, the transition users of each database and other server state.</li>
 * </ul>
 * Configuration types: 1 a user's, 2 the shared one, 3 the system one (pt.cfg); any other type
 * looks in the user's, then the shared, then the system configuration.
 */
public class SystemData extends ConfigFile implements StringProvider, DateFormatProvider {
	private static final Logger log = Logger.getLogger(SystemData.class);

	static final int USER_CFG = 1;
	static final int SHARED_CFG = 2;
	static final int SYSTEM_CFG = 3;

	/** The directory entry that holds the shared preferences. */
	static final String SHARED_PREFERENCES = "_SHARED_PREFERENCES";

	/** How long a user configuration stays locked for writing before another writer takes it. */
	private static final long USER_CFG_LOCK_TIMEOUT_MS = 30000L;

	private volatile ConfigFile ptDataStruct;
	private volatile String configurationDataLoadTime;
	private volatile ClusterInfo clusterInfo;

	/** Parsed user and shared configurations, by preference key. */
	private final Map<String, ConfigFile> userCfgs = new ConcurrentHashMap<String, ConfigFile>();
	/** The users whose configuration is locked for writing. */
	private final Map<String, Thread> userCfgLocks = new HashMap<String, Thread>();
	/** Transition users by database. */
	private final Map<String, List<String>> transitionUsers = new ConcurrentHashMap<String, List<String>>();

	/**
	 * Reads the configuration set that starts with the given pt.cfg, and the cluster info.
	 */
	public SystemData(File ptCfg) {
		super(ptCfg);
		ptDataStruct = this;
		configurationDataLoadTime = Long.toString(System.currentTimeMillis());
		initializeClusterInfo();
	}

	// ------------------------------------------------------------------------------------------
	// Resource strings

	private static StringProvider strings() {
		return StringBundle.getDefault();
	}

	public String getResourceString(String key) {
		return strings().getResourceString(key);
	}

	public String getResourceString(String key, Object param1) {
		return strings().getResourceString(key, param1);
	}

	public String getResourceString(String key, Object param1, Object param2) {
		return strings().getResourceString(key, param1, param2);
	}

	public String getResourceString(String key, Object... params) {
		return strings().getResourceString(key, params);
	}

	// ------------------------------------------------------------------------------------------
	// Settings under the names the callers use

	public String getAccentJavaFormat() {
		return GetAccentJavaFormat();
	}

	public long GetConfigFilesDelay() {
		return ConfigFilesDelay();
	}

	public long GetBusySessionDelay() {
		return BusySessionDelay();
	}

	public int GetMaxTransitionUsers() {
		return MaxTransitionUsers();
	}

	public int GetMaxTriggerThreads() {
		return MaxTriggerThreads();
	}

	public String GetDoorsServerId() {
		return DoorsServerId();
	}

	public String GetUserScopeAllValue() {
		return getUserAllValue();
	}

	public String GetUserScopeOtherValue() {
		return getUserOtherValue();
	}

	@SuppressWarnings("rawtypes")
	public List getCrSearchDisplayAttributes() {
		return getCrSearchDisplayAttribtues();
	}

	@SuppressWarnings("rawtypes")
	public List getTaskSearchDisplayAttributes() {
		return getTaskSearchDisplayAttribtues();
	}

	public boolean getCSJavaAppletEnabled() {
		return getCSJavaApplet();
	}

	@SuppressWarnings("rawtypes")
	public HashMap GetSearchNonIndexWebtypes() {
		return GetSearchNonIndexedWebtypes();
	}

	public boolean isCachingEnableForExternalListboxAttributes() {
		return Boolean.valueOf(getCacheExternalListboxValues()).booleanValue();
	}

	public boolean isDynamicRequiredAttributEnabled() {
		return isDynamicRequiredAttributeEnabled();
	}

	public String getExtendedTextFilterClass() {
		return getExtendedTextXlsFilterClass();
	}

	public String getHelpServerBaseURL() {
		return getHelpServerURL();
	}

	/**
	 * The attributes a task can be given, from the task process.
	 */
	public ConfigEntry GetTaskSourceAttributes() {
		return GetValueListBoxEntry(PTUtility.TASK_SOURCE_ATTRIBUTES);
	}

	/**
	 * The transitions that submit a CR, from the lifecycles.
	 */
	public ConfigEntry GetSubmitTemplates() {
		return GetValueListBoxEntry("START_HERE");
	}

	/**
	 * The transitions that copy a CR, from the lifecycles.
	 */
	public ConfigEntry GetCopyTemplates() {
		return GetValueListBoxEntry("COPY");
	}

	/**
	 * The names of the lifecycles.
	 */
	@SuppressWarnings("rawtypes")
	public Vector GetLifecycles() {
		ConfigEntry entry = GetPTDataStruct().GetListBoxEntry("LIFECYCLES");
		return entry == null ? new Vector() : entry.GetValues();
	}

	/**
	 * The states of a lifecycle, each as the vector [name, label, date attribute, meta state].
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Vector GetLifecycleStates(String lifecycle) {
		Vector states = new Vector();
		ConfigEntry entry = GetPTDataStruct().GetListBoxEntry("LIFECYCLE_STATES_" + lifecycle);
		if (entry != null) {
			for (Object value : entry.GetValues()) {
				Vector state = new Vector();
				Collections.addAll(state, ((String) value).split(":", -1));
				while (state.size() < 4) {
					state.add("");
				}
				states.add(state);
			}
		}
		return states;
	}

	/**
	 * The list boxes of the configuration in use, which a reload (after pt_listbox.cfg is saved)
	 * replaces.
	 */
	public ConfigEntry GetListBoxEntry(String key) {
		ConfigFile cfg = ptDataStruct;
		return cfg == null || cfg == this ? super.GetListBoxEntry(key) : cfg.GetListBoxEntry(key);
	}

	@SuppressWarnings("rawtypes")
	public Enumeration EnumListBox() {
		ConfigFile cfg = ptDataStruct;
		return cfg == null || cfg == this ? super.EnumListBox() : cfg.EnumListBox();
	}

	/**
	 * The roles pt.cfg gives administration rights: home page admin, folder root manager and
	 * folder security manager.
	 */
	public List<String> getAdminConfiguredPrivileges() {
		TreeSet<String> privileges = new TreeSet<String>();
		for (String role : new String[] { getHomePageAdminRole(), getFolderRootManagerRole(),
				getFolderSecurityManagerRole() }) {
			if (role != null && role.length() > 0) {
				privileges.add(role);
			}
		}
		return new ArrayList<String>(privileges);
	}

	/**
	 * The web roles pt.cfg maps to CM engine roles ([CCM_ROLE] entries).
	 */
	public List<String> getSynergyRelatedPrivileges() {
		TreeSet<String> privileges = new TreeSet<String>();
		Hashtable<String, Vector<String>> ccmRoles = GetCcmRoles();
		if (ccmRoles != null) {
			for (Vector<String> webRoles : ccmRoles.values()) {
				for (String role : webRoles) {
					if (role != null && role.length() > 0) {
						privileges.add(role);
					}
				}
			}
		}
		return new ArrayList<String>(privileges);
	}

	/**
	 * The file of the template for a TEMPLATE_FLAG and role ([CCM_TEMPLATE] entries), relative
	 * to the forms directory; "" for an unknown template.
	 */
	public String getTemplateFile(String templateFlag, String role) {
		ConfigEntry entry = GetPTDataStruct().GetTemplateEntry(templateFlag);
		if (entry == null) {
			log.info("Unknown template: " + templateFlag);
			return "";
		}
		String file = entry.GetFile(role);
		return file == null ? "" : file;
	}

	// ------------------------------------------------------------------------------------------
	// Databases

	/**
	 * The alias of a CM database, or the path itself when it has none.
	 */
	public String getDatabaseAlias(String database) {
		DatabaseConfigEntry entry = database == null ? null : getCcmDatabase(database);
		if (entry == null || entry.getAlias() == null || entry.getAlias().length() == 0) {
			return database;
		}
		return entry.getAlias();
	}

	/**
	 * A short name of the database for file names: the last part of its path.
	 */
	public String getDatabaseID(String database) {
		if (database == null) {
			return "";
		}
		String path = database.replace('\\', '/');
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The unique id pt.cfg gives the database, or "" when it has none.
	 */
	public String getDatabaseUID(String database) {
		DatabaseConfigEntry entry = database == null ? null : getCcmDatabase(database);
		return entry == null || entry.getUid() == null ? "" : entry.getUid();
	}

	/**
	 * The users who may take part in transitions of CRs of the database of the token's user,
	 * sorted; empty when they are not known yet.
	 */
	public List<String> getTransitionUsers(String token) {
		UserInfo user = activeUser(token, null);
		List<String> users = user == null ? null : transitionUsers.get(user.getDatabase());
		if (users == null) {
			return new ArrayList<String>();
		}
		List<String> sorted = new ArrayList<String>(users);
		Collections.sort(sorted);
		return sorted;
	}

	public void setTransitionUsers(String database, List<String> users) {
		transitionUsers.put(database, new ArrayList<String>(users));
	}

	public void ClearTransitionUsers() {
		transitionUsers.clear();
	}

	/**
	 * The CM release the engine installation states in ccm_home/etc/release (its first line),
	 * if that file is there.
	 */
	public void initializeCMRelease() {
		File release = new File(new File(PTUtility.getCcmHome(), "etc"), "release");
		if (!release.isFile()) {
			return;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(release), "UTF-8"));
			String line = reader.readLine();
			if (line != null && line.trim().length() > 0) {
				setCMRelease(line.trim());
			}
		} catch (IOException e) {
			log.warn("Could not read the CM release from " + release, e);
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Cluster info

	/**
	 * The GUID and central server name from system/cluster_info.dat, or null when the server
	 * has none.
	 */
	public ClusterInfo getClusterInfo() {
		return clusterInfo;
	}

	/**
	 * Reads system/cluster_info.dat again.
	 */
	public void initializeClusterInfo() {
		File file = new File(PTUtility.getSystemDir(), "cluster_info.dat");
		if (!file.exists()) {
			clusterInfo = null;
			return;
		}
		try {
			clusterInfo = ServerUtils.readClusterInfo();
		} catch (IOException e) {
			log.error("Could not read " + file, e);
			clusterInfo = null;
		}
	}

	// ------------------------------------------------------------------------------------------
	// The configuration in use and its reload

	/**
	 * The configuration in use; at first this object, after a reload the configuration read
	 * then.
	 */
	public ConfigFile GetPTDataStruct() {
		return ptDataStruct;
	}

	public void SetPTDataStruct(ConfigFile data) {
		ptDataStruct = data;
	}

	/**
	 * When the configuration was last loaded, in milliseconds since 1970; pages use it as a
	 * version.
	 */
	public String GetConfigurationDataLoadTime() {
		return configurationDataLoadTime;
	}

	public void SetConfigurationDataLoadTime() {
		configurationDataLoadTime = Long.toString(System.currentTimeMillis());
	}

	/**
	 * Reads pt.cfg and its sister files again into a new configuration.
	 */
	public ConfigFile getAllConfigurationFiles() {
		return new ConfigFile(new File(PTUtility.getWsconfigDir(), PTUtility.ConfigFile));
	}

	/**
	 * After a reload the parsed user and shared configurations are read again on their next
	 * use, and the load time moves on.
	 */
	public void loadConfigurationFiles() {
		ClearUserConfigData();
		SetConfigurationDataLoadTime();
	}

	/**
	 * Takes over the system-wide sections of a newly read configuration.
	 */
	@SuppressWarnings("rawtypes")
	public void ResetSystemSectionUserConfigData(Hashtable system, Map<String, AttributeEntry> attributes,
			Hashtable profile, Hashtable ldapMapping) {
		SetSystemSection(system);
		setCfgDefinedAttributes(attributes);
		SetProfileSection(profile);
		SetLdapMappingSection(ldapMapping);
		ClearUserConfigData();
	}

	/**
	 * Forgets the parsed user and shared configurations.
	 */
	public void ClearUserConfigData() {
		userCfgs.clear();
	}

	/**
	 * Adds configuration text (such as a report made for one run) to the configuration in use.
	 */
	public void mergeConfigEntry(String configText, String fileName) {
		if (configText != null && configText.length() > 0) {
			GetPTDataStruct().MergeConfiguration(configText, fileName);
		}
	}

	/**
	 * Removes a report made for one run from the configuration in use.
	 */
	public void removeRelReportEntry(String reportName) {
		GetPTDataStruct().DeleteRelReportEntry(reportName);
	}

	// ------------------------------------------------------------------------------------------
	// User and shared configurations

	private static UserInfo activeUser(String token, PTError error) {
		try {
			return new CcmApi().GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			if (error != null) {
				error.setGeneralError(e.getMessage());
			}
			return null;
		}
	}

	/**
	 * On a central server all configurations are kept under the central CR database.
	 */
	private String cfgDatabase(String database) {
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			String central = getCentralCrDatabase();
			if (central != null && central.length() > 0) {
				return central;
			}
		}
		return database;
	}

	/**
	 * The preference that holds the configuration of a user (or of the shared preferences) for
	 * a database.
	 */
	private String cfgKey(String user, String database) {
		return PTUtility.ui_USER_CFG + user + "_" + cfgDatabase(database);
	}

	/**
	 * Reads a stored configuration; an absent one is empty.
	 */
	private ConfigFile readCfg(String owner, String database, int type, String token, PTError error, boolean fresh) {
		String key = cfgKey(owner, database);
		ConfigFile cfg = fresh ? null : userCfgs.get(key);
		if (cfg == null) {
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			table.put(key, "");
			if (!UserPreferenceMgr.getUserLdapInfoLive(owner, token, table)) {
				error.setGeneralError(getResourceString("failedToLookUpCfgX", owner));
				return null;
			}
			cfg = new ConfigFile(type, String.valueOf(table.get(key)));
			if (!fresh) {
				userCfgs.put(key, cfg);
			}
		}
		return cfg;
	}

	private boolean writeCfg(String owner, String database, String token, PTError error, ConfigFile cfg) {
		String key = cfgKey(owner, database);
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put(key, cfg.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]"));
		if (UserPreferenceMgr.setUserLdapInfo(owner, table, error) == null) {
			return false;
		}
		userCfgs.put(key, cfg);
		return !error.isFatalError();
	}

	private void lockUserCfg(String user) {
		synchronized (userCfgLocks) {
			long end = System.currentTimeMillis() + USER_CFG_LOCK_TIMEOUT_MS;
			Thread holder;
			while ((holder = userCfgLocks.get(user)) != null && holder != Thread.currentThread()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					log.warn("The configuration of '" + user + "' stayed locked; taking it over.");
					break;
				}
				try {
					userCfgLocks.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			userCfgLocks.put(user, Thread.currentThread());
		}
	}

	private void unlockUserCfg(String user) {
		synchronized (userCfgLocks) {
			userCfgLocks.remove(user);
			userCfgLocks.notifyAll();
		}
	}

	/**
	 * The user's configuration for the database of the token's session.
	 *
	 * @param lock true to read it for a change that SetUserCfg will save; the configuration
	 *        stays locked for other writers until then
	 */
	public ConfigFile GetUserCfg(String user, String token, PTError error, boolean lock) {
		UserInfo info = activeUser(token, error);
		if (info == null) {
			return null;
		}
		if (lock) {
			lockUserCfg(user);
		}
		ConfigFile cfg = readCfg(user, info.getDatabase(), USER_CFG, token, error, lock);
		if (cfg == null && lock) {
			unlockUserCfg(user);
		}
		return cfg;
	}

	/**
	 * Saves the user's configuration and releases its lock.
	 */
	public boolean SetUserCfg(String user, String token, PTError error, ConfigFile cfg) {
		try {
			UserInfo info = activeUser(token, error);
			return info != null && writeCfg(user, info.getDatabase(), token, error, cfg);
		} finally {
			unlockUserCfg(user);
		}
	}

	/**
	 * Forgets the parsed configuration of a user who left, and releases its lock.
	 */
	public void releaseUserCfg(UserInfo info) {
		userCfgs.remove(cfgKey(info.getUser(), info.getDatabase()));
		unlockUserCfg(info.getUser());
	}

	/**
	 * The shared configuration of a database.
	 *
	 * @param throwOnError true to throw ChangeRuntimeException when it cannot be read
	 */
	public ConfigFile getSharedCfgForRead(String database, PTError error, boolean throwOnError) {
		ConfigFile cfg = readCfg(SHARED_PREFERENCES, database, SHARED_CFG, null, error, false);
		if (cfg == null && throwOnError) {
			throw new ChangeRuntimeException(error.getMessage());
		}
		return cfg;
	}

	/**
	 * A copy of the shared configuration of a database, to be changed and saved by
	 * SetSharedCfg; the caller holds the shared write lock.
	 */
	public ConfigFile getSharedCfgForWrite(String database, PTError error) {
		return readCfg(SHARED_PREFERENCES, database, SHARED_CFG, null, error, true);
	}

	/**
	 * Saves the shared configuration of the database of the token's session.
	 */
	public boolean SetSharedCfg(PTError error, ConfigFile cfg, String token) {
		UserInfo info = activeUser(token, error);
		return info != null && writeCfg(SHARED_PREFERENCES, info.getDatabase(), token, error, cfg);
	}

	public boolean acquireSharedWriteLock() {
		return TDSService.acquireSharedPreferenceWriteLock();
	}

	public void releaseSharedWriteLock() {
		TDSService.releaseSharedPreferenceWriteLock();
	}

	/**
	 * A configuration of the token's user by type (1 user, 2 shared, 3 system).
	 *
	 * @param throwOnError true to throw ChangeRuntimeException when it cannot be read
	 * @param lock for the user configuration: true to read it for a change that SetCfg saves
	 */
	public ConfigFile GetCfg(String token, String database, int type, PTError error, boolean throwOnError,
			boolean lock) {
		ConfigFile cfg;
		switch (type) {
		case SHARED_CFG:
			cfg = readCfg(SHARED_PREFERENCES, database, SHARED_CFG, token, error, lock);
			break;
		case SYSTEM_CFG:
			cfg = GetPTDataStruct();
			break;
		default:
			UserInfo info = activeUser(token, error);
			cfg = null;
			if (info != null) {
				if (lock) {
					lockUserCfg(info.getUser());
				}
				cfg = readCfg(info.getUser(), database, USER_CFG, token, error, lock);
				if (cfg == null && lock) {
					unlockUserCfg(info.getUser());
				}
			}
		}
		if (cfg == null && throwOnError) {
			throw new ChangeRuntimeException(getResourceString("failedToLookUpCfgX", error.getMessage()));
		}
		return cfg;
	}

	public ConfigFile GetCfg(String token, String database, int type, PTError error, boolean throwOnError) {
		return GetCfg(token, database, type, error, throwOnError, false);
	}

	/**
	 * The user configuration of the token's user.
	 */
	public ConfigFile GetCfg(String token, String database, PTError error, boolean throwOnError, boolean lock) {
		return GetCfg(token, database, USER_CFG, error, throwOnError, lock);
	}

	public ConfigFile GetCfg(String token, String database, PTError error, boolean throwOnError) {
		return GetCfg(token, database, USER_CFG, error, throwOnError, false);
	}

	/**
	 * Saves a configuration read by GetCfg, by its type, and releases the user configuration's
	 * lock unless keepLock is set. The system configuration is not saved here.
	 */
	public boolean SetCfg(String token, PTError error, ConfigFile cfg, boolean keepLock) {
		if (cfg.getConfigFileType() == SHARED_CFG) {
			return SetSharedCfg(error, cfg, token);
		}
		if (cfg.getConfigFileType() != USER_CFG) {
			error.setGeneralError(getResourceString("failedToSetCfgX", Integer.valueOf(cfg.getConfigFileType())));
			return false;
		}
		UserInfo info = activeUser(token, error);
		if (info == null) {
			return false;
		}
		try {
			return writeCfg(info.getUser(), info.getDatabase(), token, error, cfg);
		} finally {
			if (!keepLock) {
				unlockUserCfg(info.getUser());
			}
		}
	}

	public boolean SetCfg(String token, PTError error, ConfigFile cfg) {
		return SetCfg(token, error, cfg, false);
	}

	// ------------------------------------------------------------------------------------------
	// Entries looked up by configuration type

	/**
	 * The configurations to search for a type: the one of the type, or for any other type the
	 * user's, the shared and the system one.
	 */
	private List<ConfigFile> cfgsFor(String token, int type, PTError error) {
		List<ConfigFile> cfgs = new ArrayList<ConfigFile>(3);
		if (type == SYSTEM_CFG) {
			cfgs.add(GetPTDataStruct());
			return cfgs;
		}
		UserInfo info = activeUser(token, type == USER_CFG || type == SHARED_CFG ? error : null);
		if (info != null) {
			if (type != SHARED_CFG) {
				ConfigFile user = readCfg(info.getUser(), info.getDatabase(), USER_CFG, token, error, false);
				if (user != null) {
					cfgs.add(user);
				}
			}
			if (type != USER_CFG) {
				ConfigFile shared = readCfg(SHARED_PREFERENCES, info.getDatabase(), SHARED_CFG, token, error, false);
				if (shared != null) {
					cfgs.add(shared);
				}
			}
		}
		if (type != USER_CFG && type != SHARED_CFG) {
			cfgs.add(GetPTDataStruct());
		}
		return cfgs;
	}

	private interface Lookup {
		ConfigEntry find(ConfigFile cfg);
	}

	private ConfigEntry lookUp(String token, int type, PTError error, Lookup lookup) {
		for (ConfigFile cfg : cfgsFor(token, type, error)) {
			ConfigEntry entry = lookup.find(cfg);
			if (entry != null) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The configuration that holds the report, with its query and subreports.
	 */
	public ConfigFile GetReportCfg(final String name, String token, int type, PTError error) {
		for (ConfigFile cfg : cfgsFor(token, type, error)) {
			if (cfg.GetRelReportEntry(name) != null) {
				return cfg;
			}
		}
		error.setGeneralError(getResourceString("java0254", name));
		return null;
	}

	public ConfigEntry GetRelReportItem(final String name, String token, int type, PTError error) {
		return lookUp(token, type, error, new Lookup() {
			public ConfigEntry find(ConfigFile cfg) {
				return cfg.GetRelReportEntry(name);
			}
		});
	}

	public ConfigEntry GetRelReportItem(String name, String token, PTError error) {
		return GetRelReportItem(name, token, 0, error);
	}

	public ConfigEntry GetQueryItem(final String name, String token, int type, PTError error) {
		return lookUp(token, type, error, new Lookup() {
			public ConfigEntry find(ConfigFile cfg) {
				return cfg.GetQueryEntry(name);
			}
		});
	}

	public ConfigEntry GetQueryItem(String name, String token, PTError error) {
		return GetQueryItem(name, token, 0, error);
	}

	public ConfigEntry GetTemplateItem(final String name, String token, int type, PTError error) {
		return lookUp(token, type, error, new Lookup() {
			public ConfigEntry find(ConfigFile cfg) {
				return cfg.GetTemplateEntry(name);
			}
		});
	}

	public ConfigEntry GetTemplateItem(String name, String token, PTError error) {
		return GetTemplateItem(name, token, 0, error);
	}

	public ConfigEntry GetProblemItem(final String name, String token, int type, PTError error) {
		return lookUp(token, type, error, new Lookup() {
			public ConfigEntry find(ConfigFile cfg) {
				return cfg.GetProblemEntry(name);
			}
		});
	}

	public ConfigEntry GetProblemItem(String name, String token, PTError error) {
		return GetProblemItem(name, token, 0, error);
	}

	public ConfigEntry GetTaskItem(final String name, String token, int type, PTError error) {
		return lookUp(token, type, error, new Lookup() {
			public ConfigEntry find(ConfigFile cfg) {
				return cfg.GetTaskEntry(name);
			}
		});
	}

	public ConfigEntry GetTaskItem(String name, String token, PTError error) {
		return GetTaskItem(name, token, 0, error);
	}

	public ConfigEntry GetObjectItem(final String name, String token, int type, PTError error) {
		return lookUp(token, type, error, new Lookup() {
			public ConfigEntry find(ConfigFile cfg) {
				return cfg.GetObjectEntry(name);
			}
		});
	}

	public ConfigEntry GetObjectItem(String name, String token, PTError error) {
		return GetObjectItem(name, token, 0, error);
	}

	/**
	 * A subreport of the given relation type (17 CR, 18 task, 19 object).
	 */
	public ConfigEntry GetSubreportItem(final String name, final int relationType, String token, PTError error) {
		return lookUp(token, 0, error, new Lookup() {
			public ConfigEntry find(ConfigFile cfg) {
				return cfg.GetSubreportEntry(name, relationType);
			}
		});
	}

	public ConfigEntry GetListBoxItem(final String name, String token, int type, PTError error) {
		return lookUp(token, type, error, new Lookup() {
			public ConfigEntry find(ConfigFile cfg) {
				return cfg.GetListBoxEntry(name);
			}
		});
	}

	public ConfigEntry GetValueListBoxItem(final String name, String token, int type, PTError error) {
		return lookUp(token, type, error, new Lookup() {
			public ConfigEntry find(ConfigFile cfg) {
				return cfg.GetValueListBoxEntry(name);
			}
		});
	}

	public ConfigEntry GetValueListBoxItem(String name, String token, PTError error) {
		return GetValueListBoxItem(name, token, 0, error);
	}

	public ConfigEntry GetDataListBoxItem(final String name, String token, int type, PTError error) {
		return lookUp(token, type, error, new Lookup() {
			public ConfigEntry find(ConfigFile cfg) {
				return cfg.GetDataListBoxEntry(name);
			}
		});
	}

	public ConfigEntry GetListItem(final String name, String token, int type, PTError error) {
		return lookUp(token, type, error, new Lookup() {
			public ConfigEntry find(ConfigFile cfg) {
				return cfg.GetListEntry(name);
			}
		});
	}
}
