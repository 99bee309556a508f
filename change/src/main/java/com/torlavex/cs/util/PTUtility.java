/*
 * Holds the constants that requests, templates and configuration files share: bracketed begin and
 * end tag pairs, action names with their numeric ids, control type names and ids, and attribute
 * names. It also keeps process-wide state that startup code sets through static setters, such as
 * system data, the session table, the security objects, the root and home directories and the
 * server protocol, name, port and context root. The getters build file paths and URLs from that
 * state, so setRootDir, setContextRoot, setServerProtocol, setServerPort, setServerName and
 * setSystemData must run before updateBaseUrl and the path and URL helpers. createLog must run
 * before any logging call. The remaining helpers encode, decode and split strings, map names to
 * ids, fill form templates, merge pt.cfg entries and run the system init trigger.
 */
package com.torlavex.cs.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import org.apache.log4j.Logger;
import com.torlavex.cm.server.CcmServer;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.ObjectProcessSecurity;
import com.torlavex.cs.process.TaskProcessSecurity;
import com.torlavex.cs.session.CmSessionTable;
import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import com.torlavex.cs.process.PackageInstaller;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.log4j.Level;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.wslet.WsletException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import org.apache.commons.io.FileUtils;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.integration.CmIntegration;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.user.UserInfo;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// Shared string constants used for template tags, configuration keys, UI identifiers and
// report, query and package settings, plus the logger and date format.
public class PTUtility {
	/** logger */
    static final Logger log = Logger.getLogger(PTUtility.class);
    /**
     * SimpleDateFormat keeps mutable state and must not be used by two threads at once. It is only
     * used inside logMessage and logError, which are static synchronized on this class, so those
     * calls never overlap. The pattern gives a four-digit year, then month and day separated by
     * slashes, then 24-hour time.
     */
    private static final DateFormat LOG_DATE_FORMAT = new SimpleDateFormat(
    		"yyyy/MM/dd HH:mm:ss");
    
    
    /**
     * getCtrlUtilsWebPath, getJsDir and getJsUrl write the same "js531" text directly rather than
     * reading this constant, so changing the value here does not move those paths; all four must
     * be changed together.
     */
    static public final String JS_DIR = "js531";
    
    static public final String ATTR_CONTROLS = "attr_controls";
    static public final String SHARED_PREFERENCES = "_SHARED_PREFERENCES";
	static public final String SYSTEM_PREFERENCES = "_SYSTEM_PREFERENCES";    
    
    // TAGS USED IN TEMPLATES
    static public final String ts_B_LOCALE = "[LOCALE]";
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
     * The constant name and the tag text differ here: the tag that appears in a template is
     * [SESSION_RATIO], not SESSION_SHARE_LOAD.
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
    
    static public final String OPEN_STATE = "Open";
    static public final String CLOSED_STATE = "Closed";
    static public final String IGNORE_STATE = "Ignore";

    /**
     * Only the tag text counts in a file, not the constant name. For example, the admin session
     * ratio is written between [MAX_ADMIN_SESSIONS_PERCENT] and its closing tag.
     */
    static public final String cfg_B_ADMIN_SESSION_RATIO =                      "[MAX_ADMIN_SESSIONS_PERCENT]";
    static public final String cfg_E_ADMIN_SESSION_RATIO =                      "[/MAX_ADMIN_SESSIONS_PERCENT]";
    static public final String cfg_B_USER_SESSION_COUNT =                       "[MAX_USER_SESSIONS_COUNT]";
    static public final String cfg_E_USER_SESSION_COUNT =                       "[/MAX_USER_SESSIONS_COUNT]";
    static public final String cfg_B_RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF =       "[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]";
    static public final String cfg_E_RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF =       "[/RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]";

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
	 * Built once at class load by joining the five type names with bars, which gives
	 * CUSTOMIZATION|PATCH|CRPROCESS|CSREPORT|LANGUAGE. The order of the concatenation fixes the
	 * order in the resulting string.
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
	 * These names end in an underscore so that a number can be appended to them, as getReportValue
	 * does with its reportName argument; for example, SORT_ORDER_ with 2 gives the parameter name
	 * SORT_ORDER_2.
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
     * mergeConfig tests for the same '#' character as a literal and copies any line that starts
     * with it unchanged.
     */
    static public final Character Comment_ID = new Character('#');
    static public final String ConfigFileEx = ".cfg";
    /**
     * mergeConfig builds its target path from the literal "pt.cfg" inside the wsconfig directory,
     * which matches this value.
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
     * This name starts with the SUPP_ prefix, so collectSupplementalData gathers it into the
     * supplemental table along with the other SUPP_ parameters. parseTemplate also reads it on its
     * own for the CCM_DISPLAY_MODE marker.
     */
    static public final String SUPP_DISPLAY_MODE = "SUPP_DISPLAY_MODE";
    
    // CONTEXT DATA ITEMS
    static public final String pt_Data_ID = "PT_DATA";
    static public final String pt_Error_ID = "PT_ERROR";

    static public final String QUERY_DATA = "QUERY_DATA";

    // MODE
    static public final String NoFrame = "NoFrame";
    static public final String ChangeRequestProcessImage = "ChangeRequestProcessImage";

    static public final String MODE_READ_ONLY = "read-only";
    static public final String MODE_PRINT = "print";

	static public final String RDS_SYNERGY_USERS_XML = "rds_synergy_users.xml";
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
	/**
	 * parseTemplate compares the role parameter with the literal "Admin", case-sensitively, to
	 * choose the short window label; the value of LOGIN_ROLE_ADMIN above must stay equal to that
	 * literal.
	 */
	static public final String LOGIN_ROLE_REPORTBUILDER = "ReportBuilder";
    static public final String LOGIN_ROLE_USER = "User";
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
    static public final String HTTP_GET = "GET";
    static public final String HTTP_POST = "POST";
    
    static public final String pt_Username = "username";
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
     * Concatenated at class load into one string with no separators: the CCM_TEMPLATE begin tag,
     * then the empty NAME, ONLOAD_ACTION, FILE and ATTRS tag pairs, then the CCM_TEMPLATE end tag.
     */
    static public final String VALID_TEMPLATE_TAGS = 
		"[CCM_TEMPLATE]" +
			"[NAME][/NAME]" + 
			"[ONLOAD_ACTION][/ONLOAD_ACTION]" + 
			"[FILE][/FILE]" + 
			"[ATTRS][/ATTRS]" + 
		"[/CCM_TEMPLATE]";

    static public final String cfg_INVALID = "INVALID";

    static public final String cfg_E_LISTNAME = "[/LIST]";

//  pt.cfg stuff    
        static public final String cfg_E_FILE = "[/FILE]";
        /**
         * The begin tags that go with these end tags ([FILE], [EXTERNAL], [ALIAS] and [LIST]) are
         * declared further down as cfg_B_FILE, cfg_B_EXTERNAL, cfg_B_ALIAS and cfg_B_LISTNAME.
         */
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
    static public final String cfg_B_E_SIGNATURE = "[CCM_E_SIGNATURE]";
    static public final String cfg_E_E_SIGNATURE = "[/CCM_E_SIGNATURE]";
    static public final String cfg_B_LIST = "[CCM_LIST]";
    static public final String cfg_E_LIST = "[/CCM_LIST]";
    /**
     * This begin and end pair has the same text as the outer tags of VALID_TEMPLATE_TAGS.
     */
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
    /**
     * mergeConfig writes a new entry between the literals "[CCM_SYSTEM]" and "[/CCM_SYSTEM]",
     * which equal this pair; the two must stay in step for added entries to be read back as system
     * settings.
     */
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
     * A plain substring search for "[QUERY]" does not match inside "[CCM_QUERY]", because the
     * opening bracket comes right before Q only in the shorter tag, so both tag kinds can sit in
     * one file without being confused.
     */
    static public final String cfg_B_TQUERY = "[QUERY]";
    static public final String cfg_E_TQUERY = "[/QUERY]";
    

	

	
	/**
	 * getActionType turns the action names it recognizes into the matching id_ numbers; for
	 * example, save_listbox_configuration becomes id_LB_PROCESS_SAVE, which is 156. It compares
	 * the incoming name against its own copy of each string, so renaming a value here does not
	 * change that mapping.
	 */
	public static final String act_LB_PROCESS_SAVE                        = "save_listbox_configuration";
	public static final String act_UpdateTransServerConfig				  = "update_trans_server_config";
	public static final String act_SetServerStatus                        = "set_server_status";
	public static final String act_SwitchDatabase                         = "switch_database";
	public static final String act_PreLogin                               = "pre_login";
		
	//perform actions
	public static final String act_ModifyProblem          	              = "modify_problem";
	public static final String act_ModifyProblemAsync					  = "modify_problem_async";
	public static final String act_ModifyProblemAttach				      = "modify_problem_new_attachment";
	public static final String act_DeleteAttachment        			      = "delete_attachment";
	
	public static final String act_ModifyTask             			      = "modify_task";
	public static final String act_TransitionProblem          		      = "transition_problem";
	public static final String act_TransitionProblemAttach        	      = "transition_problem_new_attachment";
	public static final String act_TransitionTask             			  = "transition_task";	
	public static final String act_Auto_AssignProblem             		  = "auto_assign_problem";	
	public static final String act_Auto_AssignProblemAssoc                = "auto_assign_problem_and_associate_with_problem";
	public static final String act_Auto_AssignTask             	          = "auto_assign_task";
	public static final String act_SubmitProblem           			      = "submit_problem";
	public static final String act_SubmitProblemAssoc                     = "submit_problem_and_associate_with_problem";
	public static final String act_SubmitProblemAttach					  = "submit_problem_and_attachment";
	public static final String act_SubmitProblemAssocAttach               = "submit_problem_and_associate_with_problem_and_attachment";
	public static final String act_Auto_AssignProblemAttach               = "auto_assign_problem_and_attachment";
	public static final String act_Auto_AssignProblemAssocAttach          = "auto_assign_problem_and_associate_with_problem_and_attachment";
	public static final String act_ViewAttachment             			  = "view_attachment";
	public static final String act_ViewObjectSource						  = "view_object_source";
	public static final String act_SubmitTask              				  = "submit_task";
	public static final String act_SubmitTaskAssoc                        = "submit_task_and_associate_with_problem";	
	public static final String act_SubmitRegisteredTask                   = "submit_registered_task";
	public static final String act_Query                       			  = "query";	
	public static final String act_Report	                	          = "report";
	public static final String act_Incremental_Query                      = "incremental_query";	
	public static final String act_Incremental_Report                     = "incremental_report";
	public static final String act_Incremental_Sub_Report                 = "increment_sub_cv_report";
	
	public static final String act_ImmediateReport                        = "immediate_report"; 
	public static final String act_DataReport                             = "data_report";

	public static final String act_LoadConfig             			      = "loadconfig";
	public static final String act_InstallDefaultHomePages                = "installDefaultHomePages";
	public static final String act_SectionLoadConfig             		  = "section_loadconfig";
	public static final String act_AutoGenTransitionTemplates   	      = "auto_gen_transition_templates";
	public static final String act_ProcessEmail                           = "process_email_submissions";
	public static final String act_ToggleDebug                            = "toggledebug";
	public static final String act_ViewLog                                = "viewlog";
	public static final String act_ViewServerStatus                       = "view_server_status";
	public static final String act_ViewLogFile                            = "viewlogfile";
	public static final String act_ClearLog                               = "clearlog";
	public static final String act_UpdateUserProfile			          = "update_user_profile";
	public static final String act_UpdateUserProfileXML			          = "update_user_profile_xml";
	public static final String act_ProblemReport                          = "problemreport";
	public static final String act_TaskReport                             = "taskreport";
	public static final String act_ObjectReport                           = "objectreport";
	public static final String act_ReportCompletionCheck                  = "report_completion_check";
    public static final String act_BulkModifyCompletionCheck              = "bulk_modify_completion_check";
	public static final String act_pt_cancel              				  = "pt_cancel";
	public static final String act_User_Validation                        = "user_validation";
	public static final String act_SetSysInfo                             = "set_system_info";
	public static final String act_SetSysDate                             = "set_system_date";
	public static final String act_SetUsernameFormat                      = "set_username_format";	
	public static final String act_SetJavaApplet                          = "set_java_applet";
	public static final String act_GenerateElectronicSignature			  = "generate_electronic_signature";
    public static final String act_SaveAcl		                          = "save_acl";
    public static final String act_EnableAcl	                          = "enable_acl";

	public static final String act_SetAllUsersThreshold					  = "set_all_users_threshold";

	public static final String act_DownloadAuditLogFile                   = "downloadauditlogfile";
	public static final String act_ViewAuditLog                           = "viewauditlog";
	public static final String actSetEmailConfig                          = "setEmailConfig";
	public static final String act_ViewUserXMLFile						  = "viewUserXMLFile";
	public static final String actUpdateHelpUrl							  = "updateHelpUrl";
	
	// PROBLEM_PROBLEM, PROBLEM_TASK, PROBLEM_OBJECT
	public static final String act_problem_problem                        = "problem_problem";	
	public static final String act_problem_task                           = "problem_task";	
	public static final String act_problem_object                         = "problem_object";	
	
	// Task_PROBLEM, Task_TASK, Task_OBJECT  ( TASK_TASK==Subtask).
	public static final String act_task_problem                         = "task_problem";	
	public static final String act_task_task                            = "task_task";	
	public static final String act_task_object                          = "task_object";	
		
	// OBJECT_PROBLEM, OBJECT_Task, OBJECT_OBJECT
	public static final String act_object_problem                         = "object_problem";
	public static final String act_object_task                            = "object_task";
	public static final String act_object_object                          = "object_object";		
	// Free Query.
	public static final String act_Search                                 = "search";
	public static final String act_search_string                          = "search_string";
	public static final String act_search_Object_Type                     = "search_object_type";		
	public static final String act_search_dbs                             = "search_dbs";
	
	//user saved reports 
	public static final String act_DeleteUserSavedReport                  = "delete_user_saved_report";	
	public static final String act_SaveUserSavedReport                    = "save_user_saved_report";
	
	public static final String act_EnableIndexing                         = "enable_indexing";
	public static final String act_DisableIndexing                        = "disable_indexing";
	public static final String act_CreateIndex                            = "create_index";
	public static final String act_UpdateIndex                            = "update_index";
	
	//act shortcut
	public static final String act_Report_Form                            = "report_form";
	public static final String act_Query_Form                             = "query_form";		
	public static final String act_Problem_Show_Form                      = "problem_show_form";
	public static final String act_Problem_Attr_Show_Form                 = "problem_attr_show_form";
	public static final String act_Problem_Submit_Form                    = "problem_submit_form";	
	public static final String act_Task_Show_Form                         = "task_show_form";
	public static final String act_Task_Attr_Show_Form                    = "task_attr_show_form";
	public static final String act_Task_Submit_Form                       = "task_submit_form";	
	public static final String act_Object_Show_Form                       = "object_show_form";
	public static final String act_Object_Attr_Show_Form                  = "object_attr_show_form";
	
	public static final String act_Login                                  = "login";
	public static final String act_App_Login                              = "app_login";	
	public static final String act_SwitchUser                             = "switch_user";	
	
	public static final String act_BulkModifyForm = "bulk_modify_form";
    public static final String act_DependentListBoxForm = "dependent_listbox_form";
    public static final String act_PromptingQueryForm = "prompting_query_form";
	
	// shortcut for tokenless access.
    public static final String Remote_Form                        = "tokenless_form";
	public static final String Remote_Frameset_Form               = "tokenless_frameset_form";	
	public static final String Remote_SubmitProblem               = "tokenless_submit_problem";
	public static final String EMPTY_RESULTS_TEMPLATE             = "empty_results_template";
    public static final String SAVE_REPORT 		       	  	      = "save_report";
	
	// Admin Applet Form.
	public static final String act_Admin_Form                             = "admin_form";
	public static final String act_Buffered_Admin_Form          	      = "buffered_admin_form";
	
	// System Component Form.
	public static final String act_Frameset_Form                          = "frameset_form";
	public static final String act_ButtonBar_Form                         = "buttonbar_form";
	public static final String act_Main_ButtonBar_Form                    = "main_buttonbar_form";
	public static final String act_Status_Form                            = "status_form";
	public static final String act_WorkSpace_Form                         = "workspace_form";
	public static final String act_Exit_Form                              = "exit_form";
	public static final String ACT_ACL_Form                               = "acl_form";
	public static final String ACT_PLACEHOLDER_FORM                       = "placeholder_form";
		
	/**
	 * These stay empty strings until populateLibraryPath runs for the matching bitness, directly
	 * or through setLicensingLibraryPath; the getters below return whatever is stored at the time.
	 */
	public static String BIT32_LIBRARY_FILE = "";
	public static String BIT64_LIBRARY_FILE = "";
	
	public static final String ETC               = "etc";
	
	public static final int    id_OFFLINE_DATABASES                       = 350;
	public static final String act_OFFLINE_DATABASES                      = "OFFLINE_DATABASES";	
	
	public static final int    id_ADMIN_WINDOW_OPTIONS                    = 279;
	public static final int    id_USER_WINDOW_OPTIONS                     = 280;
	public static final int    id_REPORT_WINDOW_OPTIONS                   = 281;
	public static final int    id_UTILITY_WINDOW_OPTIONS                  = 282;
	public static final int    id_UTILITY_SMALL_WINDOW_OPTIONS            = 283;
	public static final int    id_CONTENT_TYPE_CHARSET                    = 289;
	public static final int    id_FILE_DOWNLOAD_WINDOW_OPTIONS            = 296;
	public static final int    id_SUPPORT_TASKS                           = 262;
	public static final int    id_USER_SCOPE_OPTIONS                      = 266;
	public static final int    id_USER_SCOPE_ALL_VALUE                    = 291;
	public static final int    id_USER_SCOPE_OTHER_VALUE                  = 292;

	public static final int    id_SHOW_DATE_FORMAT                        = 261;
	public static final int    id_REPORT_DATE_FORMAT                      = 260;
	public static final int    id_QUERY_DATE_FORMAT                       = 259;
	public static final int    id_SUBMIT_DATE_FORMAT                      = 258;
	public static final int    id_CURRENT_DATE_FORMAT                     = 257;
	public static final int    id_CCM_RELATION_ATTRIBUTES                 = 247;
    public static final int    id_DeleteCR                                = 254;
    public static final int    id_DeleteTask                              = 255;

	public static final int    id_TRANSITION_LINK                         = 139;
	public static final int    id_CR_PROCESS_INFO                         = 162;

	/**
	 * getActionType and getControlType(String) both start from -1 and return it when no name
	 * matches, so this is the value a caller should test for.
	 */
	public static final int    id_Invalid                                 = -1;
	
	public static final int    id_GEN_TEMPLATE_NAME                       = 141;
	public static final int    id_GEN_QUERY_NAME                          = 183;
	public static final int    id_GEN_FILE_NAME                           = 142;
    public static final int    id_GEN_HELP_URL                            = 360;
	public static final int    id_GEN_AUTO_USER_PROFILE                   = 274;
    public static final int    id_GEN_USER_PROFILE                        = 170;
	public static final int    id_GEN_TRANSITION_LABEL                    = 158;		
	public static final int    id_GEN_SUBMIT_LABEL                        = 167;
	public static final int    id_GEN_MODIFY_LABEL                        = 168;	
	public static final int    id_GEN_SECURITY_DATA                       = 143;
	public static final int    id_GEN_ONLOAD_DATA                         = 144;	
	public static final int    id_GEN_SUBMIT_FUNCTION                     = 145;
	public static final int    id_GEN_MODIFY_FUNCTION                     = 169;
	public static final int    id_GEN_QUERY_FUNCTION                      = 181;
	public static final int    id_GEN_QUERY_ATTRIBUTE_NAME_ARRAY          = 314;	
	public static final int    id_GEN_USER_PREF_FUNCTION                  = 271;
	public static final int    id_GEN_QUERY_FORM                          = 182;
	public static final int    id_GEN_USER_PREF_FORM                      = 268;
	public static final int    id_GEN_MODIFY_CHECK                        = 179;
	public static final int    id_GEN_TRANSITION_FUNCTION                 = 165;
	public static final int    id_GEN_AUTO_INIT_FUNCTION                  = 275;	
	public static final int    id_GEN_INIT_FUNCTION                       = 164;
	public static final int    id_GEN_USER_PREF_INIT_FUNCTION             = 269;
	public static final int    id_GEN_CCM_USER_PROFILE                    = 270;	
	public static final int    id_GEN_VISIBLE_FORM                        = 146;
	public static final int    id_GEN_CCM_USER_UPDATE_FUNCTION            = 278;
	public static final int    id_GEN_SUBMIT_FORM                         = 147;
	public static final int    id_GEN_ATTACHMENT_SUBMIT_FORM              = 166;
	public static final int    id_GEN_FROM_STATE                          = 159;
	public static final int    id_GEN_TO_STATE                            = 160;	
	public static final int    id_GEN_COPY_RELATION                       = 200;
	public static final int    id_GEN_HDR_BGCOLOR                         = 264;
	public static final int    id_GEN_HDR_TXTCOLOR                        = 265;
	public static final int    id_GEN_USER_PREF_UPDATE_FUNCTION           = 350;
		
	public static final int    id_ALERT                                   = 1;
	public static final int    id_ACTION_STATUS                           = 134;
	public static final int    id_DEBUG                                   = 83;
	public static final int    id_MESSAGE                                 = 2;
	public static final int    id_RELOAD                                  = 3;
	public static final int    id_ONLOAD_DATA                             = 4;
	public static final int    id_SECURITY_DATA                           = 5;	
	public static final int    id_DEP_LISTS                               = 32;
	public static final int    id_DEP_FUNCTION                            = 33;
	public static final int    id_CCM_ROLE_ASSIGNMENTS                    = 151;
	public static final int    id_TRANSITION_USER_LIST                    = 277;
	public static final int    id_LDAP_URL                                = 267;
	public static final int    id_TDS_WITH_DOORS                          = 319;


	public static final int    id_USER_NAME_FORMAT                        = 312;
	public static final int    id_DEFAULT_DATABASE                        = 243;
	public static final int    id_CENTRAL_CR_DATABASE                     = 346;
	public static final int    id_CCM_ROLE_LIST                           = 180;
	public static final int    id_CCM_USER_ROLE_LIST                      = 305;

	public static final int    id_AVAILABLE_CR_PROCESSES                  = 152;
	public static final int    id_AVAILABLE_CS_REPORTS                    = 252;	
	public static final int    id_AVAILABLE_USER_FILES                    = 214;	
	public static final int    id_SERVLET_PATH                            = 209;
	public static final int    id_ETC_DIRECTORY_FILES                     = 185;
	public static final int    id_CR_PROCESS_PATH                         = 153;
	public static final int    id_CS_REPORT_PATH                          = 251;
	public static final int    id_WSCONFIG_PATH                           = 230;
	public static final int    id_CR_BASE_TEMPLATES                       = 184;
	
	public static final int    id_CR_PROCESS_DATA                         = 154;
	public static final int    id_CR_PROCESS_SAVE                         = 155;
	public static final int    id_CS_REPORT_SAVE                          = 248;
	public static final int    id_CS_REPORT_SAVEAS                        = 253;	
	public static final int    id_LB_PROCESS_SAVE                         = 156;
	public static final int    id_ATTRIBUTE_DATA                          = 171;
	public static final int    id_SYSTEM_ROLES                            = 202;
	public static final int    id_DATABASE_DATA                           = 228;
	public static final int    id_DCM_DELIMETER                           = 233; 
	public static final int    id_LOAD_CVID_LIST                          = 234;
	public static final int    id_USER_SAVED_REPORTS                      = 219;
	public static final int    id_USER_REPORT_EXPIRATION_DATE             = 218;
	public static final int    id_USER_PROFILE_VALUE                      = 232;
	public static final int    id_SERVER_CONFIG_DATA                      = 210;
	public static final int    id_SERVER_PROPERTY                         = 211;	
	public static final int    id_SEARCH_INDEX_TIMER                      = 213;
	public static final int    id_SEARCH_INDEX_ENABLED                    = 222;
	public static final int    id_SEARCH_INDEX_DISABLED                   = 223;	
	public static final int    id_DATABASE_ALIAS                          = 229;
	public static final int    id_CCM_WINDOW_LABEL                        = 231;
	public static final int    id_LISTBOX_DEFAULT_VALUE                   = 240;
	public static final int    id_CS_REPORT_DATA                          = 245;
	public static final int    id_CS_REPORT_NEW                           = 246;
	public static final int    id_BUILD_NUMBER                            = 294;
	public static final int    id_MIME_TYPE                               = 297;	
	public static final int    id_SESSION_INFORMATION                     = 299;
	public static final int    id_IS_DEBUG                                = 300;
	public static final int    id_GET_LAST_LOG_LINES                      = 301;

	public static final int    id_RELEASE                                 = 302;
	public static final int    id_CCM_CALLBACK                            = 303;	
	public static final int    id_CM_REPORTING_DEPENDENCIES               = 304;
	public static final int    id_LIFECYCLE_INTEGRATION_STATUS            = 308;
	
	public static final int    id_DATABASE_INTEGRATION_ENABLED            = 316;
	public static final int    id_LDAP_UNIQUE_ID                          = 317;
	public static final int    id_LDAP_SEARCHBASE                         = 318;
	public static final int    id_LDAP_GROUPSEARCHBASE                    = 325;
	public static final int    id_BulkModifyForm                          = 321;
	public static final int    id_PromptingQueryForm                      = 322;
	public static final int    id_DependentListboxForm                    = 330;
	public static final int    id_TOGGLE_FILTER_ENABLED                   = 331;
	public static final int    id_AUDIT_ENABLED                           = 338;
	public static final int    id_FORMAT_AUDIT_DATE                       = 340;
	public static final int    id_FORMAT_AUDIT_DETAIL                     = 341;
    public static final int    id_CAN_CREATE_TASKS                        = 349;
    public static final int    id_RESYNC_ALL                              = 347;
    public static final int    id_SAVE_ATTRIBUTES_AND_RESYNC              = 348;
	public static final int    id_DEFAULT_HOME_PAGES_INSTALL_ENABLED      = 351;
	public static final int    id_IS_PROJECT_EDITOR_OR_ADMIN              = 367;
	
	/**
	 * getControlType(String) returns these ids and getControlType(int) maps most of them back to
	 * their names. A custom web type resolves to the id of its base type.
	 */
	public static final int    id_STRING                                  = 6;
	public static final int    id_TOGGLE                                  = 7;
	public static final int    id_LISTBOX                                 = 11;
    public static final int    id_VALUELISTBOX                            = 71;
	public static final int    id_TEXT                                    = 12;
	public static final int    id_DATE                                    = 122;
	public static final int    id_READONLY                                = 157;
	public static final int    id_HIDDEN                                  = 201;
	public static final int    id_USER                                    = 172;
	public static final int    id_NUMBER                                  = 173;	
	public static final int    id_RELATION                                = 199;
	public static final int    id_E_SIGNATURE                             = 285;
	public static final int    id_SUBSCRIPTION                            = 296;
	public static final int    id_CCMLOG                                  = 306;
	public static final int    id_ANNOTATED_TEXT                          = 336;
	public static final int    id_EXTENDED_TEXT                           = 352;
	public static final int    id_PAGE_NAVIGATE                           = 355;
	public static final int    id_START_SEC                               = 356;
	public static final int    id_END_SEC                                 = 357;
	public static final int    id_VISUAL_STATUS                           = 358;
	public static final int    id_PROGRESS_BAR                            = 359;
    public static final int    id_OSLC_LINK                               = 361;
	
	/**
	 * getControlType(String) returns 9 for CCM_BUTTON and 10 for CCM_DATALISTBOX, but
	 * getControlType(int) has no case for either value and throws NoSuchFieldException for both.
	 */
	public static final int    id_RADIO                                   = 8;
	public static final int    id_BUTTON                                  = 9;
	public static final int    id_DATALISTBOX                             = 10;	
	
	public static final int    id_CFG                                     = 123;
	public static final int    id_ALLLISTBOX                              = 150;
	
	public static final int    id_REPORT                                  = 13;
	public static final int    id_REL_REPORT                              = 105;
	public static final int    id_TEMPLATE                                = 14;
	/**
	 * getControlType(String) returns the literal 15 for CCM_LIST, which is the same value as this
	 * constant.
	 */
	public static final int    id_LIST                                    = 15;
	public static final int    id_QUERY                                   = 16;
	public static final int    id_PROBLEM                                 = 17;
	public static final int    id_TASK                                    = 18;
	public static final int    id_OBJECT                                  = 19;
	public static final int    id_SYSTEM                                  = 20;
	public static final int    id_ATTRIBUTE                               = 21;
	public static final int    id_USER_PROFILE                            = 56;
	public static final int    id_USER_PROFILE_READONLY                   = 276;
	public static final int    id_USER_READ_SECURITY_VALUE                = 362;
	public static final int    id_LDAP_MAPPING                            = 273;
	public static final int    id_PT_SYSTEM                               = 90;
	public static final int    id_PT_CANCEL                               = 161;
	public static final int    id_GenerateElectronicSignature             = 288;
	public static final int    id_RESOURCE_STRING                         = 290;
	public static final int    id_TEMPLATE_INFO                           = 178;
	
	public static final int    id_SaveUserSavedReport                     = 220;
	public static final int    id_DeleteUserSavedReport                   = 221;
	public static final int    id_CreateIndex                             = 224;
	public static final int    id_UpdateIndex                             = 225;
	public static final int    id_EnableIndexing                          = 226;
	public static final int    id_DisableIndexing                         = 227;
	
	public static final int    id_SupplementalData                        = 244;
	public static final int    id_GET_REPORT_DATA                         = 136;
	public static final int    id_INLINE_IMMEDIATE_REPORT                 = 235;
	
	
	public static final int    id_REPORT_HEADER                           = 22;
	public static final int	   id_REPORT_ATTRS                            = 23;
	public static final int    id_TABLE_TAG                                = 368;
	public static final int	   id_REPORT_LABELS                           = 176;
	public static final int	   id_REPORT_IMAGE                            = 24;
	public static final int    id_REPORT_ALLOW_MODIFY                     = 25;
	public static final int    id_REPORT_CHECKBOX                         = 239;
	public static final int    id_REPORT_CHART                            = 26;
	public static final int    id_REPORT_GROUP_CHART                      = 27;
	public static final int    id_REPORT_DUAL_ATTR_CHART                  = 249;
	public static final int    id_REPORT_GROUP_DUAL_ATTR_CHART            = 250;
	public static final int    id_REPORT_COUNT                            = 28;
	public static final int    id_REPORT_GROUP_COUNT                      = 29;
	public static final int    id_REPORT_GROUP_BY                         = 30;
	public static final int    id_REPORT_DETAILS                          = 108;
	public static final int    id_REPORT_ATTR_ALIAS                       = 135;
	public static final int    id_REPORT_QUERYNAME                        = 73;
	public static final int    id_REPORT_QUERYSTRING                      = 74;
	public static final int    id_REPORT_REPORTNAME                       = 94;
	public static final int    id_REPORT_AUTO_GENERATE                    = 91;
	public static final int    id_REPORT_AUTO_GENERATE_LABELS             = 177;	
	public static final int    id_REPORT_AUTO_ATTR_NAME                   = 92;
	public static final int    id_REPORT_SPAN_ATTR_NAME                   = 175;	
	public static final int    id_REPORT_AUTO_ATTR_VALUE                  = 93;
	public static final int    id_REPORT_SPAN_ATTR_VALUE                  = 174;	
	public static final int    id_REPORT_FOOTER                           = 97;
	public static final int    id_REPORT_TITLE                            = 120;
	public static final int    id_REPORT_DATE                             = 121;
	public static final int    id_REPORT_LOG                              = 163;
	public static final int    id_REPORT_SIZE                             = 298;
	public static final int    id_REPORT_SUM                              = 187;
	public static final int    id_REPORT_ATTR_VALUE_COUNT                 = 188;
	public static final int    id_REPORT_AVG                              = 189;
	public static final int    id_REPORT_MAX                              = 190;
	public static final int    id_REPORT_MIN                              = 191;
	public static final int    id_REPORT_DIFF                             = 192;
	public static final int    id_REPORT_SUB_SUM                          = 109;
	public static final int    id_REPORT_SUB_ATTR_VALUE_COUNT             = 186;	
	public static final int    id_REPORT_SUB_AVG                          = 110;
	public static final int    id_REPORT_SUB_MAX                          = 111;
	public static final int    id_REPORT_SUB_MIN                          = 112;
	public static final int    id_REPORT_SUB_COUNT                        = 113;
	public static final int    id_REPORT_SUB_GROUP_COUNT                  = 193;
	public static final int    id_REPORT_DIFF_SUM                         = 114;
	public static final int    id_REPORT_DIFF_AVG                         = 115;
	public static final int    id_REPORT_DIFF_MAX                         = 116;
	public static final int    id_REPORT_DIFF_MIN                         = 117;
	public static final int    id_REPORT_SUB_DIFF_SUM                     = 194;
	public static final int    id_REPORT_SUB_DIFF_AVG                     = 195;
	public static final int    id_REPORT_SUB_DIFF_MAX                     = 196;
	public static final int    id_REPORT_SUB_DIFF_MIN                     = 197;
	public static final int    id_REPORT_PROGRESS_INFO                    = 364;

	public static final int id_SetUserData                                = 31;
	public static final int id_UpdateTransServerConfig = 212;
	public static final int id_SetUserScope                               = 267;
	
	public static final int id_AVAILABLE_TRIGGERS                         = 286;
    public static final int id_AddUserReport                              = 124;
	public static final int id_DelUserReport                              = 125;
	public static final int id_UpdUserReport                              = 126;
	public static final int id_AddUserQuery                               = 127;
	public static final int id_DelUserQuery                               = 128;
	public static final int id_UpdUserQuery                               = 129;
	public static final int id_AddUserListbox                             = 130;
	public static final int id_DelUserListbox                             = 131;
	public static final int id_UpdUserListbox                             = 132;
	public static final int id_ModifyProblem                              = 34;
	


    public static final int id_ModifyProblemAsync = 323;
    public static final int id_ModifyTask = 60;
    public static final int id_TransitionProblem = 35;
    public static final int id_TransitionTask = 59;
    public static final int id_Auto_AssignProblem = 36;
    public static final int id_Auto_AssignProblemAssoc = 89;
    public static final int id_Auto_AssignTask = 58;
    public static final int id_SubmitProblem = 37;
    public static final int id_SubmitProblemAssoc = 88;

    public static final int id_SubmitProblemAttach = 98;
    public static final int id_SubmitProblemAssocAttach = 99;
    public static final int id_Auto_AssignProblemAttach = 100;
    public static final int id_Auto_AssignProblemAssocAttach = 101;
    public static final int id_ModifyProblemAttach = 102;
    public static final int id_TransitionProblemAttach = 103;
    public static final int id_ViewAttachment = 104;

    public static final int id_ViewObjectSource = 263;
    public static final int id_GetTriggerHelp = 287;
    public static final int id_SwitchDatabase = 293;

    public static final int id_DeleteAttachment = 313;

    public static final int id_SaveAcl = 326;
    public static final int id_EnableAcl = 328;

    public static final int id_SubmitTask = 57;
    public static final int id_SubmitTaskAssoc = 84;
    public static final int id_SubmitRegisteredTask = 337;
    public static final int id_Query = 38;
    public static final int id_Report = 39;
    public static final int id_ImmediateReport = 198;
    public static final int id_DataReport = 233;
    public static final int id_LoadConfig = 40;
    public static final int id_SectionLoadConfig = 1040;
    public static final int id_AutoGenTransitionTemplates = 140;
    public static final int id_ProcessEmail = 87;
    public static final int id_ToggleDebug = 79;
    public static final int id_ViewLog = 80;
    public static final int id_ViewServerStatus = 203;
    public static final int id_ViewLogFile = 82;
    public static final int id_ClearLog = 81;

    public static final int id_UpdateUserProfile = 78;
    public static final int id_UpdateUserProfileXML = 272;

    public static final int id_ProblemReport = 72;
    public static final int id_TaskReport = 41;
    public static final int id_ObjectReport = 42;
    public static final int id_SetSysInfo = 137;
    public static final int id_SetSysDate = 256;
    public static final int id_SetUsernameFormat = 310;
    public static final int id_ReportCompletionCheck = 138;
    public static final int id_BulkModifyCompletionCheck = 324;
    public static final int id_RemoteSubmitProblem = 86;
    public static final int id_Incremental_Query = 236;
    public static final int id_Incremental_Report = 237;
    public static final int id_Incremental_Sub_Report = 238;

    public static final int id_JavaApplet = 307;
    public static final int id_UsernameFormat = 311;
    public static final int id_SetAllUsersThreshold = 329;

    public static final int id_InstallDefaultHomePages = 342;
    public static final int id_DownloadAuditLogFile = 332;
    public static final int id_ViewAuditLog = 339;

    public static final int id_ViewUserXMLFile = 344;

    public static final int id_SERVER_TYPE = 345;
    public static final int id_MESSAGE_OF_THE_DAY = 353;
    public static final int id_FORGOT_PASSWORD_LINK = 366;

    public static final int id_SetEmailConfig = 333;
    public static final int id_SMTP_SERVER = 334;
    public static final int id_FROM_EMAIL_ADDRESS = 335;

    public static final int id_UpdateHelpUrl = 336;

    public static final int id_Report_Form = 43;
    public static final int id_Query_Form = 44;
    public static final int id_Problem_Show_Form = 45;
    public static final int id_Problem_Attr_Show_Form = 75;
    public static final int id_Problem_Submit_Form = 46;
    public static final int id_Task_Show_Form = 47;
    public static final int id_Task_Attr_Show_Form = 76;
    public static final int id_Task_Submit_Form = 70;
    public static final int id_Object_Show_Form = 48;
    public static final int id_Object_Attr_Show_Form = 77;
    public static final int id_Login = 232;
    public static final int id_App_Login = 242;

    public static final int id_SwitchUser = 363;
    public static final int id_PreLogin = 365;
    public static final int id_Remote_Form = 85;
    public static final int id_Remote_Frameset_Form = 49;
    public static final int id_Frameset_Form = 50;
    public static final int id_ButtonBar_Form = 51;
    public static final int id_Main_ButtonBar_Form = 96;
    public static final int id_Status_Form = 52;
    public static final int id_WorkSpace_Form = 53;
    public static final int id_Admin_Form = 54;
    public static final int id_Buffered_Admin_Form = 295;
    public static final int id_Exit_Form = 55;

    // This value should be higher than the one for Exit_Form
    public static final int id_ACL_Form = 327;
    public static final int id_Placeholder_Form = 331;

    public static final int id_PROBLEM_PROBLEM = 61;
    public static final int id_PROBLEM_TASK = 62;
    public static final int id_PROBLEM_OBJECT = 63;
    public static final int id_TASK_PROBLEM = 64;
    public static final int id_TASK_TASK = 65;
    public static final int id_TASK_OBJECT = 66;
    public static final int id_OBJECT_PROBLEM = 67;
    public static final int id_OBJECT_TASK = 68;
    public static final int id_OBJECT_OBJECT = 69;

    // error message codes
    public static final int ERR_OK = 0;
    public static final int ERR_FATAL = 1;
    public static final int ERR_REPORT_FATAL = 2;
    public static final int ERR_NO_RESULTS = 3;
    public static final int ERR_ATTACHMENT_FAIL = 4;
    public static final int ERR_USER_REPORT_NAME = 5;
    public static final int ERR_GENERAL_OK = 100;
    public static final int ERR_GENERAL_FAIL = 101;
    public static final int ERR_MAX_QUERY = 10;
    public static final int ERR_SYNTAX = 11;

    // Debug Severity Levels
    public static final int id_OFF = 0;
    /**
     * The numeric levels 0, 1 and 2 pair with the names OFF, LOW and HIGH declared just below.
     */
    public static final int id_LOW = 1;
    public static final int id_HIGH = 2;
    public static final String OFF = "OFF";
    public static final String LOW = "LOW";
    public static final String HIGH = "HIGH";


    // constants
    public static final String BaseTransition = "base_transition_by_column.html";
    /**
     * There are two families of base templates: the by_column files and the plain file names,
     * which the SingleCol constants hold.
     */
    public static final String BaseShow = "base_show_by_column.html";
    public static final String BaseSubmit = "base_submit_by_column.html";
    public static final String BaseCopy = "base_copy_by_column.html";
    public static final String BaseQuery = "base_query.html";
    public static final String BaseTransitionSingleCol = "base_transition.html";
    public static final String BaseShowSingleCol = "base_show.html";
    public static final String BaseSubmitSingleCol = "base_submit.html";
    public static final String BaseCopySingleCol = "base_copy.html";
    public static final String BaseUserPref = "base_user_preferences.html";
    public static final String BaseCustomTemplate = "base_custom.html";

    public static final String ui_USER_CFG = "_USER_CFG_";
    public static final String NON_BREAKING_SPACE = "&nbsp;";

    /**
     * isPseudoAttribute checks for these six brace values, plus from_db and from_db_path, as
     * literals; it does not read these constants.
     */
    public static final String attr_blank = "{BLANK}";
    public static final String attr_hr = "{LINE}";
    public static final String attr_begin_section = "{BEGIN_SECTION}";
    public static final String attr_end_section = "{END_SECTION}";
    public static final String attr_html_text = "{HTML_TEXT}";
    public static final String attr_baselines = "{BASELINES}";
    public static final String attr_fromDB = "from_db";
    public static final String HR = "<HR>";

    public static final String attr_status = "status";
    public static final String attr_transition_log = "transition_log";
    public static final String attr_crstatus = "crstatus";
    public static final String attr_modify_time = "modify_time";
    public static final String attr_modify_user = "modify_user";
    public static final String attr_cvid = "cvid";
    public static final String attr_central_cvid = "central_cvid";
    public static final String attr_COMPVER_ARR = "COMPVER_ARR";
    public static final String attr_creator = "creator";
    public static final String attr_create_time = "create_time";
    public static final String attr_created_in = "created_in";
    public static final String attr_owner = "owner";
    /**
     * parseTemplate reads a request parameter named CVID_LIST and puts its escaped value in place
     * of the CCM_CVID_LIST marker.
     */
    public static final String attr_cvid_list = "CVID_LIST";

    public static final String attr_problem_number = "problem_number";
    public static final String attr_task_number = "task_number";
    public static final String attr_task = "task";

    public static final String attr_type = "type";
    public static final String attr_cvtype = "cvtype";
    public static final String attr_comment = "comment";
    public static final String attr_binary = "-binary";
    public static final String attr_source = "source";
    public static final String attr_relation_name = "relation_name";
    public static final String attr_name = "name";

    public static final String attr_type_dir = "dir";
    public static final String attr_type_project = "project";
    public static final String attr_increment_size = "INCREMENT_SIZE";
    public static final String attr_increment_page = "INCREMENT_PAGE_NUMBER";
    public static final String attr_instance = "instance";
    public static final String attr_version = "version";
    public static final String attr_dependency = "dependent_attr";
    public static final String attr_submitter = "submitter";
    public static final String attr_modifiable_in = "modifiable_in";
    public static final String attr_displayname = "displayname";
    public static final String attr_cr_can_associate_task = "cr_can_associate_task";
    public static final String attr_cr_can_disassociate_task = "cr_can_disassociate_task";
    public static final String attr_cr_is_modifiable = "cr_is_modifiable";
    public static final String attr_user_displayname = "_USER_DISPLAYNAME";
    public static final String attr_attachment = "attachment";
    public static final String attr_attachmentname = "attachment_name";
    public static final String attr_attachmentsize = "attachment_size";
    public static final String object_web_type = "object_web_type";

    public static final String attr_listbox = "listbox";
    public static final String attr_intf = "intf";
    public static final String attr_intb = "intb";
    public static final String attr_intfm = "intfm";
    public static final String attr_intbm = "intbm";
    public static final String attr_int = "int";
    public static final String attr_string = "string";
    public static final String attr_text = "text";
    public static final String attr_uptext = "uptext";
    public static final String attr_date = "date";
    public static final String attr_time = "time";
    public static final String attr_float = "float";
    public static final String attr_boolean = "boolean";
    public static final String attr_inetger = "integer";
    public static final String VOID_VALUE = "<void>";
    /**
     * The string starts and ends with a bar and has a bar between names, so searching for a name
     * wrapped in bars (for example "|int|") does not match longer names such as intb or intfm.
     */
    public static final String DATA_TYPES =
            "|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|";
    public static final String attr_A = "A";
    public static final String attr_D = "D";
    public static final String DATA_DIR = "A|D";
    public static final String attr_years = "years";
    public static final String attr_quarters = "quarters";
    public static final String attr_months = "months";
    public static final String attr_weeks = "weeks";
    public static final String attr_days = "days";
    public static final String attr_hours = "hours";
    public static final String attr_minutes = "minutes";
    public static final String attr_seconds = "seconds";

    public static final String CVTYPE_PROBLEM = "problem";
    public static final String CVTYPE_TASK = "task";

    public static final String BINARY = "BINARY";
    public static final String CRLF = "CRLF";
    public static final String TAB = "TAB";
    public static final String LF = "LF";
    public static final String NULL = "NULL";
    public static final String SubDelimiter = ":";
    public static final String Empty_String = "";
    public static final String Comma_String = ",";
    public static final String Dot_String = ".";
    public static final String UnderScore = "_";
    public static final String BarDelimiter = "|";

    /**
     * This property is read once, when the class loads. mergeConfig and printProfile write it
     * after each line, so a rewritten pt.cfg ends up with the platform's own line endings no
     * matter what it held before.
     */
    public static final String Line_Separator = System.getProperty("line.separator");

    /**
     * Some path helpers use this value and others use File.separator; both come from the same
     * system property when the JVM starts, so in practice they hold the same text.
     */
    public static final String File_Separator = System.getProperty("file.separator");

    public static final String Cfg_Delimiter = "[CONTINUUS_CFG_DELIMITER]";

    public static final String cfg_B_FILE = "[FILE]";
    public static final String cfg_B_EXTERNAL = "[EXTERNAL]";
    public static final String cfg_B_ALIAS = "[ALIAS]";
    public static final String cfg_B_LISTNAME = "[LIST]";

    public static final String CCM_LISTBOX = "CCM_LISTBOX";
    public static final String CCM_VALUELISTBOX = "CCM_VALUELISTBOX";
    public static final String CCM_TEXT = "CCM_TEXT";
    public static final String CCM_ANNOTATED_TEXT = "CCM_ANNOTATED_TEXT";
    public static final String CCM_STRING = "CCM_STRING";
    public static final String CCM_DATE = "CCM_DATE";
    public static final String CCM_READONLY = "CCM_READONLY";
    public static final String CCM_HIDDEN = "CCM_HIDDEN";
    public static final String CCM_TOGGLE = "CCM_TOGGLE";
    public static final String CCM_E_SIGNATURE = "CCM_E_SIGNATURE";
    public static final String CCM_RELATION = "CCM_RELATION";
    public static final String CCM_NUMBER = "CCM_NUMBER";
    public static final String CCM_USER = "CCM_USER";
    public static final String CCM_EXTENDED_TEXT = "CCM_EXTENDED_TEXT";
    public static final String CCM_LOGIN_ID = "CCM_LOGIN_ID";
    public static final String CCM_PAGE_NAVIGATE = "CCM_PAGE_NAVIGATE";
    public static final String CCM_START_SEC = "CCM_START_SEC";
    public static final String CCM_END_SEC = "CCM_END_SEC";
    public static final String CCM_VISUAL_STATUS = "CCM_VISUAL_STATUS";
    public static final String CCM_PROGRESS_BAR = "CCM_PROGRESS_BAR";
    public static final String OSLC_LINK = "OSLC_LINK";

    public static final String WEB_TYPES = "|CCM_CFG|CCM_USER|CCM_VALUELISTBOX|CCM_TOGGLE|CCM_LISTBOX|CCM_TEXT|CCM_STRING|CCM_DATE|CCM_READONLY|CCM_NUMBER|CCM_RELATION|CCM_HIDDEN|CCM_E_SIGNATURE|CCM_SUBSCRIPTION|CCM_LOG|CCM_ANNOTATED_TEXT|CCM_EXTENDED_TEXT|CCM_PAGE_NAVIGATE|CCM_START_SEC|CCM_END_SEC|CCM_VISUAL_STATUS|CCM_PROGRESS_BAR|OSLC_LINK";

    public static final String ALL_POSSIBLE_PRIVILEGES = "ALL_POSSIBLE_PRIVILEGES";
    public static final String CCM_LIST = "CCM_LIST";
    public static final String CCM_DATALISTBOX = "CCM_DATALISTBOX";
    public static final String CCM_BUTTON = "CCM_BUTTON";
    public static final String CCM_SUBSCRIPTION = "CCM_SUBSCRIPTION";
    public static final String CCM_LOG = "CCM_LOG";
    public static final String CCM_CFG = "CCM_CFG";
    public static final String ORDER_BY = "ORDER_BY";
    public static final String VALID_SECTIONS = "CCM_QUERY|CCM_REPORT|CCM_LISTBOX|CCM_LIST|CCM_VALUELISTBOX";

    public static final String SHOW_ONLY = "SHOW_ONLY";
    public static final String TRANSITION_ONLY = "TRANSITION_ONLY";
    public static final String COPY_ONLY = "COPY_ONLY";
    public static final String SUBMIT_ONLY = "SUBMIT_ONLY";
    public static final String EMAIL_ONLY = "EMAIL_ONLY";
    public static final String QUERY_ONLY = "QUERY_ONLY";
    public static final String PREF_ONLY = "PREF_ONLY";
    public static final String SHOW_SECURITY = "SHOW_SECURITY";
    public static final String TRANSITION_SECURITY = "TRANSITION_SECURITY";
    public static final String COPY_SECURITY = "COPY_SECURITY";
    public static final String SUBMIT_SECURITY = "SUBMIT_SECURITY";
    public static final String EMAIL_SECURITY = "EMAIL_SECURITY";
    public static final String QUERY_SECURITY = "QUERY_SECURITY";
    public static final String PREF_SECURITY = "PREF_SECURITY";

    public static final String ATTACHMENT_DATA = "_ATTACHMENT";
    public static final String ui_ATTACHMENT = "_ATTACHMENT_NAME";
    public static final String ui_ATT_COMMENT = "_ATTACHMENT_COMMENT";
    public static final String ui_ATT_TYPE = "_ATTACHMENT_TYPE";
    public static final String ATTACHMENT_TEMP_FILE = "_TEMP_FILE";

    public static final String _TASK_INITIAL_STATE = "_TASK_INITIAL_STATE";
    public static final String TASK_REGISTERED_STATE = "TASK_REGISTERED_STATE";
    public static final String TASK_ASSIGNED_STATE = "TASK_ASSIGNED_STATE";

    public static final String REPORT_HTML = "HTML";
    public static final String REPORT_XLS = "XLS";

    public static final String attr_ccm_users = "users";
    public static final String attr_ccm_user_roles = "users_roles";
    public static final String attr_ccm_raw_users = "raw_users";

    /**
     * executeSystemInitScript searches the script text for these same three markers, written as
     * literals there, to decide whether the init trigger runs again and how to mark it as done.
     */
    public static final String EXECUTE_ONCE = "EXECUTE=ONCE";
    public static final String EXECUTED_TRUE = "EXECUTED=TRUE";
    public static final String EXECUTED_FALSE = "EXECUTED=FALSE";

    public static final String DEFAULT_SEARCH_ANALYZER = "lucene.analysis.cn.ChineseAnalyzer";

    public static final String USER_ID_TAG = "user-id";
    public static final String PASSWORD_TAG = "password";
    public static final String PASSWORD_UNENCRYPTED_TAG = "password-unencrypted";
    public static final String SYNERGY_USER = "synergy-user";
    public static final String LOCAL_ADMIN_TAG = "local-admin";
    public static final String LOCKED_TAG = "locked";

    public static final String TDS_CONFIG_TAG = "rds-config";
    public static final String URL_TAG = "url";

    public static final String LDAP_CONFIG_TAG = "ldap-config";
    public static final String LDAP_LOGIN_ATTRIBUTE_TAG = "login-attribute";
    public static final String LDAP_SEARCH_BASE_TAG = "search-base";
    public static final String LDAP_FILTER_TAG = "filter";
    public static final String LDAP_SEARCH_SUB_TREE = "search-sub-tree";

    public static final String XML_COMMENT = "comments";
    public static final String XML_ROOT = "root";

    private static StringProvider stringProvider;
    /**
     * Stays null until setCcmRouterPort has read a router address file successfully.
     */
    private static String ccmRouterPort;
    /**
     * Public and mutable. It holds the text "false", not a Boolean, so any code that reads it
     * compares strings.
     */
    public static  String FIPS_ENABLED = "false";

    /**
     * These process-wide objects are set only through the setters below; nothing in this class
     * creates them, so each getter returns null until its setter has run.
     */
    private static SystemData systemData;
    private static CmSessionTable sessionTable;
    private static CrProcessSecurity processSecurity;
    private static TaskProcessSecurity taskProcessSecurity;
    private static ObjectProcessSecurity objectProcessSecurity;
    private static CcmServer cmServer;
    private static PTDebug ptDebug;

    /**
     * Null until setRootDir runs. getRootDir throws IllegalStateException while it is null, and so
     * does every path getter built on it.
     */
    private static String rootDir;

    private static String ccmHome;
    private static String serverName;
    private static String serverNameFromInitialization;
    /**
     * -1 marks the port as not yet set: getServerPort throws while the value is negative and no
     * proxy URL is configured.
     */
    private static int serverPort = -1;
    private static String serverProtocol;
    private static String contextRoot;
    private static String changeHome;
    private static String buildNumber;
    private static String supportId;
    private static String supportPassword;
    private static String release;
    /**
     * Empty until updateBaseUrl runs. getUrlVir and getBaseUrl return this value as it is, so URLs
     * built before then have no scheme or host.
     */
    private static String baseUrl = "";
    private static String WSFILES_DIR = "";
    private static boolean debug;
    public static final String ENCODING = "UTF-8";
    /**
     * startProfile replaces this buffer, printProfile appends to it and saveProfile writes it to
     * the event log. It is not cleared after saving.
     */
    private static StringBuilder profileLog = new StringBuilder();
    public static final String key = "PLACEHOLDER_KEY";
    public static final String CONTEXT_DATA_VALUE = "CONTEXT_DATA_VALUE";
    public static boolean licenseServerError = false;
    /**
     * Starts as the four-letter text "null", not as a null reference, so a caller that checks for
     * a null reference does not see it as unset.
     */
    public static String licenseProcessErrorMessage = "null";

    public static boolean getLicenseServerError()
    {
        return licenseServerError;
    }

    public static void setLicenseServerError(boolean licenseError)
    {
        licenseServerError = licenseError;
    }

    public static void setLicenseProcessErrorMessage(String message)
    {
        licenseProcessErrorMessage = message;
    }

    public static String getLicenseProcessErrorMessage()
    {
        return licenseProcessErrorMessage;
    }
    /**
     * A private constructor means no instances can be made; every member is used through the
     * class.
     */
    private PTUtility()
    {
    }

    // Accessor methods for singleton values
    public static String getCcmHome()
    {
        // Fails fast when setCcmHome has not been called, instead of letting callers build paths
        // on a null value.
        if (ccmHome == null)
        {
            throw new IllegalStateException("getCcmHome(): ccm_home was never initialized");
        }
        return ccmHome;
    }

    public static void setCcmHome(String ccmHome)
    {
        // Removes only one trailing separator, so "/opt/ccm/" becomes "/opt/ccm". Callers then
        // append their own separator when they join paths. A null argument throws
        // NullPointerException.
        if (ccmHome.endsWith(File.separator))
        {
            ccmHome = ccmHome.substring(0, ccmHome.length() - 1);
        }
        PTUtility.ccmHome = ccmHome;
    }

    /**
     * Saves the server name given at initialization, to be used later by determineNewServerName().
     *
     * @param serverName
     */
    public static void setServerName(String serverName)
    {
        // The value is only stored here. It takes effect when determineNewServerName runs, and
        // updateBaseUrl calls that first.
        serverNameFromInitialization = serverName;
    }

    /**
     * Pushes the value that was saved from setServerName() into a value that getServerName() will return. If no
     * value was saved, serverName will be set based on a guess.
     */
    public static void determineNewServerName()
    {
        // If serverName was not set, or was passed an empty string, guess
        if (serverNameFromInitialization == null || serverNameFromInitialization.isEmpty())
        {
            // A null or empty name means none was configured, so the name is derived from the
            // local host through the system data setting.
            serverName = guessHostname();
        }
        else
        {
            serverName = serverNameFromInitialization;
        }
    }

    public static String guessHostname()
    {
        // A host type of "hostname", in any case, returns the local host name; any other value
        // returns the local IP address as text. System data must be set first, or this line throws
        // NullPointerException. A lookup failure is wrapped in ChangeRuntimeException.
        String hostType = getSystemData().GetDefaultHostType();
        try
        {
            if (hostType.equalsIgnoreCase("hostname"))
            {
                return InetAddress.getLocalHost().getHostName();
            }
            else
            {
                return InetAddress.getLocalHost().getHostAddress();
            }
        }
        catch (UnknownHostException e)
        {
            throw new ChangeRuntimeException("Unable to determine the hostname of this Change server.", e);
        }
    }

    public static String getServerName()
    {
        // When a proxy URL is configured, its host replaces the server's own name, so links point
        // browsers at the proxy.
        URI proxyUrl = getSystemData().getProxyUrl();
        if (proxyUrl != null)
        {
            return proxyUrl.getHost();
        }
        return serverName;
    }

    public static int getServerPort()
    {
        URI proxyUrl = getSystemData().getProxyUrl();
        if (proxyUrl != null)
        {
            // URI.getPort returns -1 when the proxy URL has no explicit port.
            int port = proxyUrl.getPort();
            if (port != -1)
            {
                return port;
            }
            else
            {
                // Without an explicit port, the scheme gives the default: https gives 443 and any
                // other scheme gives 80.
                return (proxyUrl.getScheme().equalsIgnoreCase("https")) ? 443 : 80;
            }
        }
        if (serverPort < 0)
        {
            throw new IllegalStateException("getServerPort(): the server port was never initialized");
        }
        return serverPort;
    }

    public static void setServerPort(int serverPort)
    {
        PTUtility.serverPort = serverPort;
    }

    public static void setContextRoot(String contextRoot)
    {
        // "/" is stored as an empty string so that joins such as contextRoot plus "/trapeze/" do
        // not begin with a double slash. A null argument throws NullPointerException.
        if (contextRoot.equals("/"))
        {
            contextRoot = "";
        }
        PTUtility.contextRoot = contextRoot;
    }

    public static String getContextRoot()
    {
        return contextRoot;
    }

    public static String getServerProtocol()
    {
        URI proxyUrl = getSystemData().getProxyUrl();
        if (proxyUrl != null) {
            // Behind a proxy, the proxy's scheme is returned even when the server itself uses a
            // different protocol; isSslEnabled depends on this.
            return proxyUrl.getScheme();
        }
        if (serverProtocol == null)
        {
            throw new IllegalStateException("getServerProtocol(): the server protocol was never initialized");
        }
        return serverProtocol;
    }

    public static void setServerProtocol(String serverProtocol)
    {
        PTUtility.serverProtocol = serverProtocol;
    }


    public static void setBuildNumber(String buildNumber) {
        PTUtility.buildNumber = buildNumber;
    }

    public static String getBuildNumber() {
        return buildNumber;
    }

    public static void setSupportIdAndPassword(String supportId, String supportPassword) {
        PTUtility.supportId = supportId;
        PTUtility.supportPassword = supportPassword;
    }

    public static String getSupportId() {
        return supportId;
    }

    public static String getSupportPassword() {
        return supportPassword;
    }


    private static String readRelease() {
        // Reads the release file from the system directory and trims it. An empty result is logged
        // and replaced by "<Unknown>".
        String release = PackageInstaller.ReadFile(getSystemDir() + "release", false).trim();
        if("".equals(release)) {
            log.info("Failed to read 'release' file.");
            return "<Unknown>";
        } else {
            return release;
        }
    }

    public synchronized static String getRelease() {
        // synchronized, so that concurrent first calls read the file only once. "<Unknown>" is
        // cached like any other value, and nothing shown resets the field, so a release file
        // written later is not seen.
        if(null == release) { // Load release information in the first time is asked. Lazy.
            release = readRelease();
        }
        return release;
    }
    public static void setCRProcessSecurity(CrProcessSecurity processSecurity) {
        PTUtility.processSecurity = processSecurity;
    }

    public static CrProcessSecurity getCRProcessSecurity() {
        return processSecurity;
    }

    public static void setTaskProcessSecurity(TaskProcessSecurity taskProcessSecurity) {
        PTUtility.taskProcessSecurity = taskProcessSecurity;
    }

    public static TaskProcessSecurity getTaskProcessSecurity() {
        return taskProcessSecurity;
    }

    public static void setObjectProcessSecurity(ObjectProcessSecurity objectProcessSecurity) {
        PTUtility.objectProcessSecurity = objectProcessSecurity;
    }

    public static ObjectProcessSecurity getObjectProcessSecurity() {
        return objectProcessSecurity;
    }

    public static CmSessionTable getSessionTable() {
        return sessionTable;
    }

    public static void setSessionTable(CmSessionTable sessionTable) {
        PTUtility.sessionTable = sessionTable;
    }

    public static CcmServer getCMServer() {
        return cmServer;
    }

    public static void setCMServer(CcmServer server) {
        cmServer = server;
    }

    public static void setSystemData(SystemData data) {
        systemData = data;
    }
    public static void setStringProvider(StringProvider provider) {
        stringProvider = provider;
    }
    public static StringProvider getStringProvider() {
        return stringProvider;
    }

    public static SystemData getSystemData() {
        return systemData;
    }

    /**
     * getUrlVir decides whether the result is a context-relative path or an absolute URL, based on
     * the generated-links setting.
     */
    public static String getPTImages() {
        return getUrlVir() + "/trapeze/ptimages/";
    }


    public static String getRelationshipImages() {
        return getPTImages() + "relationships/";
    }

    /**
     * The file-system counterpart of getRelationshipImages. It is built from the root directory
     * with platform separators, while the URL form uses forward slashes.
     */
    public static String getRelationshipImagesDir() {
        return getRootDir() + "trapeze" + File.separator + "ptimages" + File.separator + "relationships" + File.separator;
    }

    public static String getImages() {
        return getUrlVir() + "/trapeze/images/";
    }

    public static String getTrapeze() {
        return getUrlVir() + "/trapeze/";
    }

    public static String getWsFiles() {
        return getUrlVir() + "/trapeze/wsfiles/";
    }

    public static String getCtrlUtilsWebPath() {
        return getUrlVir() + "/trapeze/" + "js531" + "/ctrlUtils/";
    }

	public static String getPTweb()
	{
		return getPTweb(false);
	}

	public static String getPTweb(boolean isProxyURL)
	{
		// Passing true forces the absolute base URL whatever the generated-links setting is; the
		// no-argument overload passes false.
		return getUrlVir(isProxyURL) + getRelativePTweb();
	}

	public static String getRelativePTweb()
	{
		return "/PTweb";
	}

	public static String getRelativePTAction()
	{
		return "/PTaction";
	}

	public static String getPTaction()
	{
		return getUrlVir() + "/PTaction";
	}

	public static String getPTAdminAction()
	{
		return getUrlVir() + "/PTAdminAction";
	}

	public static String getWsUpdate()
	{
		return getUrlVir() + "/WsUpdate";
	}

	public static String getCSInterfaceApiServlet()
	{
		return getUrlVir() + "/CSInterfaceApiServlet";
	}

	public static String getContinuus()
	{
		return getUrlVir() + "/Continuus";
	}
    public static String getRootDir() {
        if (rootDir == null)
            throw new IllegalStateException("The root directory was not set.");
        return rootDir;
    }

    public static void setRootDir(String rootDir) {
        // Rejects a path that is not an existing directory, then makes sure it ends with a
        // separator, so "/srv/app" is stored as "/srv/app/". Every path getter relies on that
        // trailing separator.
        if (!new File(rootDir).isDirectory()) {
            throw new ChangeRuntimeException("'" + rootDir + "' is not a valid directory.");
        } else if (!rootDir.endsWith(File.separator)) {
            rootDir += File.separator;
        }
        PTUtility.rootDir = rootDir;
    }

    public static void setChangeHome(String home) {
        // Unlike setRootDir, this appends a separator without checking whether one is already
        // there.
        changeHome = home + File.separator;
    }
    public static String getChangeHome() {
        return changeHome;
    }
    public static String getTrapezeDir() {
        return getRootDir() + "trapeze" + File.separator;
    }
    public static String getJsDir() {
        return getTrapezeDir() + "js531" + File.separator;
    }
    public static String getJsUrl() {
        // Built from contextRoot directly, so this URL is always server-relative and does not
        // depend on the generated-links setting or the proxy.
        return contextRoot + "/trapeze/" + "js531" + "/";
    }
    public static String getCtrlUtilsDir() {
        return getJsDir() + "ctrlUtils" + File.separator;
    }
    public static String getWsfilesDir(String user) {
        // Resolves a child directory named after the user inside the shared wsfiles directory and
        // creates it if it is missing. File.mkdir creates one level only, so the wsfiles directory
        // itself must already exist.
        File file = new File(getWsfilesDir(), user);
        if (!file.exists()) {
            try {
                // If the directory cannot be created, or creating it throws, the shared wsfiles
                // path is returned instead, so the caller still gets a directory, just without the
                // user part.
                if (!file.mkdir()) {
                    log.info("Failed to create reports directory for user: " + user);
                    return getWsfilesDir();
                }
            } catch (Exception e) {
                log.info("Failed to create reports directory for user: " + user);
                return getWsfilesDir();
            }
        }
        // The returned path ends with a separator, so callers can append a file name directly.
        return getWsfilesDir() + user + File_Separator;
    }
    public static String getWsfilesDir() {
        return getTrapezeDir() + "wsfiles" + File_Separator;
    }

    public static String getWebInfDir() {
        return getRootDir() + "WEB-INF" + File.separator;
    }
    public static String getBinDir() {
        return getRootDir() + "WEB-INF" + File.separator + "bin" + File.separator;
    }
    public static String getPerlDir() {
        return getWebInfDir() + "perl" + File.separator;
    }
    public static String getClassesDir() {
        return getWebInfDir() + "classes" + File.separator;
    }
    public static String getCRProcessDir() {
        return getWebInfDir() + "cr_process" + File.separator;
    }
    public static String getCSReportsDir() {
        return getWebInfDir() + "cs_reports" + File.separator;
    }
    public static String getPackagesDir() {
        return getWebInfDir() + "packages" + File.separator;
    }
    public static String getPackageTemplatesDir() {
        return getWebInfDir() + "package_templates" + File.separator;
    }
    public static String getWsconfigDir() {
        return getWebInfDir() + "wsconfig" + File.separator;
    }
    public static String getWorkDir() {
        return getWebInfDir() + "work" + File.separator;
    }

    public static String getMessagesDir() {
         return getWsconfigDir() + "messages" + File.separator;
    }
    public static String getTempDir() {
        return getWsconfigDir() + "tmpdir" + File.separator;
    }
    public static String getSystemDir() {
        // Creates the system directory on first use. If that fails, the wsconfig directory is
        // returned instead, and readRelease, getOslcFile and getSyncLogDir then look there.
        File file = new File(getWsconfigDir(), "system");
        if (!file.exists()) {
            try {
                if (!file.mkdir()) {
                    log.info("Failed to create system directory: " + getWsconfigDir() + "system");
                    return getWsconfigDir();
                }
            } catch (Exception e) {
                log.info("Failed to create system directory: " + getWsconfigDir() + "system");
                return getWsconfigDir();
            }
        }
        return getWsconfigDir() + "system" + File.separator;
    }
    public static File getOslcFile() {
        // Returns a File object only; nothing is created on disk.
        return new File(PTUtility.getSystemDir(), "oslc");
    }
    public static File getSyncLogDir() {
        return new File(PTUtility.getSystemDir(), "sync_log");
    }
    public static String getTemplatesDir() {
        return getWsconfigDir() + "templates" + File.separator;
    }
    public static String getClassPathDir() {
        return getWebInfDir() + "lib" + File.separator;
    }
    private static String getPTDir() {
        return getTemplatesDir() + "pt" + File.separator;
    }
    public static String getEtcDir() {
        return getPTDir() + "etc" + File.separator;
    }
    public static String getFormsDir() {
        return getPTDir() + "forms" + File.separator;
    }
    public static String getIncludeDir() {
        return getPTDir() + "include" + File.separator;
    }
    public static String getAttributeControlsDir() {
        return getIncludeDir() + "attr_controls" + File.separator;
    }
    public static String getBaseTemplatesDir() {
        return getIncludeDir() + "base_templates" + File.separator;
    }
    public static String getTriggersDir() {
        return getWsconfigDir() + "triggers" + File.separator;
    }
    public static String getScriptsDir() {
        return getWsconfigDir() + "scripts" + File.separator;
    }
    public static String getScriptsAclDir() {
        return getScriptsDir() + "acl" + File.separator;
    }
    public static String getScriptsListboxDir() {
        return getScriptsDir() + "listbox" + File.separator;
    }
    public static String getAclDir() {
        return getWsconfigDir() + "acl" + File.separator;
    }
    public static String getCustomControlsDir() {
        return getIncludeDir() + "custom_controls" + File.separator;
    }
    public static String getReportsDir() {
        return getPTDir() + "reports" + File.separator;
    }
    public static String getTrapezeWsfilesDir(String userName) {
        // Uses "/" whatever the platform is. With WSFILES_DIR still empty, user u gives "u/".
        return WSFILES_DIR + userName + "/";
    }
    public static String getTrapezeWsfilesDir() {
        return WSFILES_DIR;
    }
    public static void setTrapezeWsfilesDir(String dir) {
        WSFILES_DIR = dir;
    }
    public static String getLogDir() {
        return getRootDir() + "logs" + File.separator;
    }
    public static String getUrlVir() {
        return getUrlVir(false);
    }

	public static String getUrlVir(boolean isProxyURL) {
        // We always generate absolute URLs when dealing with the proxy server.
		if (isProxyURL)
			return baseUrl;

        // A generated-links setting of "relative", in any case, gives just the context root; any
        // other setting gives the full base URL. System data must be set, or this line throws
        // NullPointerException.
        return getSystemData().GetGeneratedLinks().equalsIgnoreCase("relative") ? contextRoot : baseUrl;
    }

    public static void updateBaseUrl() {
		determineNewServerName();

		StringBuilder sb = new StringBuilder();
		sb.append(getServerProtocol()).append("://").append(getServerName()).append(":").append(getServerPort()).append(getContextRoot());

		baseUrl = sb.toString();
	}

    public static boolean isBehindProxy() {
        // True whenever system data holds a proxy URL. getServerName, getServerPort and
        // getServerProtocol switch to proxy values under the same test.
        return getSystemData().getProxyUrl() != null;
    }

    /**
     * Computes a URL that can be used by the local user browser. This
     * URL may be different from the server URL if a proxy server is
     * used.
     */
    public static String getBaseUrl() {
        // Java assertions only run when enabled with -ea. Otherwise this returns baseUrl as it is,
        // which is empty before updateBaseUrl runs.
        assert serverName != null : "Using server name before set";
        assert baseUrl != null : "Using base URL before set.";

		return baseUrl;
	}

    /**
     * Compute the base URL that can be used by other servers to connect (it may be the same as the getBaseUrl method,
     * i.e. the browser URL).
     */
    public static String getRealBaseUrl() {
        assert serverName != null : "Using server name before set";

        try {
            // Without a proxy, the URL browsers use is also the one other servers can reach.
            if (!isBehindProxy()) {
                return getBaseUrl();
            }
            // Reads the fields directly instead of the getters, so proxy values are skipped and
            // the server's own address is used. A port of -1 is left out of the URI. A non-empty
            // context root must start with "/", or the URI constructor throws URISyntaxException
            // and the browser URL is returned instead.
            URI uri = new URI(serverProtocol, null, serverName, serverPort, contextRoot, null, null);
            return uri.toString();
        } catch (URISyntaxException e) {
            log.warn("Failed to set the real URL for this server. It may be be reachable by any redundant servers.");
            return getBaseUrl();
        }
    }

    public static String getWebServiceUrl() {
        // Appends the service path and the wsdl query to the browser-facing base URL, so behind a
        // proxy it names the proxy host.
        return getBaseUrl() + "/webservices/ChangeService?wsdl";
    }

    public static boolean getDebug() {
        return debug;
    }

    // Level of the com.torlavex.cs logger before debugging is switched on; restored when it is switched off.
    private static Level DEFAULT_LEVEL = Logger.getLogger("com.torlavex.cs").getLevel();

    public synchronized static void setDebug(boolean debug) {

        // DEFAULT_LEVEL is captured when the class loads, so it holds the package logger's level
        // from before any debug switching.
        Logger csLogger = Logger.getLogger("com.torlavex.cs");
        if (!debug) {
            // Restoring a null DEFAULT_LEVEL makes the logger inherit its parent's level again.
            csLogger.setLevel(DEFAULT_LEVEL);
        } else if (DEFAULT_LEVEL == null || DEFAULT_LEVEL.isGreaterOrEqual(Level.DEBUG)) {
            // The level is raised to DEBUG only when the saved level is unset, DEBUG, or less
            // verbose such as INFO or WARN; a saved TRACE or ALL is left alone, so turning debug
            // on never reduces output.
            csLogger.setLevel(Level.DEBUG);
        }

        // The flag is stored after the logger level changes. getDebug and getEolChar read it.
        PTUtility.debug = debug;

        // When a remote server factory is available, the same flag is passed on to it so both
        // sides log at the same level.
        if (ServiceLocator.remoteServerFactory() != null)
            ServiceLocator.remoteServerFactory().setDebug(debug);
    }

    public static synchronized void createLog(String dir) {
        // Must run before logMessage, logError, closeLog, saveProfile, deleteDebug, readDebug or
        // readLogTail, which all call ptDebug without a null check. Calling it again replaces the
        // instance.
        ptDebug = new PTDebug("event.log", "event.old", dir);
    }

    public static synchronized void logMessage(String message) {
        // Each entry is the timestamp, two spaces, then the message.
        ptDebug.logMessage(LOG_DATE_FORMAT.format(new Date()) + "  " + message);
    }

    public static synchronized void logError(Throwable e) {
        // A timestamped header line is written first, so the stack trace that follows can be found
        // by time.
        ptDebug.logMessage(LOG_DATE_FORMAT.format(new Date()) + "  Stack Trace:");
        ptDebug.logError(e);
    }

    public static synchronized void closeLog() {
        ptDebug.close();
    }

    /**
     * Profiling.
     */
    public static void startProfile() {
        // The buffer is reset only when profiling is on. When it is off, printProfile adds nothing
        // and saveProfile writes nothing, so stale contents are never seen.
        if (getSystemData().GetReportProfilingLevel() > 0) {
            profileLog = new StringBuilder();
        }
    }
    public static void saveProfile() {
        if (getSystemData().GetReportProfilingLevel() > 0) {
            // The buffer is written between begin and end banners and then kept; only the next
            // startProfile clears it.
            ptDebug.logMessage("***** BEGIN PROFILE OUTPUT *****");
            ptDebug.logMessage(profileLog.toString());
            ptDebug.logMessage("***** END PROFILE OUTPUT *****");
        }
    }

    /** Appends a timestamped message to the profile log when the level is within the report profiling level. */
    public static void printProfile(String message, int profileLevel) {
        // A message is recorded only if its level is at most the configured level. With the
        // configured level at 2, messages at levels 1 and 2 are kept and level 3 is skipped; a
        // configured level of 0 turns all of them off.
        if (getSystemData().GetReportProfilingLevel() > 0 && profileLevel <= getSystemData().GetReportProfilingLevel()) {
            profileLog.append(StopWatch.formatTime(System.currentTimeMillis()) + ": " + message + Line_Separator);
        }
    }

    public static synchronized boolean deleteDebug() {
        return ptDebug.deleteDebug();
    }

    public static synchronized String readDebug() {
        return ptDebug.readDebug();
    }

    public static synchronized String readLogTail(int lines)
    {
        return ptDebug.readLogTail(lines);
    }

    /**
     * Substitute the 'substr1' string with 'substr2' in the given string str.
     */
    public static String substitute(String inputStr, String substr1, String substr2) {

        //  Allocate the output string buffer with 25% additional length
        StringBuilder result = new StringBuilder((int)(inputStr.length() * 1.25));
		// Scans left to right and never rescans inserted text, so substitute("a-b-c", "-", "+")
		// gives "a+b+c". The buffer starts 25% larger than the input to leave room for longer
		// replacements. A null argument throws NullPointerException.
		int len1 = substr1.length();
		int startIndex;

        //  Create the new string based on any replacements that need to be made
        int startingPos = 0;
        while ((startIndex = inputStr.indexOf(substr1, startingPos)) >= 0) {
            // A match at position 0 has no text before it. For a later match, the slice from
            // startingPos to startIndex holds the text between the previous match and this one.
            if (startIndex > 0) {
				result.append(inputStr.substring(startingPos, startIndex));
            }
            result.append(substr2);
            startingPos = startIndex + len1;
        }
        // Copies the text after the last match; when the input ends with a match, nothing is left
        // to copy.
        if (startingPos < inputStr.length()) {
			result.append(inputStr.substring(startingPos, inputStr.length()));
        }

        //  Return the new string
		return result.toString();
    }

    /**
     * XML decodes the given string.
     */
    public static String xmlDecode(String str) {
        // Only these three entities are decoded; quote entities and numeric references such as
        // &#xe9; stay as they are. A null argument throws NullPointerException.
        str = str.replace("&amp;", "&");
        str = str.replace("&lt;", "<");
        str = str.replace("&gt;", ">");
        return str;
    }

    /**
     * XML escapes (encodes) the given string.
     */
    public static String xmlEscape(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        // With escape set to false, only &, < and > are replaced here; escape16 then handles the
        // rest of the encoding.
        str = xmlEncode(str, false);
        return escape16(str);
    }

    /**
     * Encodes any characters in the string that are not part of the basic ASCII
     * printable character set or escapes these characters.
     *
     * @param str the string to encode
     * @param escape whether to output escaped characters or unicode characters
     * @return the encoded string
     */
    public static String xmlEncode(String str, boolean escape) {
        // Return if str is null or if length is 0
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        String hex;
        char ch;

        try {
            // encode the xml
            int len = str.length();
            StringBuilder result = new StringBuilder("");
            for(int i = 0; i < len; i++ ) {
                // &, > and < are always replaced. The escape flag only decides what happens to the
                // other characters.
                if(str.charAt(i) == '&')
                    result.append("&amp;");
                else if(str.charAt(i) == '>')
                    result.append("&gt;");
                else if(str.charAt(i) == '<')
                    result.append("&lt;");
                else if (escape) {
                    ch = str.charAt(i);
                    // Only 32 to 126 pass through. Anything else becomes a hex reference, for
                    // example 0xE9 becomes "&#xe9;".
                    if ((ch >= 32) && (ch <= 126)) { // Printable ASCII character set.
                        result.append(str.charAt(i));
                    } else { // All other characters must be escaped and shown as unicode.
                        // The hex digits are lowercase and unpadded, so a line feed becomes
                        // "&#xa;". A character outside the Basic Multilingual Plane arrives as two
                        // UTF-16 units and is written as two references.
                        hex = Integer.toHexString((int)ch);
                        result.append("&#x" + hex + ";");
                    }
                } else {
                    result.append(str.charAt(i));
                }
            }
            // The result is trimmed. With escape set to false, " a&b " gives "a&amp;b". With
            // escape set to true, a tab has already become "&#x9;" and is not trimmed away.
            return result.toString().trim();
        } catch (Exception e) {
            // A failure is logged, at error level, only when debug is enabled for this logger. The
            // method returns an empty string, so callers cannot tell a failure from empty input.
            if(log.isDebugEnabled()) {
                log.error("Failed to xmlEncode() the String: " + str, e);
            }
            return "";
        }
    }    

    /**
    * URL escapes (encodes) the given string for RTF.
    */
    public static String rtfUrlEscape(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        try {
            return (CsUrlEncoder.encode16_RTF(str, true));
        } catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.error("Exception: Failed to RTF_URL_escape() the String: " + str, e);
            }
            return "";
        }
    }

    /**
    * URL escapes (encodes) the given string.
    */
    public static String urlEscape(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        try {
           // Form encoding in UTF-8: a space becomes "+", & becomes "%26", and non-ASCII
           // characters become percent-encoded UTF-8 bytes, so "a b&c" gives "a+b%26c". Letters,
           // digits and ".-*_" are unchanged, which is why parseTemplate's "NO_ACTION" default
           // passes through as it is.
           return (URLEncoder.encode(str, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            if(log.isDebugEnabled()) {
                log.error("UnsupportedEncodingException: Failed to URL_escape() the String: " + str, e);
            }
            return "";
        } catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.error("Exception: Failed to URL_escape() the String: " + str, e);
            }
            return "";
        }
    }

    /**
     * ESCAPEs the given HTML string.
     */
    public static String escape16(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        try {
            return (CsUrlEncoder.encode16(str, false));
        } catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.error("Exception: Failed to escape16() the String: " + str, e);
            }
            return "";
        }
    }

    /**
     * ESCAPEs the given RTF string.
     */
    public static String escapeRTF(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        try {
            return (CsUrlEncoder.encode16_RTF(str, false));
        } catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.error("Exception: Failed to escapeRTF() the String: " + str, e);
            }
            return "";
        }
    }

    /**
     * URL UNESCAPEs (decodes) the given string.
     */
    public static String urlUnescape(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        try {
            return (CsUrlDecoder.decode16(str, true));
        } catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.error("Exception: Failed to URL_unescape() the String: " + str, e);
            }
            return "";
        }
    }

    /**
     * UNESCAPEs (decodes) the given HTML string.
     */
    public static String unescape16(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        try {
            return (CsUrlDecoder.decode16(str, false));
        } catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.error("Exception: Failed to unescape16() the String: " + str, e);
            }
            return "";
        }
    }

    public static Vector<String> parseValues(String str, String token) {
        // A maximum length of -1 means entries are never shortened.
        return parseValues(str, token, -1);
    }

    public static Vector<String> parseValues(String str, String token, int maxLength) {
        Vector<String> result = new Vector<String>();
        int index;
        int startIndex = 0;
        String tempStr;

        // Return if the length of str is 0
        if (str.length() == 0)
            return result;

        // Find all occurrences of the string token. If the str is bounded by the token then
        // the the first and last elements in the vector will not contain a string.
        while((index = str.indexOf(token, startIndex)) != -1) {
            // Empty pieces are kept as "" entries, so positions line up with the input: "a||b"
            // split on "|" gives "a", "", "b", and "|a|" gives "", "a", "".
            tempStr = str.substring(startIndex, index);
            // check the length of the string in the vector then add it
            if(tempStr.length() > 0) {
                // if no max length specified add the string then add
                // string to vector
                if(maxLength<0)
                    result.addElement(tempStr);
                else { // only add string up to max length
                    // A shortened entry is maxLength characters followed by "...", so it is three
                    // characters longer than the limit. With a maximum length of 3, "abcdef"
                    // becomes "abc...".
                    if(tempStr.length() > maxLength)
                        result.addElement(tempStr.substring(0, maxLength)+ "...");
                    else // do not shorten string to less than max length
                        result.addElement(tempStr);
                }
            } else { // handle empty nodes in the string
                log.debug("Entry contains blank values: " + str);
                result.addElement("");
            }
            // The search moves past the whole token, so a token of several characters is never
            // matched twice over the same text.
            startIndex = index + token.length();
        }

        // record the last node of the string
        tempStr = str.substring(startIndex);
        if (tempStr.length() > 0) {
            if(maxLength<0)
                result.addElement(tempStr);
            else { // only add string up to maximum length
                if(tempStr.length() > maxLength)
                    result.addElement(tempStr.substring(0, maxLength)+ "...");
                else
                    result.addElement(tempStr);
            }
        } else { // handle the case where the last tempStr is blank
            log.debug("Entry contains blank values: " + str);
            result.addElement("");
        }

        return result;
    }

/**
 * This method used the StringTokenizer class to parse values from a string object.
 * The difference between this method and the other parseValues methods
 * is that the delimiters are passed as a string variable and all of the delimiters
 * listed in the delims string will be used. Each parsed value is copied.
 */
public static String[] parseValuesMultiDelimWithNoReferences(String str, String delims)
{
    // StringTokenizer treats every character in delims as a delimiter and drops empty tokens, so
    // "a,,b;c" with ",;" gives "a", "b", "c". parseValues, by contrast, keeps empty entries.
    StringTokenizer parser = new StringTokenizer(str, delims);
    String[] strings = new String[parser.countTokens()];
    for (int i = 0; i < strings.length; i++){
        strings[i] = StringUtils.copyString(parser.nextToken());
    }
    return strings;
}


    /**
     * This method used the StringTokenizer class to parse values from a string object.
     * The difference between this method and the other parseValues methods
     * is that the delimiters are passed as a string variable and all of the delimiters
     * listed in the delims string will be used.
     */
    public static String[] parseValuesMultiDelim(String str, String delims)
    {
        // Splits the same way as parseValuesMultiDelimWithNoReferences, but returns the tokens
        // without the copy step.
        StringTokenizer parser = new StringTokenizer(str, delims);
        String[] strings = new String[parser.countTokens()];
        for (int i = 0; i < strings.length; i++){
            strings[i] = parser.nextToken();
        }
        return strings;
    }

    /**
     * A null delimiter means a single space. Each element is appended through
     * StringBuilder.append(Object), so a null element shows up as "null". An empty collection
     * gives an empty string.
     */
    public static String join(Collection<?> strings, CharSequence delimiter) {
        if (delimiter == null) {
            delimiter = " ";
        }

        StringBuilder sb = new StringBuilder(strings.size() * 64);
        Iterator<?> iter = strings.iterator();
        if (iter.hasNext()) {
            sb.append(iter.next());
        }
        while (iter.hasNext()) {
            sb.append(delimiter);
            sb.append(iter.next());
        }
        return sb.toString();
    }


    /**
 * Joins a URL base with a child path.
 *
 * Will convert the base object to a String and join with the child taking care
 * of only having one separator (i.e. handle / at the end of the base and start of the child).
 */
    public static URI joinUrl(URI base, String child) {
        // Converts the URI to a string and joins it the same way as the varargs overload.
        return joinUrl(base.toString(), child);
    }

    public static URI joinUrl(String base, String ...children) {
    // Create the buffer with the expected size of the URL so that we avoid any allocation.
    StringBuilder buffer = new StringBuilder(base.length() + 32 * children.length);

    // Add the base to the buffer
    buffer.append(base);

    // Process each child object
    for (String child : children) {
        // Add the separator to the URL if we don't have it at the end of the buffer
        if (base.isEmpty() || buffer.charAt(buffer.length() - 1) != '/') {
            // With an empty base, a slash goes before every child whatever the buffer ends with,
            // so children "a" and "b" give "/a/b".
            buffer.append('/');
        }
        // Add the child by removing the separator if we have it at the begining
        if (child.startsWith("/")) {
            buffer.append(child, 1, child.length());
        } else {
            buffer.append(child);
        }
    }

    // Return an URI with the generated URL.
        return URI.create(buffer.toString());
}

	
	 /**
	  * Takes the passed in string and delimits it into elements based
	  * on the given delimiter.
	  *
	  * @param	originalString		Takes the passed in string and splits it up
	  * 						into an array of strings.
	  * @param	delimiter			Used as the delimiter for the String.tokenize
  	  *			  		     	method.
	  * @return  result          Returns the list of tokenized strings from the
	  * 						delimited string, or null if there are none.
	  * 						In addition a leading "user " is stripped from
	  * 						each token that has one.
	  */
	public static Vector parseString(String originalString, String delimiter) {
		// Returns null, not an empty vector, both when there are no tokens and when an exception
		// is caught, so callers must check for null. Each character of delimiter separates tokens.
		Vector result = null;
		try {
			StringTokenizer st =
				new StringTokenizer(originalString, delimiter);
			Vector results = new Vector();
			while (st.hasMoreTokens()) {
				int usr_add = 0;
				String token = (String) st.nextElement();
				if (token.startsWith("user ")) {
					// usr_add is 0, so the substring starts at index 4 and keeps the space; trim
					// then removes it along with any further leading spaces, so "user  x1" becomes
					// "x1". A token that is just "user", with no space after it, is left
					// unchanged.
					token = token.substring(usr_add + 4).trim();
				}
				results.addElement(token);
			}
			if (results.size() > 0) {
				result = results;
			}
		} catch (Exception e) {
			log.error("PTUtility: parseString: ", e);
		}
		return (result);
	}

	/**
	 * Replaces any character in the JavaScript identifier that is not
	 * a letter, a digit, a dollar sign or an underscore with an underscore.
	 * The first character may not be a digit either.
	 * 
	 * @param in original string 
	 * @return converted string
	 */
	public static String jsIdentifierFilter (String in) {
        // Empty input is returned as it is, and null throws NullPointerException. For example,
        // "9a-b" becomes "_a_b". Character.isLetter accepts Unicode letters, so accented letters
        // are kept.
        int len = in.length();
        if (len == 0) {
            return in;
        }
        StringBuilder out = new StringBuilder();
        char test = in.charAt(0);
        if (!Character.isLetter (test) && test != '_' && test != '$') {
            test = '_';
        }
        out.append (test);
        for (int i=1; i<len; i++) {
            test = in.charAt (i);
            if (!Character.isLetterOrDigit (test) && test != '_' && test != '$') {
                test = '_';
            }
            out.append (test);
        }
        return out.toString();
    }
    
	/**
	 * Converts the action type into a unique number.
	 *
	 *@param		actionType		Action type string.
	 *@return  int		The action type, or -1 if it is unknown.
	 */
	public static int getActionType(String actionType) {
		// A case-sensitive chain that stops at the first match. compareTo returning 0 and equals
		// give the same result for these strings. A null actionType throws NullPointerException.
		// Some recognized names have no act_ constant, such as delete_cr and get_trigger_help.
		int atype = -1;
		if (actionType.equals("resync_all")) {
			atype = id_RESYNC_ALL;
		} else if (actionType.equals("save_attributes_and_resync")) {
			atype = id_SAVE_ATTRIBUTES_AND_RESYNC;
		} else if (actionType.equals("setEmailConfig")) {
			atype = id_SetEmailConfig;
		} else if (actionType.equals("updateHelpUrl")) {
			atype = id_UpdateHelpUrl;
		} else if (actionType.equals("set_all_users_threshold")) {
			atype = id_SetAllUsersThreshold;
		} else if (actionType.compareTo("set_user_data") == 0) {
			atype = id_SetUserData;
		} else if (actionType.compareTo("switch_database") == 0) {
			atype = id_SwitchDatabase;
		} else if (actionType.compareTo("add_user_report") == 0) {
			atype = id_AddUserReport;
		} else if (actionType.compareTo("delete_user_report") == 0) {
			atype = id_DelUserReport;
		} else if (actionType.compareTo("update_user_report") == 0) {
			atype = id_UpdUserReport;
		} else if (actionType.compareTo("add_user_query") == 0) {
			atype = id_AddUserQuery;
		} else if (actionType.compareTo("delete_user_query") == 0) {
			atype = id_DelUserQuery;
		} else if (actionType.compareTo("update_user_query") == 0) {
			atype = id_UpdUserQuery;
		} else if (actionType.compareTo("add_user_listbox") == 0) {
			atype = id_AddUserListbox;
		} else if (actionType.compareTo("delete_user_listbox") == 0) {
			atype = id_DelUserListbox;
		} else if (actionType.compareTo("update_user_listbox") == 0) {
			atype = id_UpdUserListbox;
		} else if (actionType.compareTo("modify_problem") == 0) {
			atype = id_ModifyProblem;
		} else if (actionType.equals("modify_problem_async")) {
			atype = id_ModifyProblemAsync;
		} else if (actionType.compareTo("modify_problem_new_attachment") == 0) {
			atype = id_ModifyProblemAttach;
		} else if (actionType.compareTo("modify_task") == 0) {
			atype = id_ModifyTask;
		} else if (actionType.compareTo("submit_problem") == 0) {
			atype = id_SubmitProblem;
		} else if (actionType.compareTo("submit_problem_and_associate_with_problem") == 0) {
			atype = id_SubmitProblemAssoc;
		} else if (actionType.compareTo("submit_problem_and_attachment") == 0) {
			atype = id_SubmitProblemAttach;
		} else if (actionType.compareTo("submit_problem_and_associate_with_problem_and_attachment") == 0) {
			atype = id_SubmitProblemAssocAttach;
		} else if (actionType.compareTo("auto_assign_problem_and_attachment") == 0) {
			atype = id_Auto_AssignProblemAttach;
		} else if (actionType.compareTo("auto_assign_problem_and_associate_with_problem_and_attachment") == 0) {
			atype = id_Auto_AssignProblemAssocAttach;
		} else if (actionType.compareTo("submit_task") == 0) {
			atype = id_SubmitTask;
		} else if (actionType.compareTo("submit_task_and_associate_with_problem") == 0) {
			atype = id_SubmitTaskAssoc;
		} else if (actionType.compareTo("submit_registered_task") == 0) {
			atype = id_SubmitRegisteredTask;
		} else if (actionType.compareTo("query") == 0) {
			atype = id_Query;
		} else if (actionType.compareTo("report") == 0) {
			atype = id_Report;
		} else if (actionType.compareTo("incremental_query") == 0) {
			atype = id_Incremental_Query;
		} else if (actionType.compareTo("incremental_report") == 0) {
			atype = id_Incremental_Report;
		} else if (actionType.compareTo("increment_sub_cv_report") == 0) {
			atype = id_Incremental_Sub_Report;
		} else if (actionType.compareTo("immediate_report") == 0) {
			atype = id_ImmediateReport;
		} else if (actionType.compareTo("data_report") == 0) {
			atype = id_DataReport;
		} else if (actionType.compareTo("loadconfig") == 0) {
			atype = id_LoadConfig;
		} else if (actionType.compareTo("installDefaultHomePages") == 0) {
			atype = id_InstallDefaultHomePages;
		} else if (actionType.compareTo("auto_gen_transition_templates") == 0) {
			atype = id_AutoGenTransitionTemplates;
		} else if (actionType.compareTo("process_email_submissions") == 0) {
			atype = id_ProcessEmail;
		} else if (actionType.compareTo("toggledebug") == 0) {
			atype = id_ToggleDebug;
		} else if (actionType.compareTo("viewlog") == 0) {
			atype = id_ViewLog;
		} else if (actionType.compareTo("view_server_status") == 0) {
			atype = id_ViewServerStatus;
		} else if (actionType.compareTo("viewlogfile") == 0) {
			atype = id_ViewLogFile;
		} else if (actionType.compareTo("downloadauditlogfile") == 0) {
			atype = id_DownloadAuditLogFile;
		} else if (actionType.compareTo("viewauditlog") == 0) {
			atype = id_ViewAuditLog;
		} else if (actionType.compareTo("view_attachment") == 0){
			atype = id_ViewAttachment;
		}else if (actionType.compareTo("view_object_source") == 0){
			atype = id_ViewObjectSource;
		}else if (actionType.compareTo("clearlog") == 0) {
			atype = id_ClearLog;
		} else if (actionType.compareTo("update_user_profile") == 0) {
			atype = id_UpdateUserProfile;
		} else if (actionType.compareTo("update_user_profile_xml") == 0) {
			atype = id_UpdateUserProfileXML;
		} else if (actionType.compareTo("set_cr_process_directory") == 0) {
			// This name returns the path id id_CR_PROCESS_PATH (153) rather than an action id from
			// the list above.
			atype = id_CR_PROCESS_PATH;
		} else if (actionType.compareTo("save_cr_process") == 0) {
			atype = id_CR_PROCESS_SAVE;
		} else if (actionType.compareTo("save_cs_report") == 0) {
			atype = id_CS_REPORT_SAVE;
		} else if (actionType.compareTo("saveas_cs_report") == 0) {
			atype = id_CS_REPORT_SAVEAS;
		} else if (actionType.compareTo("save_listbox_configuration") == 0) {
			atype = id_LB_PROCESS_SAVE;
		} else if (actionType.compareTo("update_trans_server_config") == 0) {
			atype = id_UpdateTransServerConfig;
		} else if (actionType.compareTo("transition_problem") == 0) {
			atype = id_TransitionProblem;
		} else if (actionType.compareTo("transition_problem_new_attachment") == 0) {
			atype = id_TransitionProblemAttach;
		} else if (actionType.compareTo("transition_task") == 0) {
			atype = id_TransitionTask;
		} else if (actionType.compareTo("auto_assign_problem") == 0) {
			atype = id_Auto_AssignProblem;
		} else if (actionType.compareTo("auto_assign_problem_and_associate_with_problem") == 0) {
			atype = id_Auto_AssignProblemAssoc;
		} else if (actionType.compareTo("auto_assign_task") == 0) {
			atype = id_Auto_AssignTask;
		} else if (actionType.compareTo("taskreport") == 0) {
			atype = id_TaskReport;
		} else if (actionType.compareTo("problemreport") == 0) {
			atype = id_ProblemReport;
		} else if (actionType.compareTo("objectreport") == 0) {
			atype = id_ObjectReport;
		} else if (actionType.compareTo("problem_problem") == 0) {
			atype = id_PROBLEM_PROBLEM;
		} else if (actionType.compareTo("problem_task") == 0) {
			atype = id_PROBLEM_TASK;
		} else if (actionType.compareTo("delete_user_saved_report") == 0) {
			atype = id_DeleteUserSavedReport;
		} else if (actionType.compareTo("save_user_saved_report") == 0) {
			atype = id_SaveUserSavedReport;
		} else if (actionType.compareTo("create_index") == 0) {
			atype = id_CreateIndex;
		} else if (actionType.compareTo("update_index") == 0) {
			atype = id_UpdateIndex;
		} else if (actionType.compareTo("enable_indexing") == 0) {
			atype = id_EnableIndexing;
		} else if (actionType.compareTo("disable_indexing") == 0) {
			atype = id_DisableIndexing;
		} else if (actionType.compareTo("get_trigger_help") == 0) {
			atype = id_GetTriggerHelp;
		} else if (actionType.compareTo("problem_object") == 0) {
			atype = id_PROBLEM_OBJECT;
		} else if (actionType.compareTo("task_problem") == 0) {
			atype = id_TASK_PROBLEM;
		} else if (actionType.compareTo("task_task") == 0) {
			atype = id_TASK_TASK;
		} else if (actionType.compareTo("task_object") == 0) {
			atype = id_TASK_OBJECT;
		} else if (actionType.compareTo("object_problem") == 0) {
			atype = id_OBJECT_PROBLEM;
		} else if (actionType.compareTo("object_task") == 0) {
			atype = id_OBJECT_TASK;
		} else if (actionType.compareTo("object_object") == 0) {
			atype = id_OBJECT_OBJECT;
		} else if (actionType.compareTo("set_system_info") == 0) {
			atype = id_SetSysInfo;
		} else if (actionType.compareTo("set_system_date") == 0) {
			atype = id_SetSysDate;
		} else if (actionType.compareTo("set_username_format") == 0) {
			atype = id_SetUsernameFormat;
		} else if (actionType.compareTo("report_completion_check") == 0) {
			atype = id_ReportCompletionCheck;
		} else if (actionType.equals("bulk_modify_completion_check")) {
			atype = id_BulkModifyCompletionCheck;
		} else if (actionType.compareTo("pt_cancel") == 0) {
			atype = id_PT_CANCEL;
		} else if (actionType.compareTo("generate_electronic_signature") == 0) {
			atype = id_GenerateElectronicSignature;
		} else if (actionType.compareTo("tokenless_submit_problem") == 0) {
			atype = id_RemoteSubmitProblem;
		} else if (actionType.compareTo("delete_cr") == 0) {
			atype = id_DeleteCR;
		} else if (actionType.compareTo("delete_task") == 0) {
			atype = id_DeleteTask;
		} else if (actionType.compareTo("report_form") == 0) {
			atype = id_Report_Form;
		} else if (actionType.compareTo("query_form") == 0) {
			atype = id_Query_Form;
		} else if (actionType.compareTo("problem_show_form") == 0) {
			atype = id_Problem_Show_Form;
		} else if (actionType.compareTo("problem_attr_show_form") == 0) {
			atype = id_Problem_Attr_Show_Form;
		} else if (actionType.compareTo("login") == 0) {
			atype = id_Login;
		} else if (actionType.compareTo("app_login") == 0) {
			atype = id_App_Login;
		} else if (actionType.compareTo("switch_user") == 0) {
			atype = id_SwitchUser;
		} else if (actionType.compareTo("pre_login") == 0) {
			atype = id_PreLogin;
		} else if (actionType.compareTo("problem_submit_form") == 0) {
			atype = id_Problem_Submit_Form;
		} else if (actionType.compareTo("task_show_form") == 0) {
			atype = id_Task_Show_Form;
		} else if (actionType.compareTo("task_attr_show_form") == 0) {
			atype = id_Task_Attr_Show_Form;
		} else if (actionType.compareTo("task_submit_form") == 0) {
			atype = id_Task_Submit_Form;
		} else if (actionType.compareTo("object_show_form") == 0) {
			atype = id_Object_Show_Form;
		} else if (actionType.compareTo("object_attr_show_form") == 0) {
			atype = id_Object_Attr_Show_Form;
		} else if (actionType.compareTo("tokenless_form") == 0) {
			atype = id_Remote_Form;
		} else if (actionType.compareTo("tokenless_frameset_form") == 0) {
			atype = id_Remote_Frameset_Form;
		} else if (actionType.compareTo("admin_form") == 0) {
			atype = id_Admin_Form;
		} else if (actionType.compareTo("buffered_admin_form") == 0) {
			atype = id_Buffered_Admin_Form;
		} else if (actionType.compareTo("frameset_form") == 0) {
			atype = id_Frameset_Form;
		} else if (actionType.compareTo("buttonbar_form") == 0) {
			atype = id_ButtonBar_Form;
		} else if (actionType.compareTo("main_buttonbar_form") == 0) {
			atype = id_Main_ButtonBar_Form;
		} else if (actionType.compareTo("status_form") == 0) {
			atype = id_Status_Form;
		} else if (actionType.compareTo("workspace_form") == 0) {
			atype = id_WorkSpace_Form;
		} else if (actionType.compareTo("exit_form") == 0) {
			atype = id_Exit_Form;
		} else if (actionType.compareTo("acl_form") == 0) {
			atype = id_ACL_Form;
		} else if (actionType.compareTo("placeholder_form") == 0) {
			atype = id_Placeholder_Form;
		} else if (actionType.compareTo("set_user_scope") == 0) {
			atype = id_SetUserScope;
		} else if ("delete_attachment".equals(actionType)) {
			atype = id_DeleteAttachment;
		} else if ("save_acl".equals(actionType)) {
			atype = id_SaveAcl;
		} else if ("enable_acl".equals(actionType)) {
			atype = id_EnableAcl;
		} else if ("bulk_modify_form".equals(actionType)) {
			atype = id_BulkModifyForm;
		} else if ("dependent_listbox_form".equals(actionType)) {
			atype = id_DependentListboxForm;
		} else if ("prompting_query_form".equals(actionType)) {
			atype = id_PromptingQueryForm;
		} else if (actionType.compareTo("viewUserXMLFile") == 0) {
			atype = id_ViewUserXMLFile;
		} 
		return (atype);
	}

	/**
	 * Converts the conrol type into a unique number.
	 *
	 *@param		controlType		Type string.
	 *@return  int		The control type as an int, or -1 if it is unknown.
	 */
	public static int getControlType(String controlType) {
		int ctype = -1;
		// Null and empty strings both give -1. Built-in names are matched exactly and
		// case-sensitively before the custom-type fallback below runs.
		if (controlType == null) {
			ctype = -1;
		} else if (controlType.compareTo("CCM_LISTBOX") == 0) {
			ctype = id_LISTBOX;
		} else if (controlType.compareTo("CCM_LIST") == 0) {
			// The literal 15 is the same value as id_LIST.
			ctype = 15;
		} else if (controlType.compareTo("CCM_VALUELISTBOX") == 0) {
			ctype = id_VALUELISTBOX;
		} else if (controlType.compareTo("CCM_DATALISTBOX") == 0) {
			ctype = id_DATALISTBOX;
		} else if (controlType.compareTo("CCM_TEXT") == 0) {
			ctype = id_TEXT;
		} else if (controlType.compareTo("CCM_ANNOTATED_TEXT") == 0) {
			ctype = id_ANNOTATED_TEXT;
		} else if (controlType.compareTo("CCM_EXTENDED_TEXT") == 0) {
			ctype = id_EXTENDED_TEXT;
		} else if (controlType.compareTo("CCM_CFG") == 0) {
			ctype = id_CFG;
		} else if (controlType.compareTo("CCM_DATE") == 0) {
			ctype = id_DATE;
		} else if (controlType.compareTo("CCM_USER") == 0) {
			ctype = id_USER;
		} else if (controlType.compareTo("CCM_NUMBER") == 0) {
			ctype = id_NUMBER;
		} else if (controlType.compareTo("CCM_STRING") == 0) {
			ctype = id_STRING;
		} else if (controlType.compareTo("CCM_TOGGLE") == 0) {
			ctype = id_TOGGLE;
		} else if (controlType.compareTo("CCM_E_SIGNATURE") == 0) {
			ctype = id_E_SIGNATURE;				
		} else if (controlType.compareTo("CCM_SUBSCRIPTION") == 0) {
			ctype = id_SUBSCRIPTION;				
		} else if (controlType.compareTo("CCM_RELATION") == 0) {
			ctype = id_RELATION;
		} else if (controlType.compareTo("CCM_BUTTON") == 0) {
			ctype = id_BUTTON;
		} else if (controlType.equals("CCM_READONLY")) {
			ctype = id_READONLY;
		} else if (controlType.equals("CCM_HIDDEN")) {
			ctype = id_HIDDEN;
		} else if (controlType.equals("CCM_LOG")) {
			ctype = id_CCMLOG;
		} else if (controlType.equals("CCM_PAGE_NAVIGATE")) {
			ctype = id_PAGE_NAVIGATE;
		} else if (controlType.equals ("CCM_START_SEC")) {
			ctype = id_START_SEC;
		} else if (controlType.equals ("CCM_END_SEC")) {
			ctype = id_END_SEC;
		} else if (controlType.equals ("CCM_VISUAL_STATUS")) {
			ctype = id_VISUAL_STATUS;
		} else if (controlType.equals("CCM_PROGRESS_BAR")) {
			ctype = id_PROGRESS_BAR;
		} else if (controlType.equals("OSLC_LINK")) {
			ctype = id_OSLC_LINK;
		} else if (controlType.length() > 0) {
			// Fall back to the base web type of a custom type
			String baseType = getCRProcessSecurity().getBaseWebType(controlType);
			if (!controlType.equals(baseType)) {
				ctype = getControlType(baseType);
			}
		}
		return (ctype);
	}

	/**
	 * Gets the control type as a string, is opposite of getControlType(String)
	 * 
	 * @param controlType
	 * @return type as string
	 * @see com.torlavex.cs.util.PTUtility#getControlType(String) 
	 * @throws NoSuchFieldException If the value not a valid control type.
	 */
	public static String getControlType(int controlType) throws NoSuchFieldException {
		// Maps ids back to their names for the cases listed in the switch. id_BUTTON,
		// id_DATALISTBOX and id_LIST have no case here, so they reach the default branch even
		// though getControlType(String) can return them.
		String ctype = null;
		switch (controlType) {
		case id_LISTBOX:
			ctype = "CCM_LISTBOX";
			break;
		case id_VALUELISTBOX:
			ctype = "CCM_VALUELISTBOX";
			break;
		case id_TEXT:
			ctype = "CCM_TEXT";
			break;
		case id_ANNOTATED_TEXT:
			ctype = "CCM_ANNOTATED_TEXT";
			break;
		case id_EXTENDED_TEXT:
			ctype = "CCM_EXTENDED_TEXT";
			break;
		case id_CFG:
			ctype = "CCM_CFG";
			break;
		case id_DATE:
			ctype = "CCM_DATE";
			break;
		case id_USER:
			ctype = "CCM_USER";
			break;
		case id_NUMBER:
			ctype = "CCM_NUMBER";
			break;
		case id_STRING:
			ctype = "CCM_STRING";
			break;
		case id_TOGGLE:
			ctype = "CCM_TOGGLE";
			break;
		case id_E_SIGNATURE:
			ctype = "CCM_E_SIGNATURE";
			break;
		case id_SUBSCRIPTION:
			ctype = "CCM_SUBSCRIPTION";
			break;
		case id_RELATION:
			ctype = "CCM_RELATION";
			break;
		case id_READONLY:
			ctype = "CCM_READONLY";
			break;
		case id_HIDDEN:
			ctype = "CCM_HIDDEN";
			break;
		case id_CCMLOG:
			ctype = "CCM_LOG";
			break;
		case id_PAGE_NAVIGATE:
			ctype = "CCM_PAGE_NAVIGATE";
			break;
 		case id_START_SEC:
 			ctype = "CCM_START_SEC";
 			break;
 		case id_END_SEC:
 			ctype = "CCM_END_SEC";
 			break;
 		case id_VISUAL_STATUS:
 			ctype = "CCM_VISUAL_STATUS";
 			break;
 		case id_PROGRESS_BAR:
 			ctype = "CCM_PROGRESS_BAR";
 			break;
 		case id_OSLC_LINK:
 			ctype = "OSLC_LINK";
 			break;
		// An unknown id is logged at info level, then NoSuchFieldException is thrown. It is a
		// checked exception, so callers must handle it.
		default:
			log.info("getControlType: Invalid Control Type: " + 
					controlType);
			throw new NoSuchFieldException(
					"Unknown field value for attribute type: " + controlType);
		}
		return (ctype);
	}


	
	 /**
	  * Gets the value of the request parameter whose name is the report name
	  * followed by the given number.
	  *
	  * @param	request			The request parameters.
	  * @param  reportName		The name of the report param to get
	  * 					the value for.
	  * @param  strLen			The number appended to the report name.
	  * @return  result			Returns the parameter value, or "NO_ACTION"
	  * 					if it is missing or empty.
	  */
	public static String getReportValue(RequestParameters request, 
										String reportName, 
										int strLen) {
		// The parameter name is the report name followed by the number in decimal, so
		// "ATTRIBUTES_" with 3 reads ATTRIBUTES_3. Both a missing value and an empty value give
		// "NO_ACTION".
		String total = reportName + Integer.toString(strLen);
		String result = request.getParameter(total);
		if (result == null) {
			result = "NO_ACTION";
		} else if (result.length() == 0) {
			result = "NO_ACTION";
		}
		return (result);
	}

	
	/**
	 *  Get a default end-of-line character sequence based on the calling
	 * client environment
	 */
	public static String getEolChar(String userAgent) {
		String eol = "LF";
		try {
			String key;
			// The browser OS table maps text fragments to end-of-line names. Each key is looked
			// for as a case-sensitive substring of the user agent.
			Enumeration e = getSystemData().GetBOS().keys();
			if (e.hasMoreElements()) {
				while (e.hasMoreElements()) {
					key = (String) e.nextElement();
					if (userAgent.indexOf(key) != -1) {
						// The first key found in the user agent wins. If more than one key
						// matches, the table's enumeration order decides which value is returned.
						return (String) getSystemData().GetBOS().get(key);
					}
				}
			}
			// An unmatched user agent is logged only when the debug flag from setDebug is on; the
			// default "LF" is returned either way.
			if (debug) {
				log.info("GetEolChar: Browser OS not listed:" + userAgent);
			}
		} catch (Exception ex) {
			log.error("GetEolChar: Failed to read Browser OS list:", ex);
		}
		return eol;
	}
    
	 /**
	  * This function is used to create a string which is right for HTML.
	  *
	  * @param	originalString		Takes the passed in string and adds the
	  * 						right html characters to it.
	  * @return  result				returns the right html string.
	  */

	public static String createValidHtmlString(String originalString) {
		// An empty string gives "" right away; a null string throws NullPointerException.
		if (originalString.length() != 0) {

			String result = originalString;
			StringBuilder temp = new StringBuilder("");
			int i = 0;

			while (i < result.length()) {
				// Only four characters change: a single quote becomes "&#039;", a double quote
				// becomes "&#034;", carriage returns are dropped and line feeds become "<BR>". So
				// "a\r\nb" gives "a<BR>b", and all other characters pass through as they are.
				if (result.charAt(i) == '\'')
					temp.append("&#039;");
				else if (result.charAt(i) == '\"')
					temp.append("&#034;");
				else if (result.charAt(i) == '\r')
					temp.append("");
				else if (result.charAt(i) == '\n')
					temp.append("<BR>");
				else
					temp.append(result.charAt(i));
				i++;
			}
			result = temp.toString();
			return (result);
		} else
			return ("");
	}


	/**
	 * Delete the entire tree of files under the named top-level directory.
	 * 
	 * @param tempDir The directory where the files reside.
	 * @return True if the files were deleted successfully.
	 */
	public static boolean deleteFiles(final File tempDir) {
		// A null path is treated as already deleted: a warning is logged and true is returned.
		if (null == tempDir) {
			log.warn("Ignored request to to delete a null path.");
			return true;
		} else {
			// Commons IO deletes a directory together with its contents and never throws. It
			// returns false when the path does not exist or something could not be deleted.
			return FileUtils.deleteQuietly(tempDir);
		}
	}
	
	/**
	 * Finds the integer near the end or the start of the supplied string.
	 * 
	 * @param str the string to parse.
	 * @param fromStart true to use the integer near the start, false to use the integer nearer the end.
	 * @return An Integer object that represents the string.
	 * @throws NumberFormaException If there is no integer in the string there are other non-numeric characters close to the integer.
	 */
	static public final Integer parseStrForInt(String str, boolean fromStart, boolean noNonIntCharsClose) throws NumberFormatException {
		// Finds the first run of digits (or, from the end, the last run) and parses it. From the
		// start, "12ab34" gives 12; from the end, it gives 34. With noNonIntCharsClose set, the
		// first or last character must itself be a digit.
		Integer result = null;
		int strLen = str.length();
		int i;
		
		if (fromStart) {
			// Make sure the first character is a digit
			if (noNonIntCharsClose && !Character.isDigit(str.charAt(0))) {
				throw new NumberFormatException("parseStrForInt: Could not extract number from string '" + str + "'");
			}
			
			// Skip all the leading non-digit characters
			for (i=0; i<strLen; i++) {
				// Moves past everything before the first digit. Without the flag, "ab34" read from
				// the start gives 34.
				if (Character.isDigit(str.charAt(i))) {
					break;
				}
			}
			
			// The string has a digit in it somewhere
			if (i < strLen && Character.isDigit(str.charAt(i))) {
				// Find the first non-digit character
				int startChar = i;
				
				for (i=startChar; i<strLen; i++) {
					if (!Character.isDigit(str.charAt(i))) {
						break;
					}
				}
				
				// A run of digits too large for an int, such as 9999999999, makes the Integer
				// constructor throw NumberFormatException.
				result = new Integer(str.substring(startChar, i));
			}
		} else {
			// Make sure the last character is a digit
			if (noNonIntCharsClose && !Character.isDigit(str.charAt(strLen-1))) {
				throw new NumberFormatException("parseStrForInt: Could not extract number from string '" + str + "'");
			}
		
			// Skip all the trailing non-digit characters
			for (i=strLen-1; i>=0; i--) {
				if (Character.isDigit(str.charAt(i))) {
					break;
				}
			}
		
			// The string has a digit in it somewhere
			if (i >= 0 && Character.isDigit(str.charAt(i))) {
				// Find the first non-digit character
				int endChar = i;
			
				// Walks left until a non-digit or the start of the string. i then sits one place
				// before the run, which is why the substring starts at i + 1.
				for (i=endChar; i>=0; i--) {
					if (!Character.isDigit(str.charAt(i))) {
						break;
					}
				}
			
				result = new Integer(str.substring(i+1, endChar+1));
			}
		}
		
		if (null != result) {
			return result;
		} else {
			// A string with no digits at all, including an empty string when the flag is off, ends
			// here.
			throw new NumberFormatException("parseStrForInt: Could not extract number from string '" + str + "'");
		}
	}
	
	
	/**
	 * Finds the double nearer to the start (or end) of the string using java.lang.Double.parseDouble.
	 * 
	 * @param str a string that is commonly a number, but may contain non-numeric characters in some cases.
	 * @param fromStart Determines whether thre search for a double begins at the start or ending of the string.
	 * @param noNonIntCharsClose Determines the behavior of the search when the first non-whitespace character is not numeric.
	 * @return The first double closer to the start (or end) of the string.
	 * @throws NumberFormaException If a double is not found nearest the start or end of the string.
	 */
	static public final double parseStrForDouble(String str, boolean fromStart, boolean noNonIntCharsClose) throws NumberFormatException {
		// Scans runs of digits only, so a decimal point or a sign ends the number: from the start
		// "3.75" gives 3.0, and from the end it gives 75.0.
		double result = 0;
		int strLen = str.length();
		int i;
		
		if (fromStart) {
			// Make sure the first character is a digit
			if (noNonIntCharsClose && !Character.isDigit(str.charAt(0))) {
				throw new NumberFormatException("parseStrForDouble: Could not extract number from string '" + str + "'");
			}
			
			// Skip all the leading non-digit characters
			for (i=0; i<strLen; i++) {
				if (Character.isDigit(str.charAt(i))) {
					break;
				}
			}
			
			// The string has a digit in it somewhere
			if (i < strLen && Character.isDigit(str.charAt(i))) {
				// Find the first non-digit character
				int startChar = i;
				
				for (i=startChar; i<strLen; i++) {
					if (!Character.isDigit(str.charAt(i))) {
						break;
					}
				}
				
				// The substring holds only digits, so Double.parseDouble always produces a whole
				// number here.
				result = Double.parseDouble(str.substring(startChar, i));
			} else {
				// No double found
				throw new NumberFormatException("parseStrForDouble: Could not extract number from string '" + str + "'");
			}
		} else {
			// Make sure the last character is a digit
			if (noNonIntCharsClose && !Character.isDigit(str.charAt(strLen-1))) {
				throw new NumberFormatException("parseStrForDouble: Could not extract number from string '" + str + "'");
			}
		
			// Skip all the trailing non-digit characters
			for (i=strLen-1; i>=0; i--) {
				if (Character.isDigit(str.charAt(i))) {
					break;
				}
			}
		
			// The string has a digit in it somewhere
			if (i >= 0 && Character.isDigit(str.charAt(i))) {
				// Find the first non-digit character
				int endChar = i;
			
				for (i=endChar; i>=0; i--) {
					if (!Character.isDigit(str.charAt(i))) {
						break;
					}
				}
			
				// The run found from the end runs from i + 1 through endChar, both inclusive.
				result = Double.parseDouble(str.substring(i+1, endChar+1));
			} else {
				// No double found
				throw new NumberFormatException("parseStrForDouble: Could not extract number from string '" + str + "'");
			}
		}
		
		return result;
	}
	
	/**
	 * Gathers up any supplemental data in the request.
	 * 
	 * @param hReqParams
	 * @param pageData
	 */
	public static void collectSupplementalData(RequestParameters hReqParams, Map<String, Object> pageData) {
		// The table is created only when the first SUPP_ parameter appears, so pageData gets no
		// SUPPLEMENTAL_DATA entry at all when there are none.
		Hashtable<String, String> supplData = null;
		Enumeration en = hReqParams.getParameterNames();
		while (en.hasMoreElements()) {
			String pname = (String)en.nextElement();
			if (pname.startsWith("SUPP_")) {
				if (supplData == null) {
					supplData = new Hashtable<String, String>();
				}
				supplData.put(pname, hReqParams.getParameter(pname));
			}
		}
		if (null != supplData) {
			pageData.put("SUPPLEMENTAL_DATA", supplData);
		}
	}
	
	/**
	 * This function is used to parse the WSLet files used by web pages.
	 * 
	 * @param template	Template text to be used to generate a web page.
	 * @param hReqParams	Request parameters.
	 * @param error		Error object to hold any error that is generated while parsing the frameset template 
	 * 					(the return value will be null). This object is used to determine the type of error message that
	 * 					will be shown in the error page.
	 * @return			The generated HTML text for a web page, or an empty string for an empty template.
	 */
	private static String parseWslets(String template, RequestParameters hReqParams, PTError error) {
		// Returns "" for a null or empty template and null after any failure. On failure, the
		// PTError holds the message and is marked as a general error, so callers tell the cases
		// apart by null.
		String result = "";
		if (template == null || template.length() == 0) {
			return result;
		}
		try {
			// Get ready for parsing all the WSLet elements and replace all the
			// parameter placeholders with their values.
			Hashtable<String, Object> hash = new Hashtable<String, Object>();
			Enumeration en = hReqParams.getParameterNames();
			String pname = "";
			ContextData contextData = new ContextData();
			// The error object and a fresh ContextData are placed under the same keys as
			// pt_Error_ID and Context_Data_ID, so WSLets evaluated by the parser can reach them.
			hash.put("PT_ERROR", error);
			hash.put("CONTEXT_DATA", contextData);
			
			// add in supplemental data
			collectSupplementalData(hReqParams, hash);
			// end get supplemental data
			
			try {
				while (en.hasMoreElements()) {
					pname = (String) en.nextElement();
					hash.put(pname, hReqParams.getParameter(pname));
				}
			}
			catch (Exception ex) {
				log.error("ParseWslets Exception: ", ex);
				error.appendMessage("Parse Frameset Form Failure");
				error.setGeneralError();
				return null;
			}
	
			TemplateParser wsletMain = new TemplateParser();
			result = wsletMain.evaluate(hash, template);
			// The parser can record a fatal error on the shared PTError while still finishing.
			// Checking it here turns that case into a null result.
			if (error.isFatalError()) {
				error.appendMessage("Failed to Parse the Frameset form File");
				return null;
			}
		}
		catch (WsletException we) {
			log.info("ParseWslets WsletException: " + we.getMessage());
			error.appendMessage("Failed to Parse the Frameset form File");
			error.setGeneralError();
			return null;
		}
		catch (Exception ex) {
				log.error("ParseWslets Exception: ", ex);
				error.appendMessage("Failed to Load the Template");
				error.setGeneralError();
				return null;
		}
		return result;
	}



	// parseTemplate(): Parse out the substitution markers in the HTML template
	public static String parseTemplate(RequestParameters requestParameters, PTError ptError) {
		
		String rc = null;
		
		// Each missing parameter becomes the text "NO_ACTION", so every marker gets a non-null
		// replacement and the window label logic can test for that text.
		String user = requestParameters.getParameter("user")==null?"NO_ACTION":requestParameters.getParameter("user");
		String role = requestParameters.getParameter("role")==null?"NO_ACTION":requestParameters.getParameter("role");
		String formAction = requestParameters.getParameter("CCM_SUBMIT_FORM")==null?"NO_ACTION":requestParameters.getParameter("CCM_SUBMIT_FORM");
		String token = requestParameters.getParameter("token")==null?"NO_ACTION":requestParameters.getParameter("token");
		String problem_number = requestParameters.getParameter("problem_number")==null?"NO_ACTION":requestParameters.getParameter("problem_number");
		String task_number = requestParameters.getParameter("task_number")==null?"NO_ACTION":requestParameters.getParameter("task_number");
		String cvid = requestParameters.getParameter("cvid")==null?"NO_ACTION":requestParameters.getParameter("cvid");
		String status = requestParameters.getParameter("status")==null?"NO_ACTION":requestParameters.getParameter("status");
		String crstatus = requestParameters.getParameter("crstatus")==null?"NO_ACTION":requestParameters.getParameter("crstatus");
		String templateFlag = requestParameters.getParameter("TEMPLATE_FLAG")==null?"NO_ACTION":requestParameters.getParameter("TEMPLATE_FLAG");
		String frameTemplateFlag = requestParameters.getParameter("FRAME_TEMPLATE_FLAG")==null?"NO_ACTION":requestParameters.getParameter("FRAME_TEMPLATE_FLAG");
		String timestamp = requestParameters.getParameter("timestamp")==null?"NO_ACTION":requestParameters.getParameter("timestamp");
		String crprocessxml = requestParameters.getParameter("CR_PROCESS_XML")==null?"NO_ACTION":requestParameters.getParameter("CR_PROCESS_XML");
		String reportxml = requestParameters.getParameter("CS_REPORT_XML")==null?"NO_ACTION":requestParameters.getParameter("CS_REPORT_XML");
		String reportoverwrite = requestParameters.getParameter("CS_REPORT_ALLOWOVERWRITE")==null?"NO_ACTION":requestParameters.getParameter("CS_REPORT_ALLOWOVERWRITE");
		String database = requestParameters.getParameter("database")==null?"NO_ACTION":requestParameters.getParameter("database");
		String lifecycle = requestParameters.getParameter("LIFECYCLE_FLAG")==null?"NO_ACTION":requestParameters.getParameter("LIFECYCLE_FLAG");
		String mergexml1 = requestParameters.getParameter("CR_MERGE_XML1")==null?"NO_ACTION":requestParameters.getParameter("CR_MERGE_XML1");
		String mergexml2 = requestParameters.getParameter("CR_MERGE_XML2")==null?"NO_ACTION":requestParameters.getParameter("CR_MERGE_XML2");
		String searchbase = requestParameters.getParameter("USER_SEARCHBASE")==null?"NO_ACTION":requestParameters.getParameter("USER_SEARCHBASE");
		String searchstring = requestParameters.getParameter("search_string")==null?"NO_ACTION":requestParameters.getParameter("search_string");
		String searchType = requestParameters.getParameter("search_object_type")==null?"NO_ACTION":requestParameters.getParameter("search_object_type");
		String displayMode = requestParameters.getParameter("SUPP_DISPLAY_MODE")==null?"NO_ACTION":requestParameters.getParameter("SUPP_DISPLAY_MODE");
		String isModifiable = requestParameters.getParameter("IS_MODIFIABLE")==null?"NO_ACTION":requestParameters.getParameter("IS_MODIFIABLE");
		String searchDbs = requestParameters.getParameter("search_dbs")==null?"NO_ACTION":requestParameters.getParameter("search_dbs");
		String fromDbPath = requestParameters.getParameter("from_db_path")==null?"NO_ACTION":requestParameters.getParameter("from_db_path");
		String relationName = requestParameters.getParameter("RELATION_NAME")==null?"NO_ACTION":requestParameters.getParameter("RELATION_NAME");
		String externalContextData = requestParameters.getParameter("EXTERNAL_CONTEXT_DATA")==null?"NO_ACTION":requestParameters.getParameter("EXTERNAL_CONTEXT_DATA");
		String cvidList = requestParameters.getParameter("CVID_LIST")==null?"NO_ACTION":requestParameters.getParameter("CVID_LIST");

		try {

			
			// Get the form contents from the template html file
			File template_file = new File(getFormsDir()+getSystemData().getTemplateFile(templateFlag, role));

			if (log.isDebugEnabled())
				log.info("ParseTemplate: "+getFormsDir()+getSystemData().getTemplateFile(templateFlag, role));
			// The error is recorded on ptError before the throw. The catch at the end passes
			// runtime exceptions through, so the caller sees both the exception and the recorded
			// message.
			if (!template_file.exists() || !template_file.canRead()) {
				String errorstr = "Missing or unreadable template file: "+template_file.getName();
		   		ptError.setGeneralError(errorstr);
		   		throw new ChangeRuntimeException(errorstr);
			}

			// The whole file is read into a buffer sized to its length and decoded with the
			// platform's default charset, unlike loadFile, which takes the encoding as an
			// argument.
			byte buffer[] = new byte[(int) template_file.length()];
			FileInputStream stream = new FileInputStream(template_file);
			stream.read(buffer);
			stream.close();

			//Replace information with tokens cached in the request_parameters
			String strBuf = parseWslets(new String(buffer), requestParameters, ptError);
			if (strBuf == null)
				return null;

			// Context data and CVID list markers
			strBuf = parseSection(strBuf, "CCM_EXTERNAL_CONTEXT_DATA", escape16(externalContextData));
			strBuf = parseSection(strBuf, "CCM_CVID_LIST", escape16(cvidList));

			// Plugin the substitutions for the special markers
			strBuf = parseSection(strBuf, "CCM_SUBMIT_FORM", urlEscape(formAction));
			strBuf = parseSection(strBuf, "CCM_ROLE", urlEscape(role));
			strBuf = parseSection(strBuf, "CCM_TOKEN", htmlEscape(token));
			strBuf = parseSection(strBuf, "CCM_TIMESTAMP", urlEscape(timestamp));
			strBuf = parseSection(strBuf, "CCM_PROBLEM_NUMBER", urlEscape(problem_number));
			strBuf = parseSection(strBuf, "CCM_TASK_NUMBER", urlEscape(task_number));
			strBuf = parseSection(strBuf, "CCM_FRAME_TEMPLATE_FLAG", urlEscape(frameTemplateFlag));
			strBuf = parseSection(strBuf, "CCM_CVID", urlEscape(cvid));
			strBuf = parseSection(strBuf, "CCM_STATUS", urlEscape(status));				
			strBuf = parseSection(strBuf, "CCM_CRSTATUS", urlEscape(crstatus));
			strBuf = parseSection(strBuf, "CCM_CR_PROCESS_XML", urlEscape(crprocessxml));
			strBuf = parseSection(strBuf, "CCM_CR_MERGE_XML1", urlEscape(mergexml1));
			strBuf = parseSection(strBuf, "CCM_CR_MERGE_XML2", urlEscape(mergexml2));
			strBuf = parseSection(strBuf, "CCM_CS_REPORT_XML", urlEscape(reportxml));
			strBuf = parseSection(strBuf, "CCM_CS_REPORT_ALLOWOVERWRITE", urlEscape(reportoverwrite));
			strBuf = parseSection(strBuf, "CCM_DATABASE", urlEscape(database));
			strBuf = parseSection(strBuf, "CCM_RELATION_NAME", urlEscape(relationName));

			// Prefill data
			String prefill = requestParameters.getParameter(RequestParameters.PREFILL);
			// A missing prefill value becomes a literal "NO_ACTION" without any encoding; a
			// present value is URL-encoded.
			prefill = prefill==null?"NO_ACTION":urlEscape(prefill);
			strBuf = parseSection(strBuf, "CCM_PREFILL", prefill);

			// Window label
			if (!role.equals("Admin")) {

				String contextDbLabel = null;
				
				// In central-server mode the context database comes from the active user info
				if(ServiceLocator.getServerTypeService().isCentralServer()){
					database = new CcmApi().GetActiveUserInfo(token).getContextDatabase();
				}
				
				// A database name is matched against the URL-decoded parameter, and the first
				// database with an equal name supplies the label.
				for(DatabaseEntry dbEntry : ServiceLocator.databaseInfoProvider().getAllDatabases()) {
					if(dbEntry.getName().equals(urlUnescape(database))) {
						contextDbLabel = dbEntry.getLabel();
						break;
					}
				}

				// Get the window label for the current task context, problem, or user and role
				String windowlabel = contextDbLabel+" - "+role+" - "+user;
				// A problem number takes precedence over a task number, and a task number over a
				// cvid. A cvid changes the label only when a displayname parameter is present.
				if (!problem_number.equals("NO_ACTION"))
					windowlabel = problem_number;
				else if (!task_number.equals("NO_ACTION"))
					windowlabel = task_number;
				else if (!cvid.equals("NO_ACTION")) {
					String displayname = requestParameters.getParameter("displayname");
					if (displayname != null)
						windowlabel = displayname;
				}

				strBuf = parseSection(strBuf, "CCM_WINDOW_LABEL", htmlEscape(windowlabel));

			} else
				strBuf = parseSection(strBuf, "CCM_WINDOW_LABEL", htmlEscape(role+" - "+user));

			// Handle special one-off wslets
			strBuf = parseSection(strBuf, "CCM_LIFECYCLE", urlEscape(lifecycle));
			strBuf = parseSection(strBuf, "CCM_USER_SEARCH_BASE", urlEscape(searchbase));		
			strBuf = parseSection(strBuf, "CCM_SEARCH_STRING", urlEscape(searchstring));
			strBuf = parseSection(strBuf, "CCM_SEARCH_TYPE", urlEscape(searchType));
			strBuf = parseSection(strBuf, "CCM_DISPLAY_MODE", urlEscape(displayMode));
			strBuf = parseSection(strBuf, "CCM_IS_MODIFIABLE", urlEscape(isModifiable));
			// Unlike the other markers, this one is lowercase and has no CCM_ prefix, so every
			// occurrence of that exact text in the page is replaced.
			strBuf = parseSection(strBuf, "search_dbs", urlEscape(searchDbs));
			strBuf = parseSection(strBuf, "FROM_DB_PATH", urlEscape(fromDbPath));

			// The whole generated page is logged at debug level.
			log.debug("ParseTemplate: After Parsing");
			log.debug(strBuf);
			rc = strBuf;
			
		} catch(Exception e) {
			// Runtime exceptions propagate to the caller. Any other exception is logged, sets a
			// general error and makes the method return null.
			if (e instanceof RuntimeException)
				throw (RuntimeException)e;
			log.error("ParseTemplate Exception: ", e);
			ptError.setGeneralError("Parse Template Failure");
	   	}
		return rc;
	}	

	// Encodes the HTML special characters of plain text
	public static String htmlEscape(String text) {
		// Null in gives null out. Each character is escaped once in a single pass, so an "&" added
		// here is never escaped again; for example, a<b becomes a&lt;b.
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Replaces every occurrence of section with the replacement text, without using a regex
	private static String parseSection(String inStrBuf, String section, String replacementText) {

		// Builds the output from slices of the input, so replaced text is never searched again: "a
		// X b X" with section "X" and replacement "1" gives "a 1 b 1". Empty input skips the loop
		// and returns "".
		int index = 0, lastIndex = 0;
		StringBuilder strBuf = new StringBuilder();
		int endIndex = inStrBuf.length();

		// Parse out the section substituting the replacement text as needed
		while (endIndex > 0 && index >= 0) {

			index = inStrBuf.indexOf(section, lastIndex);

			if (index >= 0) {
				strBuf.append(inStrBuf.substring(lastIndex, index));
				strBuf.append(replacementText);
				lastIndex = index+section.length();
			}
		}

		//Append remaining string
		strBuf.append(inStrBuf.substring(lastIndex,endIndex));

		return strBuf.toString(); 
	}
	
	
	
	public static String loadFile(String filePath, String encoding) throws IOException {
		return loadFile(new File(filePath), encoding);
	}
	
	public static String loadFile(File file, String encoding) throws IOException {
		BufferedInputStream inStream = null;
		try {
            // Reads the whole file into a byte array sized to the file length, then decodes it
            // with the given encoding.
            int len = (int) file.length();
            byte[] bytes = new byte[len];
            // BufferedInputStream rejects a buffer size of zero, so an empty file still gets a
            // buffer of one byte; reading it gives 0 bytes and an empty string.
            inStream = new BufferedInputStream(new FileInputStream(file), Math.max(len, 1));
            int read = inStream.read(bytes, 0, len);
            // A short read is reported as an IOException, not returned as partial content.
            if (read != len)
                throw new IOException("Number of bytes read (" + read + ") differs from file length (" + len + ")");
            // An encoding name the platform does not know raises UnsupportedEncodingException,
            // which is an IOException.
            return new String(bytes, encoding);
        } finally {
            if (inStream != null)
            	inStream.close();
        }
    }
	
	/**
	 * Copies the file in 1024-byte chunks. The output stream is neither flushed nor closed here;
	 * the caller owns it. Only the input stream is closed, in the finally block.
	 */
	public static void writeFileToStream(File file, OutputStream out) throws IOException {
	    
		FileInputStream in = null;
	    
		try {
		    in = new FileInputStream(file);
	        byte[] buf = new byte[1024];
	        int len = 0;
	        while ((len = in.read(buf)) != -1){
	            out.write(buf, 0, len);
	        }
	    	}  finally {
	    	if (in != null)
		    	in.close();
		    }
	    }
	
	// getSortInt(String dataType) -- Sort attributes in order
	public static Integer getSortInt(String dataType) {

		// Unknown types give -1. A null dataType throws NullPointerException.
		Integer sort_int = new Integer(-1);

		if (dataType.equals("string"))
			sort_int = new Integer(0);
		else if (dataType.equals("listbox"))
			sort_int = new Integer(1);
		else if (dataType.equals("intb"))
			sort_int = new Integer(2);
		else if (dataType.equals("intbm"))
			sort_int = new Integer(3);
		else if (dataType.equals("intf"))
			sort_int = new Integer(4);
		else if (dataType.equals("intfm"))
			sort_int = new Integer(5);
		else if (dataType.equals("int"))
			sort_int = new Integer(6);
		else if (dataType.equals("date") || dataType.equals("seconds"))
			sort_int = new Integer(7);
		else if (dataType.equals("float"))
			sort_int = new Integer(8);
		else if (dataType.equals("years") || dataType.equals("quarters") || dataType.equals("months") ||
				dataType.equals("weeks") || dataType.equals("days") || dataType.equals("hours") ||
				dataType.equals("minutes") || dataType.equals("seconds"))
			sort_int = new Integer(9);

		return sort_int;
	}

	public static void executeSystemInitScript() {
		
		boolean executeOnce=false;
		
		// The script lives in the scripts directory under the fixed name systemInit.pl. A missing
		// file just means there is nothing to run.
		File file = new File(getScriptsDir()+ "systemInit.pl");
		
		if (!file.exists()) {
			log.info("No system initialization trigger to execute");
			return;
		}
		
		String content;
		try {
			content = PTUtility.loadFile(file, "UTF-8");
		} catch ( IOException e ) {
			log.info("Error while loading System Init trigger file");
			return;
		}
		
		// Look to see if we need to execute the trigger again or not
		if ((content.indexOf("EXECUTE=ONCE") != -1)) {
			executeOnce=true;
			if (content.indexOf("EXECUTED=TRUE") != -1)
				return;
		}

		String session = null;
		// Local databases are tried in the order the provider returns them, and the first one that
		// gives an admin session is used.
		for(String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
		{
			session = new CcmApi().activateDatabaseAdmin(dbName);
			if (session!=null)
				break;
		}

		if (session!=null) {
			Trigger trigger = new Trigger();
			try {
				 // The file is rewritten only after the trigger returns normally, so a failed run
				 // leaves the script unmarked and it runs again next time.
				 trigger.SystemInitTrigger(session);
				
				if (executeOnce) {

					String newContent;
					
					// Update the file content to indicate that systemInit trigger has been executed
					if (content.indexOf("EXECUTED=FALSE") != -1)
						newContent = PTUtility.substitute(content, "EXECUTED=FALSE", "EXECUTED=TRUE");
					else
						newContent = PTUtility.substitute(content, "EXECUTE=ONCE", "EXECUTE=ONCE EXECUTED=TRUE");

					//Write out the update to file
					PackageInstaller.WriteFile(file.getAbsolutePath(), newContent);
					
				}

				
			} catch (CcmApiException e) {
				log.info(e.getMessage());
			}
			catch (Exception e) {
				log.info("Failed to execute System Init Trigger");
			}
		}  else {
			log.info("Failed to execute System Init Trigger: No active databases found");
		}
	}

	// This is used to hide the passwords when they are being printed to log
	public static String restrictPrintedXMLData(String strBuff) {

		// Null in gives null out. Each pattern replaces the whole matched element with a fixed
		// text, so the element stays in the log but its content does not.
		if (strBuff == null)
			return null;
		
		Map<String, String> changeableData = new HashMap<String, String >();
		changeableData.put("<csapi_app_id>.+</csapi_app_id>", "<csapi_app_id>removed from log</csapi_app_id>");
		changeableData.put("<csapi_password>.+</csapi_password>", "<csapi_password>removed from log</csapi_password>");
		
		// The two patterns do not overlap, so the unordered HashMap iteration gives the same
		// result in any order.
		for (Map.Entry<String, String> changeableEntry : changeableData.entrySet()) {
			strBuff = strBuff.replaceAll(changeableEntry.getKey(), changeableEntry.getValue());
		}

		return strBuff;
	}
	
	public static String getContentType(){
		// The configured content type and "charset=UTF-8" are joined with a single space.
		return getSystemData().GetContentType() + " " + "charset=" + "UTF-8";
	}
	
	public static String getMetaDataContentType(){
		// Unlike getContentType, there is no space before "charset=" here; the configured content
		// type is followed directly by it.
		return "<META HTTP-EQUIV=Content-Type content=\"" + getSystemData().GetContentType() + "charset=" + "UTF-8" + "\">";
	}

	public static void printMemoryUsage(String component){
		// Used memory is computed as total minus free, reading the runtime twice, so the three
		// figures can come from slightly different moments.
		if (log.isDebugEnabled()) {
			log.info(component+": Memory Usage: Total: ["+Runtime.getRuntime().totalMemory() + 
			"] Free: [" + Runtime.getRuntime().freeMemory() + 
			"] Used: [" + (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()) + "]");
		}
	}
	
	/**
	 * Each character is cut to its low 8 bits and treated as a byte, then the bytes are decoded as
	 * UTF-8. Characters 0xC3 and 0xA9, for example, become é. Characters above 0xFF lose their
	 * high byte.
	 */
	public static String byteStringToUnicodeString(String resTemp){

		String strTemp = null; 
		char[] cArr = resTemp.toCharArray();
		int length = cArr.length;
		byte[] b = new byte[length];
		for(int j=0; j<length; j++){
			b[j] =  (byte)cArr[j];
		}
		try{
			strTemp = new String(b, "UTF-8");
		}catch(UnsupportedEncodingException uee){
			//unlikely to get this error as UTF-8 is always supported. Really no need to do anything here.
			strTemp = new String(b);
		}
		return strTemp;
	}

	/**
	 * Used to determine if an attribute a pseudo attribute, which does not need processed like a normal attribute in the system.
	 * @param attrName - The attribute name.
	 * @return Boolean indication if this attribute is pseudo or not.
	 */
	public static boolean isPseudoAttribute(String attrName) {
		
		// Matches the six brace placeholders and the from_db and from_db_path names exactly. A
		// null name throws NullPointerException.
		return ( attrName.equals("{BLANK}")
				|| attrName.equals("{LINE}")
				|| attrName.equals("{BEGIN_SECTION}")
				|| attrName.equals("{END_SECTION}")
				|| attrName.equals("{HTML_TEXT}")
				|| attrName.equals("{BASELINES}")
				|| attrName.equals("from_db")
				|| attrName.equals("from_db_path"));
		
	}
	
	/**
	 * Sorts by natural ordering, so every element must be Comparable with the others, or
	 * Collections.sort throws ClassCastException.
	 */
	public static List enumToSortedList(Enumeration e) {
		
		List list = new ArrayList();
		
		while (e.hasMoreElements())
			list.add(e.nextElement());
		
		Collections.sort(list);
		
		return list;
	}
	
	/**
	 * Returns true only when pt.cfg was rewritten and WriteFile reported success. Every line that
	 * matches gets the new value, not just the first one.
	 */
	public static boolean mergeConfig(String name, String value, String terminator) {
		
		boolean ok = false;
		BufferedReader reader = null;

		// Local Files
		String cfgfile = getWsconfigDir() + "pt.cfg";

		try {
			
			// used to rebuild the configuration file
			StringBuilder configStrBuf = new StringBuilder("");
			
			// Open and Read all lines
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(cfgfile),"UTF-8"));
			
			boolean match_found = false;
			String line=null;
			
			// Read through the configuration file and search for matching attribute entry, if any
			while ((line=reader.readLine())!= null){
				
				// Blank lines are kept, and every line is rewritten with the platform line
				// separator, so the file's line endings may change.
				if (line.length()<=0) {
					configStrBuf.append(Line_Separator);
					continue;
				}
				
				// Found a match
				if (line.indexOf(name)>0 && line.charAt(0)!='#') {
					
					match_found=true;
					
					// The line keeps everything up to the end of the name, then the new value,
					// then everything from the first terminator onwards. For example, name "A=", value
					// "2" and terminator ";" turn "[CCM_SYSTEM]A=1;[/CCM_SYSTEM]" into
					// "[CCM_SYSTEM]A=2;[/CCM_SYSTEM]".
					int index = line.indexOf(name);
					// If the terminator is not on the line, substring(-1) throws. The catch below then
					// logs the failure, the method returns false and the file is not written.
					int end = line.indexOf(terminator);
					
					//KEEP THE BEGINNING INFO FROM NAME, PLUS THE NAME
					configStrBuf.append(line.substring(0,(index + (name.length()))));
					
					//APPEND NEW VALUE
					configStrBuf.append(value);
					
					// add the terminator to the end
					configStrBuf.append(line.substring(end));

					//APPEND NEW LINE
					configStrBuf.append(Line_Separator);
				}
				else
					configStrBuf.append(line).append(Line_Separator);
			}
			
			// Close the reader
			reader.close();reader=null;
			
			// Match was not found, need to add a new entry
			if (!match_found) {
				
				// With no match, a new entry wrapped in CCM_SYSTEM tags is put in front of the
				// whole existing file content.
				String entryStr = "[CCM_SYSTEM]"+name+value+terminator+"[/CCM_SYSTEM]"+Line_Separator;
				
				//WRITE OUT ENTRY FILE UPDATES TO DISK
				if (PackageInstaller.WriteFile(cfgfile,entryStr+configStrBuf.toString())) {
					ok=true;
				}
				
			} else {
				
				//WRITE OUT ENTRY FILE UPDATES TO DISK
				if (PackageInstaller.WriteFile(cfgfile,configStrBuf.toString())) {
					ok=true;
				}
				
			}
			
		} catch (Exception e) {
			// Any failure is logged at info level and false is returned. A failure while reading
			// happens before anything is written, so the file on disk is unchanged.
			log.info("Failed to Add Entry: "+cfgfile + " --> " + name+value+terminator);
		} finally {
			// The success path closes the reader and sets it to null before writing, so this block
			// only runs when reading stopped early.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					log.debug("Failed to close: " + cfgfile);
				}
			}
		}
		return ok;
    }

	public static boolean canDisplayApplet(UserInfo attributes) {
  		// All three conditions must hold. They are checked in order, so the integration status is
  		// read first and the user's applet access last.
  		if (CmIntegration.instance().status().isEnabled() &&
  				getSystemData().getCSJavaAppletEnabled() &&
  				attributes.getCanAccessApplet())
  			return (true);
  		return (false);
  	}

	/**
	 * The same three checks as the UserInfo overload, for callers that hold a User.
	 */
	public static boolean canDisplayApplet(User attributes) {
  		if (CmIntegration.instance().status().isEnabled() &&
  				getSystemData().getCSJavaAppletEnabled() &&
  				attributes.getCanAccessApplet())
  			return (true);
  		return (false);
  	}

	public static boolean isNullOrEmpty(String value) {
		// Whitespace-only text counts as empty, so "  " gives true.
		return (value==null || value.trim().length()==0);
	}

	public static void setLicensingLibraryPath(String rootDir) {

		// Sets both the 32-bit and 64-bit library paths from one root directory.
		populateLibraryPath(rootDir, true);
		populateLibraryPath(rootDir, false);
	}

	public static String getLicenseLibraryName() {
		// Any os.name that contains "Windows" selects the DLL name; every other system gets the
		// shared-object name.
		return (System.getProperty("os.name").indexOf("Windows") != -1?"rcl_torlavex.dll":"librcl_torlavex.so");
	}
	
	public static void populateLibraryPath(String rootDir, boolean is32bit) {
		
		String fileSeparator = System.getProperty("file.separator");

		// For example, rootDir "/app" on a non-Windows system with is32bit false gives
		// "/app/WEB-INF/lib/64bit/librcl_torlavex.so".
		StringBuilder libPath = new StringBuilder(rootDir);
		libPath.append(fileSeparator); 
		libPath.append("WEB-INF"); 
		libPath.append(fileSeparator); 
		libPath.append("lib");
		libPath.append(fileSeparator);
		if(is32bit) {
			libPath.append("32bit");
			libPath.append(fileSeparator);
		} else {
			libPath.append("64bit");
			libPath.append(fileSeparator);
		}
		
		libPath.append(getLicenseLibraryName());
		// The result goes to the field for the requested bitness only, so a call for one leaves
		// the other path unchanged.
		if(is32bit) {
			BIT32_LIBRARY_FILE = libPath.toString();
		} else {
			BIT64_LIBRARY_FILE = libPath.toString();
		}
	}
	
	public static String get32BITLicensingLibraryPath() {
		return BIT32_LIBRARY_FILE;
	}
	
	public static String get64BITLicensingLibraryPath() {
		return BIT64_LIBRARY_FILE;
	}

	/**
	 * Reads the router address file in the etc directory under ccmHome. The file name starts with
	 * an underscore on Windows and a dot elsewhere. setCcmHome must run first; otherwise building
	 * the path fails and the failure is only logged.
	 */
	public static void setCcmRouterPort() {
		String routerStr = null;
		String[] routerPort = null;
		BufferedReader localReader = null;
		try {
			String ccmAdrFile = null;
			if(System.getProperty("os.name").indexOf("Windows") != -1){
				ccmAdrFile = "_router.adr";
			}else {
				ccmAdrFile = ".router.adr";
			}
			localReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(ccmHome)+ File_Separator + "etc" + File_Separator + ccmAdrFile),"UTF-8"));
			while((routerStr = localReader.readLine())!= null){
				// Every line is split, but only the result from the last line is kept.
				routerPort = routerStr.split(":");		
			}
			// The text after the first colon becomes the port, so a last line "srv:4000" gives
			// "4000". A line with no colon, or an empty file, throws here.
			ccmRouterPort = routerPort[1];
		}
		catch (Exception e){
			// Any failure is only logged, and ccmRouterPort keeps its earlier value, which is null
			// the first time.
			log.error(e);
		}
		finally {
			if (localReader != null) {
				try {
					localReader.close();
				} catch (IOException ioe) {
					log.debug(ioe);
				}
			}
		}
	}

	public static String getCcmRouterPort(){
		return ccmRouterPort;
	}


	/**
	 * Convert Array of CV to List of String
	 * @param ids array of CV objects
	 * @return List of String objects
	 */
	public static List<String> convertCVArrayToStringList(CV[] ids) {
		// The list is sized to the array. Each element's getCvid value is converted with
		// String.valueOf, and the order matches the array. A null array throws
		// NullPointerException.
		List<String> result = new ArrayList<String>(ids.length);
		for ( CV cv : ids ) {
			result.add(String.valueOf(cv.getCvid()));
		}
		return result;
	}
	
	
	public static boolean isSslEnabled() {
		// Compares case-insensitively with the protocol from getServerProtocol, which is the
		// proxy's scheme when a proxy is configured.
		return "https".equalsIgnoreCase(getServerProtocol());	
	}
}
