package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Configuration file handler for the integration.
 */
public class ConfigFile {
	static final Logger log = Logger.getLogger(ConfigFile.class);
	/**
	 * 60 * 1000, so a value in minutes times this gives milliseconds, for example 5 minutes gives
	 * 300000.
	 */
	private static final int MS_PER_MINUTE = 60000;

	// Configuration file section names and keys
	private static final String cfg_b_home_page_admin_role = "[HOME_PAGE_ADMIN_ROLE]";
	/**
	 * Closing marker for the section opened by the constant above; the two must change together or
	 * the section is never found to end.
	 */
	private static final String cfg_e_home_page_admin_role = "[/HOME_PAGE_ADMIN_ROLE]";
	/**
	 * These keys are public so other classes look up the same names; renaming one changes which
	 * configuration key is read.
	 */
	public static final String cfg_cr_search_display_attributes = "CR_SEARCH_DISPLAY_ATTRIBUTES";
	public static final String cfg_task_search_display_attributes = "TASK_SEARCH_DISPLAY_ATTRIBUTES";
	public static final String cfg_general_cr_trigger = "GENERAL_CR_TRIGGER";
	private static final String CFG_BROWSE_VIEW_DISPLAY_STATUS_ATTRS = "BROWSE_VIEW_DISPLAY_STATUS_ATTRS";
	private static final String CFG_SEARCH_MAX_RESULTS = "SEARCH_MAX_RESULTS";
	private static final String CFG_BROWSE_RELATION_FILTER = "BROWSE_RELATION_FILTER";
	private static final String CFG_RELATION_NAME = "RELATION_NAME";

	private static final String CFG_CR_ACL_CLASSNAME = "CR_ACL_CLASSNAME";
	private static final String CFG_TASK_ACL_CLASSNAME = "TASK_ACL_CLASSNAME";
    private static final String CFG_OBJECT_ACL_CLASSNAME = "OBJECT_ACL_CLASSNAME";

	private static final String CFG_ATTACHMENT_DOWNLOAD_USE_CACHE_PATH = "ATTACHMENT_DOWNLOAD_USE_CACHE_PATH";
	private static final String CFG_ATTACHMENT_UPLOAD_USE_CACHE_PATH = "ATTACHMENT_UPLOAD_USE_CACHE_PATH";

	private static final String CFG_ENABLE_BULK_RELATE = "ENABLE_BULK_RELATE";
	private static final String CFG_BULK_RELATE_RELATION_LIST = "BULK_RELATE_RELATION_LIST";

    // Mirrored attributes
    private static final String CFG_MIRRORED_ATTRIBUTE = "MIRRORED_ATTRIBUTE";
    /**
     * Evaluates to 30000 at compile time.
     */
    private static final int id_MIRRORED_ATTRIBUTE = 300 * 100;

    // Search local index directory.
    private static final String CFG_SEARCH_INDEX_DIRECTORY = "SEARCH_INDEX_DIRECTORY";

    private static final String CFG_FOLDER_ROOT_MANAGER_ROLE = "FOLDER_ROOT_MANAGER_ROLE";
    private static final String CFG_FOLDER_SECURITY_MANAGER_ROLE = "FOLDER_SECURITY_MANAGER_ROLE";
    private static final String CFG_ENABLE_FOLDER_SECURITY = "ENABLE_FOLDER_SECURITY";
    
	private static final String CFG_DISABLE_LDAP_USERS_AND_GROUPS_COUNT_QUERIES = "DISABLE_LDAP_USERS_AND_GROUPS_COUNT_QUERIES";
	
	private static final String CFG_CACHE_ATTRIBUTE_CONTROLS = "CACHE_ATTRIBUTE_CONTROLS";

	private static final String CFG_RQM_URL = "RQM_URL";
	private static final String CFG_PROXY_URL = "PROXY_URL";

	private static final String CFG_ENABLE_PROJECT_SECURITY = "ENABLE_PROJECT_SECURITY";

	private static final String CFG_CACHE_EXTERNAL_LISTBOX_VALUES = "CACHE_EXTERNAL_LISTBOX_VALUES";
	
	private static final String CFG_ENABLE_DYNAMIC_REQUIRED_ATTRIBUTE = "ENABLE_DYNAMIC_REQUIRED_ATTRIBUTE";
	
	private static final String CFG_RELOAD_FORMS_ON_CONFIGURATION_LOAD = "RELOAD_FORMS_ON_CONFIGURATION_LOAD";
	private static final String CFG_EXTENDED_TEXT_XLS_FILTER_CLASS = "EXTENDED_TEXT_XLS_FILTER_CLASS";

	private static final String CFG_ENABLE_DATE_LAST_RUN_UPDATING = "ENABLE_DATE_LAST_RUN_UPDATING";
	private static final String CFG_ENABLE_USER_SAVED_REPORTS = "ENABLE_USER_SAVED_REPORTS";
	
	private static final String CFG_LDAP_GROUP_FILTER = "LDAP_GROUP_FILTER";
	private static final String CFG_LOWERCASE_LDAP_USERNAMES = "LOWERCASE_LDAP_USERNAMES";
	
	private static final String CFG_LDAP_GROUP_NAMES = "LDAP_GROUP_NAMES";
	
	private static final String CFG_STORE_SHARED_PREFERENCES_LOCALLY = "STORE_SHARED_PREFERENCES_LOCALLY";

	private static final String CFG_PERL_VERSION = "PERL_VERSION";
	
	private static final String CFG_REMOVE_XML_CONTROL_CHARACTERS = "REMOVE_XML_CONTROL_CHARACTERS";
	
	private static final String CFG_SEPARATE_LICENSE_PROCESS = "SEPARATE_LICENSE_PROCESS";
	
	private static final String CFG_SESSION_SHARING_ENABLED = "SESSION_SHARING_ENABLED";

	private static final String CFG_CHANGE_ATTACHMENT_NAME = "CHANGE_ATTACHMENT_NAME";
	
	private static final String CFG_LDAP_ENABLED = "LDAP_ENABLED";
	
	/**
	 * Fixed once by the constructor and never changed afterwards.
	 */
	private final int configFileType;

	/**
	 * Fields are volatile so a thread that swaps in a whole new table makes it visible to readers
	 * at once; the Hashtable contents themselves are synchronized per call.
	 */
	private volatile Map<String, AttributeEntry> cfgDefinedAttributes;
	private volatile Hashtable cfgDataUserProfile;
	private volatile Hashtable cfgDataLdapMapping;

	private volatile Hashtable cfgDataListBox, cfgDataValueListBox,  cfgDataDataListBox;
	private volatile Hashtable cfgDataList;

	private volatile Hashtable cfgDataTemplate, cfgDataQuery, cfgDataRelReport;
	private volatile Hashtable cfgSystem;

	private volatile Hashtable cfgDataProblem, cfgDataTask, cfgDataObject;

	private volatile Hashtable roleTable;

	// ------------------Mirrored Attributes --------------
	private volatile Hashtable<String, MirroredAttribute> mirroredAttributes;
	/**
	 * Starts false; being volatile, a change made by one thread is seen by the others.
	 */
	private volatile boolean isLoadingConfig = false;

	private volatile String packageTemplate = null; 

	/**
	 * Tables start empty rather than null, so a lookup before any load finds nothing instead of
	 * throwing.
	 */
	public ConfigFile() {
		configFileType = 3;
		cfgDataListBox = new Hashtable();
		cfgDataValueListBox = new Hashtable();
		cfgDataDataListBox = new Hashtable();
		cfgDataList = new Hashtable();
		cfgDataTemplate = new Hashtable();
		cfgDataQuery = new Hashtable();
		cfgDataRelReport = new Hashtable();
		cfgDataProblem = new Hashtable();
		cfgDataTask = new Hashtable();
		cfgDataObject = new Hashtable();
		cfgDefinedAttributes = new Hashtable<String, AttributeEntry>();
		cfgDataUserProfile = new Hashtable();
		cfgDataLdapMapping = new Hashtable();
		// Unlike the other tables this is not started empty; the system data must already be
		// available when a ConfigFile is built.
		cfgSystem = PTUtility.getSystemData().CopySystemSection();
		mirroredAttributes = new Hashtable();
	}

}
