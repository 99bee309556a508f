package com.torlavex.cs.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import org.apache.log4j.Logger;

// Shared string constants used for template tags, configuration keys, UI identifiers and
// report, query and package settings, plus the logger and date format.
public class PTUtility {
	/** logger */
    static final Logger log = Logger.getLogger(PTUtility.class);
    /**
     * SimpleDateFormat keeps mutable state, and this one instance is shared through a static
     * field, so callers on several threads must serialize their format calls. The pattern yields
     * 19 characters: a four-digit year, then two-digit month and day, then a 24-hour time, all
     * zero-padded.
     */
    private static final DateFormat LOG_DATE_FORMAT = new SimpleDateFormat(
    		"yyyy/MM/dd HH:mm:ss");
    
    
    /**
     * Every constant here is a static final String set from a constant expression, so javac copies
     * its value into each class that uses it. Changing a value therefore means recompiling those
     * classes too, or they keep the old text.
     */
    static public final String JS_DIR = "js531";
    
    static public final String ATTR_CONTROLS = "attr_controls";
    /**
     * The leading underscore is part of the key, so "SHARED_PREFERENCES" without it is a different
     * key.
     */
    static public final String SHARED_PREFERENCES = "_SHARED_PREFERENCES";
	static public final String SYSTEM_PREFERENCES = "_SYSTEM_PREFERENCES";    
    
    // TAGS USED IN TEMPLATES
    static public final String ts_B_LOCALE = "[LOCALE]";
    /**
     * Each ts_B_ tag pairs with the ts_E_ tag formed by putting "/" after "[". The value sits
     * between the two, as in [LOCALE]en[/LOCALE]. Matching uses the bracketed text, not the
     * constant's name.
     */
    static public final String ts_E_LOCALE = "[/LOCALE]";
    static public final String ts_B_ROOT_USER = "[ROOT_USER]";
    static public final String ts_E_ROOT_USER = "[/ROOT_USER]";
    static public final String ts_B_ROOT_PASSWORD = "[ROOT_PASSWORD]";
    static public final String ts_E_ROOT_PASSWORD = "[/ROOT_PASSWORD]";
    static public final String ts_B_ROLE = "[ROLE]";
    static public final String ts_E_ROLE = "[/ROLE]";
    static public final String ts_B_TRANS_SERVER_CONFIG = "[TRANS_SERVER_CONFIG]";
    static public final String ts_E_TRANS_SERVER_CONFIG = "[/TRANS_SERVER_CONFIG]";
    static public final String ts_B_START_OFFLOAD = "[START_OFFLOAD]";
    static public final String ts_E_START_OFFLOAD = "[/START_OFFLOAD]";
    static public final String ts_B_START_OFFLOAD_WAIT = "[START_OFFLOAD_WAIT]";
    static public final String ts_E_START_OFFLOAD_WAIT = "[/START_OFFLOAD_WAIT]";
    static public final String ts_B_SESSION_MANAGER_TIMER = "[SESSION_MANAGER_TIMER]";
    static public final String ts_E_SESSION_MANAGER_TIMER = "[/SESSION_MANAGER_TIMER]";
    static public final String ts_B_DEFAULT_DATABASE = "[DEFAULT_DATABASE]";
    static public final String ts_E_DEFAULT_DATABASE = "[/DEFAULT_DATABASE]";
    static public final String ts_B_CENTRAL_CR_DATABASE = "[CENTRAL_CR_DATABASE]";
    static public final String ts_E_CENTRAL_CR_DATABASE = "[/CENTRAL_CR_DATABASE]";
    static public final String ts_B_CCM_OPTIONAL_START_ARGS = "[CCM_OPTIONAL_START_ARGS]";
    static public final String ts_E_CCM_OPTIONAL_START_ARGS = "[/CCM_OPTIONAL_START_ARGS]";
    static public final String ts_B_CCM_DATABASE = "[CCM_DATABASE]";
    static public final String ts_E_CCM_DATABASE = "[/CCM_DATABASE]";
    static public final String ts_B_CCM_DATABASE_UID = "[CCM_DATABSE_UID]";
    static public final String ts_E_CCM_DATABASE_UID = "[/CCM_DATABSE_UID]";
    static public final String ts_B_CCM_HOST = "[CCM_HOST]";
    static public final String ts_E_CCM_HOST = "[/CCM_HOST]";
    static public final String ts_B_HOST_TYPE = "[HOST_TYPE]";
    static public final String ts_E_HOST_TYPE = "[/HOST_TYPE]";
    static public final String ts_B_MIN_SESSIONS = "[MIN_SESSIONS]";
    static public final String ts_E_MIN_SESSIONS = "[/MIN_SESSIONS]";
    static public final String ts_B_MAX_SESSIONS = "[MAX_SESSIONS]";
    static public final String ts_E_MAX_SESSIONS = "[/MAX_SESSIONS]";
    /**
     * The tag text is SESSION_RATIO, not the constant's name, so template files must use
     * [SESSION_RATIO].
     */
    static public final String ts_B_SESSION_SHARE_LOAD = "[SESSION_RATIO]";
    static public final String ts_E_SESSION_SHARE_LOAD = "[/SESSION_RATIO]";
    static public final String ts_B_ACTIVE_USER_TIMEOUT = "[ACTIVE_USER_TIMEOUT]";
    static public final String ts_E_ACTIVE_USER_TIMEOUT = "[/ACTIVE_USER_TIMEOUT]";
    static public final String ts_B_MAX_SESSION_AGE = "[MAX_SESSION_AGE]";
    static public final String ts_E_MAX_SESSION_AGE = "[/MAX_SESSION_AGE]";
    static public final String ts_B_REQUEST_RETRY_COUNT = "[REQUEST_RETRY_COUNT]";
    static public final String ts_E_REQUEST_RETRY_COUNT = "[/REQUEST_RETRY_COUNT]";
    static public final String ts_B_PRIORITY = "[PRIORITY]";
    static public final String ts_E_PRIORITY = "[/PRIORITY]";
    static public final String ts_B_THRESHOLD = "[THRESHOLD]";
    static public final String ts_E_THRESHOLD = "[/THRESHOLD]";
    static public final String ts_B_ENABLED = "[ENABLED]";
    static public final String ts_E_ENABLED = "[/ENABLED]";
    
    /**
     * These state names are capitalised, and String.equals is case-sensitive, so "open" would not
     * match OPEN_STATE.
     */
    static public final String OPEN_STATE = "Open";
    static public final String CLOSED_STATE = "Closed";
    static public final String IGNORE_STATE = "Ignore";

    /**
     * The tag text names a percentage, MAX_ADMIN_SESSIONS_PERCENT, not a ratio as the constant's
     * name does. Config files must use the bracketed text as written.
     */
    static public final String cfg_B_ADMIN_SESSION_RATIO =                      "[MAX_ADMIN_SESSIONS_PERCENT]";
    static public final String cfg_E_ADMIN_SESSION_RATIO =                      "[/MAX_ADMIN_SESSIONS_PERCENT]";
    static public final String cfg_B_USER_SESSION_COUNT =                       "[MAX_USER_SESSIONS_COUNT]";
    static public final String cfg_E_USER_SESSION_COUNT =                       "[/MAX_USER_SESSIONS_COUNT]";
    static public final String cfg_B_RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF =       "[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]";
    static public final String cfg_E_RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF =       "[/RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]";

    /**
     * Each ACL block is bounded by its own begin/end pair. The CR, TASK and OBJECT tags differ
     * only in their first word.
     */
    static public final String cfg_B_CR_ACL = "[CR_ACL]";
    static public final String cfg_E_CR_ACL = "[/CR_ACL]";

    static public final String cfg_B_TASK_ACL = "[TASK_ACL]";
    static public final String cfg_E_TASK_ACL = "[/TASK_ACL]";
    
    static public final String cfg_B_OBJECT_ACL = "[OBJECT_ACL]";
    static public final String cfg_E_OBJECT_ACL = "[/OBJECT_ACL]";
    
    // PARAMETER VALUES
    static public final String VALID_TRANSITIONS = "VALID_TRANSITIONS";
    static public final String VALID_CREATES = "VALID_CREATES";
	static public final String VALID_CREATES_USER = "VALID_CREATES_USER";
 
    static public final String CURRENT_LIFECYCLE = "CURRENT_LIFECYCLE";
    static public final String IS_ADMIN = "IS_ADMIN";

    static public final String TRIGGER_ATTRS = "TRIGGER_ATTRIBUTES";
    
    static public final String LIFECYCLES = "LIFECYCLES";
    static public final String LIFECYCLE_STATES = "LIFECYCLE_STATES";
    static public final String LIFECYCLE_TRANSITIONS = "LIFECYCLE_TRANSITIONS";
	static public final String SOURCE_ATTRIBUTES = "SOURCE_ATTRIBUTES";
    static public final String PROBLEMTASKOBJECTATTRS = "PROBLEMTASKOBJECTATTRS";
    static public final String TASK_SOURCE_ATTRIBUTES = "TASK_SOURCE_ATTRIBUTES";
	static public final String QUERY_TASK_ATTRS = "QUERIABLE_TASK_ATTRIBUTES";
	static public final String QUERY_ATTRS = "QUERIABLE_ATTRIBUTES";
    static public final String REPORTABLE_ATTRS = "REPORTABLE_ATTRIBUTES";
    static public final String REPORTABLE_TASK_ATTRS = "REPORTABLE_TASK_ATTRIBUTES";
    static public final String SEARCHABLE_ATTRS = "SEARCHABLE_ATTRIBUTES";
    
    static public final String ROLES = "ROLES";
	static public final String SOURCE_ATTRIBUTE_WEBTYPES = "SOURCE_ATTRIBUTE_WEBTYPES";
    static public final String TASK_SOURCE_ATTRIBUTE_WEBTYPES = "TASK_SOURCE_ATTRIBUTE_WEBTYPES";

    static public final String CR_PROCESS_REQ_FIELD = "CR_PROCESS_REQ_FIELD";
    static public final String LIFE_CYCLE_REQ_FIELD = "LIFE_CYCLE_REQ_FIELD";    
    static public final String REQ_FIELD = "REQ_FIELD";
	
    static public final String CRPROCESS = "CRPROCESS";
    static public final String CUSTOMIZATION = "CUSTOMIZATION";
    static public final String PATCH = "PATCH";
    static public final String CSREPORT = "CSREPORT";
    static public final String LANGUAGE = "LANGUAGE";
    static public final String PCK_FORMAT = "IBM Rational Change";
    static public final String PCK_VERSION = "5.3.1";
	/**
	 * Evaluates to "CUSTOMIZATION|PATCH|CRPROCESS|CSREPORT|LANGUAGE": five names in the order
	 * listed, with "|" between them and none at either end. A new package type needs its constant
	 * added here as well.
	 */
	static public final String PCK_TYPES = CUSTOMIZATION + "|"+PATCH+"|"+CRPROCESS+"|"+CSREPORT+"|"+LANGUAGE;
    static public final String PACKAGE_TYPES = "PACKAGE_TYPES";
    
    // CCM SPECIFIC CONTEXT DATA ITEMS
    static public final String CCM_TRANSITION_LINK = "CCM_TRANSITION_LINK";
    static public final String CCM_BULK_TRANSITION = "CCM_BULK_TRANSITION";
    static public final String CCM_CR_PROCESS_INFO = "CCM_CR_PROCESS_INFO";
    static public final String CCM_LOG_FORMAT = "CCM_LOG_FORMAT";

    static public final String ui_EXTERNAL_CONTEXT_DATA = "EXTERNAL_CONTEXT_DATA";
    static public final String ui_XML_CONTENT = "XML_CONTENT";
    static public final String ui_CUSTOM_WSLET = "CUSTOM_WSLET";
    static public final String ui_QUERY_DBS = "QUERY_DBS";
	static public final String ui_CR_PROCESS_XML = "CR_PROCESS_XML";
	static public final String ui_CR_MERGE_XML1 = "CR_MERGE_XML1";
	static public final String ui_CR_MERGE_XML2 = "CR_MERGE_XML2";
	static public final String ui_CS_REPORT_XML = "CS_REPORT_XML";
	static public final String ui_CS_REPORT_ALLOWOVERWRITE = "CS_REPORT_ALLOWOVERWRITE";
	static public final String ui_CR_PROCESS_PKG = "CR_PROCESS_PKG";
	static public final String ui_CR_MERGE_PKG = "CR_MERGE_PKG";
    
    static public final String ui_DESCRIPTION = "DESCRIPTION";
    static public final String ui_QUERY_STRING = "QUERY_STRING";
    static public final String ORIGINAL_QUERY_STRING = "ORIGINAL_QUERY_STRING";
    static public final String ui_REPORT_TITLE = "REPORT_TITLE";
	static public final String ui_CHOSEN_REPORT = "CHOSEN_REPORT";
	static public final String ui_INCREMENTAL = "INCREMENTAL";
	static public final String ui_CHOSEN_QUERY = "CHOSEN_QUERY";
	static public final String ui_VALUES = "VALUES";
	static public final String ui_USER_SAVED_REPORTS = "USER_SAVED_REPORTS";
	/**
	 * The trailing underscore is part of each of these four values.
	 */
	static public final String ui_ATTRIBUTES_TAG = "ATTRIBUTES_";
	static public final String ui_SORT_ORDER_TAG = "SORT_ORDER_";
	static public final String ui_CUSTOM_WSLET_TAG = "CUSTOM_WSLET_";
	static public final String ui_XML_CONTENT_TAG = "XML_CONTENT_";
	static public final String ui_RTF = "RTF";
	static public final String ui_CSV = "CSV";	
	static public final String ui_XML = "XML";		
	static public final String ui_SORT_ORDER = "SORT_ORDER";
	static public final String ui_SHARED = "SHARED";
	static public final String ui_APPLY_TO_ALL = "APPLY_TO_ALL";
	static public final String ui_FOLDER = "FOLDER";
	
	static public final String REPORT_CONFIG_TYPE = "REPORT_CONFIG_TYPE";
	static public final String ORIG_REPORT_CONFIG_TYPE = "ORIG_REPORT_CONFIG_TYPE";
	static public final String QUERY_CONFIG_TYPE = "QUERY_CONFIG_TYPE";

	static public final String ADHOC_REL_REPORT = "ADHOC_REL_REPORT";
	static public final String ADHOC_REL_REPORT_NAME= "ADHOC_REL_REPORT_NAME";
	
    
    /**
     * This is a boxed Character made with new, so == against another Character compares identity,
     * not value. Compare with equals or charValue() instead.
     */
    static public final Character Comment_ID = new Character('#');
    static public final String ConfigFileEx = ".cfg";
    /**
     * The file names below all end in ConfigFileEx, ".cfg".
     */
    static public final String ConfigFile = "pt.cfg";
    static public final String BuildNumFile = "buildnum";
    static public final String releaseFileName = "release";
    static public final String PT_LISTBOX_CFG = "pt_listbox.cfg";
    static public final String PT_ADMIN_CFG = "admin_framework.cfg";
    static public final String PT_USER_CFG = "user_framework.cfg";
    static public final String PT_TASK_CFG = "task_framework.cfg";
    static public final String LOCALE_CFG = "locale.cfg";
    static public final String HtmlExt = ".html";
    
    // SUPPLEMENTAL UI ITEMS
    static public final String Context_Data_ID = "CONTEXT_DATA";
    static public final String Buffer_File_ID = "BUFFER_FILE";
    static public final String Gentext_Data_ID = "GENTEXT_DATA";
    static public final String Supplemental_Data_ID = "SUPPLEMENTAL_DATA";
    static public final String PROMPTING_QUERY_DEF = "PROMPTING_QUERY_DEF";
    static public final String PLACEHOLDER = "PLACEHOLDER";
    static public final String PROMPTING_QUERY = "PROMPTING_QUERY";
    static public final String RESOURCE_STRING = "RESOURCE_STRING";
    static public final String DEFAULT = "DEFAULT";
    
    // SUPPLEMENTAL CONTEXT DATA ITEMS
    static public final String Supplemental_Data_Prefix = "SUPP_";
    /**
     * This key begins with Supplemental_Data_Prefix, so any check for that prefix also matches it.
     */
    static public final String SUPP_DISPLAY_MODE = "SUPP_DISPLAY_MODE";
    
    // CONTEXT DATA ITEMS
    static public final String pt_Data_ID = "PT_DATA";
    static public final String pt_Error_ID = "PT_ERROR";

    static public final String QUERY_DATA = "QUERY_DATA";

    // MODE
    static public final String NoFrame = "NoFrame";
    static public final String ChangeRequestProcessImage = "ChangeRequestProcessImage";

    /**
     * These mode values are lower case, and read-only contains a hyphen, unlike the upper-case
     * keys elsewhere in this class.
     */
    static public final String MODE_READ_ONLY = "read-only";
    static public final String MODE_PRINT = "print";

	static public final String RDS_SYNERGY_USERS_XML = "rds_synergy_users.xml";
	/**
	 * This LDAP distinguished name is written leaf first. Changing any component moves the whole
	 * subtree that searches start from.
	 */
	static public final String PROJECT_SECURITY_DATA_SEARCH_BASE = "ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
	
    static public final String pt_BStatus = "BlockStatus";
    static public final String pt_BReportStatus = "BlockReportStatus";
    static public final String pt_BReportStatusInline = "BlockReportStatusInline";
    static public final String pt_KBStatus = "KeepButtonbarBlockStatus";
    static public final String pt_UserXMLDownload = "UserMigrationDownload";
    static public final String pt_LStatus = "LineStatus";
    static public final String pt_PackageSuccess = "PackageSuccess";
    static public final String pt_ReportCheck = "ReportCompletionCheck";
    static public final String pt_ExportUsersCheck = "ExportUsersCompletionCheck";
    static public final String pt_ReportLink = "ReportCompletionLink";
    static public final String pt_AdminTransition = "AdminTransition";
    static public final String pt_DefaultShow = "DefaultCRShow";
    static public final String pt_LifecycleAdmin = "LifecycleAdmin";
    static public final String pt_HomePageView = "ChangeSynergy";
    static public final String SERVER_STATUS_TEMPLATE = "ServerStatus";
    static public final String DC_CRShowView = "ChangeSynergyShowDetails";
    

    // LDAP LOGIN ROLE CONSTANTS
	static public final String LOGIN_ROLE_ADMIN = "Admin";
	static public final String LOGIN_ROLE_REPORTBUILDER = "ReportBuilder";
    static public final String LOGIN_ROLE_USER = "User";
    /**
     * Unlike the other login roles, this one begins with an underscore, and the underscore is part
     * of the value.
     */
    static public final String LOGIN_ROLE_INTERNAL_USER = "_InternalUser";
    
    // WW webtype parameter constants
    static public final String pt_User = "user";
    static public final String pt_Role = "role";
    static public final String pt_Token = "token";
    static public final String pt_TempToken = "temp_token";
    static public final String pt_Timestamp = "timestamp";
    static public final String pt_Version = "template_version";
    static public final String pt_Database = "database";
    static public final String pt_Context_Database = "context_database";
    static public final String pt_From_db_path = "from_db_path";
    static public final String pt_NewDatabase = "new_database";
    static public final String pt_Context = "context";
    static public final String pt_Hits = "hits";
    static public final String pt_searchObjType = "searchObjType";
    static public final String pt_searchDbs = "searchDbs";
    static public final String pt_Tds_Down = "tds_down";
    static public final String ACL_ID = "ACL_ID";
    static public final String ENABLE = "ENABLE";
    static public final String USERINFO = "USERINFO";
    static public final String LOGIN_ID = "login_id";
    /**
     * HTTP method names are case-sensitive and written in upper case, so only "GET" and "POST" in
     * exactly this form match these constants.
     */
    static public final String HTTP_GET = "GET";
    static public final String HTTP_POST = "POST";
    
    static public final String pt_Username = "username";
    /**
     * The password travels under the request parameter name generic_data, and the previous one
     * under old_generic_data. Forms and handlers must use exactly these names.
     */
    static public final String pt_Password = "generic_data";
    static public final String pt_OldPassword = "old_generic_data";
    static public final String pt_Firstname = "firstname";
    static public final String pt_Lastname = "lastname";
    static public final String pt_email = "email";
    static public final String pt_file = "file";
    static public final String pt_ldap = "ldap";
    static public final String pt_Trigger_Name = "trigger_name";
    static public final String pt_Trigger_Path = "trigger_path";

    /**
     * The outer pair holds the same text as cfg_B_TEMPLATE and cfg_E_TEMPLATE, and [/FILE] holds
     * the same text as cfg_E_FILE. These are repeated literals, not references, so a change to
     * those constants must be made here as well. Each inner tag appears as an empty begin/end
     * pair.
     */
    static public final String VALID_TEMPLATE_TAGS = 
		"[CCM_TEMPLATE]" +
			"[NAME][/NAME]" + 
			"[ONLOAD_ACTION][/ONLOAD_ACTION]" + 
			"[FILE][/FILE]" + 
			"[ATTRS][/ATTRS]" + 
		"[/CCM_TEMPLATE]";

    static public final String cfg_INVALID = "INVALID";

    /**
     * Only closing markers are defined for LIST, FILE, EXTERNAL and ALIAS. "[/LIST]" is a
     * different string from cfg_E_LIST, "[/CCM_LIST]", so the two cannot be swapped for each
     * other.
     */
    static public final String cfg_E_LISTNAME = "[/LIST]";

//  pt.cfg stuff    
        static public final String cfg_E_FILE = "[/FILE]";
        static public final String cfg_E_EXTERNAL = "[/EXTERNAL]";
        static public final String cfg_E_ALIAS = "[/ALIAS]";

//  pt_listbox.cfg    
    static public final String cfg_B_LISTBOX = "[CCM_LISTBOX]";
    static public final String cfg_E_LISTBOX = "[/CCM_LISTBOX]";
    static public final String cfg_B_VALUELISTBOX = "[CCM_VALUELISTBOX]";
    static public final String cfg_E_VALUELISTBOX = "[/CCM_VALUELISTBOX]";
    static public final String cfg_B_DATALISTBOX = "[CCM_DATALISTBOX]";
    static public final String cfg_E_DATALISTBOX = "[/CCM_DATALISTBOX]";

//  locale.cfg
    static public final String cfg_B_TEXT = "[CCM_TEXT]";
    static public final String cfg_E_TEXT = "[/CCM_TEXT]";
    static public final String cfg_B_ANNOTATED_TEXT = "[CCM_ANNOTATED_TEXT]";
    static public final String cfg_E_ANNOTATED_TEXT = "[/CCM_ANNOTATED_TEXT]";
    static public final String cfg_B_EXTENDED_TEXT = "[CCM_EXTENDED_TEXT]";
    static public final String cfg_E_EXTENDED_TEXT = "[/CCM_EXTENDED_TEXT]";
    

//  user_framework, admin_framework
    static public final String cfg_B_STRING = "[CCM_STRING]";
    static public final String cfg_E_STRING = "[/CCM_STRING]";
    static public final String cfg_B_BUTTON = "[CCM_BUTTON]";
    static public final String cfg_E_BUTTON = "[/CCM_BUTTON]";
    static public final String cfg_B_SUBSCRIPTION = "[SUBSCRIPTION]";
    static public final String cfg_E_SUBSCRIPTION = "[/SUBSCRIPTION]";
    static public final String cfg_B_TOGGLE = "[CCM_TOGGLE]";
    static public final String cfg_E_TOGGLE = "[/CCM_TOGGLE]";
    /**
     * The doubled E in cfg_E_E_SIGNATURE comes from the end-tag prefix followed by the E_SIGNATURE
     * tag name.
     */
    static public final String cfg_B_E_SIGNATURE = "[CCM_E_SIGNATURE]";
    static public final String cfg_E_E_SIGNATURE = "[/CCM_E_SIGNATURE]";
    static public final String cfg_B_LIST = "[CCM_LIST]";
    static public final String cfg_E_LIST = "[/CCM_LIST]";
    static public final String cfg_B_TEMPLATE = "[CCM_TEMPLATE]";
    static public final String cfg_E_TEMPLATE = "[/CCM_TEMPLATE]";
    static public final String cfg_B_REPORT = "[CCM_REPORT]";
    static public final String cfg_E_REPORT = "[/CCM_REPORT]";


    //task_framework.cfg
    static public final String cfg_B_RELATION = "[RELATION]";
    static public final String cfg_E_RELATION = "[/RELATION]";    
    static public final String cfg_B_PROBLEM = "[CCM_PROBLEM]";
    static public final String cfg_E_PROBLEM = "[/CCM_PROBLEM]";    
    static public final String cfg_B_TASK = "[CCM_TASK]";
    static public final String cfg_E_TASK = "[/CCM_TASK]";    
    static public final String cfg_B_OBJECT = "[CCM_OBJECT]";
    static public final String cfg_E_OBJECT = "[/CCM_OBJECT]";
    
    //Admin config file
    static public final String cfg_B_SYSTEM = "[CCM_SYSTEM]";
    static public final String cfg_E_SYSTEM = "[/CCM_SYSTEM]";
    static public final String cfg_B_ATTRIBUTE = "[CCM_ATTRIBUTE]";
    static public final String cfg_E_ATTRIBUTE = "[/CCM_ATTRIBUTE]";

    //User Profile
    static public final String cfg_B_USER_PROFILE = "[CCM_USER_PROFILE]";
    static public final String cfg_E_USER_PROFILE = "[/CCM_USER_PROFILE]";
    
    
// User Profile tag    
    static public final String cfg_B_LDAP_MAPPING = "[CCM_LDAP_MAPPING]";
    static public final String cfg_E_LDAP_MAPPING = "[/CCM_LDAP_MAPPING]";
    
    static public final String cfg_B_LDAP_ATTR = "[LDAP_ATTRIBUTE]";
    static public final String cfg_E_LDAP_ATTR = "[/LDAP_ATTRIBUTE]";
    
    static public final String cfg_B_QUERY = "[CCM_QUERY]";
    static public final String cfg_E_QUERY = "[/CCM_QUERY]";
    
    
    /**
     * "[QUERY]" and "[CCM_QUERY]" are separate tags. A search for "[QUERY]" does not hit
     * "[CCM_QUERY]", because there the bracket comes before CCM.
     */
    static public final String cfg_B_TQUERY = "[QUERY]";
    static public final String cfg_E_TQUERY = "[/QUERY]";
    
}
