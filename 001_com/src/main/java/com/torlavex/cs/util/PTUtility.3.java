package com.torlavex.cs.util;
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

/**
 * Holds the request ids, attribute and type names used across the application. It also holds
 * process-wide server settings, kept in static fields that are filled in during start-up.
 */
public class PTUtility
{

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
    public static final int id_LOW = 1;
    public static final int id_HIGH = 2;
    public static final String OFF = "OFF";
    public static final String LOW = "LOW";
    public static final String HIGH = "HIGH";


    // constants
    public static final String BaseTransition = "base_transition_by_column.html";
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
     * The list has a bar at both ends, so a search for "|int|" matches only int and not intb, intf
     * or intbm.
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
     * Read once when the class loads. Later changes to the system property are not seen.
     */
    public static final String Line_Separator = System.getProperty("line.separator");

    /**
     * Like Line_Separator, this is fixed at class load. It is the same value as File.separator,
     * which setCcmHome() uses.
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
    private static String ccmRouterPort;
    public static  String FIPS_ENABLED = "false";

    private static SystemData systemData;
    private static CmSessionTable sessionTable;
    private static CrProcessSecurity processSecurity;
    private static TaskProcessSecurity taskProcessSecurity;
    private static ObjectProcessSecurity objectProcessSecurity;
    private static CcmServer cmServer;
    private static PTDebug ptDebug;

    private static String rootDir;

    private static String ccmHome;
    private static String serverName;
    private static String serverNameFromInitialization;
    /**
     * Starts at -1 so that getServerPort() can tell an unset port from a real one.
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
     * Starts as the empty string rather than null, so it can be concatenated before it is
     * assigned.
     */
    private static String baseUrl = "";
    private static String WSFILES_DIR = "";
    private static boolean debug;
    public static final String ENCODING = "UTF-8";
    private static StringBuilder profileLog = new StringBuilder();
    public static final String key = "PLACEHOLDER_KEY";
    public static final String CONTEXT_DATA_VALUE = "CONTEXT_DATA_VALUE";
    public static boolean licenseServerError = false;
    /**
     * The default is the four-character text "null", not a null reference. A null check will not
     * find the unset case.
     */
    public static String licenseProcessErrorMessage = "null";

    /**
     * The flag is a plain public static field, so code can also change it directly without going
     * through this setter.
     */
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
     * Everything here is static, and no instances are created.
     */
    private PTUtility()
    {
    }

    // Accessor methods for singleton values
    public static String getCcmHome()
    {
        // Fails fast instead of returning null, so a missing setCcmHome() call shows up at the
        // first use.
        if (ccmHome == null)
        {
            throw new IllegalStateException("getCcmHome(): ccm_home was never initialized");
        }
        return ccmHome;
    }

    public static void setCcmHome(String ccmHome)
    {
        // Only one trailing separator is removed, so "/opt/ccm/" becomes "/opt/ccm" and
        // "/opt/ccm//" becomes "/opt/ccm/". A null argument throws NullPointerException.
        // File.separator is platform-specific, so on Windows a trailing "/" is kept.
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
        // This only records the value. getServerName() does not see it until
        // determineNewServerName() copies it over.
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
            serverName = guessHostname();
        }
        else
        {
            serverName = serverNameFromInitialization;
        }
    }

    public static String guessHostname()
    {
        // The host type from SystemData chooses between the host name and the IP address. The
        // match on "hostname" ignores case, and any other value gives the address. A null host
        // type throws NullPointerException.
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
            // The checked UnknownHostException is wrapped in an unchecked exception, so callers
            // such as determineNewServerName() need no throws clause. The failure still propagates
            // to them.
            throw new ChangeRuntimeException("Unable to determine the hostname of this Change server.", e);
        }
    }

    /**
     * When a proxy URL is configured, its host is returned instead of the stored name. With no
     * proxy, this returns null, not an exception, until determineNewServerName() has run.
     */
    public static String getServerName()
    {
        URI proxyUrl = getSystemData().getProxyUrl();
        if (proxyUrl != null)
        {
            return proxyUrl.getHost();
        }
        return serverName;
    }

    /**
     * When a proxy URL is configured, it wins over the port passed to setServerPort(). It is read
     * from SystemData on every call, so a changed proxy setting takes effect without
     * re-initialization.
     */
    public static int getServerPort()
    {
        URI proxyUrl = getSystemData().getProxyUrl();
        if (proxyUrl != null)
        {
            int port = proxyUrl.getPort();
            if (port != -1)
            {
                return port;
            }
            else
            {
                return (proxyUrl.getScheme().equalsIgnoreCase("https")) ? 443 : 80;
            }
        }
        // -1 is the "never set" value. Any negative port passed to setServerPort() also counts as
        // unset and makes this throw, while 0 is accepted.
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
        // The root context "/" is stored as the empty string. Other values, such as "/change", are
        // kept exactly as given. A null argument throws NullPointerException.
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

    /**
     * When a proxy URL is configured, its scheme (for example "https") is returned instead of the
     * stored protocol. Otherwise the protocol must have been set first, or this throws.
     */
    public static String getServerProtocol()
    {
        URI proxyUrl = getSystemData().getProxyUrl();
        if (proxyUrl != null) {
            return proxyUrl.getScheme();
        }
        if (serverProtocol == null)
        {
            throw new IllegalStateException("getServerProtocol(): the server protocol was never initialized");
        }
        return serverProtocol;
    }

    /**
     * No check is made here. Passing null puts the getter back into the state where it throws,
     * unless a proxy is configured.
     */
    public static void setServerProtocol(String serverProtocol)
    {
        PTUtility.serverProtocol = serverProtocol;
    }

}
