package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;
import com.torlavex.cs.user.CmSessionUser;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.process.CrProcessSecurity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.w3c.dom.Node;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.DbUtils;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.Iterator;
import java.util.Calendar;
import java.util.Set;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.cs.report.builder.ReportMgr;
import java.util.Arrays;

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




    /**
     * The order of steps matters here. Defaults are set first, then the files are read. The list
     * box directory and the CFG_MERGE list are looked up only after pt.cfg and the framework files
     * have been parsed, so values from those files decide where pt_listbox.cfg is found and which
     * custom files get merged.
     */
    ConfigFile( File cFile )
    {
        /*
           This version of the constructor takes a pt.cfg file and
           reads in the entire thing.  The pt.cfg and supporting files
           are read in the following order:

                pt.cfg
                admin_framework.cfg
                user_framework.cfg
                task_framework.cfg
                pt_listbox.cfg
                locale.cfg
                <custom_merge_files>
         */

        configFileType = 3;

        // lock config file data
        isLoadingConfig = true;

        // Initialize the data structures used while parsing config files.
        cfgDefinedAttributes = new Hashtable<String, AttributeEntry>();
        cfgDataUserProfile = new Hashtable();
        cfgDataLdapMapping = new Hashtable();
        cfgDataListBox = new Hashtable();
        cfgDataValueListBox = new Hashtable();
        cfgDataDataListBox = new Hashtable();
        cfgDataList = new Hashtable();
        cfgDataTemplate = new Hashtable();
        cfgDataQuery = new Hashtable();
        cfgDataRelReport = new Hashtable();
        cfgSystem = new Hashtable();
        cfgDataProblem = new Hashtable();
        cfgDataTask = new Hashtable();
        cfgDataObject = new Hashtable();
        mirroredAttributes = new Hashtable<String, MirroredAttribute>();

        // Reader for the configuration file being loaded.
        BufferedReader cFileText = null;

        // Initialize some default entries into the cfgSystem table.
        // These are used only where no configuration file sets them.
        try
        {
            // Set the default system values.
            log.info( "Setting default values..." );
            // Roles start out empty here. GetRoles() is read again at the end of this constructor
            // when the ROLES list box has to be built.
            SetRoles( "" );
            cfgSystem.put( "[CCM_ROLE]", new Hashtable() );
            cfgSystem.put( "[CCM_DATABASE]", new ConcurrentHashMap<>() );
            cfgSystem.put( "[CCM_HOST]", new Hashtable() );
            cfgSystem.put( "[START_OFFLOAD]", "true" );
            cfgSystem.put( "[START_OFFLOAD_WAIT]", "180" );
            cfgSystem.put( "[SESSION_MANAGER_TIMER]", "5" );
            cfgSystem.put( "[ACTIVE_USER_TIMEOUT]", "30" );
            cfgSystem.put( "[MAX_SESSION_AGE]", "24" );
            cfgSystem.put( "[REQUEST_RETRY_COUNT]", "5" );
            cfgSystem.put( "[CCM_OPTIONAL_START_ARGS]", "" );
            cfgSystem.put( "[DEFAULT_DATABASE]", "" );
            cfgSystem.put( createBeginConfigEntry( "GENERAL_CR_TRIGGER" ), "" );
            cfgSystem.put( "[MAX_STRING]", "" );
            cfgSystem.put( "[MAX_QUERY]", "5000" );
            cfgSystem.put( "[MAIL_FILE]", "" );
            cfgSystem.put( "[MAIL_ADDR]", "" );
            cfgSystem.put( "[SEND_MAIL]", "" );
            cfgSystem.put( "[MAIL_PROTOCOL]", "" );
            cfgSystem.put( "[MAIL_SERVER]", "" );
            cfgSystem.put( "[HOSTMAIL_SERVER]", "" );
            cfgSystem.put( "[DELIMITER]", "|" );
            // This parses an empty string using GetDelimiter(), so the [DELIMITER] entry on the
            // line above must be stored first.
            cfgSystem.put( "[CFG_MERGE]", PTUtility.parseValues( "", GetDelimiter() ) );  // merge
            cfgSystem.put( "[CHART_COLORS]", "" );
            cfgSystem.put( "[CHART_UNDEFINED_LABEL]", "" );
            cfgSystem.put( "[CACHE_HEADERS]", "True" );
            cfgSystem.put( "[PTLISTBOXDIR]", "" );
            cfgSystem.put( "[ENGINE_DAEMON]",Boolean.FALSE);
            cfgSystem.put( "[SUPPORT_TASKS]", "True" );
            cfgSystem.put( "[INCLUDE_ADMIN_IN_TRIGGERS]", Boolean.TRUE);
            cfgSystem.put( "[ADMIN_AUDIT_ENABLE]", Boolean.TRUE);
            cfgSystem.put( "[CM_STARTUP_MESSAGES]", new HashMap());
            cfgSystem.put( "[DOORS_SERVER_ID]", "");
            cfgSystem.put( "[MAX_TRANSITION_USERS]", "250");
            cfgSystem.put( "[MAX_TRIGGER_THREADS]", "0");
            cfgSystem.put( "[BUSY_SESSION_DELAY]", "200");
            cfgSystem.put( "[CONFIG_FILES_DELAY]", "2000");
            cfgSystem.put( "[USER_SECURITY_DELAY]", "3000");
            cfgSystem.put( "[BEGIN_DAY_OF_WEEK]", "MONDAY");
            cfgSystem.put( "[END_DAY_OF_WEEK]", "SUNDAY");
            cfgSystem.put( "[BROWSER_OS]", parseBOS(""));
            cfgSystem.put( "[DEFAULT_HOST_TYPE]", "hostname");
            cfgSystem.put( "[GENERATED_LINKS]", "absolute");
            cfgSystem.put( "[REPORT_SAVE_LIMIT]", "0");
            cfgSystem.put( "[ENABLE_CRSTATUS_HYPERLINKS]", "false");
            cfgSystem.put( "[USER_SESSION_TIMEOUT]", new Long(0));
            cfgSystem.put( "[SEARCH_INDEX_TIMER]", "2");
            cfgSystem.put( "[DISABLE_SEARCH_INDEX]", "false");
            cfgSystem.put( "[SEARCH_ANALYZER]", "lucene.analysis.cn.ChineseAnalyzer");
            cfgSystem.put( "[SEARCH_NON_INDEXED_WEBTYPES]", "");
            cfgSystem.put( "[EOL_DEFAULT]", "" );
            cfgSystem.put( "[CS_JAVA_APPLET]", "true" );
            cfgSystem.put( "[JAVA_APPLET_ROLES]", "developer" );
            cfgSystem.put( "[HOME_PAGE_ADMIN_ROLE]", "report_builder" );

			cfgSystem.put( "[CMIntegration_status]", "false" );
            cfgSystem.put( "[CM_RELEASE]", "" );
            cfgSystem.put( "[SUBMIT_DATE_FORMAT]", "MM/dd/yyyy" );
            cfgSystem.put( "[SHOW_DATE_FORMAT]", "MM/dd/yyyy H:mm:s" );
            cfgSystem.put( "[QUERY_DATE_FORMAT]", "MM/dd/yyyy H:mm:s" );
            cfgSystem.put( "[REPORTS_DATE_FORMAT]", "MM/dd/yyyy H:mm:s" );
            cfgSystem.put( "[API_DATE_FORMAT]", "LONG" );
            cfgSystem.put( "[ACCENT_JAVA_DATE_FORMAT]", "yyyy/MM/dd H:mm:s" );
            cfgSystem.put( "[ACCENT_ORIG_DATE_FORMAT]", "%Y/%m/%d %H:%M:%S" );
            cfgSystem.put( "[SUBREPORT_LEVELS]", "3" );
            cfgSystem.put( "[HTML_CONTENT]", "text/html;" );
            cfgSystem.put( "[REPORT_PROFILING_LEVEL]", new Integer( 0 ) );


			cfgSystem.put( "[LISTBOX_DEFAULT]", "Any" );

            cfgSystem.put( "[ADMIN_WINDOW_OPTIONS]", "resizable,width=800,height=600" );
            cfgSystem.put( "[USER_WINDOW_OPTIONS]", "resizable,width=800,height=600" );
            cfgSystem.put( "[REPORT_WINDOW_OPTIONS]", "resizable,width=800,height=600" );
            cfgSystem.put( "[UTILITY_WINDOW_OPTIONS]", "resizable,width=800,height=600" );
            cfgSystem.put( "[UTILITY_SMALL_WINDOW_OPTIONS]", "resizable,width=300,height=200" );

            cfgSystem.put( "[FILE_DOWNLOAD_WINDOW_OPTIONS]",
                           "menubar,scrollbars,resizable,width=500,height=175" );
            cfgSystem.put( "[USERNAME_FORMAT]", "FIRSTLAST" );
            cfgSystem.put( "[SMTP_SERVER]", "" );
            cfgSystem.put( "[FROM_EMAIL_ADDRESS]", "" );

            cfgSystem.put( "[CHANGE_HELP_SERVER_URL]", "" );
            cfgSystem.put( "[ALLOW_LEADING_WILDCARD_SEARCH]", "false" );
            cfgSystem.put( "[ENABLE_FIPS]", "false" );
            
            // Set defaults for any ACL types
            cfgSystem.put( "[CR_ACL]", "OFF" );
            cfgSystem.put( "[TASK_ACL]", "OFF" );
            cfgSystem.put( "[OBJECT_ACL]", "OFF" );  
            cfgSystem.put( "CR_ACL_CLASSNAME", "" );
            cfgSystem.put( "TASK_ACL_CLASSNAME", "" );
            cfgSystem.put( "OBJECT_ACL_CLASSNAME", "" );  
            cfgSystem.put( createBeginConfigEntry( "CR_SEARCH_DISPLAY_ATTRIBUTES" ), "problem_number|problem_synopsis|cvtype|crstatus" );  
            cfgSystem.put( createBeginConfigEntry( "TASK_SEARCH_DISPLAY_ATTRIBUTES" ), "task_number|task_synopsis|cvtype|status" );  
            cfgSystem.put( "BROWSE_VIEW_DISPLAY_STATUS_ATTRS", "false" );
            cfgSystem.put( "SEARCH_MAX_RESULTS", "0" );
            cfgSystem.put( "BROWSE_RELATION_FILTER", new HashMap<>() ); 
            cfgSystem.put( "SEARCH_INDEX_DIRECTORY", "" );
            cfgSystem.put( "ATTACHMENT_DOWNLOAD_USE_CACHE_PATH", "false" );
            cfgSystem.put( "ATTACHMENT_UPLOAD_USE_CACHE_PATH", "false" );
            cfgSystem.put( createBeginConfigEntry( "ENABLE_BULK_RELATE" ), "false" );
            cfgSystem.put( createBeginConfigEntry( "BULK_RELATE_RELATION_LIST" ), "" );
            cfgSystem.put( createBeginConfigEntry( "FOLDER_ROOT_MANAGER_ROLE" ), "build_mgr" );
            cfgSystem.put( createBeginConfigEntry( "FOLDER_SECURITY_MANAGER_ROLE" ), "build_mgr" );
            cfgSystem.put( createBeginConfigEntry( "ENABLE_FOLDER_SECURITY" ), "true" );
            cfgSystem.put( createBeginConfigEntry( "DISABLE_LDAP_USERS_AND_GROUPS_COUNT_QUERIES" ), "false" );
            cfgSystem.put( createBeginConfigEntry( "CACHE_ATTRIBUTE_CONTROLS" ), "true" );
            cfgSystem.put( createBeginConfigEntry( "RQM_URL" ), "" );
            cfgSystem.put( createBeginConfigEntry( "ENABLE_PROJECT_SECURITY" ), "false" );
            cfgSystem.put( createBeginConfigEntry( "ENABLE_DYNAMIC_REQUIRED_ATTRIBUTE" ), "false" );
            cfgSystem.put( createBeginConfigEntry( "RELOAD_FORMS_ON_CONFIGURATION_LOAD" ), "true" );
            cfgSystem.put( createBeginConfigEntry( "EXTENDED_TEXT_XLS_FILTER_CLASS" ), "" );
            cfgSystem.put( createBeginConfigEntry( "ENABLE_DATE_LAST_RUN_UPDATING" ), "true" );
			cfgSystem.put( createBeginConfigEntry( "ENABLE_USER_SAVED_REPORTS" ), "true" );
            cfgSystem.put( createBeginConfigEntry( "LDAP_GROUP_FILTER" ), "" );
            cfgSystem.put( createBeginConfigEntry( "LOWERCASE_LDAP_USERNAMES" ), "false" );
            cfgSystem.put( createBeginConfigEntry( "LDAP_GROUP_NAMES" ), "" );
            cfgSystem.put( createBeginConfigEntry( "STORE_SHARED_PREFERENCES_LOCALLY" ), "false" );
            cfgSystem.put( createBeginConfigEntry( "PERL_VERSION" ), "5.8.6" );
			cfgSystem.put( createBeginConfigEntry( "CACHE_EXTERNAL_LISTBOX_VALUES" ), "true" );
            cfgSystem.put( createBeginConfigEntry( "REMOVE_XML_CONTROL_CHARACTERS" ), "false" );
            cfgSystem.put( createBeginConfigEntry( "SEPARATE_LICENSE_PROCESS" ), "false" );
            cfgSystem.put( createBeginConfigEntry( "SESSION_SHARING_ENABLED" ), "false" );
            cfgSystem.put( createBeginConfigEntry( "CHANGE_ATTACHMENT_NAME" ), "false" );
			cfgSystem.put( createBeginConfigEntry( "LDAP_ENABLED" ), "false" );  
            

            cfgSystem.put( "[MAX_ADMIN_SESSIONS_PERCENT]", "30" );
            cfgSystem.put( "[MAX_USER_SESSIONS_COUNT]", "2" );
            cfgSystem.put( "[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]", "false" );
            cfgSystem.put( "[SHOW_FORGOT_PASSWORD]", false );
            cfgSystem.put( "[LINK_TIMEOUT_MINS]", "120" );

            // The user scope default is given as configuration text, and SystemUserScope handles
            // it the same way it would handle a line read from a file.
            SystemUserScope("[CCM_SYSTEM][USER_SCOPE][PREFIXES]All|A|B|C|D|E|F|G|H|I|J|K|L|M|N|O|P|Q|R|S|T|U|V|W|X|Y|Z|Other[/PREFIXES][DEFAULT]All[/DEFAULT][ALL_USERS]All[/ALL_USERS][OTHER_USERS]Other[/OTHER_USERS][/USER_SCOPE][/CCM_SYSTEM]");

            // Create the special system attribute entries.
            NewAttribute( "{BLANK}", "CCM_STRING", "{BLANK}", new Hashtable() );
            NewAttribute( "{LINE}", "CCM_STRING", "{LINE}", new Hashtable() );
            NewAttribute( "{HTML_TEXT}", "CCM_STRING", "{HTML_TEXT}", new Hashtable() );
            NewAttribute( "{BEGIN_SECTION}", "CCM_STRING", "{BEGIN_SECTION}", new Hashtable() );
            NewAttribute( "{END_SECTION}", "CCM_STRING", "{END_SECTION}", new Hashtable() );
            NewAttribute( "{BASELINES}", "CCM_STRING", "{BASELINES}", new Hashtable() );
        }
        catch ( Exception e1 )
        {
            log.info( "Load Configuration Data Error: " + e1.getMessage() );
        }

        // Read in the pt.cfg data.
        log.info( "Loading pt.cfg..." );
        try
        {
            // The encoding is fixed to UTF-8 so the result does not depend on the platform default
            // charset.
            cFileText = new BufferedReader( new InputStreamReader( new FileInputStream( cFile ), "UTF-8" ) );
            // Read each line in the configuration file and parse it.
            String line;
            // readLine() strips the line terminator, so only truly empty lines are skipped. A line
            // that holds only spaces is still passed to ParseConfiguration.
            while ( null != (line = cFileText.readLine()) )
            {
                if ( line.length() > 0 )
                {
                    ParseConfiguration( line );
                }
            }
            // close the file
            cFileText.close();
        }
        catch ( Exception e0 )
        {
            // Log a message saying we were not allowed access or that the
            // file doesn't exist.
            if ( PTUtility.getDebug() )
            {
                log.info( "pt.cfg: " + "configuration file failed to load" );
            }
        }

        

        // This runs after pt.cfg has been parsed. Only IOException is caught, so any other
        // exception raised while reading the session user ends the constructor.
        try
        {
            log.info( "Loading the username and password of the CM session user..." );
            CmSessionUser cmSessionUser = new CmSessionUser();
            SystemRootUser( cmSessionUser.readUsername() );
            SystemRootPassword( cmSessionUser.readPassword() );
        }
        catch ( IOException ioe )
        {
            log.info( "Failed to read the username and/or password of the CM session user: " + ioe.getMessage() );
        }

        // Read in the admin_framework.cfg data.
        log.info( "Loading admin_framework.cfg..." );
        try
        {
            // admin_framework.cfg, user_framework.cfg and task_framework.cfg are optional and are
            // read from the wsconfig directory. A missing file is logged only when debug is on.
            cFileText = new BufferedReader( new InputStreamReader( new FileInputStream( PTUtility.getWsconfigDir() +
                "admin_framework.cfg" ), "UTF-8" ) );
            // Read each line in the configuration file and parse it.
            String line;
            while ( null != (line = cFileText.readLine()) )
            {
                if ( line.length() > 0 )
                {
                    ParseConfiguration( line );
                }
            }
            // close the file
            cFileText.close();
        }
        catch ( Exception e2 )
        {
            if ( PTUtility.getDebug() )
            {
                log.info( "admin_framework.cfg: " + "configuration file does not exist yet" );
            }
        }

        // Read in the user_framework.cfg data.
        log.info( "Loading user_framework.cfg..." );
        try
        {
            cFileText = new BufferedReader( new InputStreamReader( new FileInputStream( PTUtility.getWsconfigDir() +
                "user_framework.cfg" ), "UTF-8" ) ); // file may not even exist yet.
            // Read each line in the configuration file and parse it.
            String line;
            while ( null != (line = cFileText.readLine()) )
            {
                if ( line.length() > 0 )
                {
                    ParseConfiguration( line );
                }
            }
            // close the file
            cFileText.close();
        }
        catch ( Exception e3 )
        {
            if ( PTUtility.getDebug() )
            {
                log.info( "user_framework.cfg: " + "configuration file does not exist yet" );
            }
        }

        // Read in the task_framework.cfg data.
        log.info( "Loading task_framework.cfg..." );
        try
        {
            cFileText = new BufferedReader( new InputStreamReader( new FileInputStream( PTUtility.getWsconfigDir() +
                "task_framework.cfg" ), "UTF-8" ) ); // file may not even exist yet.
            // Read each line in the configuration file and parse it.
            String line;
            while ( null != (line = cFileText.readLine()) )
            {
                if ( line.length() > 0 )
                {
                    ParseConfiguration( line );
                }
            }
            // close the file
            cFileText.close();
        }
        catch ( Exception e5 )
        {
            if ( PTUtility.getDebug() )
            {
                log.info( "task_framework.cfg: " + "configuration file does not exist yet" );
            }
        }

        // Read in the pt_listbox.cfg data from the list box directory.
        log.info( "Loading pt_listbox.cfg..." );
        try
        {
            // The directory comes from GetPTListboxDir(), which is evaluated only now. That is
            // after pt.cfg and the framework files could have set [PTLISTBOXDIR], which defaults
            // to an empty string.
            cFileText = new BufferedReader( new InputStreamReader( new FileInputStream( GetPTListboxDir() +
                "pt_listbox.cfg" ), "UTF-8" ) );
            // Read each line in the configuration file and parse it.
            String line;
            while ( null != (line = cFileText.readLine()) )
            {
                if ( line.length() > 0 )
                {
                    // parse it
                    ParseConfiguration( line );
                }
            }
            // close the file
            cFileText.close();
        }
        catch ( Exception e0 )
        {
            // Log a message saying we were not allowed access or that the
            // file doesn't exist.
            if ( PTUtility.getDebug() )
            {
                log.info( "pt_listbox.cfg: " + "Listbox configuration file does not exist yet" );
            }
        }

        // Read in the locale.cfg data.
        log.info( "Loading locale.cfg..." );
        try
        {
            cFileText = new BufferedReader( new InputStreamReader( new FileInputStream( PTUtility.getWsconfigDir() +
                "locale.cfg" ), "UTF-8" ) );
            // Read each line in the configuration file and parse it.
            String line;
            while ( null != (line = cFileText.readLine()) )
            {
                if ( line.length() > 0 )
                {
                    // parse it
                    ParseConfiguration( line );
                }
            }
            // close the file
            cFileText.close();
        }
        catch ( Exception e0 )
        {
            // Log a message saying we were not allowed access or that the
            // file doesn't exist.
            if ( PTUtility.getDebug() )
            {
                log.info( "locale.cfg: " + "configuration file does not exist yet" );
            }
        }

        // Read in the custom configuration files listed in CFG_MERGE.
        log.info( "Merging custom configuration files..." );
        try
        {
            // The list comes from [CFG_MERGE]. That is either the value set by a file loaded above
            // or the default parsed from an empty string. Each name is resolved relative to the
            // wsconfig directory.
            Vector vector = GetCfgMerges();
            if ( vector != null )
            {
                // Check if there were any entries that were given.
                boolean fileFound = false;
                Enumeration entries = vector.elements();
                if ( entries.hasMoreElements() )
                {
                    // Loop through each custom configuration file name
                    // that was passed in.
                    while ( entries.hasMoreElements() )
                    {
                        // Get the configuration file name.
                        String oFile = (String) entries.nextElement();
                        // fileFound is set again for every entry, so one file that cannot be
                        // opened is logged and skipped while the following entries are still
                        // tried.
                        try
                        {
                            // Try to open the file.
                            cFileText = new BufferedReader( new InputStreamReader( new FileInputStream(
                                PTUtility.getWsconfigDir() + oFile ), "UTF-8" ) );
                            fileFound = true;
                        }
                        catch ( Exception e0 )
                        {
                            // Log a message saying we were not allowed access or that the
                            // file doesn't exist.
                            log.info( "Merge Custom Configuration File Failure: " + oFile );
                            log.error( e0 );
                            fileFound = false;
                        }
                        // Read the file.
                        if ( fileFound )
                        {
                            // Log a message about what is being done.
                            log.info( "Merging custom configuration file: " + oFile + "..." );
                            // Merge files go through MergeConfiguration together with the file
                            // name, not through ParseConfiguration like the files above. If a read
                            // fails partway, the lines already merged stay in place.
                            try
                            {
                                // Read each line in the configuration file and parse it.
                                String line;
                                while ( null != (line = cFileText.readLine()) )
                                {
                                    if ( line.length() > 0 )
                                    {
                                        // parse it
                                        MergeConfiguration( line, oFile );
                                    }
                                }
                            }
                            catch ( Exception e0 )
                            {
                                log.info( "Merge Custom Configuration File Failure: " + oFile );
                                log.error( e0 );
                            }
                            // close the file
                            cFileText.close();
                        }
                    }
                }
            }
        }
        catch ( Exception e0 )
        {
            log.info( "Merge Configuration Data Error: " + e0.getMessage() );
        }

        // Create the ROLES ListBox if no configuration file defined it.
        if ( GetListBoxEntry( "ROLES" ) == null )
        {
            // ROLES is built only if no file defined it. It points at the etc directory and is
            // filled from the roles gathered during the load.
            NewListBox( "ROLES", "", "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM" );

            // Set it in memory.
            GetListBoxEntry( "ROLES" ).SetValues( GetRoles() );
        }

        // Loading of the configuration files is finished.
        isLoadingConfig = false;
    }

    /**
     * This constructor will read in a configuration file passed to it.
     *
     * @param configFileType       The configuration file type, from 1 to 7.
     * @param configFileContents   The entire configuration file that
     *                             will be read in.
     */
    public ConfigFile( int configFileType, String configFileContents )
    {
        /*
           This version of the constructor takes a pt.cfg file contents and
           reads in the entire thing.  This is used to parse the entire contents
           at one time, so that the file doesn't have to be read into the
           object just so that this can parse it.
         */

        // Look at the configuration file type.
        switch ( configFileType )
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                this.configFileType = configFileType;
                break;
            default:
                throw new IllegalArgumentException( "Invalid configuration file type" );
        }

        // lock config file data
        isLoadingConfig = true;

        // Initialize the data structures used while parsing config files.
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
        mirroredAttributes = new Hashtable<String, MirroredAttribute>();

        // Share the system-wide sections with the global configuration.
        cfgDefinedAttributes = PTUtility.getSystemData().getCfgDefinedAttributes();
        cfgDataUserProfile = PTUtility.getSystemData().GetProfileSection();
        cfgDataLdapMapping = PTUtility.getSystemData().GetLdapMappingSection();
        cfgSystem = PTUtility.getSystemData().GetSystemSection();

        try
        {
            // Determine if the file length is at least 1.
            if ( configFileContents == null ||
                 configFileContents.length() == 0 )
            {
                // Release the lock.
                isLoadingConfig = false;
                // With null or empty contents every fresh table stays empty and the flag is
                // cleared before returning.
                return;
            }
            else
            {
                // Read and parse each line up to the delimiter or end of the file.
                String oLine = null;
                // The text is split on the [CONTINUUS_CFG_DELIMITER] marker, not on line breaks.
                // For example, "A[CONTINUUS_CFG_DELIMITER]B" parses "A" and then "B". Consecutive
                // markers and a trailing marker produce empty segments, and those are skipped.
                int oStart = 0;
                int oNext = 0;
                while ( (oNext = configFileContents.indexOf( "[CONTINUUS_CFG_DELIMITER]", oStart )) !=
                        -1 )
                {
                    oLine = configFileContents.substring( oStart, oNext );
                    // Make sure the line is at least 1 byte in length.
                    if ( oLine.length() > 0 )
                    {
                        // Parse and process the line.
                        ParseConfiguration( oLine );
                    }

                    // Set the new location to start searching.
                    oStart = oNext + "[CONTINUUS_CFG_DELIMITER]".length();
                }
                // The text after the last marker is parsed as well. If there is no marker at all,
                // the whole text is treated as one segment.
                oLine = configFileContents.substring( oStart );
                // Make sure the line is at least 1 byte in length.
                if ( oLine.length() > 0 )
                {
                    // Parse and process the line.
                    ParseConfiguration( oLine );
                }
            }
        }
        catch ( Exception e0 )
        {
            // Log a message about the error.
            log.info( "Load Configuration Data Error: " + e0.getMessage() );
        }

        // Loading of the configuration data is finished.
        isLoadingConfig = false;
        return;
    }


	/**
	 * Builds listboxes from the CR process security data. If that data is not loaded, it only
	 * logs. Any exception is logged and swallowed, so listboxes created before the failure stay in
	 * place.
	 */
	public synchronized void loadSecurityData(){
		try
		{
			CrProcessSecurity crProcessSecurity = PTUtility.getCRProcessSecurity();
			if(crProcessSecurity.isCRProcessLoaded())
			{
				
				// The attributes are copied into a new list, so sorting does not reorder the
				// source collection. A fixed order keeps values and labels aligned in every list
				// built below.
				List<AttributeDefinition> attributes = new ArrayList(crProcessSecurity.getSourceAttributes());
				Collections.sort(attributes);
				
				
				// Each value string grows in lockstep with its label string. The delimiter goes
				// onto both only when the value string is already non-empty, so item n of the
				// values matches item n of the labels.
				String srcAttrs = "", srcAttrLabels = "", srcAttrWebtypes = "", queriableAttrs = "", queriableAttrLabels = "", reportableAttrs = "", reportableAttrLabels = "", searchableSubscriptionVal = "", searchableSubscriptionLabel = "";
				for ( AttributeDefinition attribute : attributes )
				{
					 String lfcAttrName = attribute.getName();
	    			 String lfcAttrwebType = crProcessSecurity.getBaseWebType(attribute.getWebType());
	    			 String lfcAttrLabel = attribute.getAlias();
	    			 
	    			boolean inQueryBox = true;
	    			boolean inReportBox = true;
			        
			        // If the query or report flag throws, the attribute is left out of that list
			        // instead of aborting the whole load.
			        try{ inQueryBox = attribute.isQueryAttribute(); } catch( Exception e ){ inQueryBox = false; }
			        try{ inReportBox = attribute.isReportAttribute(); } catch( Exception e ){ inReportBox = false; }
	    			
		     		if (inQueryBox){
		     			if (queriableAttrs.length() > 0) {
		     				queriableAttrs = queriableAttrs + GetDelimiter();
		     				queriableAttrLabels = queriableAttrLabels + GetDelimiter();
		     			}
		     			queriableAttrs = queriableAttrs + lfcAttrName;
		     			queriableAttrLabels = queriableAttrLabels + lfcAttrLabel;
		     		}
		     		if (inReportBox){
		     			if (reportableAttrs.length() > 0) {
		     				reportableAttrs = reportableAttrs + GetDelimiter();
		     				reportableAttrLabels = reportableAttrLabels + GetDelimiter();
		     			}
		     			reportableAttrs = reportableAttrs + lfcAttrName;
		     			reportableAttrLabels = reportableAttrLabels + lfcAttrLabel;
		     		}
		     		// Matched on the base web type, ignoring case.
		     		if (lfcAttrwebType.equalsIgnoreCase("CCM_SUBSCRIPTION")){
		     			if (searchableSubscriptionVal.length() > 0) {
		     				searchableSubscriptionVal = searchableSubscriptionVal + GetDelimiter();
		     				searchableSubscriptionLabel = searchableSubscriptionLabel + GetDelimiter();
		     			}
		     			searchableSubscriptionVal = searchableSubscriptionVal + lfcAttrName;
		     			searchableSubscriptionLabel = searchableSubscriptionLabel + lfcAttrLabel;
		     		}
		     		if (srcAttrs.length() > 0) {
			    			srcAttrs = srcAttrs + GetDelimiter();
			    			srcAttrLabels = srcAttrLabels + GetDelimiter();
			    		}
			    		srcAttrs = srcAttrs + lfcAttrName;
			    		srcAttrLabels = srcAttrLabels + lfcAttrLabel;
			    		
			    		// This grows once per attribute, just like srcAttrs, so
			    		// SOURCE_ATTRIBUTE_WEBTYPES pairs each attribute name with its web type by
			    		// position.
			    		if(srcAttrWebtypes.length() > 0)
			    			srcAttrWebtypes = srcAttrWebtypes + GetDelimiter();
				    	srcAttrWebtypes = srcAttrWebtypes + lfcAttrwebType;
				}
				NewValueListBox("SOURCE_ATTRIBUTES",srcAttrs,srcAttrLabels);
	    		NewValueListBox("SOURCE_ATTRIBUTE_WEBTYPES",srcAttrs,srcAttrWebtypes);
	    		NewValueListBox("QUERIABLE_ATTRIBUTES",queriableAttrs,queriableAttrLabels);
	    		NewValueListBox("REPORTABLE_ATTRIBUTES",reportableAttrs,reportableAttrLabels);
	    		NewValueListBox("SEARCHABLE_ATTRIBUTES",searchableSubscriptionVal,searchableSubscriptionLabel);
	    		
	    		
	            //lifecyclecrstates collects the states of all lifecycles for the crstatus listbox, lifecycles holds every lfc name.
	    		String lifecyclecrs = "";//REPORTABLE_ATTRIBUTES_ + Lfc name
	    		String lifecycles = "";
	    		// The crstatus list starts with the listbox default. When the default is
	    		// non-empty, a delimiter is placed before the first state.
	    		String lifecyclecrstates = GetListboxDefault();
	    		Node[] lifeCycles = crProcessSecurity.getLifeCycles();

	    	    String crQueryValues = null;
	    	    String crQueryLabels = null;
	    	    
	    		int j=lifeCycles.length;
	            for ( int idx=0; idx<j; idx++ ) {
	            	String name = crProcessSecurity.getNodeAttribute( lifeCycles[idx], "NAME", "LIFE_CYCLE" );
	         
	            	if( lifecycles.length() > 0 )
	     	            lifecycles += GetDelimiter();
	            	lifecycles += name;
	            	
	            	if( lifecyclecrs.length() > 0 )
	                    lifecyclecrs += GetDelimiter();
	            	// Names the per-lifecycle value listbox created further down. For lifecycle
	            	// "Dev" this adds "REPORTABLE_ATTRIBUTES_Dev". The whole string becomes
	            	// LIFECYCLE_CR_ATTRS once the loop ends.
	            	lifecyclecrs += "REPORTABLE_ATTRIBUTES_" + name;
	            	
	            	//store transitions from, to and display label in the naming dependent list.
	            	Node[] transitions = crProcessSecurity.getTransitions(lifeCycles[idx]);
	            	String lifecycle_transitions = "";
	            	int k = transitions.length;
	            	for ( int z=0; z<k; z++ ) {
	            		String tname = crProcessSecurity.getNodeAttribute( transitions[z], "NAME", "TRANSITION" );
	            		String tfrom = crProcessSecurity.getNodeAttribute( transitions[z], "FROM_STATE", "TRANSITION" );
	            	    String tto = crProcessSecurity.getNodeAttribute( transitions[z], "TO_STATE", "TRANSITION" );
	            	    String tlabel = crProcessSecurity.getNodeAttribute(transitions[z] , "LABEL", "TRANSITION");
	            		
	            		if( lifecycle_transitions.length() > 0 )
	            			lifecycle_transitions += GetDelimiter();
	            		// Each entry is name:label:from:to, for example "close:Close:open:closed".
	            		lifecycle_transitions += tname;
	            		lifecycle_transitions += (":" + tlabel);
	            		lifecycle_transitions += (":" + tfrom);
	            		lifecycle_transitions += (":" + tto);
	            	}
	                NewListBox( "LIFECYCLE_TRANSITIONS_" + name, lifecycle_transitions, "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM" );
	            	
	            	//store state names, labels, date attributes and meta-states in the naming dependent list.
	            	String lifecycle_states = "";
	            	Node[] states = crProcessSecurity.getStates(lifeCycles[idx]);
	            	k = states.length;
	            	for ( int z=0; z<k; ++z ) {
	            		String sname = crProcessSecurity.getNodeAttribute( states[z], "NAME", "STATE" );
	            		String slabel = crProcessSecurity.getNodeAttribute( states[z], "LABEL", "STATE" );
	            	    String sdate = crProcessSecurity.getNodeAttribute( states[z], "PT_DATE_ATTR", "STATE" );
	            	    String smetastate = crProcessSecurity.getNodeAttribute( states[z], "META_STATE", "STATE" );

	            	    
	            	    //we don't want to show hidden states thus we wont add them to the list.
	            	    if(sname.compareTo("START_HERE") != 0 && sname.compareTo("COPY") != 0)
	            	    {
		            	    if( lifecyclecrstates.length() > 0 )
	        	  		  		lifecyclecrstates += GetDelimiter();
	        	  	        // crstatus gathers states from every lifecycle. A state name shared by
	        	  	        // two lifecycles appears twice.
	        	  	        lifecyclecrstates += sname;
	        	    		
	            		    if( lifecycle_states.length() > 0 )
	            		    	lifecycle_states += GetDelimiter();
	            	        // Each entry is name:label:date attribute:meta-state.
	            	        lifecycle_states += sname;
		            		lifecycle_states += (":" + slabel);
		            		lifecycle_states += (":" + sdate);
		            		lifecycle_states += (":" + smetastate);
	            	    }
	            	}
	            	NewListBox( "LIFECYCLE_STATES_" + name, lifecycle_states, "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM" );
	    	    	
	            	// Selectors 0, 1 and 2 go with the source, queriable and reportable lists.
	            	// Those lists must be complete before this loop, which is why they are built
	            	// first.
	            	crQueryValues = crProcessSecurity.GetLFCValues(0,lifeCycles[idx],srcAttrs);
	    	    	crQueryLabels = crProcessSecurity.GetLFCLabels(0,lifeCycles[idx],srcAttrLabels);
	    	    	NewValueListBox("SOURCE_ATTRIBUTES_" + name,crQueryValues,crQueryLabels);
	    	    	
	                crQueryValues = crProcessSecurity.GetLFCValues(1,lifeCycles[idx],queriableAttrs);
	    	    	crQueryLabels = crProcessSecurity.GetLFCLabels(1,lifeCycles[idx],queriableAttrLabels);
	    	    	NewValueListBox("QUERIABLE_ATTRIBUTES_" + name,crQueryValues,crQueryLabels);
	                
	    	    	crQueryValues = crProcessSecurity.GetLFCValues(2,lifeCycles[idx],reportableAttrs);
	        	    crQueryLabels = crProcessSecurity.GetLFCLabels(2,lifeCycles[idx],reportableAttrLabels);
	        	    NewValueListBox("REPORTABLE_ATTRIBUTES_" + name,crQueryValues,crQueryLabels);
	    	    	
	            	// Joins this lifecycle's reportable attributes with the task and object
	            	// reportable lists, using '|' as the separator.
	            	NewList("PROBLEMTASKOBJECTATTRS_" + name, getSectionType("CCM_VALUELISTBOX"), "REPORTABLE_ATTRIBUTES_" + name + "|REPORTABLE_TASK_ATTRIBUTES|REPORTABLE_OBJECT_ATTRIBUTES");
	            }

	  	          NewListBox( "crstatus", lifecyclecrstates, "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM" );
	  	          
			      NewListBox( "LIFECYCLES", lifecycles, "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM" );
	  	          
	    	      // Runs after the loop so that lifecyclecrs names every lifecycle.
	    	      NewList("LIFECYCLE_CR_ATTRS", getSectionType("CCM_VALUELISTBOX"), lifecyclecrs);
	    	      NewDataListBox("LIFECYCLE_CR_ATTRS", "LIFECYCLE_CR_ATTRS");
			}
			else 
				log.info("CR Process security data is not loaded yet.");
		}
		catch( Exception  e ) {
			log.info("CR Process security data is not loaded yet.");
			log.error(e);
		}
	}

    
	public int getConfigFileType(){ return configFileType; }


	/**
	 * Load and parse a configuration file.
	 */
	public synchronized void Load( String strCfgFileName ) {
		
		// Refuses the four framework files. pt_listbox.cfg is read from the listbox directory
		// through ParseConfiguration. Any other name is read from the wsconfig directory and
		// merged. Blank lines are skipped.
		BufferedReader bufReader = null;
		String szBuf = null;
		
		// The flag is set before the name checks, so every early return must clear it again.
		isLoadingConfig = true;
		
		if ( strCfgFileName.equals("pt.cfg") ){
			log.info("Cannot load pt.cfg...");
			isLoadingConfig = false;
			return;
		}else if ( strCfgFileName.equals("admin_framework.cfg") ){
			log.info("Cannot load admin_framework.cfg...");
			isLoadingConfig = false;
			return;
		}else if ( strCfgFileName.equals("user_framework.cfg") ){
			log.info("Cannot load user_framework.cfg...");
			isLoadingConfig = false;
			return;
		}else if ( strCfgFileName.equals("task_framework.cfg") ){
			log.info("Cannot load task_framework.cfg...");
			isLoadingConfig = false;
			return;
		}else if ( strCfgFileName.equals("pt_listbox.cfg") ){
			log.info("Loading pt_listbox.cfg...");
			try {
				bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(GetPTListboxDir() + "pt_listbox.cfg"), "UTF-8"));
				while ((szBuf = bufReader.readLine()) != null) {
					if (szBuf.length() > 0) {
						ParseConfiguration(szBuf);
					}
				}
				bufReader.close();
			}
			catch (Exception e) {
				// A missing listbox file is normal before the first save. It is reported only in
				// debug mode.
				if (PTUtility.getDebug()) {
					log.info("pt_listbox.cfg: Listbox configuration file does not exist yet");
				}
			}
			isLoadingConfig = false;
		    return;
		}

		log.info("Loading Custom Configuration File: " + strCfgFileName + "...");

		try {

			bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(PTUtility.getWsconfigDir() + strCfgFileName), "UTF-8"));

			while ((szBuf = bufReader.readLine()) != null) {
				if ( szBuf.length() > 0 )
					MergeConfiguration( szBuf, strCfgFileName );
			}

			bufReader.close();

		}
		catch (Exception e) {
			log.info("Load Custom Configuration File Failure: " + strCfgFileName);
			log.error(e);
		}
		
		isLoadingConfig = false;

	}

	/**
	 * Merge custom configuration files.
	 */
	public synchronized void MergeLoad() {
		// Merges every file returned by GetCfgMerges. A null or empty list ends the merge at once.
		BufferedReader objBufReader = null;
		String szTemp = null;
		String szLine = null;
		
		isLoadingConfig = true;

        try {

		  log.info("Merging custom configuration files...");
		  Vector objCfgMerges = GetCfgMerges();
		  if ( objCfgMerges == null ) { 
		  	isLoadingConfig = false;
		  	return; 
		  }
		  Enumeration strCfgMerges = objCfgMerges.elements();
		  if ( !(strCfgMerges.hasMoreElements()) ) { 
		  	isLoadingConfig = false;
		  	return; 
		  }
		  while ( strCfgMerges.hasMoreElements() ) {
			szTemp = (String)strCfgMerges.nextElement();
			try {
				// A file that cannot be opened is logged and skipped, and the remaining files are
				// still merged.
				objBufReader = new BufferedReader(new InputStreamReader(new FileInputStream(PTUtility.getWsconfigDir() + szTemp), "UTF-8"));
			}
			catch ( Exception e ) {
				log.info("Merge Custom Configuration File Failure: " + szTemp);
				log.error(e);
				continue;
			}
			
			log.info("Merging custom configuration file: " + szTemp + "...");

			try {
				while ( (szLine = objBufReader.readLine()) != null ) {
					if (szLine.length() > 0) {
						MergeConfiguration(szLine, szTemp);
					}
				}
		    }
			catch ( Exception e ) {
				log.info("Merge Custom Configuration File Failure: " + szTemp);
				log.error(e);
			}
			objBufReader.close();
		  }
        }
        catch ( Exception e ){
			log.info("Merge Configuration Data Error: " + e.getMessage());
        }
        
		// This sits outside the try, so the flag is cleared even after the outer catch.
		isLoadingConfig = false;
	}


	/* 
	 * Convert cfg data to delimited string using the default section selection,
	 * see CfgData2DelimitedString(String strDelimiter, ...)
	 */
	public String CfgData2DelimitedString( String strDelimiter ) {
	    try {
			// By default, user profile, attribute definition, LDAP and mirrored attribute data are
			// left out, and every other section is included.
			return CfgData2DelimitedString(strDelimiter, false, false, true, true, true, true, true, true, true, true, true, true, false, false);
	    }
	    catch ( Exception e ) {
			log.info("ConfigFile: CfgData2DelimitedString: Export Configuration Data Error: " + e.getMessage());
			return "";
	    }
	}
	
	/**
	 * Convert cfg data to delimited string 
	 * overload allows the caller to decide whether or not to export other/certain cfg data
	 */
	public String CfgData2DelimitedString(
	    String strDelimiter,
	    boolean isShowUserProfileData,
	    boolean isShowAttributeDefinitionData,
	    boolean isShowProblemData,
	    boolean isShowTaskData,
	    boolean isShowObjectData,
	    boolean isShowQueryData,
	    boolean isShowRelationData,
	    boolean isShowTemplatesData,
	    boolean isShowListBoxData,
	    boolean isShowValueListBoxData,
	    boolean isShowListData,
	    boolean isShowDataListBoxData,
		boolean isShowLDAPData,
		boolean isShowMirroredAttributesData
	){
	        // Sections are written in a fixed order: user profile, LDAP, attributes, problem,
	        // task, object, query, relation, templates, listbox, value listbox, list, data
	        // listbox, then mirrored. An empty section adds nothing. Each non-empty section except
	        // the mirrored one is followed by the delimiter. Any exception discards all sections
	        // and returns "".
	        try {
				StringBuilder buf = new StringBuilder("");

				if (isShowUserProfileData) {
				    String userProfileData = CfgDataUserProfile2String(strDelimiter);
				    buf.append(userProfileData); 
				    if (userProfileData.length()>0)
						buf.append(strDelimiter);
				}
				
				if (isShowLDAPData) {
				    String ldapData = CfgDataLDAPMapping2String(strDelimiter);
				    buf.append(ldapData); 
				    if (ldapData.length()>0)
						buf.append(strDelimiter);
				}
				
				if (isShowAttributeDefinitionData) {
				    String attrSectionData = CfgDataAttribute2String(strDelimiter);
				    buf.append(attrSectionData); 
				    if (attrSectionData.length()>0)
						buf.append(strDelimiter);
				}
	
	            if (isShowProblemData) {
				    String problemData = CfgDataProblem2String(strDelimiter);
					buf.append(problemData); 
					if (problemData.length()>0)
						buf.append(strDelimiter);
	            }
	
	            if (isShowTaskData) {
				    String taskData = CfgDataTask2String(strDelimiter);
					buf.append(taskData); 
					if (taskData.length()>0)
						buf.append(strDelimiter);
	            }
	            
	            if (isShowObjectData) {
				    String objectData = CfgDataObject2String(strDelimiter);
					buf.append(objectData); 
					if (objectData.length()>0)
						buf.append(strDelimiter);
	            }
				
			      if (isShowQueryData) {
					  String queryData = CfgDataQuery2String(strDelimiter);
					  buf.append(queryData); 
					  if (queryData.length()>0)
						  buf.append(strDelimiter);
				  }
			
				    
			      if (isShowRelationData) {
					String relationData = CfgDataRelReport2String(strDelimiter);
					buf.append(relationData); 
					if (relationData.length()>0)
						buf.append(strDelimiter);
			      }
				    
			      if (isShowTemplatesData) {
					  String templateData = CfgDataTemplate2String(strDelimiter);
					  buf.append(templateData); 
					  if (templateData.length()>0)
						  buf.append(strDelimiter);
				  }
	
	            if (isShowListBoxData) {
	            	String listboxData = CfgDataListBox2String(strDelimiter);
					buf.append(listboxData); 
					if (listboxData.length()>0)
						buf.append(strDelimiter);
	            }
	
	            if (isShowValueListBoxData) {
				    String valueListboxData = CfgDataValueListBox2String(strDelimiter);
					buf.append(valueListboxData); 
					if (valueListboxData.length()>0)
						buf.append(strDelimiter);
	            }
	
	            if (isShowListData) {
				    String listData = CfgDataList2String(strDelimiter);
					buf.append(listData); 
					if (listData.length()>0)
						buf.append(strDelimiter);
	            }
	
				if (isShowDataListBoxData) {
				    String dataListboxData = CfgDataDataListBox2String(strDelimiter);
					buf.append(dataListboxData); 
					if (dataListboxData.length()>0)
						buf.append(strDelimiter);
	            }
				if(isShowMirroredAttributesData)
					buf.append(cfgDataCopyMirroredAttributes(strDelimiter)); 
	            return buf.toString();
	            
	        }
	        catch ( Exception e ) {
				log.info("ConfigFile: CfgData2DelimitedString: Export Configuration Data Error: " + e.getMessage());
				return "";
	        }
	    
	}


	/**
	 * Constructs a delimited string from attribute definition data, including
	 * labels and web types.
	 */
	public String CfgDataAttribute2String( String strDelimiter ) {
		// Writes one [CCM_ATTRIBUTE] block per defined attribute, in the map's iteration order.
		String    szAttrName            = null;
		boolean   isNewAttr        = true;
		StringBuilder buf             = new StringBuilder("");

		try {
			isNewAttr = true;
			
			/*
			 * Handle delimiter before attribute
			 */
			for (AttributeEntry objAttribute : cfgDefinedAttributes.values() ) {
				
			    szAttrName = objAttribute.getName();
	
			    // The delimiter goes before every block except the first, so there is never a
			    // trailing delimiter.
			    if(isNewAttr == false) {
				buf.append(strDelimiter);
			    }
	
			    isNewAttr = false;
			    
			    buf.append("[CCM_ATTRIBUTE]");
			    buf.append("[NAME]");
			    buf.append(szAttrName);
			    buf.append("[/NAME]");
    
			    // The ALIAS and TYPE tags are written only when they have a value. NAME is always
			    // written.
			    if(objAttribute.getAlias(null).isEmpty() == false) {
				buf.append("[ALIAS]");
				buf.append(objAttribute.getAlias(null));
				buf.append("[/ALIAS]");
			    }

			    if(objAttribute.getWebType().isEmpty() == false){
				buf.append("[TYPE]");
				buf.append(objAttribute.getWebType());
				buf.append("[/TYPE]");
			    }

			    
			    buf.append("[/CCM_ATTRIBUTE]");
			}
			return buf.toString();

		}
		catch ( Exception e ) {
		    // szAttrName holds the last attribute whose name was read. It is null if the failure
		    // came before the first attribute.
		    log.info("Invalid webtype selected for attribute: " + szAttrName);
		    log.info("ConfigFile: CfgDataAttribute2String: Export Configuration Data Error: " + e.getMessage());
	
		    return "";
		}
	}


	/**
	 * Constructs a delimited string from user profile configuration data.
	 */
	public String CfgDataUserProfile2String( String strDelimiter ) {
		// Writes one [CCM_USER_PROFILE] block per key. Hashtable order is unspecified. The
		// delimiter follows every block except the last.
		try {
			StringBuilder buf = new StringBuilder("");
			String   szTemp = null;
			
	            Enumeration objUserInfoKey = cfgDataUserProfile.keys();
	            while ( objUserInfoKey.hasMoreElements() ) {
					szTemp = (String)objUserInfoKey.nextElement();
					
					// <<< Begin user profile entry >>>
					buf.append("[CCM_USER_PROFILE]");
					
					// <<< Place strNAME >>>
					buf.append("[NAME]");
					buf.append(szTemp);
					buf.append("[/NAME]");
		    
					// <<< Place strDATATYPE >>>
					ConfigEntry objUserInfo = GetUserProfileEntry(szTemp);
					int strDataType = objUserInfo.GetDataType();
					// szTemp is reused only after the key has been written and used to look up the
					// entry.
					szTemp = PTUtility.getControlType(strDataType);
					if (szTemp.length() > 0) {
						buf.append("[TYPE]");
						buf.append(szTemp);
						buf.append("[/TYPE]");
					}
		    
					// <<< Place strBASEATTRIBUTE >>>
					szTemp = objUserInfo.GetBaseName();
					if (szTemp.length() > 0) {
						buf.append("[ATTRIBUTE]");
						buf.append(szTemp);
						buf.append("[/ATTRIBUTE]");
					}
		    
					// <<< Place blnDatabaseSpecific >>>
					szTemp = objUserInfo.GetUseDB() ? "True" : "False";
					if (szTemp.length() > 0) {
						buf.append("[DATABASE_SPECIFIC]");
						buf.append(szTemp);
						buf.append("[/DATABASE_SPECIFIC]");
					}
		    
					// <<< Place end block >>>
					buf.append("[/CCM_USER_PROFILE]");
					if (objUserInfoKey.hasMoreElements()) {
						buf.append(strDelimiter);
					}
	            }
	            return buf.toString();
	        
		}
		catch ( Exception e ) {
			log.info("ConfigFile: CfgDataUserProfile2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

	
	/**
	 * Constructs a delimited string from the list of mirrored attributes.
	 */
	private String cfgDataCopyMirroredAttributes( String strDelimiter ) {
		// There is no catch here. An exception reaches the caller's catch, which discards the
		// whole export. Every tag is written even when its value is empty. The delimiter goes
		// before every block except the first.
		StringBuilder buf = new StringBuilder();
		
		// mirrored attributes
		for (MirroredAttribute ma : mirroredAttributes.values()) {
			
			if (buf.length() > 0) 
				buf.append(strDelimiter);
			
		    // <<< Begin Attribute definition >>>
		    buf.append(createBeginConfigEntry("MIRRORED_ATTRIBUTE"));
		    
		    // <<< Place attribute Name >>>
		    buf.append("[NAME]");
		    buf.append(ma.getName());
		    buf.append("[/NAME]");

		    // <<< Place base Attribute >>>
		    buf.append("[ATTRIBUTE]");
		    buf.append(ma.getAttribute());
		    buf.append("[/ATTRIBUTE]");

		    // <<< Place attribute Web Type >>>
		    buf.append("[TYPE]");
		    buf.append(ma.getType());
		    buf.append("[/TYPE]");
		    
		    // <<< Place Delimiter >>>
		    buf.append("[DELIMITER]");
		    buf.append(ma.getDelimiter());
		    buf.append("[/DELIMITER]");

		    // <<< Place Query String >>>
		    buf.append("[QRY_STRING]");
		    buf.append(ma.getQueryString());
		    buf.append("[/QRY_STRING]");
		    
		    // <<< End Attribute definition >>>
		    buf.append(createEndConfigEntry("MIRRORED_ATTRIBUTE"));
		}
		
		return buf.toString();
	}
	

	//Similar to CfgDataUserProfile2String
	public String CfgDataLDAPMapping2String( String strDelimiter ) {
		// Writes one [CCM_LDAP_MAPPING] block per key. LDAP_ATTRIBUTE and ALIAS appear only when
		// non-empty. The delimiter follows every block except the last.
		try {
			StringBuilder buf = new StringBuilder("");
			String   szTemp = null;
			
	            Enumeration objUserInfoKey = cfgDataLdapMapping.keys();
	            while ( objUserInfoKey.hasMoreElements() ) {
					szTemp = (String)objUserInfoKey.nextElement();
					
					// <<< Begin LDAP mapping entry >>>
					buf.append("[CCM_LDAP_MAPPING]");
					
					// <<< Place strNAME >>>
					buf.append("[NAME]");
					buf.append(szTemp);
					buf.append("[/NAME]");

		    
					// <<< Place LDAPATTR >>>
					ConfigEntry objUserInfo = GetLdapMappingEntry(szTemp);
					
					String strDataType = objUserInfo.GetLDAPAttr();
					szTemp = strDataType;
					
					if (szTemp.length() > 0) {
						buf.append("[LDAP_ATTRIBUTE]");
						buf.append(szTemp);
						buf.append("[/LDAP_ATTRIBUTE]");
					}
		    
					// <<< Place LDAP alias >>>
					szTemp = objUserInfo.GetLDAPAlias();
					if (szTemp.length() > 0) {
						buf.append("[ALIAS]");
						buf.append(szTemp);
						buf.append("[/ALIAS]");
					}
		    
					// <<< Place end block >>>
					buf.append("[/CCM_LDAP_MAPPING]");
					if (objUserInfoKey.hasMoreElements()) {
						buf.append(strDelimiter);
					}
	            }
	            return buf.toString();
	        
		}
		catch ( Exception e ) {
			log.info("ConfigFile: CfgDataLDAPMapping2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}	
	


	/**
	 *	Export all subreport entries of one type from the configuration data.
	 *	@param type Type of configuration block (17 problem, 18 task, 19 object)
	 *	@param delimiter Separator appended between two entries
	 *	@return A String with the data from all the subreports of the given type. If an error occurs an "" is returned
	 */
	private String cfgSubreport2String(int type, String delimiter )
	{
		// Tags are fixed per type, but the per-entry layout is shared, so the three subreport
		// exports stay identical apart from the wrapping tag.
		try
		{
			ConfigEntry aConfigEntry;
			StringBuilder result = new StringBuilder( "" );
			String key;
			String beginTag, endTag;
			Enumeration e;
			switch (type)
			{
			// The codes 17, 18 and 19 are also the values GetRelReportBaseType and GetRelationType
			// return in CfgDataRelReport2String.
			case PTUtility.id_PROBLEM: // problem
				beginTag = "[CCM_PROBLEM]";
				endTag = "[/CCM_PROBLEM]";
				e = cfgDataProblem.keys();
				break;
			case PTUtility.id_TASK: // task
				beginTag = "[CCM_TASK]";
				endTag = "[/CCM_TASK]";
				e = cfgDataTask.keys();
				break;
			case PTUtility.id_OBJECT: // object
				beginTag = "[CCM_OBJECT]";
				endTag = "[/CCM_OBJECT]";
				e = cfgDataObject.keys();
				break;
			default:
				// This is caught by the catch below, so callers get "" and a log line rather than
				// an exception.
				throw new IllegalArgumentException("Invalid Type: " + type);
			}
			
			// Hashtable enumerates keys in hash order, not insertion order, so entry order in the
			// export is not stable across changes to the table.
			while( e.hasMoreElements() )
			{
				key = (String) e.nextElement();
				aConfigEntry = this.GetSubreportEntry(key, type);
				result.append( beginTag );
				result.append( "[NAME]" + key + "[/NAME]" );
				String curStrDat;
				curStrDat=aConfigEntry.GetMainTemplate();
				// A template is written only when it is non-empty, so a missing tag on re-import
				// means an empty value.
				if (curStrDat.length() > 0)
					result.append( "[MAIN_TEMPLATE]" + curStrDat + "[/MAIN_TEMPLATE]" );
				curStrDat=aConfigEntry.GetHdrTemplate();
				if (curStrDat.length() > 0)
					result.append( "[HDR_TEMPLATE]" + curStrDat + "[/HDR_TEMPLATE]" );
				curStrDat=aConfigEntry.GetAttrTemplate();
				if (curStrDat.length() > 0)
					result.append( "[ATTR_TEMPLATE]" + curStrDat + "[/ATTR_TEMPLATE]" );
				curStrDat=aConfigEntry.GetLabelTemplate();
				if (curStrDat.length() > 0)
					result.append( "[LABEL_TEMPLATE]" + curStrDat + "[/LABEL_TEMPLATE]" );
				curStrDat=aConfigEntry.GetImgTemplate();
				if (curStrDat.length() > 0)
					result.append( "[IMG_TEMPLATE]" + curStrDat + "[/IMG_TEMPLATE]" );
				curStrDat=aConfigEntry.GetGroupTemplate();
				if (curStrDat.length() > 0)
					result.append( "[GROUP_TEMPLATE]" + curStrDat + "[/GROUP_TEMPLATE]" );
				curStrDat=aConfigEntry.GetAutoLabelTemplate();
				if (curStrDat.length() > 0)
					result.append( "[AUTO_LABEL_TEMPLATE]" + curStrDat + "[/AUTO_LABEL_TEMPLATE]" );
				curStrDat=aConfigEntry.GetAutoAttrTemplate();
				if (curStrDat.length() > 0)
					result.append( "[AUTO_ATTR_TEMPLATE]" + curStrDat + "[/AUTO_ATTR_TEMPLATE]" );
				curStrDat=aConfigEntry.GetSpanAttrTemplate();
				if (curStrDat.length() > 0)
					result.append( "[SPAN_ATTR_TEMPLATE]" + curStrDat + "[/SPAN_ATTR_TEMPLATE]" );
				curStrDat=aConfigEntry.GetFtrTemplate();
				if (curStrDat.length() > 0)
					result.append( "[FTR_TEMPLATE]" + curStrDat + "[/FTR_TEMPLATE]" );
				curStrDat=aConfigEntry.GetAttrsList(GetDelimiter());
				if (curStrDat.length() > 0)
					result.append( "[ATTRS]" + curStrDat + "[/ATTRS]" );
				curStrDat=aConfigEntry.GetGroupBy();
				if (curStrDat.length() > 0)
					result.append( "[GROUP_BY]" + curStrDat + "[/GROUP_BY]" );
				curStrDat=aConfigEntry.GetSortOrderList(GetDelimiter());
				if (curStrDat.length() > 0)
					result.append( "[SORT_ORDER]" + curStrDat + "[/SORT_ORDER]" );
				curStrDat=aConfigEntry.GetCustomWslet();
				if (curStrDat.length() > 0)
					result.append( "[CUSTOM_WSLET]" + curStrDat + "[/CUSTOM_WSLET]" );
				curStrDat=aConfigEntry.GetXmlContent();
				if (curStrDat.length() > 0)
					result.append( "[XML_CONTENT]" + PTUtility.escape16(curStrDat) + "[/XML_CONTENT]" );
	
				result.append( endTag );
				// The delimiter goes only between entries, never after the last one, because
				// hasMoreElements is checked after the end tag. A single entry therefore produces
				// no delimiter.
				if( e.hasMoreElements() )
					result.append( delimiter );
			}
			
			return result.toString();
		}
		catch(Exception e)
		{
			// Any exception here returns "" and discards the partial output. That includes the
			// IllegalArgumentException for an unknown type and a null entry or null field value.
			log.info( "ConfigFile: CfgSubreport2String: Export Configuration Data Error: " + e );
			return "";
		}
	}

	/**
	 *	Return information about the entire problem subreport configuration in the configuration file.
	 *	@param delimiter
	 *	@return CfgDataProblem as String or "" if error.
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataObject2String(String)
	 *	@see #CfgDataQuery2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataProblem2String(String delimiter)
	{
		return cfgSubreport2String(PTUtility.id_PROBLEM, delimiter);
	}

	/**
	 *	Return information about the entire task subreport configuration in the configuration file.
	 *	@param delimiter
	 *	@return CfgDataTask as String or "" if error.
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataObject2String(String)
	 *	@see #CfgDataQuery2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataTask2String(String delimiter)
	{
		return cfgSubreport2String(PTUtility.id_TASK, delimiter);
	}

	/**
	 *	Return information about the entire object subreport configuration in the configuration file.
	 *	@param delimiter
	 *	@return CfgDataObject as String or "" if error.
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataQuery2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataObject2String(String delimiter)
	{
		return cfgSubreport2String(PTUtility.id_OBJECT, delimiter);
	}

	/**
	 *	Return information about the entire query configuration in the configuration file
	 *	
	 *	@param delimiter
	 *	@return CfgDataQuery as String or "" if error.
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataObject2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataQuery2String(String delimiter)
	{
		try
		{
			ConfigEntry aConfigEntry = null;
			StringBuilder result = new StringBuilder( "" );
			String key;
			String strDat;


			// The query export uses the same tagged layout as the other exports. A field whose
			// string is empty is left out instead of written as an empty tag.
			Enumeration e = cfgDataQuery.keys();

			while(e.hasMoreElements())
			{
				key = (String) e.nextElement();
				result.append("[CCM_QUERY]");
				result.append("[NAME]" );
				result.append( key );
				result.append( "[/NAME]" );
				aConfigEntry = this.GetQueryEntry(key);

				strDat = aConfigEntry.GetQryString();
				if( strDat.length() > 0 )
				{
					result.append( "[QRY_STRING]");
					result.append( strDat );
					result.append( "[/QRY_STRING]");
				}


				strDat = aConfigEntry.GetQryTemplate();
				if( strDat.length() > 0 )
				{
					result.append( "[QRY_TEMPLATE]");
					result.append( strDat );
					result.append( "[/QRY_TEMPLATE]");
				}

				strDat = aConfigEntry.GetDescription();
				if( strDat.length() > 0 )
				{
					result.append( "[DESCRIPTION]");
					result.append( strDat );
					result.append( "[/DESCRIPTION]");
				}

				// The last-run date is written in the string form ConfigEntry gives. An empty
				// string omits the tag.
				strDat = aConfigEntry.GetDateLastRunAsStr();
				if( strDat.length() > 0 )
				{
					result.append( "[DATE_LAST_RUN]");
					result.append( strDat );
					result.append( "[/DATE_LAST_RUN]");
				}

				strDat = aConfigEntry.GetPromptingQueryXml();
				if( strDat.length() > 0 )
				{
					result.append( "[PROMPTING_QUERY_XML]" );
					result.append( strDat );
					result.append( "[/PROMPTING_QUERY_XML]" );
				}

				// An empty list writes no DATABASES tag. The items are joined so that splitList
				// can restore them.
				List<String> databases = aConfigEntry.getDatabases();
				if( !databases.isEmpty() )
				{
					result.append( "[DATABASES]" );
					result.append( joinList( databases ) );
					result.append( "[/DATABASES]" );
				}

				result.append("[/CCM_QUERY]");
				if(e.hasMoreElements())
					result.append(delimiter);
			}
			return result.toString();
		}
		catch(Exception e)
		{
			log.info("ConfigFile: CfgDataQuery2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

	// Joins the URL-encoded items with "|".
	private static String joinList( List<String> databases )
	{
		StringBuilder result = new StringBuilder();

		for( String database : databases )
		{
			if( result.length() > 0 )
				result.append("|");

			try
			{
				// URL-encoding turns a "|" inside a name into "%7C", so it can't be read back as a
				// separator. For example "a|b" and "c d" join to "a%7Cb|c+d".
				result.append(URLEncoder.encode( database, "UTF-8" ) );
			}
			catch ( UnsupportedEncodingException e )
			{
				// UTF-8 is a charset every Java platform must support, so this fallback to the
				// platform default encoding is not reached in practice.
				result.append(URLEncoder.encode( database ) );
			}
		}

		return result.toString();
	}

	/**
	 * The pipe is escaped because a bare "|" is regex alternation and would split between every
	 * character.
	 */
	private static final Pattern PIPE_RE = Pattern.compile("\\|");
	
	// Reverse of joinList: splits at "|" and URL-decodes each item.
	private static List<String> splitList( String encodedList )
	{
		// Without this check, splitting "" would yield one empty item, not an empty list. The
		// empty list returned here is immutable.
		if( encodedList.isEmpty() )
			return Collections.emptyList();

		// Pattern.split drops trailing empty strings, so "a|" gives one item while "|a" gives two,
		// the first empty.
		String[] split = PIPE_RE.split( encodedList );
		List<String> result = Generic.arrayList( split.length );
		
		for( String item : split )
		{
			try
			{
				result.add(URLDecoder.decode( item, "UTF-8" ) );
			}
			catch ( UnsupportedEncodingException e )
			{
				// This mirrors the fallback in joinList, so both sides stay symmetric.
				result.add(URLDecoder.decode( item ) );
			}

		}

		return result;
	}

	/**
	 *	Return information about the entire relation report configuration in the configuration file
	 *	
	 *	@param delimiter
	 *	@return CfgDataRelReport as String or "" if error.
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataObject2String(String)
	 *	@see #CfgDataQuery2String(String)
	 */
	public String CfgDataRelReport2String(String delimiter)
	{
		try
		{

			ConfigEntry aConfigEntry = null;
			int actRelType;
			StringBuilder result = new StringBuilder( "" );
			String key;
			String strDat;
			
			int relIdx;


			Enumeration e = cfgDataRelReport.keys();

			while(e.hasMoreElements())
			{
				key = (String) e.nextElement();
				result.append("[CCM_REPORT]");
				result.append("[NAME]" );
				result.append( key );
				result.append("[/NAME]" );
				aConfigEntry = this.GetRelReportEntry(key);
				strDat = aConfigEntry.GetBaseName();
				if(strDat.length() > 0)
				{
					result.append("[BASE_NAME]");
					result.append( strDat );
					result.append("[/BASE_NAME]");
				}

				strDat = aConfigEntry.GetRptTemplate();
				if(strDat.length() > 0)
				{
					result.append("[RPT_TEMPLATE]");
					result.append( strDat );
					result.append("[/RPT_TEMPLATE]");
				}

				strDat = aConfigEntry.GetQuery();
				if(strDat.length() > 0)
				{
					result.append("[QUERY]");
					result.append( strDat );
					result.append("[/QUERY]");
				}

				// The same 17/18/19 codes select the tag. Any other value writes no base
				// definition at all.
				actRelType = aConfigEntry.GetRelReportBaseType();
				switch(actRelType)
				{
					case PTUtility.id_TASK: // task
							result.append("[TASK_DEF]");
							result.append( aConfigEntry.GetRelReportBaseDef() );
							result.append("[/TASK_DEF]");
						break;
					case PTUtility.id_OBJECT: // object
							result.append("[OBJECT_DEF]");
							result.append( aConfigEntry.GetRelReportBaseDef() );
							result.append("[/OBJECT_DEF]");
						break;
					case PTUtility.id_PROBLEM: // problem
							result.append("[PROBLEM_DEF]");
							result.append( aConfigEntry.GetRelReportBaseDef() );
							result.append("[/PROBLEM_DEF]");
						break;
				}

				// Relations are numbered from 1; a type <= 0 ends the list.
				for( relIdx = 1; (actRelType = aConfigEntry.GetRelationType(relIdx)) > 0; relIdx++ )
				{
					// An unknown positive type writes nothing for that index, but the loop still
					// continues to the next one.
					switch(actRelType)
					{
						case PTUtility.id_TASK:
								result.append("[RELATION]" );
								result.append( aConfigEntry.GetRelationName(relIdx) );
								result.append("[/RELATION]");

								result.append("[TASK_DEF]");
								result.append(aConfigEntry.GetRelationDef(relIdx));
								result.append("[/TASK_DEF]");
							break;
						case PTUtility.id_OBJECT:
								result.append( "[RELATION]" );
								result.append( aConfigEntry.GetRelationName(relIdx) );
								result.append("[/RELATION]");
								result.append("[OBJECT_DEF]");
								result.append(aConfigEntry.GetRelationDef(relIdx));
								result.append("[/OBJECT_DEF]");
							break;
						case PTUtility.id_PROBLEM:
								result.append("[RELATION]" );
								result.append(aConfigEntry.GetRelationName(relIdx) );
								result.append("[/RELATION]");
								result.append("[PROBLEM_DEF]");
								result.append(aConfigEntry.GetRelationDef(relIdx));
								result.append("[/PROBLEM_DEF]");
							break;
					}
				}

				strDat = aConfigEntry.GetExportForm();
				if(strDat.length() > 0)
				{
					result.append("[EXPORT_FORMAT]");
					result.append( strDat );
					result.append("[/EXPORT_FORMAT]");
				}

				// MAX_QUERY and MAX_STRING are written only when set, so absence differs from any
				// written value.
				if(aConfigEntry.HasMaxQuery())
				{
					result.append("[MAX_QUERY]");
					result.append( aConfigEntry.GetMaxQuery() );
					result.append("[/MAX_QUERY]");
				}

				if(aConfigEntry.HasMaxString())
				{
					result.append("[MAX_STRING]");
					result.append( aConfigEntry.GetMaxString() );
					result.append("[/MAX_STRING]");
				}

				// Boolean.toString never returns an empty string, so INCREMENTAL is always
				// written, as "true" or "false".
				strDat = Boolean.toString( aConfigEntry.getIncremental() );

				if(strDat.length() > 0)
				{
					result.append( "[INCREMENTAL]" );
					result.append( strDat );
					result.append( "[/INCREMENTAL]" );
				}

				strDat = aConfigEntry.getIncrementSize();
				if(strDat.length() > 0)
				{
					result.append( "[INCREMENT_SIZE]" );
					result.append( strDat );
					result.append( "[/INCREMENT_SIZE]" );
				}

				strDat = aConfigEntry.getStyle();
				if(strDat.length() > 0)
				{
					result.append( "[STYLE]" );
					result.append( strDat );
					result.append( "[/STYLE]" );
				}

				strDat = aConfigEntry.getCustomDisplayOrder();
				if(strDat.length() > 0)
				{
					result.append( createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"));
					result.append( strDat );
					result.append( createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
				}

				strDat = aConfigEntry.getImagePath();
				if(strDat.length() > 0)
				{
					result.append(createBeginConfigEntry("IMAGE_PATH"));
					result.append( strDat );
					result.append(createEndConfigEntry("IMAGE_PATH"));
				}
				
				strDat = aConfigEntry.GetDescription();
				if(strDat.length() > 0)
				{
					result.append("[DESCRIPTION]");
					result.append( strDat );
					result.append("[/DESCRIPTION]");
				}

				strDat = aConfigEntry.getAdhocRelRptXmlContent();
				// Only this value is checked for null. A null from the other getters throws and
				// makes the whole export return "".
				if(strDat != null && strDat.length() > 0)
				{
					result.append( "[ADHOC_REL_REPORT]" );
					result.append( strDat );
					result.append( "[/ADHOC_REL_REPORT]" );
				}

				result.append("[/CCM_REPORT]");

				if(e.hasMoreElements())
					result.append(delimiter);
		}
			return result.toString();
		}
		catch(Exception e)
		{
			log.info("ConfigFile: CfgDataRelReport2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

	
	/**
	 *	Return information about the entire TEMPLATE configuration in the configuration file.
	 *	@param delimiter
	 *	@return CfgDataTemplate as String or "" if error.
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataObject2String(String)
	 * @see #CfgDataQuery2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataTemplate2String(String delimiter)
	{
		try
		{
			ConfigEntry aConfigEntry = null;
			StringBuilder result = new StringBuilder( "" );
			String key;
			String strDat;
			
			String aKey;


			Enumeration e = cfgDataTemplate.keys();
			Enumeration f;

			while(e.hasMoreElements())
			{
				key = (String) e.nextElement();
				result.append("[CCM_TEMPLATE]");
				result.append("[NAME]" );
				result.append( key );
				result.append( "[/NAME]" );
				aConfigEntry = this.GetTemplateEntry(key);


				strDat = aConfigEntry.GetLoadAction();
				if(strDat.length() > 0)
				{
					result.append("[ONLOAD_ACTION]");
					result.append( strDat );
					result.append( "[/ONLOAD_ACTION]");
				}

				// This attribute list is joined with the system-data delimiter, while the
				// subreport and list box exports use this object's GetDelimiter().
				strDat = aConfigEntry.GetAttrsList(PTUtility.getSystemData().GetDelimiter());
				if(strDat.length() > 0)
				{
					result.append( "[ATTRS]" );
					result.append( strDat );
					result.append( "[/ATTRS]" );
				}

				// The file keys are opening tags; the closing tag is built by inserting "/" after "[".
				f = aConfigEntry.FileKeys();
				while(f.hasMoreElements())
				{
					aKey = (String) f.nextElement();
					result.append(aKey);
					result.append( aConfigEntry.GetFileFromTag(aKey) );
					// The closing tag drops the key's first character and prefixes "[/", so "[X]"
					// becomes "[/X]"; this relies on every file key starting with "[".
					result.append("[/" + aKey.substring(1, aKey.length()));
				}

				result.append("[/CCM_TEMPLATE]");

				if(e.hasMoreElements())
					result.append(delimiter);
			}

		return result.toString();
		}
		catch(Exception e)
		{
			log.info("ConfigFile: CfgDataTemplate2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}



	/**
	 *	Return information about the entire list box configuration in the configuration file.
	 *	@return CfgDataListBox as String or "" if error.
	 * @param delimiter
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataObject2String(String)
	 * @see #CfgDataValueListBox2String(String)
	 *	@see #CfgDataQuery2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataListBox2String(String delimiter)
	{
		try
		{
			ConfigEntry aConfigEntry = null;
			StringBuilder result = new StringBuilder("");
			String key;
			String strDat;
			
			Vector aVector;


			Enumeration e = cfgDataListBox.keys();

			while(e.hasMoreElements())
			{
				key = (String) e.nextElement();
				result.append("[CCM_LISTBOX]");
				result.append("[NAME]" );
				result.append(key );
				result.append( "[/NAME]");
				aConfigEntry = this.GetListBoxEntry(key);


				// Each list box field is written only when non-empty. The database-specific part
				// depends on the DATABASE_SPECIFIC mode below.
				strDat = aConfigEntry.GetLBType();
				if(strDat.length() > 0)
					result.append("[TYPE]" + strDat + "[/TYPE]");

				strDat = aConfigEntry.GetLoadFile();
				if(strDat.length() > 0)
					result.append("[FILE]" + strDat + "[/FILE]");

				strDat = aConfigEntry.getExternal();
				if(strDat.length() > 0)
					result.append("[EXTERNAL]" + strDat + "[/EXTERNAL]");

				strDat = aConfigEntry.GetValuesList(GetDelimiter());
				if(strDat.length() > 0)
					result.append( "[VALUES]" + strDat + "[/VALUES]");

				strDat = aConfigEntry.GetDepAttrList(GetDelimiter());
				if(strDat.length() > 0)
					result.append( "[DEPENDENT_ATTR]" + strDat + "[/DEPENDENT_ATTR]" );

				strDat = aConfigEntry.GetDepValuesList(GetDelimiter());
				if(strDat.length() > 0)
					result.append( "[SUBLISTBOX]" + strDat + "[/SUBLISTBOX]" );

				strDat = aConfigEntry.GetList();
				if(strDat.length() > 0)
					result.append("[FROM_DATABASE]" + strDat + "[/FROM_DATABASE]" );


				strDat = aConfigEntry.GetDatabaseListboxType();
				if(strDat.length() > 0)
					result.append( "[DATABASE_SPECIFIC]" + strDat + "[/DATABASE_SPECIFIC]");

				String dbname;
				// At this point strDat still holds the database list box type from the line above.
				// The if/else chain is evaluated once, so reassigning strDat inside a branch does
				// not trigger a second branch.
				if(strDat.equals("FROM_DATABASE_FILE"))
				{
					// Each local database with a file name gets a tag named after the database,
					// such as "[db1]name[/db1]". Null names and empty values are skipped.
					for (final String element : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
					{
						dbname = element;
						if(dbname == null)
							continue;
						strDat = aConfigEntry.GetDBFileName(dbname);
						if((strDat != null) && (strDat.length() > 0))
							result.append ( "["+ dbname +"]" + strDat + "[/" + dbname + "]" );
					}
				}
				else if(strDat.equals("FROM_DATABASE_VALUES"))
				{
					for (final String element : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
					{
						dbname = element;
						if(dbname == null)
							continue;
						strDat = aConfigEntry.GetDBValuesList(dbname, PTUtility.getSystemData().GetDelimiter());
						if((strDat != null) && (strDat.length() > 0))
							result.append("[" + dbname + "]" + strDat + "[/" + dbname + "]"	);
					}
				}
				else if(strDat.equals("FROM_DATABASE_ATTRIBUTE"))
				{
					for (final String element : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
					{
						dbname = element;
						if(dbname == null)
							continue;
						strDat = aConfigEntry.GetDBFileName(dbname);
						if((strDat != null) && (strDat.length() > 0))
							result.append("[" + dbname + "]" + strDat + "[/" + dbname + "]");
					}
				}
				else if(strDat.equals("FROM_EXTERNAL_SOURCE"))
				{
					for (final String element : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
					{
						dbname = element;
						if(dbname == null)
							continue;
						strDat = aConfigEntry.GetDBFileName(dbname);
						if((strDat != null) && (strDat.length() > 0))
							result.append("[" + dbname + "]" + strDat + "[/" + dbname + "]");
					}
				}
				
				// Dependent values are written per database as
				// "[<db>_SUBLISTBOX]...[/<db>_SUBLISTBOX]". Databases with no entries are skipped.
				if(aConfigEntry.SizeDatabaseDepValues() > 0)
				{
					for (final String element : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
					{
						dbname = element;
						if(dbname == null)
							continue;
						aVector = aConfigEntry.GetDatabaseDepValues(dbname);
						if((aVector != null) && (aVector.size() > 0))
							result.append( "[" + dbname + "_SUBLISTBOX]" + aConfigEntry.GetDatabaseDepValuesList(dbname, PTUtility.getSystemData().GetDelimiter()) + "[/" + dbname + "_SUBLISTBOX]" );

					}
				}

				result.append("[/CCM_LISTBOX]" );

				if(e.hasMoreElements())
					result.append(delimiter);
			}

			return result.toString();
		}
		catch(Exception e)
		{
			log.info("ConfigFile: CfgDataListBox2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

	/**
	 *	Return information about the entire value list box configuration in the configuration file.
	 * 	@param delimiter
	 *	@return CfgDataValueListBox as String or "" if error.
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataObject2String(String)
	 *	@see #CfgDataListBox2String(String)
	 *	@see #CfgDataQuery2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataValueListBox2String(String delimiter)
	{
		try
		{
			ConfigEntry aConfigEntry = null;
			StringBuilder result = new StringBuilder("");
			String key;
			String strDat;
			


			Enumeration e = cfgDataValueListBox.keys();

			while(e.hasMoreElements())
			{
				key = (String) e.nextElement();
				result.append("[CCM_VALUELISTBOX]");
				result.append("[NAME]" );
				result.append(key );
				result.append( "[/NAME]");
				aConfigEntry = this.GetValueListBoxEntry(key);


				// Labels and values are written as two separate delimited lists, so entries
				// correspond by position.
				strDat = aConfigEntry.GetLabelsList(GetDelimiter());
				if(strDat.length() > 0)
					result.append("[LABELS]" + strDat + "[/LABELS]");

				strDat = aConfigEntry.GetValuesList(GetDelimiter());
				if(strDat.length() > 0)
					result.append("[VALUES]" + strDat + "[/VALUES]");

				result.append("[/CCM_VALUELISTBOX]");

				if(e.hasMoreElements())
					result.append(delimiter);
			}

		return result.toString();
		}
		catch(Exception e)
		{
			log.info("ConfigFile: CfgDataValueListBox2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}


	
	/**
	 * Method CfgDataDataListBox2String retrieves the data list box structure in the 
	 * configuration data and formats it in the standard DOT structure for export.
	 * @return The DataListBox Data in the DOT file format as a string
	 */
	public String CfgDataDataListBox2String(String delimiter) {
		Enumeration			em = null;
		StringBuilder		tmpString = new StringBuilder("");
		ConfigEntry			fConfigEntry = null;
		Enumeration			eKey = null;
		
		try {
			// Hashtable key enumeration has no defined order, so entries come out in whatever
			// order the table yields, which need not match the order they were added.
			em =	cfgDataDataListBox.keys();
			while (em.hasMoreElements()) {
				String key = (String) em.nextElement();
				tmpString.append("[CCM_DATALISTBOX]");
				tmpString.append("[NAME]" + key + "[/NAME]");
				
				fConfigEntry = GetDataListBoxEntry(key);
				eKey = fConfigEntry.ListKeys();
				while (eKey.hasMoreElements()) {
					String subKey = (String) (eKey.nextElement());				
					// Each sub-key is an opening tag, and its closing tag is made by dropping the
					// first character and prefixing "[/", so "[LIST]" closes as "[/LIST]". An
					// empty sub-key throws here, which lands in the catch and empties the whole
					// export.
					tmpString.append(subKey + fConfigEntry.GetListFromTag(subKey) + "[/" + subKey.substring(1,subKey.length()));
				}
				tmpString.append("[/CCM_DATALISTBOX]");				
				// The separator is written only between entries, never after the last. A single
				// entry produces no separator, and an empty table returns an empty string.
				if (em.hasMoreElements())			
					tmpString.append(delimiter);
			}
			
		} catch (Exception ex) {
			log.info("ConfigFile: CfgDataDataListBox2String: Export Configuration Data Error: " + ex.getMessage());
			return "";				
		}
		return tmpString.toString();
	}   	

	/**
	 * Method CfgDataList2String retrieves the list structure in the 
	 * configuration data and formats it in the standard DOT structure for export.
	 * @return The List Data in the DOT file format as a string
	 */
	public String CfgDataList2String(String delimiter) {
		Enumeration			em;
		StringBuilder		tmpString = new StringBuilder("");
		ConfigEntry			fConfigEntry = null;

		try {
			em =	cfgDataList.keys();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				tmpString.append("[CCM_LIST]");
				tmpString.append("[NAME]" + key + "[/NAME]");
		
				fConfigEntry = GetListEntry(key);
				// Section
				String temp = getSectionType(fConfigEntry.GetSection());	
				// SECTION and VALUES tags are left out when their text is empty, rather than
				// written as empty pairs.
				if (temp.length() > 0)
					tmpString.append("[SECTION]" + temp + "[/SECTION]");
				// Values
				temp = fConfigEntry.GetValuesList(GetDelimiter());
				if (temp.length() > 0)
					tmpString.append("[VALUES]" + temp + "[/VALUES]");
				// Append
				tmpString.append("[APPEND]" + "true" + "[/APPEND]");				
				tmpString.append("[/CCM_LIST]");				
				if (em.hasMoreElements())			
					tmpString.append(delimiter);
			}
			
		} catch (Exception ex) {
			log.info("ConfigFile: CfgDataList2String: Export Configuration Data Error: " + ex.getMessage());
			return "";				
		}
		return tmpString.toString();
	}   	

	/**
	 * Method CheckData performs a data consistency by iterating through the
	 * major entries in the specific sections of the configuration file.
	 *
	 * @return boolean True is all data passed the consistency check
	 */

	public boolean CheckData() {
		boolean fResult = true;
	
		// This lookup sits outside every try, so an exception from it leaves CheckData before any
		// check runs.
		String systemRoles = GetSystemRolesInStringFormat();
		// Each check has its own try, so one that throws does not stop the ones after it. The
		// result is false if any check returned false; a check that throws is only logged here.
		try {
			if (!checkRoles(systemRoles)) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckRoles(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkMailSetup()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckMailSetup(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkProfileAttrs()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckProfileAttrs(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkCcmAttrs()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckCcmAttrs(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkObjectReports()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckObjectReports(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkTaskReports()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckTaskReports(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkProblemReports()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckProblemReports(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkReports()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckReports(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!CheckQueries()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckQueries(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkListBoxes()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckListBoxes(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkValueListBoxes()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckValueListBoxes(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkLists()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckLists(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkDataListBoxes()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckDataListBoxes(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkTemplates()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckTemplates(): Data Consistency Check Error: " + ex.getMessage());
		}
		
		log.info(fResult ? "Passed configuration file check" : "Failed configuration file check");
		return fResult;
	}

	/**
	 * Method checkTemplates performs a data consistency check on the template section
	 * of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkTemplates() {
		try {
			String	tString = null;
			String fFileName = null;
			String fKey = null;
			Enumeration eKeys;
			Enumeration em;
			int		i = 0;			
			int		iCount = 0;			
			boolean fResult = true;
			boolean match;
		
			em = EnumTemplate();
			Vector v = GetBeginRoles();
			int vSize = v.size();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				ConfigEntry fConfigEntry = GetTemplateEntry(key);
				tString = fConfigEntry.GetLoadAction();
				// A template needs both an OnLoad action and a main file. Every problem in one
				// template is logged before moving on, rather than stopping at the first.
				if (tString == null || tString.length() == 0) {
					log.info("Template: " + key + ": does not have a OnLoad action defined");
					fResult = false;
				}
				fFileName = fConfigEntry.GetFile(null);
				if (fFileName == null || fFileName.length() <= 0) {
					log.info("Template: " + key + ": Must have a entry for [FILE][/FILE]");
					fResult = false;
				} else { // does the file exist
					if (!doesFileExist(PTUtility.getFormsDir(), fFileName)) {
						log.info("Template File: " + fFileName + ": does not exist for Template: " + key);
						fResult = false;
					}
				}
				// Lets verify the Role data in this section
				eKeys = fConfigEntry.FileKeys();
				while (eKeys.hasMoreElements()) {
					fKey = (String)(eKeys.nextElement());
					// FileKeys yields the [FILE] key together with role keys. Every other key must
					// equal one of the begin roles exactly, since compareTo is case-sensitive.
					if (fKey.compareTo("[FILE]") == 0) 
						continue;
					match = false;
					for (i = 0; i < vSize; i++) {
						if (fKey.compareTo((String)v.elementAt(i)) == 0) {
							match = true;
							break;
						}
					}
					if (match == false) {
						log.info("Role: " + fKey + ": is not a valid Rational Change Role for Template: " + key);
						fResult = false;
					}
				}		
				// Each file of the template must exist in the forms dir
				eKeys = fConfigEntry.FileElements();
				while (eKeys.hasMoreElements()) {
					fFileName = (String)(eKeys.nextElement());
					if (!doesFileExist(PTUtility.getFormsDir(), fFileName)) {
						log.info("Template File: " + fFileName + ": does not exist for Template: " + key);
						fResult = false;
					}
				}		
				
				// Now check that each attribute has an attribute entry (Definition)
				iCount = fConfigEntry.SizeAttrs();
				for (i=0; i < iCount; i++) {
					// Every attribute the template uses must have a definition. An undefined one
					// fails the check, but the remaining attributes are still examined.
					AttributeEntry attrEntry = getAttributeEntry(fConfigEntry.GetAttrbyIndex(i).getName());
					if (attrEntry == null) {
						log.info("Attribute: " + fConfigEntry.GetAttrbyIndex(i).getName() + ": is Undefined for Report Definition: " + key);
						fResult = false;
					}
				}		

			}
			return fResult;
		} catch (Exception ex) {
			// An exception, such as a null entry for an enumerated key, fails the whole template
			// section and skips the templates not yet examined.
			log.info("Failed Configuration File Check: CheckTemplates");
			return false;
		}
		
	}

	/**
	 * Method checkDataListBoxes performs a data consistency check on the DataListBox section
	 * of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkDataListBoxes() {
		try {
			Enumeration em;
			boolean fResult = true;
			String fListLabel = null;
		
			em = EnumDataListBox();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				ConfigEntry fConfigEntry = GetDataListBoxEntry(key);
				Enumeration eKey = fConfigEntry.ListKeys();
				while (eKey.hasMoreElements()) {
					String subKey = (String)(eKey.nextElement());
					// Each sub-key of a data list box names a list, and that name must exist as a
					// List entry.
					fListLabel = fConfigEntry.GetLists(subKey);
					if (GetListEntry(fListLabel) == null) {
						log.info("List: " + fListLabel + ": is not a valid List for DataListBox: " + key);
						fResult = false;
					}
				}
			}
			return fResult;
			
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckDataListBoxes");
			return false;
		}
		
	}

	/**
	 * Method checkLists performs a data consistency check on the list section
	 * of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkLists() {
		try {
			Enumeration em;
			String fListLabel = null;
			boolean fResult = true;
			String name = "CCM_QUERY|CCM_REPORT|CCM_LISTBOX|CCM_LIST|CCM_VALUELISTBOX";
		
			em = EnumList();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				ConfigEntry fConfigEntry = GetListEntry(key);
				int fSect = fConfigEntry.GetSection();
				String tVal = getSectionType(fSect);
				// This is a substring test against the pipe-joined names, not a match on whole
				// names, so any section text found anywhere in that string passes. A list that
				// fails here skips its value check through the continue.
				if (name.indexOf(tVal) < 0) {
					log.info("List: " + key + ": has a Invalid Section: " + tVal);
					fResult = false;
					continue;
				}
				int iSize = fConfigEntry.SizeValues();
				for (int i = 0; i < iSize; i++) {
					fListLabel = fConfigEntry.GetValuebyIndex(i);
					// The section code chooses which table every value of the list must be found
					// in. A code not listed in these cases leaves the values unchecked.
					switch(fSect) {
						case PTUtility.id_QUERY:
							if (GetQueryEntry(fListLabel) == null) {
								log.info("List Value: " + fListLabel + ": is not a valid Query for List: " + key);
								fResult = false;
							}
							break;
						case PTUtility.id_REPORT:
							if (GetRelReportEntry(fListLabel) == null) {
								log.info("List Value: " + fListLabel + ": is not a valid Report for List: " + key);
								fResult = false;
							}
							break;
						case PTUtility.id_LIST:
							if (GetListEntry(fListLabel) == null) {
								log.info("List Value: " + fListLabel + ": is not a valid List for List: " + key);
								fResult = false;
							}
							break;
						case PTUtility.id_LISTBOX:
							if (GetListBoxEntry(fListLabel) == null) {
								log.info("List Value: " + fListLabel + ": is not a valid ListBox for List: " + key);
								fResult = false;
							}
							break;
						case PTUtility.id_VALUELISTBOX:
							if (GetValueListBoxEntry(fListLabel) == null) {
								log.info("List Value: " + fListLabel + ": is not a valid ValueListBox for List: " + key);
								fResult = false;
							}
							break;
					}
				}
			}
				
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckLists");
			return false;
		}
		
	}

	/**
	 * Method checkListBoxes performs a data consistency check on the list box section
	 * of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkListBoxes() {
		try {
			Enumeration em;
			String fFileName = null;
			boolean fResult = true;
		
			em = EnumListBox();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				fFileName = GetListBoxEntry(key).GetLoadFile();
				// A list box load file is optional. When one is given, it must exist under the etc
				// directory, not the forms directory used for templates.
				if (fFileName != null && fFileName.length() > 0)	{ // does the file exist
					if (!doesFileExist(PTUtility.getEtcDir(), fFileName)) {
						log.info("Load ListBox File: " + fFileName + ": does not exist for ListBox: " + key);
						fResult = false;
					}
				}
			}
				
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckListBoxes");
			return false;
		}
		
	}

	/**
	 * Method checkValueListBoxes performs a data consistency check on the value list box section
	 * of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkValueListBoxes() {
		try {
			Enumeration em;
			boolean fResult = true;
		
			em = EnumValueListBox();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				ConfigEntry fConfigEntry = GetValueListBoxEntry(key);
				// Only the counts are compared. A value list box passes with any content as long
				// as it has as many labels as values, including none of either.
				if (fConfigEntry.SizeLabels() != fConfigEntry.SizeValues()) {
					log.info("Value List Box: " + key + ": does not contain the correct number of Labels versus Values");
					fResult = false;
				}
			}
				
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckValueListBoxes");
			return false;
		}
		
	}

	/**
	 * Method checkQueries performs a data consistency check on the Query
	 * section of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean CheckQueries() {
		try {
			Enumeration em;
			String tString = null;
			boolean fResult = true;
		
			em = EnumQuery();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				ConfigEntry fConfigEntry = GetQueryEntry(key);
				// Make sure the template if present is valid
				tString = fConfigEntry.GetQryTemplate();
				// The query template is optional; a non-empty one must name an existing Template
				// entry.
				if (tString != null && tString.length() > 0)	{ //check the template
					if (GetTemplateEntry(tString) == null) {
						log.info("Template: " + tString + ": is not a valid Query Template for Query: " + key);
						fResult = false;
					}
				}
			}
				
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckQueries");
			return false;
		}
		
	}

	/**
	 * Method checkReports performs a data consistency check on the reports
	 * section of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkReports() {
		try {
			Enumeration em;
			boolean fResult = true;
			String tString = null;
			String fMainTemplate = null;
		
			em = EnumRelReport();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				ConfigEntry fConfigEntry = GetRelReportEntry(key);
	
				// Check the Report Template
				tString = fConfigEntry.GetRptTemplate();
				// The report template and report query are both optional. Each one that is given
				// must name an existing entry of its kind.
				if (tString != null && tString.length() > 0)	{ //check the template
					if (GetTemplateEntry(tString) == null) {
						log.info("Report Template: " + tString + ": is Invalid for Report: " + key);
						fResult = false;
					}
				}
				// Check the Report Query
				tString = fConfigEntry.GetQuery();
				if (tString != null && tString.length() > 0) {
					if (GetQueryEntry(tString) == null) {
						log.info("Report Query: " + tString + ": is Invalid for Report: " + key);
						fResult = false;
					}
				}
	
				int i = 0;
				// There is no size call for the relations. Index i is read until GetRelationType
				// returns zero or less, so relations must sit at consecutive indexes from 0, and
				// the first gap ends the scan. Types other than 19, 18 and 17 are stepped over
				// without a check.
				while (fConfigEntry.GetRelationType(i) > 0) {
					tString = fConfigEntry.GetRelationDef(i);
					switch (fConfigEntry.GetRelationType(i)) {
						case PTUtility.id_OBJECT:
							if (GetObjectEntry(tString) == null) {
								log.info("Object Report Definition: " + tString + ": is Invalid for Report: " + key);
								fResult = false;
							} else { // We need a main template element for the top dominate report def
								// Only the relation at index 0 must carry a main template, and
								// even that one is excused when its definition name starts with
								// "data_report".
								if (i == 0 && !tString.startsWith("data_report")) {
									fMainTemplate = GetObjectEntry(tString).GetMainTemplate();
									if (fMainTemplate == null || fMainTemplate.length()== 0) {
										log.info("Object Report Definition: " + tString + ": must have a Main Template: Used in Report: " + key);
										fResult = false;
									}
								}
							}
							break;
						case PTUtility.id_TASK:
							if (GetTaskEntry(tString) == null) {
								log.info("Task Report Definition: " + tString + ": is Invalid for Report: " + key);
								fResult = false;
							} else { // We need a main template element for the top dominate report def
								if (i == 0 && !tString.startsWith("data_report")) {
									fMainTemplate = GetTaskEntry(tString).GetMainTemplate();
									if (fMainTemplate == null || fMainTemplate.length()== 0) {
										log.info("Task Report Definition: " + tString + ": must have a Main Template: Used in Report: " + key);
										fResult = false;
									}
								}
							}
							break;
						case PTUtility.id_PROBLEM:
							if (GetProblemEntry(tString) == null) {
								log.info("Problem Report Definition: " + tString + ": is Invalid for Report: " + key);
								fResult = false;
							} else { // We need a main template element for the top dominate report def
								if (i == 0 && !tString.startsWith("data_report")) {
									fMainTemplate = GetProblemEntry(tString).GetMainTemplate();
									if (fMainTemplate == null || fMainTemplate.length()== 0) {
										log.info("Problem Report Definition: " + tString + ": must have a Main Template: Used in Report: " + key);
										fResult = false;
									}
								}
							}
							break;
					}
					i++;
				}
			}
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckReports");
			return false;
		}
	}
	
	  // end method CheckReports

	/**
	 * Method verifyReport performs a data consistency check on the report
	 * configuration file elements within the report definition structure.
	 *
	 * @param fRepLabel String The label name of the report
     * @param token String passed on to the system data query lookup
     * @param fError PTError the error object
	 * @return boolean True is all Report data passed the consistency check
	 */

	public boolean verifyReport(String fRepLabel, String token, PTError fError) {
		try {
			boolean fResult = true;
			String tString = null;
		
	
			// Check each report elements now
			ConfigEntry fConfigEntry = GetRelReportEntry(fRepLabel);
			tString = fConfigEntry.GetQuery();
			if (tString != null && tString.length() > 0) {
				if (GetQueryEntry(tString) == null) {
					// A query missing from this configuration is still accepted when the system
					// data returns an item for the same name, using token and
					// fError for that lookup. checkReports has no such fallback, so a report can
					// pass here yet fail CheckData.
					if (PTUtility.getSystemData().GetQueryItem(tString,token, fError) == null) {
						log.info("Report Query: " + tString + ": is Invalid for Report: " + fRepLabel);
						fResult = false;
					}
				}
			}

			int i = 0;
			while (fConfigEntry.GetRelationType(i) > 0) {
				tString = fConfigEntry.GetRelationDef(i);
				switch (fConfigEntry.GetRelationType(i)) {
					case PTUtility.id_OBJECT:
						if (GetObjectEntry(tString) == null) {
							log.info("Object Report Definition: " + tString + ": is Invalid for Report: " + fRepLabel);
							fResult = false;
						} else { // verify the report definition itself
							if (!checkReportDef(PTUtility.id_OBJECT,tString)) {
								log.info("Object Report Definition: " + tString + ": is Invalid for Report: " + fRepLabel);
								fResult = false;
							}
						}
						break;
					case PTUtility.id_TASK:
						if (GetTaskEntry(tString) == null) {
							log.info("Task Report Definition: " + tString + ": is Invalid for Report: " + fRepLabel);
							fResult = false;
						} else { // verify the report definition itself
							if (!checkReportDef(PTUtility.id_TASK,tString)) {
								log.info("Task Report Definition: " + tString + ": is Invalid for Report: " + fRepLabel);
								fResult = false;
							}
						}
						break;
					case PTUtility.id_PROBLEM:
						if (GetProblemEntry(tString) == null) {
							log.info("Problem Report Definition: " + tString + ": is Invalid for Report: " + fRepLabel);
							fResult = false;
						} else { // verify the report definition itself
							if (!checkReportDef(PTUtility.id_PROBLEM,tString)) {
								log.info("Problem Report Definition: " + tString + ": is Invalid for Report: " + fRepLabel);
								fResult = false;
							}
						}
						break;
				}
				i++;
			}
			
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Report Check: VerifyReport");
			return false;
		}
		
	}

	/**
	 * Method checkObjectReports performs a data consistency check on the object report def
	 * section of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkObjectReports() {
		try {
			// The same report-definition check serves all three kinds, selected by the code passed
			// in; these are the codes the relation switches use. An exception is logged and
			// counted as a failure.
			boolean fResult = checkReportDefs(PTUtility.id_OBJECT);
			if (!fResult)
				log.info("Failed Configuration File Check: CheckObjectReports");
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckObjectReports");
			return false;
		}
	}

	/**
	 * Method checkTaskReports performs a data consistency check on the task report def
	 * section of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */
	private boolean checkTaskReports() {
		try {
			boolean fResult = checkReportDefs(PTUtility.id_TASK);
			if (!fResult)
				log.info("Failed Configuration File Check: CheckTaskReports");
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckTaskReports");
			return false;
		}
	}

	/**
	 * Method checkProblemReports performs a data consistency check on the problem report def
	 * section of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkProblemReports() {
		try {
			boolean fResult = checkReportDefs(PTUtility.id_PROBLEM);
			if (!fResult)
				log.info("Failed Configuration File Check: CheckProblemReports");
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckProblemReports");
			return false;
		}
	}	

	
	//  checkReportDefs - This function checks for errors in the definitions of the
	//   Report definitions.
	//   reportType: 17 = problem reports, 18 = task reports, 19 = object reports.
	//  returns TRUE if all is O.K., FALSE if an error is encountered.
	//  SIDE EFFECTS: none
	//
	private boolean checkReportDefs(int reportType)
	{
		try 
		{
			// rc starts true and is only ever cleared, so one failed check makes the whole result
			// false.
			boolean 		rc = true;
			Enumeration 	enumConfig = null;
			ConfigEntry 	entry = null;
			String 			templateName="";
			String 			reportName="";

			switch (reportType)
			{
				case PTUtility.id_PROBLEM:
					enumConfig = EnumProblem();
					break;
				case PTUtility.id_TASK:
					enumConfig = EnumTask();
					break;
				case PTUtility.id_OBJECT:
					enumConfig = EnumObject();
					break;
			}

			// A reportType other than 17, 18 or 19 leaves enumConfig null. The exception that
			// follows is caught below and the method returns false.
			while (enumConfig.hasMoreElements())
			{
				reportName = (String)enumConfig.nextElement();

				switch (reportType)
				{
					case PTUtility.id_PROBLEM:
						entry = GetProblemEntry(reportName);
						break;
					case PTUtility.id_TASK:
						entry = GetTaskEntry(reportName);
						break;
					case PTUtility.id_OBJECT:
						entry = GetObjectEntry(reportName);
						break;
				}

				// Check all the filenames and see if the files exist in the REPORTS directory
				templateName = entry.GetMainTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						// These messages are always logged. Failures set rc but do not stop the
						// loop, so one pass reports every bad report definition.
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetHdrTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetAttrTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetLabelTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetAutoAttrTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetAutoLabelTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetSpanAttrTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetFtrTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetGroupTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetImgTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}

				// Check for the validity of the attributes.
				for (int attrIndex=0, attrCount=entry.SizeAttrs(); attrIndex<attrCount; attrIndex++)
				{
					// Each attribute listed in the report must be defined in the configuration.
					// The lookup is by attribute name.
					if (getAttributeEntry(entry.GetAttrbyIndex(attrIndex).getName()) == null)
					{
						log.info("Attribute: "+entry.GetAttrbyIndex(attrIndex).getName()+": is Undefined for Report Definition: "+reportName);
						rc = false;
					}
				}

				// Check for the validity of the sort fields
				for (int attrIndex=0, sortCount=entry.SizeSortOrder(); attrIndex<sortCount; attrIndex++)
				{
					// A sort field must name one of this report's attributes, which is a negative
					// index in GetAttrbyString.
					if (entry.GetAttrbyString(entry.GetSortOrderbyIndex(attrIndex)) < 0)
					{
						log.info("Sorting Attribute: "+entry.GetSortOrderbyIndex(attrIndex)+": is Undefined for Report Definition: "+reportName);
						rc = false;
					}
					// Pipes are placed on both sides of the sort type so only a whole name
					// matches; "int" finds "|int|" but is not matched inside "|intb|".
					if ("|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|".indexOf("|"+entry.GetSortTypebyIndex(attrIndex)+"|") < 0)
					{
						log.info("Invalid Sorting Data Type: "+entry.GetSortTypebyIndex(attrIndex)+": Valid Types: "+
											"|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|"+
											" : for Report Definition: "+reportName);
						rc = false;
					}
					// The direction is looked up inside the literal "A|D".
					if ("A|D".indexOf(entry.GetSortDirbyIndex(attrIndex)) < 0)
					{
						log.info("Invalid Sort Direction Value: "+entry.GetSortDirbyIndex(attrIndex)+": Valid Values: "+"A|D"+" : for Report Definition: "+reportName);
						rc = false;
					}
				}

				// Check for the validity of the Groupby fields
				String groupBy = "";
				groupBy = entry.GetGroupBy();
				if (groupBy != null && groupBy.length() > 0)
				{
					// The group-by attribute must also be one of the report's own attributes.
					if (entry.GetAttrbyString(groupBy) < 0)
					{
						log.info("Grouping Attribute: "+groupBy+": is Undefined for Report Definition: "+reportName);
						rc = false;
					}
					// When sort fields exist, the group-by attribute must be the first sort field,
					// so that rows arrive already ordered by their group.
					if (entry.SizeSortOrder() > 0)
						if (!(entry.GetSortOrderbyIndex(0).compareTo(groupBy) == 0))
						{
							log.info("Grouping Attribute: "+groupBy+": is in Error for Report Definition: "+reportName);
							rc = false;
						}
				}
			}
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckReportDefs");
			return false;
		}
	}

	
	//  checkReportDef - This function checks for errors in the definition of a single
	//   Report definition.
	//   reportType: 17 = problem reports, 18 = task reports, 19 = object reports.
	//  returns TRUE if all is O.K., FALSE if an error is encountered.
	//  SIDE EFFECTS: none
	//
	private boolean checkReportDef(int reportType, String reportName)
	{
		try 
		{
			boolean 		rc = true;
			ConfigEntry 	entry = null;
			String 			templateName="";

			// An unknown reportType or an unknown report name leaves entry null. The exception
			// from the first call on it is caught and the method returns false.
			switch (reportType)
			{
				case PTUtility.id_PROBLEM:
					entry = GetProblemEntry(reportName);
					break;
				case PTUtility.id_TASK:
					entry = GetTaskEntry(reportName);
					break;
				case PTUtility.id_OBJECT:
					entry = GetObjectEntry(reportName);
					break;
			}

			// Check all the filenames and see if the files exist in the REPORTS directory
			templateName = entry.GetMainTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					// Unlike checkReportDefs, this variant logs only in debug mode, but rc is set
					// the same way either way.
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetHdrTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetAttrTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetLabelTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetAutoAttrTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetAutoLabelTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetSpanAttrTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetFtrTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetGroupTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetImgTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}

			// Check for the validity of the attributes.
			for (int attrIndex=0, attrCount=entry.SizeAttrs(); attrIndex<attrCount; attrIndex++)
			{
				if (getAttributeEntry(entry.GetAttrbyIndex(attrIndex).getName()) == null)
				{
					if (PTUtility.getDebug())
						log.info("Attribute: "+entry.GetAttrbyIndex(attrIndex).getName()+": is Undefined for Report Definition: "+reportName);
					rc = false;
				}
			}

			// Check for the validity of the sort fields
			for (int attrIndex=0, sortCount=entry.SizeSortOrder(); attrIndex<sortCount; attrIndex++)
			{
				if (entry.GetAttrbyString(entry.GetSortOrderbyIndex(attrIndex)) < 0)
				{
					if (PTUtility.getDebug())
						log.info("Sorting Attribute: "+entry.GetSortOrderbyIndex(attrIndex)+": is Undefined for Report Definition: "+reportName);
					rc = false;
				}
				if ("|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|".indexOf("|"+entry.GetSortTypebyIndex(attrIndex)+"|") < 0)
				{
					if (PTUtility.getDebug())
						log.info("Invalid Sorting Data Type: "+entry.GetSortTypebyIndex(attrIndex)+": Valid Types: "+
											"|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|"+
											" : for Report Definition: "+reportName);
					rc = false;
				}
				if ("A|D".indexOf(entry.GetSortDirbyIndex(attrIndex)) < 0)
				{
					if (PTUtility.getDebug())
						log.info("Invalid Sort Direction Value: "+entry.GetSortDirbyIndex(attrIndex)+": Valid Values: "+"A|D"+" : for Report Definition: "+reportName);
					rc = false;
				}
			}

			// Check for the validity of the Groupby fields
			String groupBy = "";
			groupBy = entry.GetGroupBy();
			if (groupBy != null && groupBy.length() > 0)
			{
				if (entry.GetAttrbyString(groupBy) < 0)
				{
					if (PTUtility.getDebug())
						log.info("Grouping Attribute: "+groupBy+": is Undefined for Report Definition: "+reportName);
					rc = false;
				}
				if (entry.SizeSortOrder() > 0)
					if (!(entry.GetSortOrderbyIndex(0).compareTo(groupBy) == 0))
					{
						if (PTUtility.getDebug())
							log.info("Grouping Attribute: "+groupBy+": is in Error for Report Definition: "+reportName);
						rc = false;
					}
			}
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Report Check: CheckReportDef");
			return false;
		}
	}

	
	//  checkCcmAttrs - This function checks for errors in the definitions of the
	//   CCM definitions.
	//  returns TRUE if all is O.K., FALSE if an error is encountered.
	//  SIDE EFFECTS: none
	//
	private boolean checkCcmAttrs()
	{
		try 
		{
			// Unlike the other checks, this one stops and returns false at the first attribute
			// with a bad data type.
			for (AttributeEntry entry : cfgDefinedAttributes.values())
			{
				// validate the data type
				if (!checkDataType(entry.getName(), entry.getWebType()))
					return false;
			}
			return true;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckCcmAttrs", ex);
			return false;
		}
	}

	
	//  checkProfileAttrs - This function checks for errors in the definitions of the
	//   user profile entries.
	//  returns TRUE if all is O.K., FALSE if an error is encountered.
	//  SIDE EFFECTS: none
	//
	private boolean checkProfileAttrs()
	{
		try 
		{
			boolean 		rc = true;
			Enumeration		enumConfig = EnumUserProfile();

			while (enumConfig.hasMoreElements())
			{
				String nextProfileName = (String)enumConfig.nextElement();
				ConfigEntry csrEntry = GetUserProfileEntry(nextProfileName);
				
				// The data type is turned into a control type name first, and that name is what
				// checkDataType and the listbox checks below test.
				String controlName = PTUtility.getControlType(csrEntry.GetDataType());
				String baseName = csrEntry.GetBaseName();

				// Validate the Data Type
				if (!checkDataType(nextProfileName, controlName)) rc = false;
				
	            // Check for the validity of the base name
	            if (baseName.length() > 0)
	            {
	            	if (getAttributeEntry(baseName) == null)
	            	{
	                    log.info("CCM_USER_PROFILE entry: ["+nextProfileName+"]: The attribute: ["+baseName+"] is not defined.");
	                    rc = false;
	            	}
	            }
	                if (controlName == "CCM_LISTBOX" ||
					    controlName == "CCM_VALUELISTBOX")
	            {
	               	if (controlName == "CCM_LISTBOX")
	                {
	                	// A listbox control needs its base name to name an existing listbox. A
	                	// value listbox control needs an existing value listbox.
	                	if (GetListBoxEntry(baseName) == null)
	                	{
	                		log.info("Listbox Value: "+baseName+": is not a valid ListBox for : "+nextProfileName);
	                		rc = false;
	                	}
	                }
	                else
	                {
	                	if (GetValueListBoxEntry(baseName) == null)
	                	{
				    		log.info("ValueListBox Value: "+baseName+": is not a valid ValueListBox for : "+nextProfileName);
	                		rc = false;
				        }
	                }
	            }
			}
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckProfileAttrs");
			return false;
		}
	}

	
	//  checkDataType - This function verifies that correct data type is informed
	//
	//  SIDE EFFECTS: none
	//
	private boolean checkDataType(String attrName, String webType)
	{
		try 
		{
			boolean 		rc = true;
			
            // The list has no delimiters around each name, so this is a substring search: webType
            // passes if it appears anywhere inside the list. It is reported invalid only when it
            // fails this search and its base web type also maps to a negative control type.
            if ("|CCM_CFG|CCM_USER|CCM_VALUELISTBOX|CCM_TOGGLE|CCM_LISTBOX|CCM_TEXT|CCM_STRING|CCM_DATE|CCM_READONLY|CCM_NUMBER|CCM_RELATION|CCM_HIDDEN|CCM_E_SIGNATURE|CCM_SUBSCRIPTION|CCM_LOG|CCM_ANNOTATED_TEXT|CCM_EXTENDED_TEXT|CCM_PAGE_NAVIGATE|CCM_START_SEC|CCM_END_SEC|CCM_VISUAL_STATUS|CCM_PROGRESS_BAR|OSLC_LINK".indexOf(webType) < 0 &&
            	PTUtility.getControlType(PTUtility.getCRProcessSecurity().getBaseWebType(webType)) < 0 )
            {
                log.info("Invalid Data Type: Attribute: "+attrName+" DataType: "+webType);
                rc = false;
            }
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckDataType: Attribute: "+attrName+" DataType: "+webType);
			return false;
		}
	}

	/**
	 * Returns false both when the file is missing and when building or testing the path throws.
	 */
	private boolean doesFileExist(String Directory, String FileName)
	{
		try 
		{
			boolean rc = false;

			// The directory and file name are joined by plain concatenation, so the directory must
			// already end with a separator; for example "/opt/reports/" + "main.tpl" gives
			// "/opt/reports/main.tpl", while "/opt/reports" would give "/opt/reportsmain.tpl".
			File fName = new File(Directory+FileName);
			if (fName.exists())
			{
				rc = true;
			}
			else
			{
				if (PTUtility.getDebug())
					log.info("File Does Not Exist: "+Directory+FileName);
			}
            
			fName = null;
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: DoesFileExist: "+Directory+FileName);
			return false;
		}
	}

	
	private boolean checkMailSetup()
	{
		try 
		{
			boolean 		rc = true;

			// When mail is sent, protocol, address and server are checked in that order, and only
			// the first missing one is logged. When mail is not sent, a mail file name is required
			// instead.
			if (SendMail())
			{
				if (GetMailProtocol() == null || GetMailProtocol().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailProtocol is Invalid");
					rc = false;
				}
				else if (GetMailAddr() == null || GetMailAddr().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailAddr is Invalid");
					rc = false;
				}
				else if (GetMailServer() == null || GetMailServer().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailServer is Invalid");
					rc = false;
				}
			}
			else
			{
				if (GetMailFile() == null || GetMailFile().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailFile is Invalid");
					rc = false;
				}
			}
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckMailSetup");
			return false;
		}
	}


	//  CheckRoles - This verifies that every begin role is among the tracked roles.
	//  returns TRUE, if all is O.K.. FALSE, if an error is encountered.
	//  SIDE EFFECTS: none
	private boolean checkRoles(String rolesTracked)
	{
		try
		{
			boolean 			rc = true;
			String 			nextRole;
			// Every begin role must appear in the tracked list. The comparison is exact and
			// case-sensitive. With no begin roles the result is true.
			Vector 			vTrackedRoles = parseRoles(rolesTracked,true, ",");
			Vector 			vStateRoles = GetBeginRoles();
			boolean 			bFound = false;

			for (int roleIdx=0; roleIdx<vStateRoles.size(); roleIdx++)
			{
				nextRole = (String)vStateRoles.elementAt(roleIdx);
				bFound = false;
				for (int trackedIdx=0; trackedIdx<vTrackedRoles.size(); trackedIdx++)
				{
					if ((nextRole.compareTo((String)vTrackedRoles.elementAt(trackedIdx))) == 0)
					{
						bFound = true;
						break;
					}
				}
				// A role that is not found is logged, and the loop goes on so that every invalid
				// role is reported.
				if (!bFound)
				{
					log.info("CheckRoles: This role is invalid: "+nextRole);
					rc = false;
				}
			}
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckRoles");
			return false;
		}
	}


	//  ParseConfiguration - take the output line and find the section and
	//                         add the information to that section
	//  returns: nothing
	//  SIDE EFFECTS: None.
	//
	public void ParseConfiguration(String cLine)
	{
		// skip comment lines
		if (cLine.charAt(0) == PTUtility.Comment_ID.charValue()) return;
		// Lines read through this entry point are always recorded under the name "pt.cfg". Merged
		// files pass their own name instead.
		AddConfiguration(cLine, "pt.cfg");
	}


	//  MergeConfiguration - take the output line and find the section and
	//                         add the information to that section
	//  returns: nothing
	//  SIDE EFFECTS: None.
	//
	public void MergeConfiguration(String cLine, String configName)
	{
		// skip comment lines
		if (cLine.charAt(0) == PTUtility.Comment_ID.charValue()) return;
		// The line must not be empty, since its first character is read before anything else.
		AddConfiguration(cLine, configName);
	}

	
	// Every [TAG] in the entry must be a template keyword or a known begin/end role.
	private boolean validateTemplateEntry(String templateEntry)
	{
		try
		{
			// An empty template counts as invalid. Any exception during the scan also yields
			// false.
			if (templateEntry.length() == 0) return false;

			Vector vBeginRoles = GetBeginRoles();
			Vector vEndRoles = GetEndRoles();
			int iBeginPosition = 0;
			int iEndPosition = 0;

			int iIndex = 0;
			String nextString	= "";
			boolean bFound		= false;

			while((iBeginPosition = templateEntry.indexOf("[",iIndex)) >= 0)
			{
				if ((iEndPosition = templateEntry.indexOf("]",iBeginPosition)) >= 0)
				{
					iIndex = iEndPosition+1;
					nextString = templateEntry.substring(iBeginPosition, iIndex);
					// Each tag still has its brackets, and the keyword list is searched as one
					// string, so any tag that occurs inside it passes, whether opening or closing,
					// for example "[FILE]" or "[/FILE]".
					if ("[CCM_TEMPLATE][NAME][/NAME][ONLOAD_ACTION][/ONLOAD_ACTION][FILE][/FILE][ATTRS][/ATTRS][/CCM_TEMPLATE]".indexOf(nextString) >= 0)
					{
						continue;
					}
					bFound = false;
					for (int roleIdx=0; roleIdx<vBeginRoles.size(); roleIdx++)
					{
						// Role entries are compared against the bracketed tag text, so only roles
						// stored with their brackets, such as "[ADMIN]", can match.
						if ((nextString.compareTo((String)vBeginRoles.elementAt(roleIdx))) == 0)
						{
							bFound = true;
							break;
						}
					}
					if (bFound) continue;

					for (int roleIdx=0; roleIdx<vEndRoles.size(); roleIdx++)
					{
						if ((nextString.compareTo((String)vEndRoles.elementAt(roleIdx))) == 0)
						{
							bFound = true;
							break;
						}
					}
					if (bFound) continue;

					return false;
				}
				else
				{
					// if this string doesn't have a matching terminator, then we are done
					return true; 
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	

    
    private void addSubreport(int type, String text, String fileName)
        {
        // Each field is the text between an opening tag and its matching closing tag, such as
        // [NAME] and [/NAME].
        String name = StringUtils.extract(text, "[NAME]", "[/NAME]");
        String mainTemplate = StringUtils.extract(text, "[MAIN_TEMPLATE]", "[/MAIN_TEMPLATE]");
        String hdrTemplate = StringUtils.extract(text, "[HDR_TEMPLATE]", "[/HDR_TEMPLATE]");    
        String attrTemplate = StringUtils.extract(text, "[ATTR_TEMPLATE]", "[/ATTR_TEMPLATE]");
        String labelTemplate = StringUtils.extract(text, "[LABEL_TEMPLATE]", "[/LABEL_TEMPLATE]");
        String imgTemplate = StringUtils.extract(text, "[IMG_TEMPLATE]", "[/IMG_TEMPLATE]");
        String groupTemplate = StringUtils.extract(text, "[GROUP_TEMPLATE]", "[/GROUP_TEMPLATE]");
        String autoLabelTemplate = StringUtils.extract(text, "[AUTO_LABEL_TEMPLATE]", "[/AUTO_LABEL_TEMPLATE]");
        String autoAttrTemplate = StringUtils.extract(text, "[AUTO_ATTR_TEMPLATE]", "[/AUTO_ATTR_TEMPLATE]");
        String spanAttrTemplate = StringUtils.extract(text, "[SPAN_ATTR_TEMPLATE]", "[/SPAN_ATTR_TEMPLATE]");
        String ftrTemplate = StringUtils.extract(text, "[FTR_TEMPLATE]", "[/FTR_TEMPLATE]");
        String attrs = StringUtils.extract(text, "[ATTRS]", "[/ATTRS]");
        String groupBy = StringUtils.extract(text, "[GROUP_BY]", "[/GROUP_BY]");
        String sortOrder = StringUtils.extract(text, "[SORT_ORDER]", "[/SORT_ORDER]");
        String customWslet = StringUtils.extract(text, "[CUSTOM_WSLET]", "[/CUSTOM_WSLET]");
        // Only the XML content goes through unescape16; every other field is used exactly as
        // extracted.
        String xmlContent = PTUtility.unescape16(StringUtils.extract(text, "[XML_CONTENT]", "[/XML_CONTENT]"));        
        
        // Type 17 selects problem reports, 18 task reports and 19 object reports; any other type
        // is logged and adds nothing.
        switch(type) {
        case PTUtility.id_PROBLEM: // problem (CR) reports
            if (PTUtility.getDebug()) {
                // Runs only in debug mode and only logs. An existing entry under this name means
                // the report is being replaced; a new name from pt.cfg itself is not logged.
                // Hashtable.get throws NullPointerException on a null key, so name must be
                // non-null here.
                if (this.cfgDataProblem.get(name) != null) 
                    ConfigFile.log.info("CR REPORT REPLACEMENT: " + name);
                else if (fileName.equals("pt.cfg") == false)
                    ConfigFile.log.info("NEW CR REPORT: " + name);
            }
            // Argument order differs from the extraction order above (the label template comes
            // after the footer), so it must follow the NewSubreport parameter list.
            this.NewSubreport(type, name, mainTemplate, hdrTemplate, attrTemplate, imgTemplate, 
                    groupTemplate, autoAttrTemplate, spanAttrTemplate, ftrTemplate, labelTemplate, autoLabelTemplate, 
                    attrs, groupBy, sortOrder, customWslet, xmlContent);
            break;
        case PTUtility.id_TASK: // task reports
            if (PTUtility.getDebug()) {
                if (this.cfgDataTask.get(name) != null)
                    ConfigFile.log.info("TASK REPORT REPLACEMENT: " + name);
                else if (fileName.equals("pt.cfg") == false)
                    ConfigFile.log.info("NEW TASK REPORT: " + name);
            }
            this.NewSubreport(type, name, mainTemplate, hdrTemplate, attrTemplate, imgTemplate, 
                    groupTemplate, autoAttrTemplate, spanAttrTemplate, ftrTemplate, labelTemplate, autoLabelTemplate, attrs,
                    groupBy, sortOrder, customWslet, xmlContent);
            break;
        case PTUtility.id_OBJECT: // object reports
            if (PTUtility.getDebug()) {
                if (this.cfgDataObject.get(name) != null)
                    ConfigFile.log.info("OBJECT REPORT REPLACEMENT: " + name);
                else if (fileName.equals("pt.cfg") == false)
                    ConfigFile.log.info("NEW OBJECT REPORT: " + name);
            }
            this.NewSubreport(type, name, mainTemplate, hdrTemplate, attrTemplate, imgTemplate, 
                    groupTemplate, autoAttrTemplate, spanAttrTemplate, ftrTemplate, labelTemplate, autoLabelTemplate, attrs,
                    groupBy, sortOrder, customWslet, xmlContent);
            break;
        default:
            ConfigFile.log.info("ConfigFile: addSubreport: Invalid Type");
            break;
        }
    }
    
    /**
     * Captures the text inside one pair of brackets: "[ATTRS]" gives "ATTRS" and "[/ATTRS]" gives
     * "/ATTRS".
     */
    private static final Pattern CONFIG_TAG_REX = Pattern.compile("\\[([^]]+)\\]");

    /**
     * Function 	 : AddConfiguration
     * Description	 : The Function 	 : AddConfiguration method takes the passed in line
     *				and determines the configuration type and the information 
     *			       associated with the type.
     * @param - final String - Configuration line
     * @return void
     */
    public void AddConfiguration(final String configLine, final String filespec)
    {	
        // configLine is one whole entry and filespec names the file it came from. Within this
        // method filespec affects only logging and the listbox override rule, and it is passed on
        // to addSubreport.
        int	    len, configEntryType;
	    String  configName, listDefault;
	    Vector  beginRoles, endRoles;
        String     etcDirBuf; 

        // The line must not be empty. charAt(0) on an empty string throws
        // StringIndexOutOfBoundsException here, before the try block, so the exception reaches the
        // caller instead of being logged below.
        if ((configLine.charAt(0) == PTUtility.Comment_ID.charValue())) return;
        // The test is on the start of the line, so a wrapper tag line is skipped whole, along with
        // anything that follows the tag on it.
        if ((configLine.startsWith("[TRANS_SERVER_CONFIG]")) || (configLine.startsWith("[/TRANS_SERVER_CONFIG]")))
           return;
	
	    try 
	    { 
	        // The case labels must stay in step with the codes getConfigEntryType returns. An
	        // unknown code reaches the default branch, which only logs.
	        configEntryType = getConfigEntryType(configLine);	
	        switch(configEntryType)
		    {
		        case PTUtility.id_ATTRIBUTE:
			        // Role tags are fetched for every entry, so a change to the role set applies
			        // to lines read after it.
			        beginRoles = GetBeginRoles();
			        endRoles = GetEndRoles();

			        String attrAlias = null;
			        Map attrRoleToAlias = null;

			        String attrName = null; 
			        String attrType = null; 

			        attrName = StringUtils.extract(configLine, "[NAME]", "[/NAME]");
			        attrType = StringUtils.extract(configLine, "[TYPE]", "[/TYPE]");

			        if ( cfgDefinedAttributes.containsKey(attrName))
			        {			     
				        AttributeEntry aConfigEntry = cfgDefinedAttributes.get(attrName);
				        if (PTUtility.getDebug())
					        log.info("ATTRIBUTE REPLACEMENT: " + attrName);

				        attrRoleToAlias = new Hashtable(aConfigEntry.getRoleToAlias() );
				        // The old entry is removed and rebuilt from this line alone. The role map
				        // starts empty just below, so any alias or role alias not repeated on this
				        // line is not carried over from the earlier definition.
				        cfgDefinedAttributes.remove(attrName);

				        attrRoleToAlias = (Map)new Hashtable();

				        attrAlias = StringUtils.extract(configLine, "[ALIAS]", "[/ALIAS]");
				        attrType = StringUtils.extract(configLine, "[TYPE]", "[/TYPE]");

				        if (PTUtility.getDebug())
					        log.info("REPLACEMENT: " + attrName + " Alias Default: " + attrAlias);
				
				        // Begin and end role tags are paired by index. GetEndRoles() must hold at
				        // least as many tags as GetBeginRoles(), in the same order. A shorter list
				        // throws, and the outer catch then drops the whole entry.
				        len = beginRoles.size();
				        for (int i = 0; i < len; i++)
				        {
					        String currentRole = (String)beginRoles.elementAt(i);
					        String roleEnd = (String)endRoles.elementAt(i);
					        listDefault = StringUtils.extract(configLine, currentRole, roleEnd);
					        // Only roles with text get their own alias. They are keyed by their
					        // begin tag, and a role left empty falls back to the default alias.
					        if (listDefault.length() > 0)
					        {
						        attrRoleToAlias.put(currentRole, listDefault);
						        if (PTUtility.getDebug())
							        log.info("REPLACEMENT: " + attrName + " Attribute Role: " + currentRole + ": Alias: " + listDefault);
					        }
				        }

				        NewAttribute(attrName, attrType, attrAlias, attrRoleToAlias);
			        }
			        else // not cfgDefinedAttributes.containsKey(attrName)
			        {
				        attrRoleToAlias = (Map)new Hashtable();
				        attrAlias = StringUtils.extract(configLine, "[ALIAS]", "[/ALIAS]");
				        if (PTUtility.getDebug())
				        {
					        log.info("New Attribute: " + attrName);
					        log.info(attrName + " Alias Default: " + attrAlias);
				        }
				
				        len = beginRoles.size();
				        for (int i = 0; i < len; i++)
				        {
					        String currentRole = (String)beginRoles.elementAt(i);
					        String roleEnd = (String)endRoles.elementAt(i);
					        listDefault = StringUtils.extract(configLine, currentRole, roleEnd);
					        if (listDefault.length() > 0)
					        {
						        attrRoleToAlias.put(currentRole, listDefault);
						        if (PTUtility.getDebug())
							        log.info(attrName + " Attribute Role: " + currentRole + ": Alias: " + listDefault);
					        }
				        }

				        // filespec is compared whole and case-sensitively. Only a value exactly
				        // equal to "pt.cfg" counts as the base file, so one with a directory
				        // prefix does not. The same test decides the listbox override rule in the
				        // listbox case.
				        if (PTUtility.getDebug() && ( filespec.compareTo("pt.cfg") != 0))
					        log.info("NEW ATTRIBUTE: " + attrName);

				        NewAttribute(attrName, attrType, attrAlias, attrRoleToAlias);
			        }

		        break;	
			
			    case PTUtility.id_LIST:
			        boolean appendFlag = false;
			        String listValues = null;

			        String listName = StringUtils.extract(configLine, "[NAME]", "[/NAME]");
			        String listSection = StringUtils.extract(configLine, "[SECTION]", "[/SECTION]");
			        listValues = StringUtils.extract(configLine, "[VALUES]", "[/VALUES]");
			        String strAppend = StringUtils.extract(configLine, "[APPEND]", "[/APPEND]");
			        // Only "TRUE", in any letter case, appends. An absent tag or any other value
			        // defines the list anew.
			        if ( strAppend.equalsIgnoreCase("TRUE") )
				        appendFlag = true;

			        if (PTUtility.getDebug())
			        {
				        if (cfgDataList.get(listName) != null)
				        {
					        if (appendFlag)
						        log.info("LIST APPEND: " + listName);
					        else
						        log.info("LIST REPLACEMENT: " + listName);
				        }
				        else if ( filespec.compareTo("pt.cfg") != 0)
				        {
					        log.info("NEW LIST: " + listName);
				        }
			        }

			        ConfigEntry config = null;
			        // The existing list is looked up only when appending. A TRUE append for a list
			        // that does not exist yet falls through to NewList and creates it.
			        if ( (appendFlag !=false)  && (config = GetListEntry(listName)) != null)
			        {
				        // Appending across different section identifiers is refused. The whole
				        // entry is dropped and the existing list stays as it was.
				        if (getSectionType(listSection) != config.GetSection())
				        {
					        log.info("Cannot Append to: " + listName + ": Lists have different section identifiers");
					        return;
				        }
				
				        // Values are split with the current delimiter. Each piece is added on its
				        // own, in the order it appears.
				        Vector arrListValues = PTUtility.parseValues(listValues, GetDelimiter()); 
				        String listValue;

				        boolean ignore = false;
				        // When SupportTasks() is false and the list's section is 13, appended
				        // values that isTaskReport accepts are logged and skipped. All other
				        // values are still added.
				        if ( SupportTasks() == false && config.GetSection() == PTUtility.id_REPORT)
				        {
					        ignore = true;
				        }
				        len = arrListValues.size();   
				        for (int x = 0; x < len; x++)
				        {
					        listValue = (String)arrListValues.elementAt(x);
					        if ( ignore && isTaskReport(listValue))
					        {
						        log.info("Ignoring task report/format: " + listValue);
					        }
					        else
					        {
						        config.AddToValues(listValue);
					        }
		
				        }
			        }
			        else
			        {
				        // Without append, an existing list of this name goes through NewList
				        // again, like a new one. Its earlier values are not merged here.
				        NewList(listName, getSectionType(listSection), listValues);
			        }
		        break;
			
		        case PTUtility.id_TEMPLATE:
			        beginRoles = GetBeginRoles();
			        endRoles = GetEndRoles();

			        String onloadAction = null;
			        String templateFile = null;
			        String templateAttrs = null;
			        String roleFile = null;
			        config = null;
			
			        // A bad role tag layout is only logged. The entry is still processed as a new
			        // template or a replacement.
			        if (!validateTemplateEntry(configLine))
			        {
				        log.info("ConfigFile: Configuration Buffer has Invalid Role Tags: " + configLine);
			        }
			
			        configName = StringUtils.extract(configLine, "[NAME]", "[/NAME]");
			        // A new template takes ONLOAD_ACTION, FILE, ATTRS and role files from this
			        // line. A replacement changes only FILE, ATTRS and the role files that have
			        // text. ONLOAD_ACTION is read only for a new template, so a later file cannot
			        // change it.
			        if ((config = GetTemplateEntry(configName)) == null)
			        { // New Template
				        Hashtable cfgTemplateArray = new Hashtable();
				        onloadAction = StringUtils.extract(configLine, "[ONLOAD_ACTION]", "[/ONLOAD_ACTION]");
				        templateFile = StringUtils.extract(configLine, "[FILE]", "[/FILE]");
				        templateAttrs = StringUtils.extract(configLine, "[ATTRS]", "[/ATTRS]");
				        // The default file is stored under the literal key "[FILE]", next to the
				        // role keys. Replacements use the same key through SetFile.
				        cfgTemplateArray.put("[FILE]", templateFile);
                        if (PTUtility.getDebug())
				        {
					        log.info("New Template: " + configName);
					        log.info(configName + " Template Default: " + templateFile);
				        }
				
                        len = beginRoles.size();
				        for (int i = 0; i < len; i++)
				        {
					        String currentRole = (String)beginRoles.elementAt(i);
					        String roleEnd = (String)endRoles.elementAt(i);
					        roleFile = StringUtils.extract(configLine, currentRole, roleEnd);
					        if (roleFile.length() > 0)
					        {
						        cfgTemplateArray.put(currentRole, roleFile);
						        if (PTUtility.getDebug())
							        log.info(configName + " Template Role: " + currentRole + ": File: " + roleFile);
					        }
				        }
				        NewTemplate(configName, cfgTemplateArray, onloadAction, templateAttrs);
			        }
			        else
			        { // Replacement of what was passed
				        templateFile = StringUtils.extract(configLine, "[FILE]", "[/FILE]");
				        templateAttrs = StringUtils.extract(configLine, "[ATTRS]", "[/ATTRS]");
				        // An empty ATTRS keeps the current attribute list. A non-empty one is
				        // split with the current delimiter.
				        if (templateAttrs.length() > 0)
				        	config.SetAttrs(templateAttrs, GetDelimiter());
				        if (templateFile.length() > 0)
				        {
					        config.SetFile("[FILE]", templateFile);
					        if (PTUtility.getDebug())
						        log.info("REPLACEMENT: " + configName + " Template Default: " + templateFile);
				        }
				
				        len = beginRoles.size();
				        for (int i = 0; i < len; i++)
				        {
					        String currentRole = (String)beginRoles.elementAt(i);
					        String roleEnd = (String)endRoles.elementAt(i);
					        roleFile = StringUtils.extract(configLine, currentRole, roleEnd);
					        if (roleFile.length() > 0)
					        {
						        config.SetFile(currentRole, roleFile);
						        if (PTUtility.getDebug())
							        log.info("REPLACEMENT: " + configName + " Template Role: " + currentRole + ": File: " + roleFile);
					        }
				        }
			        }

		        break;
			
		        case PTUtility.id_DATALISTBOX:
			        beginRoles = GetBeginRoles();
			        endRoles = GetEndRoles();
				
			        String lbListDefault = null;
			        String dataLbListEntry = null;
			        config = null;
			
			        listName = StringUtils.extract(configLine, "[NAME]", "[/NAME]");
			        if ((config = GetDataListBoxEntry(listName)) == null)
			        { // New Data List Box
				        Hashtable cfgListArray = new Hashtable();
				        lbListDefault = StringUtils.extract(configLine, "[LIST]", "[/LIST]");

				        // A new data list box needs a non-empty LIST default. Without one the
				        // entry is dropped and nothing is stored.
				        if(lbListDefault == null || lbListDefault.length() == 0)
				        {
					        log.info("DataListBox: " + listName + " does not have a valid default list");
					        return;
				        }

				        cfgListArray.put("[LIST]", lbListDefault);
				        if (PTUtility.getDebug())
				        {
					        log.info("New DataListBox: " + listName);
					        log.info(listName + " List Default: " + lbListDefault);
				        }
				
				        len = beginRoles.size();
				        for (int i = 0; i < len; i++)
				        {
					        String currentRole = (String)beginRoles.elementAt(i);
					        String roleEnd = (String)endRoles.elementAt(i);
					        dataLbListEntry = StringUtils.extract(configLine, currentRole, roleEnd);
					        if (dataLbListEntry.length() > 0)
					        {
						        cfgListArray.put(currentRole, dataLbListEntry);
						        if (PTUtility.getDebug())
							        log.info(listName + " DataListBox Role: " + currentRole + ": List: " + dataLbListEntry);
					        }
				        }
				        if (PTUtility.getDebug() && ( filespec.compareTo("pt.cfg") != 0))
					        log.info("NEW DATALISTBOX: " + listName);

				        NewDataListBox(listName, cfgListArray);
			        }
			        else
			        { // Replacement of what was passed
  				        if (PTUtility.getDebug())
				        log.info("DATALISTBOX REPLACEMENT: " + listName);
				        lbListDefault = StringUtils.extract(configLine, "[LIST]", "[/LIST]");
				        // On replacement, an empty LIST keeps the current default. Role lists
				        // change one by one, and roles not named on this line keep their old
				        // lists.
				        if (lbListDefault.length() > 0)
				        {
					        config.SetLists("[LIST]", lbListDefault);
					        if (PTUtility.getDebug())
						        log.info("REPLACEMENT: " + listName + " List Default: " + lbListDefault);
				        }
				
				        len = beginRoles.size();
				        for (int i = 0; i < len; i++)
				        {
					        String currentRole = (String)beginRoles.elementAt(i);
					        String roleEnd = (String)endRoles.elementAt(i);
					        dataLbListEntry = StringUtils.extract(configLine, currentRole, roleEnd);
					        if (dataLbListEntry.length() > 0)
					        {
						        config.SetLists(currentRole, dataLbListEntry);
						        if (PTUtility.getDebug())
							        log.info("REPLACEMENT: " + listName + " DataListBox Role: " + currentRole + ": List: " + dataLbListEntry);
					        }
				        }
			        }

		        break;
			
		        case PTUtility.id_LISTBOX:
				
			        String type, databaseSpecific;
			
			        listName = StringUtils.extract(configLine, "[NAME]", "[/NAME]");
			        listDefault = StringUtils.extract(configLine, "[VALUES]", "[/VALUES]");
			        String file = StringUtils.extract(configLine, "[FILE]", "[/FILE]");
			        String external = StringUtils.extract(configLine, "[EXTERNAL]", "[/EXTERNAL]");
			        String from_database = StringUtils.extract(configLine, "[FROM_DATABASE]", "[/FROM_DATABASE]");
			        String sublist = StringUtils.extract(configLine, "[SUBLISTBOX]", "[/SUBLISTBOX]");
			        String dependentAttr = StringUtils.extract(configLine, "[DEPENDENT_ATTR]", "[/DEPENDENT_ATTR]");
			        type = StringUtils.extract(configLine, "[TYPE]", "[/TYPE]");
			        databaseSpecific = StringUtils.extract(configLine, "[DATABASE_SPECIFIC]", "[/DATABASE_SPECIFIC]");

			        // Empty DATABASE_SPECIFIC means NOT_DATABASE_SPECIFIC. That value matches none
			        // of the per-database modes below.
			        if (databaseSpecific.length() == 0)
				        databaseSpecific = "NOT_DATABASE_SPECIFIC"; 
			        
			        // An empty TYPE means STANDARD. A value outside the four accepted names is
			        // logged and also forced to STANDARD, so type is always one of the four after
			        // this block.
			        if (type.length() == 0)
			        	type = "STANDARD";
			        else if (type.compareTo("STANDARD") != 0 && 
			                 type.compareTo("SUBLISTBOX") != 0 &&
			                 type.compareTo("ATTRIBUTE")  != 0 &&
			                 type.compareTo("SYSTEM")     != 0) 
			        {
			        	log.info("Invalid Listbox Type: " + listName + ": " + type + 
			        			 ": Defaulting to " + "STANDARD");
			        	
			        	type = "STANDARD";
			        }
			        
			        if (PTUtility.getDebug())
			        {
				        if (cfgDataListBox.get(listName) != null)
					        log.info("LISTBOX REPLACEMENT: " + listName);
				        else if ( filespec.compareTo("pt.cfg") != 0)
				        {
					        log.info("NEW LISTBOX: " + listName);
				        }
			        }
			        		        
					String etcDir = PTUtility.getEtcDir();
					// When a package template is set, listbox files come from that package's own
					// etc directory instead of PTUtility.getEtcDir(). No separator is inserted
					// after the base directory, so it must already end with one. With "/" as
					// separator, a base of "/t/" and a template of "p1" give
					// "/t/p1/wsconfig/templates/pt/etc/", which also ends in a separator.
					if (packageTemplate !=null){
						StringBuilder etcDirUrl = new StringBuilder();
						etcDirUrl.append(PackageInstaller.getBaseTemplateDir());
						etcDirUrl.append(packageTemplate);
						etcDirUrl.append(PTUtility.File_Separator);
						etcDirUrl.append("wsconfig");
						etcDirUrl.append(PTUtility.File_Separator);
						etcDirUrl.append("templates");
						etcDirUrl.append(PTUtility.File_Separator);
						etcDirUrl.append("pt");
						etcDirUrl.append(PTUtility.File_Separator);
						etcDirUrl.append("etc");
						etcDirUrl.append(PTUtility.File_Separator);
						etcDir = etcDirUrl.toString();				
					}
			        config = null;
			        // pt.cfg always defines the listbox and replaces any earlier one with the same
			        // name. Any other file may add a listbox that is not yet known, or redefine
			        // one whose current type is SYSTEM. For every other existing listbox the
			        // method returns below, which also skips the per-database values further down.
			        if (filespec.compareTo("pt.cfg") == 0) {
			        	NewListBox(listName, listDefault, file, external, etcDir, from_database, dependentAttr, sublist, type, databaseSpecific);
			        }
			        else if (cfgDataListBox.get(listName) == null)
			        {
				        NewListBox(listName, listDefault, file, external, etcDir, from_database, dependentAttr, sublist, type, databaseSpecific);
			        }
			        else
			        {
				        if (!((ConfigEntry) cfgDataListBox.get(listName)).GetLBType().equals("SYSTEM"))
				        {
							if (PTUtility.getDebug())
							{
								log.info("LISTBOX ENTRY: " + listName + " Must be configured in the pt_listbox.cfg file");
							}
					        return;
				        }
				        else
				        {
				        	NewListBox(listName, listDefault, file, external, etcDir, from_database, dependentAttr, sublist, type, databaseSpecific);
				        	
				        }
			        }

			        // Per-database entries follow the DATABASE_SPECIFIC section; every other tag found is an opening tag
			        etcDirBuf = StringUtils.extract(configLine, "[/DATABASE_SPECIFIC]", "[/CCM_LISTBOX]");
			        Matcher matcher = CONFIG_TAG_REX.matcher(etcDirBuf);
			        int j = 0;
			        List dbEntries = new ArrayList();
			        while(matcher.find()) {
			        	// Closing tags match the pattern too, so only the even-numbered matches
			        	// are opening tags. For "[DB1]a.txt[/DB1][DB2]b.txt[/DB2]" the matches are
			        	// DB1, /DB1, DB2 and /DB2, and dbEntries becomes DB1, DB2. This count
			        	// holds only while every tag in the tail is closed and none are nested.
			        	// One unpaired tag moves every later name onto a closing tag.
			        	if ((j++)%2==0) {
			        		dbEntries.add(matcher.group(1));
			        	}
			        }
			        
			        // The entry is read back from the table instead of taken from NewListBox. If
			        // nothing is stored under the name, the per-database values have nothing to
			        // attach to and the case ends.
			        config = (ConfigEntry) cfgDataListBox.get(listName);
			        
			        if (config == null) {
			        	break;
			        }
			        
			        
			        for (String from_database_value:(List<String>) dbEntries) {
			        	if (from_database_value == null) {
			        		continue;
			        	}
			        	String db = StringUtils.extract(configLine, "[" + from_database_value + "]", "[/" + from_database_value + "]");
						
						// File
			        	if (db.length() > 0)
			        	{			
			        		// Only these four DATABASE_SPECIFIC modes use the per-database value.
			        		// With NOT_DATABASE_SPECIFIC or any other mode the value is ignored,
			        		// but a per-database sublist below is still applied.
			        		if (databaseSpecific.equals("FROM_DATABASE_FILE"))
			        		{
			        			config.SetDBFileName(from_database_value, db);
			        			// The file name is recorded for the database first. The list for
			        			// that database is then loaded from it, read as UTF-8 and split
			        			// with the current delimiter.
			        			DbUtils.LoadDBListbox(config, from_database_value, 
			        					GetDelimiter(), "UTF-8");
			        		}
			        		// Values
			        		// List of values from config file
			        		else if (databaseSpecific.equals("FROM_DATABASE_VALUES"))
			        		{
			        			DbUtils.LoadDBListboxValues(config, from_database_value, 
			        					GetDelimiter(), db);
			        		}
			        		else if (databaseSpecific.equals("FROM_DATABASE_ATTRIBUTE"))
			        		{
			        			config.SetDBFileName(from_database_value, db);  // actually it is an attribute name
			        		} 
			        		else if (databaseSpecific.equals("FROM_EXTERNAL_SOURCE"))
			        		{
			        		  config.SetDBFileName(from_database_value, db);
			        		}
			        	}		        	
			        	// The sublist tag for a database is its name plus "_SUBLISTBOX". Its
			        	// values are split with GetDelimiter() and stored for that database only.
			        	String dbSublist = StringUtils.extract(configLine, "[" + from_database_value + "_SUBLISTBOX]", "[/" + from_database_value + "_SUBLISTBOX]");
			        	if(dbSublist.length() > 0)
			        	{
			        		Vector values = PTUtility.parseValues(dbSublist, GetDelimiter());
			        		config.SetDatabaseDepValues(values, from_database_value);
			        	}
			        }
			
		        break;
			
		        case PTUtility.id_QUERY:
			
			        String qryName = StringUtils.extract(configLine, "[NAME]", "[/NAME]");
			        String qryString = StringUtils.extract(configLine, "[QRY_STRING]", "[/QRY_STRING]");
			        String qryTemplate = StringUtils.extract(configLine, "[QRY_TEMPLATE]", "[/QRY_TEMPLATE]");
			        String description = StringUtils.extract(configLine, "[DESCRIPTION]", "[/DESCRIPTION]");
			        String dateLastRun = StringUtils.extract(configLine, "[DATE_LAST_RUN]","[/DATE_LAST_RUN]");
			        String promptingQueryXml = StringUtils.extract(configLine, "[PROMPTING_QUERY_XML]", "[/PROMPTING_QUERY_XML]");
			        String databases = StringUtils.extract(configLine, "[DATABASES]", "[/DATABASES]");
			
			        if (PTUtility.getDebug())
			        {
				        if (cfgDataQuery.get(qryName) != null)
					        log.info("QUERY REPLACEMENT: " + qryName);
				        else if ( filespec.compareTo("pt.cfg") != 0)
				        {
					        log.info("NEW QUERY: " + qryName);
				        }
			        }
			        // DATABASES is split into a list before it is stored with the query.
			        List l = splitList(databases);
			
			        NewQuery(qryName, qryString, qryTemplate, description, dateLastRun, promptingQueryXml, l);
		
		        break;
				
		        case PTUtility.id_PROBLEM:
		        case PTUtility.id_TASK:
		        case PTUtility.id_OBJECT:
		        	// All three codes share addSubreport, which receives the code and the file
		        	// name to tell them apart.
		        	addSubreport(configEntryType, configLine, filespec);
		        	
		        break;
				
		        case PTUtility.id_REPORT:
		        	int reportFormat = 0;
		        	// A non-empty RELATION tag selects the relation form. Without it, the report
		        	// is built from PROBLEM_DEF, TASK_DEF and OBJECT_DEF. With it, the whole line
		        	// goes to parseReportData and BASE_NAME is used.
		        	if ((StringUtils.extract(configLine, "[RELATION]", "[/RELATION]")).length() == 0)
		        		reportFormat = PTUtility.id_REPORT;
		        	else
		        		reportFormat = PTUtility.id_REL_REPORT;
		        	
					switch (reportFormat) {
				        case PTUtility.id_REPORT:					   
							reportFormat = PTUtility.id_REL_REPORT;
	
							String reportName = null;
					        String reportQuery = null;
					        String problemData = null, taskData = null, objectData = null;
					        String maxRelation = null;
					        String maxQuery = null;
					        Vector reportData = null;
					        String exportFormat = null;
					        String reportTemplate = null;
					        String incremental = null;
					        String increment_size = null;
							String style = null;
							String customDisplayOrder = null;
							String imagePath = null;
							String adhoc_rel_report = null;
							
					        // We have a report
							reportName = StringUtils.extract(configLine, "[NAME]", "[/NAME]");
							reportQuery = StringUtils.extract(configLine, "[QUERY]", "[/QUERY]");
							problemData = StringUtils.extract(configLine, "[PROBLEM_DEF]", "[/PROBLEM_DEF]");
							taskData = StringUtils.extract(configLine, "[TASK_DEF]", "[/TASK_DEF]");
							objectData = StringUtils.extract(configLine, "[OBJECT_DEF]", "[/OBJECT_DEF]");
							description = StringUtils.extract(configLine, "[DESCRIPTION]", "[/DESCRIPTION]");
							maxRelation = StringUtils.extract(configLine, "[MAX_STRING]", "[/MAX_STRING]");
							maxQuery = StringUtils.extract(configLine, "[MAX_QUERY]", "[/MAX_QUERY]");
							exportFormat = StringUtils.extract(configLine, "[EXPORT_FORMAT]", "[/EXPORT_FORMAT]");
							reportTemplate = StringUtils.extract(configLine, "[RPT_TEMPLATE]", "[/RPT_TEMPLATE]");
							incremental = StringUtils.extract(configLine, "[INCREMENTAL]", "[/INCREMENTAL]");
							increment_size = StringUtils.extract(configLine, "[INCREMENT_SIZE]", "[/INCREMENT_SIZE]");
							style = StringUtils.extract(configLine, "[STYLE]", "[/STYLE]");
							customDisplayOrder = StringUtils.extract(configLine, createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"),
							    createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
							imagePath = StringUtils.extract(configLine, createBeginConfigEntry("IMAGE_PATH"),
							    createEndConfigEntry("IMAGE_PATH"));
							
							adhoc_rel_report = StringUtils.extract(configLine, "[ADHOC_REL_REPORT]", "[/ADHOC_REL_REPORT]");
							reportData = ConvertReportData(problemData, taskData, objectData); 
							// Report data that cannot be converted drops the report. The line is
							// logged and nothing is stored.
							if (reportData == null)
							{
								log.info("ConfigFile: ParseReportData: " + configLine);
								return;
							}
					
							if (PTUtility.getDebug())
							{
								if (cfgDataRelReport.get(reportName) != null)
									log.info("REPORT REPLACEMENT: " + reportName);
								else if ( filespec.compareTo("pt.cfg") != 0)
								{
									log.info("NEW REPORT: " + reportName);
								}
							}
					
							// Reports without RELATION are stored with an empty base name.
							NewRelReport("", reportName, reportQuery, description, reportData, maxRelation, maxQuery, exportFormat, reportTemplate, incremental, increment_size, style, customDisplayOrder, imagePath, adhoc_rel_report);
					        // This break leaves only the inner switch. The outer break after it
					        // ends the report case.
					        break;
					        
				        case PTUtility.id_REL_REPORT:
                            String rptName = StringUtils.extract(configLine, "[NAME]", "[/NAME]");
                            String baseName = StringUtils.extract(configLine, "[BASE_NAME]", "[/BASE_NAME]");
                            String qry = StringUtils.extract(configLine, "[QUERY]", "[/QUERY]");
                            String desc = StringUtils.extract(configLine, "[DESCRIPTION]", "[/DESCRIPTION]");
                            String ms = StringUtils.extract(configLine, "[MAX_STRING]", "[/MAX_STRING]");
                            String mq = StringUtils.extract(configLine, "[MAX_QUERY]", "[/MAX_QUERY]");
                            String ef = StringUtils.extract(configLine, "[EXPORT_FORMAT]", "[/EXPORT_FORMAT]");
                            String rpt_template = StringUtils.extract(configLine, "[RPT_TEMPLATE]", "[/RPT_TEMPLATE]");
                            String inc = StringUtils.extract(configLine, "[INCREMENTAL]", "[/INCREMENTAL]");
                            String inc_size = StringUtils.extract(configLine, "[INCREMENT_SIZE]", "[/INCREMENT_SIZE]");
                            String rptStyle = StringUtils.extract(configLine, "[STYLE]", "[/STYLE]");
                            
                            String rptDisplayOrder = StringUtils.extract(configLine, createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"),
                                createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
                            String rptImagePath = StringUtils.extract(configLine, createBeginConfigEntry("IMAGE_PATH"),
                                createEndConfigEntry("IMAGE_PATH"));
                            
							adhoc_rel_report = StringUtils.extract(configLine, "[ADHOC_REL_REPORT]", "[/ADHOC_REL_REPORT]");
                            // The relation form parses its data from the whole entry line. A null
                            // result drops the report the same way as above.
                            Vector rd = parseReportData(configLine);
					
                            if (rd == null)
                            {
                            	log.info("ConfigFile: ParseReportData: " + configLine);
                            	return;
                            }
					
                            if (PTUtility.getDebug())
                            {
                            	if (cfgDataRelReport.get(rptName) != null)
                            		log.info("REPORT REPLACEMENT: " + rptName);
                            	else if ( filespec.compareTo("pt.cfg") != 0)
                            	{
                            		log.info("NEW REPORT: " + rptName);
                            	}
                            }

                            NewRelReport(baseName, rptName, qry, desc, rd, ms, mq, ef, rpt_template, inc, inc_size, rptStyle, rptDisplayOrder, rptImagePath, adhoc_rel_report);
							break;
                            
						default:
					        log.info("ConfigFile: Invalid Report Definition: " + configLine);
							return;								
					}
					
		        break;
				
		        /********* System ******/
			
		        case PTUtility.id_SYSTEM:
			
			        // Every system setting is optional and applied only when its tag has text. An
			        // absent or empty tag leaves the value from earlier lines in place, so several
			        // system lines can each set part of the configuration.
			        String tempStr = null;
			
			        tempStr = StringUtils.extract(configLine, "[ROOT_USER]", "[/ROOT_USER]");
			        if (tempStr.length() > 0)
			        {
				        SystemRootUser(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[LOCALE]", "[/LOCALE]");
			        if (tempStr.length() > 0)
			        {
				        setLocale(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[ROOT_PASSWORD]", "[/ROOT_PASSWORD]");
			        if (tempStr.length() > 0)
			        {
				        SystemRootPassword(tempStr);
			        }

			        tempStr  = StringUtils.extract(configLine, "[ROLE]", "[/ROLE]");
			        if (tempStr.length() > 0)
			        {
				        SystemRole(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[START_OFFLOAD]", "[/START_OFFLOAD]");
			        if (tempStr.length() > 0 )
			        {
				        SystemStartOffload(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[START_OFFLOAD_WAIT]", "[/START_OFFLOAD_WAIT]");
			        if (tempStr.length() > 0)
			        {
				        SystemOffloadWait(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[ACTIVE_USER_TIMEOUT]", "[/ACTIVE_USER_TIMEOUT]");
			        if (tempStr.length() > 0)
			        {
				        SystemActiveUserTimeout(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[MAX_SESSION_AGE]", "[/MAX_SESSION_AGE]");
			        if (tempStr.length() > 0)
			        {
				        SystemMaxSessionAge(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[SESSION_MANAGER_TIMER]", "[/SESSION_MANAGER_TIMER]");
			        if (tempStr.length() > 0)
			        {
				        SystemSessionManagerTimer(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[DEFAULT_DATABASE]", "[/DEFAULT_DATABASE]");
			        if (tempStr.length() > 0)
			        {
				        SystemDefaultDatabase(tempStr);
			        }
			        
			        tempStr = StringUtils.extract(configLine, "[CENTRAL_CR_DATABASE]", "[/CENTRAL_CR_DATABASE]");
			        if (tempStr.length() > 0)
			        {
			        	systemCentralCrDatabase(tempStr); 
			        }
			
			        tempStr = StringUtils.extract(configLine, "[CCM_OPTIONAL_START_ARGS]", "[/CCM_OPTIONAL_START_ARGS]");
			        if (tempStr.length() > 0)
			        {
				        SystemOptionalStartArgs(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[REQUEST_RETRY_COUNT]", "[/REQUEST_RETRY_COUNT]");
			        if (tempStr.length() > 0)
			        {
				        SystemRequestRetry(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[CCM_DATABASE]", "[/CCM_DATABASE]");
			        if (tempStr.length() > 0)
			        {
				        SystemCcmDatabase(tempStr);
			        } 
			
			        tempStr = StringUtils.extract(configLine, "[CCM_HOST]", "[/CCM_HOST]");
			        if (tempStr.length() > 0)
			        {
				        SystemCcmHost(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("GENERAL_CR_TRIGGER"), createEndConfigEntry("GENERAL_CR_TRIGGER"));
			        if(tempStr.length() > 0)
			        	setGeneralCrTrigger(tempStr);			        

			        tempStr = StringUtils.extract(configLine, "[CR_ACL]", "[/CR_ACL]");
			        if (tempStr.length() > 0)
			        {
				        // Storage keys in cfgSystem do not follow one form. Some settings use the
				        // bracketed tag, some use the result of createBeginConfigEntry, and some
				        // use the bare name. A reader has to use exactly the key written here.
				        cfgSystem.put("[CR_ACL]", tempStr);
			        }
			        
			        tempStr = StringUtils.extract(configLine, "[TASK_ACL]", "[/TASK_ACL]");
			        if (tempStr.length() > 0)
			        {
				        cfgSystem.put("[TASK_ACL]", tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[OBJECT_ACL]", "[/OBJECT_ACL]");
			        if (tempStr.length() > 0)
			        {
				        cfgSystem.put("[OBJECT_ACL]", tempStr);
			        }

                    tempStr = StringUtils.extract(configLine, createBeginConfigEntry("CR_ACL_CLASSNAME"), createEndConfigEntry("CR_ACL_CLASSNAME"));
                    if (tempStr.length() > 0)
                    {
                            // This setting is stored under its bare name, not the bracketed form
                            // used for CR_ACL.
                            cfgSystem.put("CR_ACL_CLASSNAME", tempStr);
                    }

                    tempStr = StringUtils.extract(configLine, createBeginConfigEntry("TASK_ACL_CLASSNAME"), createEndConfigEntry("TASK_ACL_CLASSNAME"));
                    if (tempStr.length() > 0)
                    {
                            cfgSystem.put("TASK_ACL_CLASSNAME", tempStr);
                    }
                    
                    tempStr = StringUtils.extract(configLine, createBeginConfigEntry("OBJECT_ACL_CLASSNAME"), createEndConfigEntry("OBJECT_ACL_CLASSNAME"));
                    if (tempStr.length() > 0)
                    {
                            cfgSystem.put("OBJECT_ACL_CLASSNAME", tempStr);
                    }

			        tempStr = StringUtils.extract(configLine, "[REPORT_ENCODING]", "[/REPORT_ENCODING]");
			        if (tempStr.length() > 0)
			        {
				        SystemReportEncode(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[MIME_TYPE]", "[/MIME_TYPE]");
			        if (tempStr.length() > 0)
			        {
				        SystemMimeType(tempStr);
			        }

			        String ccm_role = StringUtils.extract(configLine, "[CCM_ROLE]", "[/CCM_ROLE]");
			        String web_roles = StringUtils.extract(configLine, "[WEB_ROLES]", "[/WEB_ROLES]");
			        // The role mapping is applied only when both CCM_ROLE and WEB_ROLES have text.
			        // If only one is given, it is ignored.
			        if ((ccm_role.length() > 0) && (web_roles.length() > 0))
			        {
				        systemCcmRoles(ccm_role, web_roles);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[BROWSER_OS]", "[/BROWSER_OS]");
			        if (tempStr.length() > 0)
			        {
				        SystemBOS(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[GENERATED_LINKS]", "[/GENERATED_LINKS]");
			        if (tempStr.length() > 0)
			        {
				        SystemGeneratedLinks(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[DEFAULT_HOST_TYPE]", "[/DEFAULT_HOST_TYPE]");
			        if (tempStr.length() > 0)
			        {
				        SystemDefaultHostType(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[REPORT_SAVE_LIMIT]", "[/REPORT_SAVE_LIMIT]");
			        if (tempStr.length() > 0)
			        {
				        SystemReportSaveLimit(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[ENABLE_CRSTATUS_HYPERLINKS]", "[/ENABLE_CRSTATUS_HYPERLINKS]");
			        if (tempStr.length() > 0)
			        {
				        systemCrstatusHyperlink(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[USER_SESSION_TIMEOUT]", "[/USER_SESSION_TIMEOUT]");
			        if (tempStr.length() > 0)
			        {
				        SystemUserSessionTimeout(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[SEARCH_INDEX_TIMER]", "[/SEARCH_INDEX_TIMER]");
			        if (tempStr.length() > 0)
			        {
				        SystemSearchIndexTimer(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[DISABLE_SEARCH_INDEX]", "[/DISABLE_SEARCH_INDEX]");
			        if (tempStr.length() > 0)
			        {
			        	setSearchIndexerDisabled(tempStr); 
			        }

			        tempStr = StringUtils.extract(configLine, "[SEARCH_OPTIMIZE_TIMER_MINS]", "[/SEARCH_OPTIMIZE_TIMER_MINS]");
			        if (tempStr.length() > 0)
			        {
				        SystemSearchOptimizeTimer(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[SEARCH_ANALYZER]", "[/SEARCH_ANALYZER]");
			        if (tempStr.length() > 0)
			        {
				        SystemSearchAnalyzer(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[SEARCH_NON_INDEXED_WEBTYPES]", "[/SEARCH_NON_INDEXED_WEBTYPES]");
			        if (tempStr.length() > 0)
			        {
				        SystemSearchNonIndexWebtypes(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[HTML_CONTENT]", "[/HTML_CONTENT]");
			        if (tempStr.length() > 0)
			        {
				        SystemContentType(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[EOL_DEFAULT]", "[/EOL_DEFAULT]");
			        if (tempStr.length() > 0)
			        {
				        SystemEolDefault(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[MAX_STRING]", "[/MAX_STRING]");
			        if (tempStr.length() > 0)
			        { 
				        SystemMaxString(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[SUBREPORT_LEVELS]", "[/SUBREPORT_LEVELS]");
			        if (tempStr.length() > 0)
			        {
				        SystemSubReportLevel(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[REPORT_PROFILING_LEVEL]", "[/REPORT_PROFILING_LEVEL]");
			        if (tempStr.length() > 0)
			        {
				        SystemReportProfilingLevel(tempStr);
			        }
			        
			        tempStr = StringUtils.extract(configLine, "[USER_SCOPE]", "[/USER_SCOPE]");
			        if (tempStr.length() > 0)
			        {
				        SystemUserScope(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[MAX_QUERY]", "[/MAX_QUERY]");
			        if (tempStr.length() > 0)
			        {
				        SystemMaxQuery(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[LISTBOX_DEFAULT]", "[/LISTBOX_DEFAULT]");
			        if (tempStr.length() > 0)
			        {
				        SystemListboxDefault(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[CS_JAVA_APPLET]", "[/CS_JAVA_APPLET]");
			        if (tempStr.length() > 0)
			        {
				        SystemCSJavaApplet(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[JAVA_APPLET_ROLES]", "[/JAVA_APPLET_ROLES]");
			        if (tempStr.length() > 0)
			        {
				        SystemJavaAppletRoles(tempStr);
			        }
				
			        tempStr = StringUtils.extract(configLine, "[MAX_USER_SESSIONS_COUNT]", "[/MAX_USER_SESSIONS_COUNT]");
			        if (tempStr.length() > 0)
			        {
				        setUserSessionCount(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[HOME_PAGE_ADMIN_ROLE]", "[/HOME_PAGE_ADMIN_ROLE]");
			        if (tempStr.length() > 0)
			        {
				        SystemHomePageAdminRole(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[SUBMIT_DATE_FORMAT]", "[/SUBMIT_DATE_FORMAT]");
			        if (tempStr.length() > 0)
			        {
				        SystemSubmitDateFormat(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[SHOW_DATE_FORMAT]", "[/SHOW_DATE_FORMAT]");
			        if (tempStr.length() > 0)
			        {
				        SystemShowDateFormat(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[ACCENT_ORIG_DATE_FORMAT]", "[/ACCENT_ORIG_DATE_FORMAT]");
			        if (tempStr.length() > 0)
			        {
				        SystemAccentFormat(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[ACCENT_JAVA_DATE_FORMAT]", "[/ACCENT_JAVA_DATE_FORMAT]");
			        if (tempStr.length() > 0)
			        {
				        SystemAccentJavaFormat(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[API_DATE_FORMAT]", "[/API_DATE_FORMAT]");
			        if (tempStr.length() > 0)
			        {
				        SystemApiDateFormat(tempStr);
			        }
				
			        tempStr  = StringUtils.extract(configLine, "[QUERY_DATE_FORMAT]", "[/QUERY_DATE_FORMAT]");
			        if (tempStr.length() > 0)
			        {
				        SystemQueryDateFormat(tempStr);
				
				        tempStr  = StringUtils.extract(configLine, "[MAX_ADMIN_SESSIONS_PERCENT]", "[/MAX_ADMIN_SESSIONS_PERCENT]");
				        if (tempStr.length() > 0)
				        {
					        setAdminSessionRatio(tempStr);
				        } 
				        tempStr  = StringUtils.extract(configLine, "[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]", "[/RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]");
				        if (tempStr.length() > 0)
				        {
					        cfgSystem.put("[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]", tempStr);
				        }
			        }

			        tempStr = StringUtils.extract(configLine, "[REPORTS_DATE_FORMAT]", "[/REPORTS_DATE_FORMAT]");
			        if (tempStr.length() > 0)
			        {
				        SystemReportsFormat(tempStr);
			        }

			        /**********************************/
			        /***  Window Options              */
			        /**********************************/
			        tempStr = StringUtils.extract(configLine, "[ADMIN_WINDOW_OPTIONS]", "[/ADMIN_WINDOW_OPTIONS]");
			        if (tempStr.length() > 0)
			        {
				        SystemAdminWindowOptions(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[USER_WINDOW_OPTIONS]", "[/USER_WINDOW_OPTIONS]");
			        if (tempStr.length() > 0)
			        {
				        SystemUserWindowOptions(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[REPORT_WINDOW_OPTIONS]", "[/REPORT_WINDOW_OPTIONS]");
			        if (tempStr.length() > 0)
			        {
				        SystemReportWindowOptions(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[UTILITY_WINDOW_OPTIONS]", "[/UTILITY_WINDOW_OPTIONS]");
			        if (tempStr.length() > 0)
			        {
				        SystemUtilityWindowOptions(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[UTILITY_SMALL_WINDOW_OPTIONS]", "[/UTILITY_SMALL_WINDOW_OPTIONS]");
			        if (tempStr.length() > 0)
			        {
				        SystemUtilitySmallWindowOptions(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[FILE_DOWNLOAD_WINDOW_OPTIONS]", "[/FILE_DOWNLOAD_WINDOW_OPTIONS]");
			        if (tempStr.length() > 0)
			        {
				        SystemFileDownloadWindowOptions(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[CACHE_HEADERS]", "[/CACHE_HEADERS]");
			        if (tempStr.length() > 0)
			        {
				        SystemCacheHeaders(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[PTLISTBOXDIR]", "[/PTLISTBOXDIR]");
			        if (tempStr.length() > 0)
			        {
				        SystemPTListbox(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[ENGINE_DAEMON]", "[/ENGINE_DAEMON]");
			        if (tempStr.length() > 0)
			        {
				        SystemEsd(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[SUPPORT_TASKS]", "[/SUPPORT_TASKS]");
			        if (tempStr.length() > 0)
			        {
				        SystemSupportTasks(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[INCLUDE_ADMIN_IN_TRIGGERS]", "[/INCLUDE_ADMIN_IN_TRIGGERS]");
			        if (tempStr.length() > 0)
			        {
				        SystemAdminInTriggers(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[TRIGGER_OUTPUT_IS_UTF8]", "[/TRIGGER_OUTPUT_IS_UTF8]");
			        if (tempStr.length() > 0)
			        {
				        SystemTriggerOutputIsUtf8(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine,"[DOORS_SERVER_ID]", "[/DOORS_SERVER_ID]");
			        if (tempStr.length() > 0)
			        {
				        SystemDoorsServerId(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine,"[MAX_TRANSITION_USERS]", "[/MAX_TRANSITION_USERS]");
			        if (tempStr.length() > 0)
			        {
				        SystemMaxTransitionUser(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine,"[MAX_TRIGGER_THREADS]", "[/MAX_TRIGGER_THREADS]");
			        if (tempStr.length() > 0)
			        {
				        SystemMaxTriggerThreads(tempStr);
			        }
			
			
			        tempStr = StringUtils.extract(configLine,"[BUSY_SESSION_DELAY]", "[/BUSY_SESSION_DELAY]");
			        if (tempStr.length() > 0)
			        {
				        SystemBusySessionDelay(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine,"[CONFIG_FILES_DELAY]", "[/CONFIG_FILES_DELAY]");
			        if (tempStr.length() > 0)
			        {
				        SystemConfigFilesDelay(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine,"[USER_SECURITY_DELAY]", "[/USER_SECURITY_DELAY]");
			        if (tempStr.length() > 0)
			        {
				        SystemUserSecurityDelay(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[BEGIN_DAY_OF_WEEK]", "[/BEGIN_DAY_OF_WEEK]");
			        if (tempStr.length() > 0)
			        {
				        SystemBeginWeekDay(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[END_DAY_OF_WEEK]", "[/END_DAY_OF_WEEK]");
			        if (tempStr.length() > 0)
			        {
				        SystemEndWeekDay(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[CM_STARTUP_MESSAGES]", "[/CM_STARTUP_MESSAGES]");
			        if (tempStr.length() > 0)
			        {
				        systemStartupMessages(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[MAIL_FILE]", "[/MAIL_FILE]");
			        if (tempStr.length() > 0)
			        {
				        SystemMailFile(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[MAIL_ADDR]", "[/MAIL_ADDR]");
			        if (tempStr.length() > 0)
			        {
				        SystemMailAddr(tempStr); 
			        }
			
			        tempStr = StringUtils.extract(configLine, "[SEND_MAIL]", "[/SEND_MAIL]");
			        if (tempStr.length() > 0)
			        {
				        SystemSendMail(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[MAIL_PROTOCOL]", "[/MAIL_PROTOCOL]");
			        if (tempStr.length() > 0)
			        {
				        SystemMailProtocol(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[MAIL_SERVER]", "[/MAIL_SERVER]");
			        if (tempStr.length() > 0)
			        {
				        SystemMailServer(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[HOSTMAIL_SERVER]", "[/HOSTMAIL_SERVER]");
			        if (tempStr.length() > 0)
			        {
				        SystemHostMailServer(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[CFG_MERGE]", "[/CFG_MERGE]");
			        if (tempStr.length() > 0)
			        {
				        SystemCfgMerges(tempStr);
			        }
			
			        tempStr = StringUtils.extract(configLine, "[DELIMITER]", "[/DELIMITER]");
			        if (tempStr.length() > 0)
			        {
				        SystemDelimiter(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[CHART_COLORS]", "[/CHART_COLORS]");
			        if (tempStr.length() > 0)
			        {
				        SystemChartColors(tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, "[CHART_UNDEFINED_LABEL]","[/CHART_UNDEFINED_LABEL]");
			        if (tempStr.length() > 0)
			        {
				        SystemChartUndefinedLabel(tempStr);
			        }
								
			        tempStr = StringUtils.extract(configLine, "[USERNAME_FORMAT]", "[/USERNAME_FORMAT]");
			        if(tempStr.length() > 0)
			        {
				        SystemUserNameFormat(tempStr);
			        }
			        
			        tempStr = StringUtils.extract(configLine, "[ALL_USERS_THRESHOLD]", "[/ALL_USERS_THRESHOLD]");
			        if(tempStr.length() > 0)
			        {
				        AllUsersThreshold(tempStr);
			        }
					
			        tempStr = StringUtils.extract(configLine, "[ALL_USERS_ABS_LIMIT]", "[/ALL_USERS_ABS_LIMIT]");
			        if(tempStr.length() > 0)
			        {
				        AllUsersAbsoluteLimit(tempStr);
			        }
						        			        
			        tempStr = StringUtils.extract(configLine, "[ADMIN_AUDIT_ENABLE]", "[/ADMIN_AUDIT_ENABLE]");
			        if (tempStr.length() > 0)
			        	systemAdminAuditEnable(tempStr);
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("FOLDER_ROOT_MANAGER_ROLE"), createEndConfigEntry("FOLDER_ROOT_MANAGER_ROLE"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("FOLDER_ROOT_MANAGER_ROLE"), tempStr);
			        	}			      
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("FOLDER_SECURITY_MANAGER_ROLE"), createEndConfigEntry("FOLDER_SECURITY_MANAGER_ROLE"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("FOLDER_SECURITY_MANAGER_ROLE"), tempStr);
			        	}			      

			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("ENABLE_FOLDER_SECURITY"), createEndConfigEntry("ENABLE_FOLDER_SECURITY"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("ENABLE_FOLDER_SECURITY"), tempStr);
			        	}			   	        
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("DISABLE_LDAP_USERS_AND_GROUPS_COUNT_QUERIES"), createEndConfigEntry("DISABLE_LDAP_USERS_AND_GROUPS_COUNT_QUERIES"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("DISABLE_LDAP_USERS_AND_GROUPS_COUNT_QUERIES"), tempStr);
			        	}			   	        			        
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("CACHE_ATTRIBUTE_CONTROLS"), createEndConfigEntry("CACHE_ATTRIBUTE_CONTROLS"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("CACHE_ATTRIBUTE_CONTROLS"), tempStr);
			        	}
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("LOWERCASE_LDAP_USERNAMES"), createEndConfigEntry("LOWERCASE_LDAP_USERNAMES"));
			        if(tempStr.length() > 0)
			        {
			        	cfgSystem.put(createBeginConfigEntry("LOWERCASE_LDAP_USERNAMES"), tempStr);
			        }			        
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("LDAP_GROUP_NAMES"), createEndConfigEntry("LDAP_GROUP_NAMES"));
			        if(tempStr.length() > 0)
			        {
			        	cfgSystem.put(createBeginConfigEntry("LDAP_GROUP_NAMES"), tempStr);
			        }			        
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("STORE_SHARED_PREFERENCES_LOCALLY"), createEndConfigEntry("STORE_SHARED_PREFERENCES_LOCALLY"));
			        if(tempStr.length() > 0)
			        {
			        	cfgSystem.put(createBeginConfigEntry("STORE_SHARED_PREFERENCES_LOCALLY"), tempStr);
			        }			        
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("PERL_VERSION"), createEndConfigEntry("PERL_VERSION"));
			        if(tempStr.length() > 0)
			        {
			        	cfgSystem.put(createBeginConfigEntry("PERL_VERSION"), tempStr);
			        }			        
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("REMOVE_XML_CONTROL_CHARACTERS"), createEndConfigEntry("REMOVE_XML_CONTROL_CHARACTERS"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("REMOVE_XML_CONTROL_CHARACTERS"), tempStr);
			        	}			        
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("RQM_URL"), createEndConfigEntry("RQM_URL"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("RQM_URL"), tempStr);
			        	}			        
					tempStr = StringUtils.extract(configLine, createBeginConfigEntry("PROXY_URL"), createEndConfigEntry("PROXY_URL"));
					if (tempStr.length() > 0) {
						try {
							URI u = new URI(tempStr);
							// PROXY_URL is stored as a URI object, not as a String like the
							// neighbouring entries. A value that URI rejects is logged as a
							// warning and leaves any earlier proxy setting in place.
							cfgSystem.put(createBeginConfigEntry("PROXY_URL"), u);
							log.info("Using proxy server at "+u.toString());
						} catch (URISyntaxException urie) {
							log.warn("Setting for PROXY_URL is not a valid URL: "+tempStr);
						}
					}
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("ENABLE_PROJECT_SECURITY"), createEndConfigEntry("ENABLE_PROJECT_SECURITY"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("ENABLE_PROJECT_SECURITY"), tempStr);
			        	}			     
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("SEPARATE_LICENSE_PROCESS"), createEndConfigEntry("SEPARATE_LICENSE_PROCESS"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("SEPARATE_LICENSE_PROCESS"), tempStr);
			        	}			   	        
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("ENABLE_DYNAMIC_REQUIRED_ATTRIBUTE"), createEndConfigEntry("ENABLE_DYNAMIC_REQUIRED_ATTRIBUTE"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("ENABLE_DYNAMIC_REQUIRED_ATTRIBUTE"), tempStr);
			        	}			     
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("RELOAD_FORMS_ON_CONFIGURATION_LOAD"), createEndConfigEntry("RELOAD_FORMS_ON_CONFIGURATION_LOAD"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("RELOAD_FORMS_ON_CONFIGURATION_LOAD"), tempStr);
			        	}			       
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("SESSION_SHARING_ENABLED"), createEndConfigEntry("SESSION_SHARING_ENABLED"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("SESSION_SHARING_ENABLED"), tempStr);
			        	}			     
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("LDAP_ENABLED"), createEndConfigEntry("LDAP_ENABLED"));
			        if(tempStr.length() > 0)
			        {
			        	cfgSystem.put(createBeginConfigEntry("LDAP_ENABLED"), tempStr);
			        }
			        
			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("CHANGE_ATTACHMENT_NAME"), createEndConfigEntry("CHANGE_ATTACHMENT_NAME"));
			        if(tempStr.length() > 0)
			        	{
			        	cfgSystem.put(createBeginConfigEntry("CHANGE_ATTACHMENT_NAME"), tempStr);
			        	}			        		        
			        
			        tempStr = StringUtils.extract(configLine, "[CHANGE_HELP_SERVER_URL]", "[/CHANGE_HELP_SERVER_URL]");
			        if(tempStr.length() > 0)
			        {
			        	cfgSystem.put("[CHANGE_HELP_SERVER_URL]", tempStr);
			        }
			        
			        
			        tempStr = StringUtils.extract(configLine, "[ALLOW_LEADING_WILDCARD_SEARCH]", "[/ALLOW_LEADING_WILDCARD_SEARCH]");
			        if(tempStr.length() > 0)
			        {
			        	cfgSystem.put("[ALLOW_LEADING_WILDCARD_SEARCH]", tempStr);
			        }
			        
					tempStr = StringUtils.extract(configLine, "[ENABLE_FIPS]", "[/ENABLE_FIPS]");
					if (tempStr.length() > 0)
					{
						// ENABLE_FIPS goes into a static field of PTUtility instead of cfgSystem.
						// It therefore applies to the whole process, and a later system line
						// overwrites it for every ConfigFile.
						PTUtility.FIPS_ENABLED = tempStr;
					}
					
					tempStr = StringUtils.extract(configLine, createBeginConfigEntry("EXTENDED_TEXT_XLS_FILTER_CLASS"), createEndConfigEntry("EXTENDED_TEXT_XLS_FILTER_CLASS"));
			        if(tempStr.length() > 0)
			        {
			        	cfgSystem.put(createBeginConfigEntry("EXTENDED_TEXT_XLS_FILTER_CLASS"), tempStr);
			        }

			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("ENABLE_DATE_LAST_RUN_UPDATING"), createEndConfigEntry("ENABLE_DATE_LAST_RUN_UPDATING"));
                    if(tempStr.length() > 0)
                    {
                            cfgSystem.put(createBeginConfigEntry("ENABLE_DATE_LAST_RUN_UPDATING"), tempStr);
                    }

			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("CACHE_EXTERNAL_LISTBOX_VALUES"), createEndConfigEntry("CACHE_EXTERNAL_LISTBOX_VALUES"));
                    if(tempStr.length() > 0)
                    {
                            cfgSystem.put(createBeginConfigEntry("CACHE_EXTERNAL_LISTBOX_VALUES"), tempStr);
                    }

			        tempStr = StringUtils.extract(configLine, createBeginConfigEntry("ENABLE_USER_SAVED_REPORTS"), createEndConfigEntry("ENABLE_USER_SAVED_REPORTS"));
                    if(tempStr.length() > 0)
                    {
                            cfgSystem.put(createBeginConfigEntry("ENABLE_USER_SAVED_REPORTS"), tempStr);
                    }
                    
                    tempStr = StringUtils.extract(configLine, createBeginConfigEntry("CR_SEARCH_DISPLAY_ATTRIBUTES"), createEndConfigEntry("CR_SEARCH_DISPLAY_ATTRIBUTES"));
	                if(tempStr.length() > 0)
	                {
	                	setCrSearchDisplayAttributes(tempStr);       
	                }                    
                    
                    tempStr = StringUtils.extract(configLine, createBeginConfigEntry("TASK_SEARCH_DISPLAY_ATTRIBUTES"), createEndConfigEntry("TASK_SEARCH_DISPLAY_ATTRIBUTES"));
                    if(tempStr.length() > 0)
                    {
                    	setTaskSearchDisplayAttributes(tempStr);       
                    }

                    tempStr = StringUtils.extract(configLine, createBeginConfigEntry("SEARCH_INDEX_DIRECTORY"), createEndConfigEntry("SEARCH_INDEX_DIRECTORY"));
                    if(tempStr.length() > 0)
                    {
                    	// Stored under the bare name, like the other search and browse settings
                    	// below.
                    	cfgSystem.put("SEARCH_INDEX_DIRECTORY", tempStr);           
                    }
                    
                    tempStr = StringUtils.extract(configLine, createBeginConfigEntry("BROWSE_VIEW_DISPLAY_STATUS_ATTRS"), createEndConfigEntry("BROWSE_VIEW_DISPLAY_STATUS_ATTRS"));
                    if(tempStr.length() > 0)
                    {
                      	cfgSystem.put("BROWSE_VIEW_DISPLAY_STATUS_ATTRS", tempStr);        
                    }
                    
                    tempStr = StringUtils.extract(configLine, createBeginConfigEntry("SEARCH_MAX_RESULTS"), createEndConfigEntry("SEARCH_MAX_RESULTS"));
                    if(tempStr.length() > 0)
                    {
                    	cfgSystem.put("SEARCH_MAX_RESULTS", tempStr);
                    }

                    tempStr = StringUtils.extract(configLine, createBeginConfigEntry("BROWSE_RELATION_FILTER"), createEndConfigEntry("BROWSE_RELATION_FILTER"));
                    if(tempStr.length() > 0)
                    {
                    	systemSetBrowseRelationFilter(tempStr);          
                    }
                    
                    tempStr = StringUtils.extract(configLine, "[SMTP_SERVER]", "[/SMTP_SERVER]");
                    if(tempStr.length() > 0)
                    {
                    	SystemSMTPServer(tempStr);          
                    }
                    
                    tempStr = StringUtils.extract(configLine, "[FROM_EMAIL_ADDRESS]", "[/FROM_EMAIL_ADDRESS]");
                    if(tempStr.length() > 0)
                    {
                    	SystemFromEmailAddr(tempStr);          
                    }
                    
                    tempStr = StringUtils.extract(configLine, "[SHOW_MOTD]", "[/SHOW_MOTD]");
                    if(tempStr.length() > 0)
                    {
                    	setMotdStatus(tempStr);          
                    }
                    
                    tempStr = StringUtils.extract(configLine, "[SHOW_FORGOT_PASSWORD]", "[/SHOW_FORGOT_PASSWORD]");
                    if(tempStr.length() > 0)
                    {
                    	setForgotPasswordLinkStatus(tempStr);          
                    }
                    
                    tempStr = StringUtils.extract(configLine, "[LINK_TIMEOUT_MINS]" , "[/LINK_TIMEOUT_MINS]");
                    if(tempStr.length() > 0)
                    {
                    	setExpireTime(tempStr);          
                    }
                    
					tempStr = StringUtils.extract(configLine, "[REPORT_PROGRESS_INFO]", "[/REPORT_PROGRESS_INFO]");
					if (tempStr.length() > 0)
					{
						setReportProgressInfo(tempStr);           
					}                    
                    
                    tempStr = StringUtils.extract(configLine, "[MOTD_TYPE]", "[/MOTD_TYPE]");
					if(tempStr.length() > 0)
					{
						setMotdType(tempStr);          
					}
					
					tempStr = StringUtils.extract(configLine, createBeginConfigEntry("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH"), createEndConfigEntry("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH"));
			          if (tempStr.length() > 0)
			          {
			            // Both cache path settings are keyed by their bare names.
			            cfgSystem.put("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH", tempStr);
			          }
 
					tempStr = StringUtils.extract(configLine, createBeginConfigEntry("ATTACHMENT_UPLOAD_USE_CACHE_PATH"), createEndConfigEntry("ATTACHMENT_UPLOAD_USE_CACHE_PATH"));
			          if (tempStr.length() > 0)
			          {
			            cfgSystem.put("ATTACHMENT_UPLOAD_USE_CACHE_PATH", tempStr);
			          }
			          
                    tempStr = StringUtils.extract(configLine, createBeginConfigEntry("ENABLE_BULK_RELATE"), createEndConfigEntry("ENABLE_BULK_RELATE"));
                    if(tempStr.length() > 0)
                    {
                            cfgSystem.put(createBeginConfigEntry("ENABLE_BULK_RELATE"), tempStr);
                    }
                    
                    tempStr = StringUtils.extract(configLine, createBeginConfigEntry("BULK_RELATE_RELATION_LIST"), createEndConfigEntry("BULK_RELATE_RELATION_LIST"));
                    if(tempStr.length() > 0)
                    {
                            cfgSystem.put(createBeginConfigEntry("BULK_RELATE_RELATION_LIST"), tempStr);
                    }
                    
                    tempStr = StringUtils.extract(configLine, createBeginConfigEntry("LDAP_GROUP_FILTER"), createEndConfigEntry("LDAP_GROUP_FILTER"));
                    if(tempStr.length() > 0)
                    {
                            cfgSystem.put(createBeginConfigEntry("LDAP_GROUP_FILTER"), tempStr);
                    }                    
			        
			        break;
			
		        case PTUtility.id_USER_PROFILE: 
			
			        String profileName = StringUtils.extract(configLine, "[NAME]", "[/NAME]");
			        databaseSpecific = StringUtils.extract(configLine, "[DATABASE_SPECIFIC]", "[/DATABASE_SPECIFIC]");
			        String attribute = StringUtils.extract(configLine, "[ATTRIBUTE]", "[/ATTRIBUTE]");
			        String sType = StringUtils.extract(configLine, "[TYPE]", "[/TYPE]");
			        int typeResult = PTUtility.getControlType(sType);

			        if (PTUtility.getDebug())
			        {
				        if (cfgDataUserProfile.get(profileName) != null)
					        log.info("USER PROFILE REPLACEMENT: " + profileName);
				        else if ( filespec.compareTo("pt.cfg") != 0)
				        {
					        log.info("NEW USER PROFILE: " + profileName);
				        }
			        }
			
			        // Boolean.valueOf yields true only for "true" in any letter case. An empty or
			        // any other value makes the profile not database specific. The control type
			        // comes from getControlType applied to TYPE.
			        NewUserProfile(profileName, typeResult, (Boolean.valueOf(databaseSpecific)).booleanValue(), attribute);

		        break;
		
		        case PTUtility.id_VALUELISTBOX:
			
			        String valueListBoxName = StringUtils.extract(configLine, "[NAME]", "[/NAME]");
			        String values = StringUtils.extract(configLine, "[VALUES]", "[/VALUES]");
			        String labels = StringUtils.extract(configLine, "[LABELS]", "[/LABELS]");

			        if (PTUtility.getDebug())
			        {
				        if (cfgDataValueListBox.get(valueListBoxName) != null)
					        log.info("VALUELISTBOX REPLACEMENT: " + valueListBoxName);
				        else if ( filespec.compareTo("pt.cfg") != 0)
				        {
					        log.info("NEW VALUELISTBOX: " + valueListBoxName);
				        }
			        }
			
			        NewValueListBox(valueListBoxName, values, labels);

				break;
		
/********* Ldap Mapping ******/
		
		        case PTUtility.id_LDAP_MAPPING:
			
			        String ldapMappingName = StringUtils.extract(configLine, "[NAME]", "[/NAME]");
			        String ldapAttribute = StringUtils.extract(configLine, "[LDAP_ATTRIBUTE]", "[/LDAP_ATTRIBUTE]");
			        String ldapMappingAlias = StringUtils.extract(configLine, "[ALIAS]", "[/ALIAS]");
			
			        if (PTUtility.getDebug())
			        {
				        if (cfgDataLdapMapping.get(ldapMappingName) != null)
					        log.info("Ldap MAPPING REPLACEMENT: " + ldapMappingName);
				        else if ( filespec.compareTo("pt.cfg") != 0)
				        {
					        log.info("NEW Ldap MAPPING: " + ldapMappingName);
				        }
			        }
			
			        NewLdapMapping(ldapMappingName, ldapAttribute, ldapMappingAlias);

		        break;
			
		        case PTUtility.id_TEXT: // Need to support 
			
			        // These entry types are recognised but only logged, so they stay out of the
			        // default branch.
			        log.info("ConfigFile: Config Type not supported yet");
			
		        break;

		        case PTUtility.id_ANNOTATED_TEXT: // Need to support
			
			        log.info("ConfigFile: Config Type not supported yet");
		        break;
			
    			 case PTUtility.id_EXTENDED_TEXT: // Need to support
			
			        log.info("ConfigFile: Config Type not supported yet: " + "'CCM_EXTENDED_TEXT'");
		
		        break;
				
    			case id_MIRRORED_ATTRIBUTE:
    			    
    			    String name      = null;
    			    String attribute_name = null;
                    type      = null;
                    String delimeter = null;
                    String query     = null;     

                    name      = StringUtils.extract(configLine, "[NAME]", "[/NAME]");
                    attribute_name = StringUtils.extract(configLine, "[ATTRIBUTE]", "[/ATTRIBUTE]");
                    type      = StringUtils.extract(configLine, "[TYPE]", "[/TYPE]");
                    delimeter = StringUtils.extract(configLine, "[DELIMITER]", "[/DELIMITER]");
                    query     = StringUtils.extract(configLine, "[QRY_STRING]", "[/QRY_STRING]");

                    // Missing sections are only logged. The entry is still stored with whatever
                    // text was found.
                    if ((name == null) || (name.length() == 0))
                        log.error("A mirrored attribute entry is incomplete, missing NAME section.");
                    if ((attribute_name == null) || (attribute_name.length() == 0))
                        log.error("The '"+name+"' mirrored attribute entry is incomplete, missing ATTRIBUTE section.");
                    if ((type == null) || (type.length() == 0))
                        log.error("The '"+name+"' mirrored attribute entry is incomplete, missing TYPE section.");
                    if ((delimeter == null) || (delimeter.length() == 0))
                        log.error("The '"+name+"' mirrored attribute entry is incomplete, missing DELIMITER section.");
                    if ((query == null) || (query.length() == 0))
                        log.error("The '"+name+"' mirrored attribute entry is incomplete, missing QRY_STRING section.");

                    // A later entry with the same name replaces the earlier one. Hashtable rejects
                    // null keys and values, so a null here throws and the outer catch logs the
                    // entry.
                    this.mirroredAttributes.put(name,new MirroredAttribute(name,attribute_name,type,delimeter,query));
                    // Each mirrored attribute is also registered as a CCM_STRING attribute. It
                    // uses its own name as both name and default alias and has no role aliases.
                    NewAttribute(name, "CCM_STRING", name, new Hashtable());
    			    
    			break;
			
		        default:

			        // A code with no case here is logged with the whole line and otherwise
			        // ignored.
			        log.info("ConfigFile: Invalid Config File Entry: " + configLine);
	
	        	break;
	        }
	    } 
	    catch (Exception ex) 
	    {
	        // Any exception raised inside the switch ends up here. The entry is logged and
	        // skipped, and the caller can go on with the next line. Work done before the failure
	        // stays applied: in the system branch, every setting read ahead of the failing tag is
	        // already stored.
	        log.info("ConfigFile: Invalid Config File Entry (" + ex.getMessage() + "): " + configLine);
	    }

        return;
	
    }



        
    // computes on the fly whether a report is a task report, i.e. whether one
    // of its relations is of type 18.
    private boolean isTaskReport( String rpt )
    {
        ConfigEntry entry = GetRelReportEntry( rpt );
        if ( entry == null )
            return false;

        final List reports = entry.GetReportData();
        if ( reports == null )
            return false;

        for ( Iterator it = reports.iterator();
              it.hasNext(); )
        {
            // Every element of the report data is expected to be a RelationProperties.
            RelationProperties props = ( RelationProperties )it.next();
            if ( props.GetRelationType() == PTUtility.id_TASK )
                return true;
        }

        return false;
    }

    /**
     * Returns null after logging when the entry is absent, so callers must handle null. The other
     * logAsMissing getters do the same.
     */
    public String GetMailFile()
    {
        String val = ( String )cfgSystem.get( "[MAIL_FILE]" );
        if ( val == null )
        {
            logAsMissing( "GetMailFile()" );
        }
        return val;
    }

    public String GetMailAddr()
    {
        String val = ( String )cfgSystem.get( "[MAIL_ADDR]" );
        if ( val == null )
        {
            logAsMissing( "GetMailAddr()" );
        }
        return val;
    }


    public String GetMailProtocol()
    {
        String val = ( String )cfgSystem.get( "[MAIL_PROTOCOL]" );
        if ( val == null )
        {
            logAsMissing( "GetMailProtocol()" );
        }
        return val;
    }
    public String GetMailServer()
    {
        String val = ( String )cfgSystem.get( "[MAIL_SERVER]" );
        if ( val == null )
        {
            logAsMissing( "GetMailServer()" );
        }
        return val;
    }
    public String GetHostMailServer()
    {
        String val = ( String )cfgSystem.get( "[HOSTMAIL_SERVER]" );
        if ( val == null )
        {
            logAsMissing( "GetHostMailServer()" );
        }
        return val;
    }

    /**
     * Returns an empty list when SOURCE_ATTRIBUTES is not defined. Otherwise there is one entry
     * per value, in the order of the list box.
     */
    public List<AttributeEntry> getSourceAttributeEntries() 
    {
        List<AttributeEntry> attrs = Generic.arrayList();
    
        ConfigEntry ce = GetValueListBoxEntry("SOURCE_ATTRIBUTES");
        if ( ce == null )
            return attrs;
        
        for ( int i = 0; i < ce.SizeValues(); i++ )
        {
            AttributeEntry ae = getAttributeEntry(ce.GetValuebyIndex(i));
            attrs.add(ae);
        }
    
        return attrs;
    }


    /**
     * Returns a read-only view. It still shows any later replacement made through
     * setCfgDefinedAttributes.
     */
    public Map<String, AttributeEntry> getCfgDefinedAttributes()
    {
        return Collections.unmodifiableMap( cfgDefinedAttributes );
    }


    /**
     * Copies the map into a new Hashtable, so later changes to the caller's map do not show here.
     * Hashtable rejects null keys and null values.
     */
    public void setCfgDefinedAttributes( Map<String, AttributeEntry> map )
    {
        cfgDefinedAttributes = new Hashtable<String, AttributeEntry>( map );
    }


    /**
     * The section getters and setters share the table itself. Changes made through the returned
     * table affect this configuration.
     */
    public Hashtable GetProfileSection()
    {
        return cfgDataUserProfile;
    }

    public void SetProfileSection( Hashtable table )
    {
        cfgDataUserProfile = table;
    }

    public Hashtable GetLdapMappingSection()
    {
        return cfgDataLdapMapping;
    }

    public void SetLdapMappingSection( Hashtable table )
    {
        cfgDataLdapMapping = table;
    }

    public Hashtable GetSystemSection()
    {
        return cfgSystem;
    }

    public void SetSystemSection( Hashtable table )
    {
        cfgSystem = table;
    }

    /**
     * Builds a new table, reading most entries back through the getters so that their defaults and
     * checks apply. Hashtable.put throws NullPointerException on a null value, so every getter
     * used here must return non-null. Only PROXY_URL is guarded. Value types must match the casts
     * in the getters. USER_SESSION_TIMEOUT must be a Long. ENGINE_DAEMON, ADMIN_AUDIT_ENABLE,
     * INCLUDE_ADMIN_IN_TRIGGERS and TRIGGER_OUTPUT_IS_UTF8 must be Booleans. The flags read with
     * equalsIgnoreCase must be strings.
     */
    public Hashtable CopySystemSection()
    {
        Hashtable tbl = new Hashtable();
        // These role entries and the startup messages are given empty containers instead of being
        // copied from the current table.
        tbl.put( "[CCM_ROLE]", new Hashtable() );
        tbl.put( "[ROLES]", new Vector() );
        tbl.put( "[/ROLES]", new Vector() );
        tbl.put( "[MAX_STRING]", GetMaxString() );
        tbl.put( "[MAX_QUERY]", GetMaxQuery() );
        tbl.put( "[MAIL_FILE]", GetMailFile() );
        tbl.put( "[MAIL_ADDR]", GetMailAddr() );
        tbl.put( "[SEND_MAIL]", SendMail() ? "True" : "False" );
        tbl.put( "[MAIL_PROTOCOL]", GetMailProtocol() );
        tbl.put( "[MAIL_SERVER]", GetMailServer() );
        tbl.put( "[HOSTMAIL_SERVER]", GetHostMailServer() );
        tbl.put( "[DELIMITER]", GetDelimiter() );
        tbl.put( "[CHART_COLORS]", GetChartColors() );
        tbl.put( "[CHART_UNDEFINED_LABEL]", GetChartUndefinedLabel() );
        tbl.put( "[CACHE_HEADERS]", CacheHeaders() ? "True" : "False" );
        tbl.put( "[PTLISTBOXDIR]", GetPTListboxDir() );
        tbl.put( "[ENGINE_DAEMON]", useEsd() );
        tbl.put( "[ADMIN_AUDIT_ENABLE]", adminAuditEnabled() );
        tbl.put( "[SUPPORT_TASKS]", SupportTasks() ? "True" : "False" );
        tbl.put( "[INCLUDE_ADMIN_IN_TRIGGERS]", AdminInTriggers() );
        tbl.put( "[TRIGGER_OUTPUT_IS_UTF8]", TriggerOutputIsUtf8() );
        tbl.put( "[CM_STARTUP_MESSAGES]", new HashMap<String, String>() );
        tbl.put( "[DOORS_SERVER_ID]", DoorsServerId() );
        tbl.put( "[MAX_TRANSITION_USERS]", Integer.toString( MaxTransitionUsers() ) );
        tbl.put( "[MAX_TRIGGER_THREADS]", Integer.toString( MaxTriggerThreads() ) );
        tbl.put( "[BUSY_SESSION_DELAY]", Long.toString( BusySessionDelay() ) );
        tbl.put( "[CONFIG_FILES_DELAY]", Long.toString( ConfigFilesDelay() ) );
        tbl.put( "[USER_SECURITY_DELAY]", Long.toString( UserSecurityDelay() ) );
        tbl.put( "[BEGIN_DAY_OF_WEEK]", BeginWeekDay() );
        tbl.put( "[END_DAY_OF_WEEK]", EndWeekDay() );
        tbl.put( "[DEFAULT_HOST_TYPE]", GetDefaultHostType() );
        tbl.put( "[GENERATED_LINKS]", GetGeneratedLinks() );
        // This entry is set to a fixed value, not copied. GetReportSaveLimit reads it as 0 ms.
        tbl.put( "[REPORT_SAVE_LIMIT]", "0" );
        tbl.put( "[ENABLE_CRSTATUS_HYPERLINKS]", getCrstatusHyperlinkString() );
        // Stored as a Long because GetUserSessionTimeout casts the entry to Long.
        tbl.put( "[USER_SESSION_TIMEOUT]", new Long( 0 ) );
        // Set to a fixed value, not copied. GetSearchIndexTimer reads it as 2 minutes, which is
        // 120,000 ms.
        tbl.put( "[SEARCH_INDEX_TIMER]", "2" );
        tbl.put( "[DISABLE_SEARCH_INDEX]", "false" );
        tbl.put( "[SEARCH_ANALYZER]", GetSearchAnalyzer() );
        tbl.put( "[SEARCH_NON_INDEXED_WEBTYPES]", GetSearchNonIndexedWebtypes() );
        tbl.put( "[HTML_CONTENT]", GetContentType() );
        tbl.put( "[EOL_DEFAULT]", GetEolDefault() );
        tbl.put( "[CS_JAVA_APPLET]", getCSJavaApplet() ? "True" : "False" );
        tbl.put( "[JAVA_APPLET_ROLES]", getJavaAppletRolesString() );
        tbl.put( "[HOME_PAGE_ADMIN_ROLE]", getHomePageAdminRole() );
        tbl.put( "[CM_RELEASE]", getCMRelease() );
        tbl.put( "[SUBMIT_DATE_FORMAT]", GetSubmitDateFormat() );
        tbl.put( "[ALL_USERS_THRESHOLD]", String.valueOf(getAllUsersThreshold()) );
        tbl.put( "[ALL_USERS_ABS_LIMIT]", String.valueOf(getAllUsersAbsoluteLimit()) );
        tbl.put( "[SHOW_DATE_FORMAT]", GetShowDateFormat() );
        tbl.put( "[API_DATE_FORMAT]", GetApiDateFormat() );
        tbl.put( "[QUERY_DATE_FORMAT]", GetQueryDateFormat() );
        tbl.put( "[ACCENT_JAVA_DATE_FORMAT]", GetAccentJavaFormat() );
        tbl.put( "[ACCENT_ORIG_DATE_FORMAT]", GetAccentFormat() );
        tbl.put( "[REPORTS_DATE_FORMAT]", GetReportsFormat() );
        tbl.put( "[SUBREPORT_LEVELS]", Integer.toString( GetSubReportLevel() ) );
        // Stored as an Integer object, unlike the other numeric entries, which are strings.
        tbl.put( "[REPORT_PROFILING_LEVEL]", new Integer( GetReportProfilingLevel() ) );
        tbl.put( "[LISTBOX_DEFAULT]", GetListboxDefault() );
        tbl.put( "[CCM_DATABASE]", getCcmDatabases() );
        tbl.put( createBeginConfigEntry( "GENERAL_CR_TRIGGER" ), getGeneralCrTrigger() );
        tbl.put( "[ADMIN_WINDOW_OPTIONS]", GetAdminWindowOptions() );
        tbl.put( "[USER_WINDOW_OPTIONS]", GetUserWindowOptions() );
        tbl.put( "[REPORT_WINDOW_OPTIONS]", GetReportWindowOptions() );
        tbl.put( "[UTILITY_WINDOW_OPTIONS]", GetUtilityWindowOptions() );
        tbl.put( "[UTILITY_SMALL_WINDOW_OPTIONS]", GetUtilitySmallWindowOptions() );
        tbl.put( "[FILE_DOWNLOAD_WINDOW_OPTIONS]", GetFileDownloadWindowOptions() );
        tbl.put( "[USERNAME_FORMAT]", getUserNameFormat() );
        tbl.put( "[CR_ACL]", getCrAclSecuritySetting() ? "True" : "false" );
        tbl.put( "[TASK_ACL]", getTaskAclSecuritySetting() ? "True" : "false" );
        tbl.put( "[OBJECT_ACL]", getObjectAclSecuritySetting() ? "True" : "false" );
        // These three keys are stored without brackets, as are the search, browse and attachment
        // keys below.
        tbl.put( "CR_ACL_CLASSNAME", getCrAclClassname() );
        tbl.put( "TASK_ACL_CLASSNAME", getTaskAclClassname() );
        tbl.put( "OBJECT_ACL_CLASSNAME", getObjectAclClassname() );
        tbl.put( "[MAX_ADMIN_SESSIONS_PERCENT]", getAdminSessionRatio() );
        tbl.put( "[MAX_USER_SESSIONS_COUNT]", getUserSessionCount() );
        tbl.put( "[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]", getRunSubscriptionTriggerWithBsf() ? "true" : "false" );
        tbl.put( "[SMTP_SERVER]", getSMTPServer() );
        tbl.put( "[FROM_EMAIL_ADDRESS]", getFromEmailAddr() );
        tbl.put( "[SHOW_FORGOT_PASSWORD]", getForgotPasswordLinkStatus() );
        tbl.put( "[LINK_TIMEOUT_MINS]", getExpireTime() );

        tbl.put( createBeginConfigEntry( "CR_SEARCH_DISPLAY_ATTRIBUTES" ), getCrSearchDisplayAttribtuesAsString() );
        tbl.put( createBeginConfigEntry( "CR_SEARCH_DISPLAY_ATTRIBUTES" ), getTaskSearchDisplayAttribtuesAsString() );
        tbl.put( "SEARCH_INDEX_DIRECTORY", getSearchIndexDirectory() );

        tbl.put( "BROWSE_VIEW_DISPLAY_STATUS_ATTRS", String.valueOf( getBrowseViewDisplayStatusAttrs() ) );
        tbl.put( "SEARCH_MAX_RESULTS", String.valueOf( getSearchMaxResults() ) );

        tbl.put( "BROWSE_RELATION_FILTER", getBrowseRelationFilters() );
        
        tbl.put( "ATTACHMENT_DOWNLOAD_USE_CACHE_PATH", getAttachmentDownloadUseCachePath() ? "true" : "false" );
        tbl.put( "ATTACHMENT_UPLOAD_USE_CACHE_PATH", getAttachmentUploadUseCachePath() ? "true" : "false" );
        
        // bulk relate attribute
        tbl.put( createBeginConfigEntry( "ENABLE_BULK_RELATE"), cfgSystem.get(createBeginConfigEntry( "ENABLE_BULK_RELATE")));
        tbl.put( createBeginConfigEntry( "BULK_RELATE_RELATION_LIST"), cfgSystem.get(createBeginConfigEntry( "BULK_RELATE_RELATION_LIST")));
        
        // folder security
        tbl.put( createBeginConfigEntry( "FOLDER_ROOT_MANAGER_ROLE" ), getFolderRootManagerRole() );
        tbl.put( createBeginConfigEntry( "FOLDER_SECURITY_MANAGER_ROLE" ), getFolderSecurityManagerRole() );
        tbl.put( createBeginConfigEntry( "ENABLE_FOLDER_SECURITY" ), getEnableFolderSecurity() );
        
        tbl.put( createBeginConfigEntry( "DISABLE_LDAP_USERS_AND_GROUPS_COUNT_QUERIES" ), getDisableLdapUserAndGroupCountQueries() );
        
        tbl.put( createBeginConfigEntry( "CACHE_ATTRIBUTE_CONTROLS"), getCacheAttributeControls() );
        
        tbl.put( createBeginConfigEntry( "LOWERCASE_LDAP_USERNAMES"), isLowerCaseLdapUsernamesEnabled());
        
        tbl.put( createBeginConfigEntry( "LDAP_GROUP_NAMES"), getGroupsList());
        
        tbl.put( createBeginConfigEntry("STORE_SHARED_PREFERENCES_LOCALLY"), isSharedPreferencesStoredLocally());   
        
        tbl.put( createBeginConfigEntry( "PERL_VERSION"), getPerlVersion());
        
        tbl.put(createBeginConfigEntry( "REMOVE_XML_CONTROL_CHARACTERS"), isRemoveXmlControlCharacters());
        
        tbl.put( createBeginConfigEntry( "RQM_URL"), getRqmUrl());
        
        tbl.put( createBeginConfigEntry( "CACHE_EXTERNAL_LISTBOX_VALUES"), getCacheExternalListboxValues());
        
        // PROXY_URL is the only entry left out when its value is absent, so a missing key means no
        // proxy is set.
        URI proxyUrl = getProxyUrl();
        if (proxyUrl != null)
        {
            tbl.put( createBeginConfigEntry( "PROXY_URL"), proxyUrl );
        }
        
        tbl.put( createBeginConfigEntry( "ENABLE_PROJECT_SECURITY"), isProjectSecurityEnabled());
        
        tbl.put( createBeginConfigEntry( "ENABLE_DYNAMIC_REQUIRED_ATTRIBUTE"), isDynamicRequiredAttributeEnabled());
        
        tbl.put( createBeginConfigEntry( "RELOAD_FORMS_ON_CONFIGURATION_LOAD"), isReloadFormsOnConfigLoadEnabled());

        tbl.put( createBeginConfigEntry( "EXTENDED_TEXT_XLS_FILTER_CLASS"), getExtendedTextXlsFilterClass());
        
        tbl.put( createBeginConfigEntry( "ENABLE_DATE_LAST_RUN_UPDATING"), String.valueOf(isDateLastRunUpdatingEnabled()));
        
        tbl.put( createBeginConfigEntry( "ENABLE_USER_SAVED_REPORTS"), String.valueOf(isUserSavingOfReportsEnabled()));
        
        tbl.put( createBeginConfigEntry( "LDAP_GROUP_FILTER" ), getLdapGroupsFilter() );
        
        tbl.put( createBeginConfigEntry( "SEPARATE_LICENSE_PROCESS" ), canUseSeparateLicenseProcess() );
        
        tbl.put( createBeginConfigEntry( "SESSION_SHARING_ENABLED" ), isSessionSharingEnabled() );
        
        tbl.put( createBeginConfigEntry( "CHANGE_ATTACHMENT_NAME" ), isChangeAttachmentNameEnabled() );
        
        tbl.put( createBeginConfigEntry( "LDAP_ENABLED" ), isLdapEnabled() );
        
        return tbl;
    }
    /**
     * Falls back to "|" when the entry is absent.
     */
    public String GetDelimiter()
    {
        String val = ( String )cfgSystem.get( "[DELIMITER]" );
        if ( val == null )
        {
            return "|";
        }
        return val;
    }

    public String GetEolDefault()
    {
        String val = ( String )cfgSystem.get( "[EOL_DEFAULT]" );
        if ( val == null )
        {
            logAsMissing( "GetEolDefault()" );
        }
        return val;
    }

    public Hashtable GetBOS()
    {
        Hashtable val = ( Hashtable )cfgSystem.get( "[BROWSER_OS]" );
        if ( val == null )
        {
            logAsMissing( "GetBOS()" );
        }
        return val;
    }

    /**
     * The configured value is in days and the result is in milliseconds. For example, "3" gives 3
     * * 86,400,000 = 259,200,000 ms. A blank or unparsable value gives 0.
     */
    public long GetReportSaveLimit()
    {
        String val = ( String )cfgSystem.get( "[REPORT_SAVE_LIMIT]" );
        //return time in milliseconds
        if ( val.length() == 0 )
            val = "0";
        try
        {
            long days = Long.parseLong( val );
            return days * 1000L * 60L * 60L * 24L;
        }
        catch ( Exception e )
        {
            return 0;
        }
    }

    public String getCrstatusHyperlinkString()
    {
        return ( String )cfgSystem.get( "[ENABLE_CRSTATUS_HYPERLINKS]" );
    }

    /**
     * True only for "true" in any letter case. Any other value is false.
     */
    public boolean getCrstatusHyperlink()
    {
        String s = ( String )cfgSystem.get( "[ENABLE_CRSTATUS_HYPERLINKS]" );
        return s.equalsIgnoreCase( "true" );
    }

    public long GetUserSessionTimeout()
    {
        return ( ( Long )cfgSystem.get( "[USER_SESSION_TIMEOUT]" ) ).longValue();
    }

    /**
     * The map acts as a set: the keys are the "|"-separated webtype names and every value is an
     * empty string. A repeated name is stored once.
     */
    public HashMap GetSearchNonIndexedWebtypes()
    {
        String val = ( String )cfgSystem.get( "[SEARCH_NON_INDEXED_WEBTYPES]" );
        Vector vWebtypes = PTUtility.parseString( val, "|" );
        HashMap hWebtypes = new HashMap();
        // parseString gives null for the default, an empty value
        for ( int i = 0; vWebtypes != null && i < vWebtypes.size(); i++ )
        {
            Object webtypeName = vWebtypes.elementAt( i );
            hWebtypes.put( webtypeName, "" );
        }
        return hWebtypes;
    }

    /**
     * A blank value selects the default analyzer. Any other name must load through Class.forName,
     * which also initializes that class. If it cannot be found, the default is used. The default
     * name itself is never checked this way.
     */
    public String GetSearchAnalyzer()
    {
        String val = ( String )cfgSystem.get( "[SEARCH_ANALYZER]" );
        if ( val.length() == 0 )
            val = "lucene.analysis.cn.ChineseAnalyzer";

        // Verify the Search Analyzer class exists
        if ( !val.equals( "lucene.analysis.cn.ChineseAnalyzer" ) )
        {
            try
            {
                Class.forName( val );
            }
            catch ( ClassNotFoundException e )
            {
                log.info( "The Search Analyzer specified in pt.cfg could not be found: " + e.getMessage() + "\n" +
                          "Using the DEFAULT Search Analyzer: " + "lucene.analysis.cn.ChineseAnalyzer" + "\n" );
                val = "lucene.analysis.cn.ChineseAnalyzer";
            }
        }

        return val;
    }

    /**
     * The configured value is in minutes. A blank value, or one that is zero or less, becomes 120
     * minutes. For example, "30" gives 30 * 60,000 = 1,800,000 ms.
     */
    public long GetSearchIndexTimer()
    {
        String val = ( String )cfgSystem.get( "[SEARCH_INDEX_TIMER]" );
        long ms = 0;
        if ( val.length() == 0 )
            val = "120";
        try
        {
            ms = Long.parseLong( val );
            if ( ms <= 0 )
            {
                String msg = "Index Manager Timer value must be greater than '0': " +
                             "Defaulting to '2' hours";
                log.info( msg );
                ms = 120;
            }
        }
        catch ( Exception e )
        {
            String msg = "Index Manager Timer value must be greater than '0': " +
                         "Defaulting to '2' hours";
            log.info( msg );
            // This is the same result as the 120-minute default: 2 * 3,600,000 = 7,200,000 ms.
            return 2 * 1000L * 60L * 60L; // total milliseconds for 2 hours
        }

        // minutes to milliseconds
        ms = ms * 1000L * 60L;

        return ms;
    }

    /**
     * A blank value is false. Otherwise Boolean.valueOf accepts only "true", ignoring case.
     */
    public boolean isSearchIndexerDisabled()
    {
        String val = ( String )cfgSystem.get( "[DISABLE_SEARCH_INDEX]" );
        if ( val.length() == 0 )
            return false;

        return Boolean.valueOf( val ).booleanValue();
    }

    /**
     * Returns 0, meaning no optimize timer, when the optimize value is missing, blank, zero or
     * negative, or when either value fails to parse. A null or blank index timer makes
     * Long.parseLong throw, and this method gives no default for it. Both values are in minutes.
     * For example, index 120 and optimize 30 give 120 minutes, which is 7,200,000 ms.
     */
    public long getSearchOptimizeTimerMs()
    {
        String sOptimizeTime = ( String )cfgSystem.get( "[SEARCH_OPTIMIZE_TIMER_MINS]" );
        String sIndexTime = ( String )cfgSystem.get( "[SEARCH_INDEX_TIMER]" );
        long optimizeSet = 0;
        long indexSet = 0;
        try
        {
            indexSet = Long.parseLong( sIndexTime );
            if ( sOptimizeTime != null )
            {
                if ( sOptimizeTime.trim().length() == 0 )
                {
                    sOptimizeTime = "0";
                }
            }
            else
            {
                sOptimizeTime = "0";
            }
            optimizeSet = Long.parseLong( sOptimizeTime );
            // Zero means disabled, so only a nonzero optimize interval is raised to the index
            // interval.
            if ( optimizeSet != 0 && optimizeSet < indexSet )
            {
                optimizeSet = indexSet;
            }
        }
        catch ( Exception e )
        {
            log.error( "SEARCH_OPTIMIZE_TIMER_MINS or SEARCH_INDEX_TIMER entry in pt.cfg has invalid value: " + e.getMessage() );
            optimizeSet = 0;
        }

        if ( optimizeSet <= 0 )
            return 0;
        else
            return optimizeSet * 1000L * 60L;
    }

    public String getUserNameFormat()
    {
        return ( String )cfgSystem.get( "[USERNAME_FORMAT]" );
    }

    /**
     * Writes to the live system table, so CopySystemSection and later reads see the new format.
     */
    public void setUserNameFormat( String s )
    {
        cfgSystem.put( "[USERNAME_FORMAT]", s );
    }

    public String GetDefaultHostType()
    {
        return ( String )cfgSystem.get( "[DEFAULT_HOST_TYPE]" );
    }

    public String GetGeneratedLinks()
    {
        return ( String )cfgSystem.get( "[GENERATED_LINKS]" );
    }

    public String GetContentType()
    {
        String val = ( String )cfgSystem.get( "[HTML_CONTENT]" );
        if ( val == null )
        {
            logAsMissing( "GetContentType()" );
        }
        return val;
    }

    public Vector GetCfgMerges()
    {
        Vector val = ( Vector )cfgSystem.get( "[CFG_MERGE]" );
        if ( val == null )
        {
            logAsMissing( "GetCfgMerges()" );
        }
        return val;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getStartupMessages()
    {
        return (Map<String, String>) cfgSystem.get( "[CM_STARTUP_MESSAGES]" );
    }

    /**
     * True only for "TRUE" in any letter case. SupportTasks follows the same rule.
     */
    public boolean CacheHeaders()
    {
        String val = ( String )cfgSystem.get( "[CACHE_HEADERS]" );
        if ( val.equalsIgnoreCase( "TRUE" ) )
            return true;
        else return false;
    }

    /**
     * A blank value means the wsconfig directory. Any other value gets PTUtility.File_Separator
     * appended if it does not already end with it, so callers can append file names directly.
     */
    public String GetPTListboxDir()
    {
        String val = ( String )cfgSystem.get( "[PTLISTBOXDIR]" );
        if ( val.equals( "" ) )
            val = PTUtility.getWsconfigDir();
        else if ( !val.endsWith( PTUtility.File_Separator ) ) val = val +
            PTUtility.File_Separator;
        return val;
    }

    public boolean useEsd()
    {
        return ( ( Boolean )( cfgSystem.get( "[ENGINE_DAEMON]" ) ) ).booleanValue();
    }

    public boolean adminAuditEnabled()
    {
        return ( ( Boolean )( cfgSystem.get( "[ADMIN_AUDIT_ENABLE]" ) ) ).booleanValue();
    }

    public boolean SupportTasks()
    {
        String val = ( String )cfgSystem.get( "[SUPPORT_TASKS]" );
        if ( val.equalsIgnoreCase( "TRUE" ) )
            return true;
        else return false;
    }

    public boolean AdminInTriggers()
    {
        return ( ( Boolean )( cfgSystem.get( "[INCLUDE_ADMIN_IN_TRIGGERS]" ) ) ).booleanValue();
    }

    /**
     * A missing entry defaults to true. The default is stored in the live table, so later calls
     * and CopySystemSection see it.
     */
    public boolean TriggerOutputIsUtf8()
    {
    	 Boolean bool = ( ( Boolean )( cfgSystem.get( "[TRIGGER_OUTPUT_IS_UTF8]" ) ) );
         if ( bool == null )
         {
        	 bool = true;
        	 cfgSystem.put( "[TRIGGER_OUTPUT_IS_UTF8]", bool );
         }
    	
        return bool.booleanValue();
    }

    public String DoorsServerId()
    {
        return ( String )cfgSystem.get( "[DOORS_SERVER_ID]" );
    }

    /**
     * There is no default here. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int MaxTransitionUsers()
    {
        String val = ( String )cfgSystem.get( "[MAX_TRANSITION_USERS]" );
        return Integer.parseInt( val );
    }





   

    
    public int MaxTriggerThreads()
    {
        // No default is applied. A missing or non-numeric value throws NumberFormatException, and
        // the same holds for the three delay getters below.
        String s = (String) (cfgSystem.get("[MAX_TRIGGER_THREADS]"));
        return Integer.parseInt(s);
    }

    public long BusySessionDelay()
    {
        String s = (String) (cfgSystem.get("[BUSY_SESSION_DELAY]"));
        return Long.parseLong(s);
    }

    public long ConfigFilesDelay()
    {
        String s = (String) (cfgSystem.get("[CONFIG_FILES_DELAY]"));
        return Long.parseLong(s);
    }

    public long UserSecurityDelay()
    {
        String s = (String) (cfgSystem.get("[USER_SECURITY_DELAY]"));
        return Long.parseLong(s);
    }

    public String BeginWeekDay()
    {
        return (String)(cfgSystem.get("[BEGIN_DAY_OF_WEEK]"));
    }

    public String EndWeekDay()
    {
        return (String)(cfgSystem.get("[END_DAY_OF_WEEK]"));
    }

    public int getBeginWeekDay()
    {
        int weekDay;

        // Names must match exactly, in upper case. Any other text gives Calendar.MONDAY, and a
        // missing setting throws NullPointerException.
        if(BeginWeekDay().equals("SATURDAY"))
            weekDay = Calendar.SATURDAY;
        else if(BeginWeekDay().equals("SUNDAY"))
            weekDay = Calendar.SUNDAY;
        else if(BeginWeekDay().equals("MONDAY"))
            weekDay = Calendar.MONDAY;
        else if(BeginWeekDay().equals("TUESDAY"))
            weekDay = Calendar.TUESDAY;
        else if(BeginWeekDay().equals("WEDNESDAY"))
            weekDay = Calendar.WEDNESDAY;
        else if(BeginWeekDay().equals("THURSDAY"))
            weekDay = Calendar.THURSDAY;
        else if(BeginWeekDay().equals("FRIDAY"))
            weekDay = Calendar.FRIDAY;
        else // default...
            weekDay = Calendar.MONDAY;

        return weekDay;
    }

    public int getEndWeekDay()
    {
        int weekDay;

        // Names must match exactly, in upper case. Any other text gives Calendar.SUNDAY.
        if(BeginWeekDay().equals("FRIDAY"))
            weekDay = Calendar.FRIDAY;
        else if(BeginWeekDay().equals("SATURDAY"))
            weekDay = Calendar.SATURDAY;
        else if(BeginWeekDay().equals("SUNDAY"))
            weekDay = Calendar.SUNDAY;
        else if(BeginWeekDay().equals("MONDAY"))
            weekDay = Calendar.MONDAY;
        else if(BeginWeekDay().equals("TUESDAY"))
            weekDay = Calendar.TUESDAY;
        else if(BeginWeekDay().equals("WEDNESDAY"))
            weekDay = Calendar.WEDNESDAY;
        else if(BeginWeekDay().equals("THURSDAY"))
            weekDay = Calendar.THURSDAY;
        else // default...
            weekDay = Calendar.SUNDAY;

        return weekDay;
    }

    // checks whether the application should send mail
    public boolean SendMail()
    {
        String t = (String)(cfgSystem.get("[SEND_MAIL]"));
        // The comparison ignores case. A missing [SEND_MAIL] throws NullPointerException instead
        // of returning false.
        if (t.equalsIgnoreCase("TRUE"))

            return true;

        return false;
    }

    public String GetMaxQuery()
    {
        String t = (String)(cfgSystem.get("[MAX_QUERY]"));

        if (t == null)
            logAsMissing("GetMaxQuery()");

        return t;
    }

    public String GetListboxDefault()
    {
        String t = (String)(cfgSystem.get("[LISTBOX_DEFAULT]"));
        if (t == null)
            logAsMissing("GetListboxDefault()");
        return t;
    }

    public int GetSubReportLevel()
    {
        String t = (String)(cfgSystem.get("[SUBREPORT_LEVELS]"));
        // A missing key gives -1. A present but non-numeric value throws NumberFormatException.
        return (null != t) ? Integer.parseInt(t) : -1;
    }

    public int GetReportProfilingLevel()
    {
        // This value is stored as an Integer, unlike the String settings. A missing key gives 0.
        Integer i = (Integer)cfgSystem.get("[REPORT_PROFILING_LEVEL]");
        if (i == null) {
            return 0;
        } else {
            return i.intValue();
        }
    }

    public Vector GetUserScopePrefixes()
    {
        return ((Vector)cfgSystem.get("[USER_SCOPE][PREFIXES]"));
    }

    public String GetUserScopeDefault()
    {
        return (String)cfgSystem.get("[USER_SCOPE][DEFAULT]");
    }

    public String getUserAllValue()
    {
        return (String)(cfgSystem.get("[USER_SCOPE][ALL_USERS]"));
    }

    public String getUserOtherValue()
    {
        return (String)(cfgSystem.get("[USER_SCOPE][OTHER_USERS]"));
    }

    public void SetUserScope(String value)
    {
        SystemUserScope(value);
    }


    public boolean getCSJavaApplet()
    {
        // Boolean.valueOf ignores case and returns false for null, so a missing setting turns the
        // applet off.
        return Boolean.valueOf((String)cfgSystem.get("[CS_JAVA_APPLET]")).booleanValue();
    }

     public String[] getJavaAppletRoles()
    {
       String userRoleStr = getJavaAppletRolesString() ;

       // The role string is split on the system-wide delimiter, so roles must be listed with that
       // same delimiter.
       return PTUtility.parseValuesMultiDelim(userRoleStr, PTUtility.getSystemData().GetDelimiter());
    }

    private String getJavaAppletRolesString()
    {
        return (String)(cfgSystem.get("[JAVA_APPLET_ROLES]"));
    }

    public String getHomePageAdminRole()
    {
        return (String)(cfgSystem.get("[HOME_PAGE_ADMIN_ROLE]"));
    }

    public String getCMRelease()
    {
        return (String)cfgSystem.get("[CM_RELEASE]");
    }


    public void setCMRelease(String sRelease)
    {
        // Hashtable rejects null, so passing a null release throws NullPointerException.
        cfgSystem.put("[CM_RELEASE]", sRelease);
    }


	
	
	
    //// Preference format strings.

    // --- Submit date format ---------------------------------------------------------------------------------
    public String GetSubmitDateFormat()
    {
        String format = (String)(cfgSystem.get("[SUBMIT_DATE_FORMAT]"));

        if (format == null)
            logAsMissing("GetSubmitDateFormat()");

        return format;
    }

    // --- Show date format -----------------------------------------------------------------------------------
    public String GetShowDateFormat()
    {
        String format = (String)(cfgSystem.get("[SHOW_DATE_FORMAT]"));

        if (format == null)
            logAsMissing("GetShowDateFormat()");

        return format;
    }

    // --- API date format ------------------------------------------------------------------------------------
    public String GetApiDateFormat()
    {
        String format = (String)(cfgSystem.get("[API_DATE_FORMAT]"));
        if (format == null)
            logAsMissing("GetApiDateFormat()");

        return format;
    }

    // --- Query date format ----------------------------------------------------------------------------------
    public String GetQueryDateFormat()
    {
        String format = (String)(cfgSystem.get("[QUERY_DATE_FORMAT]"));

        if (format == null)
            logAsMissing("GetQueryDateFormat()");

        return format;
    }


    // --- Accent Java format ----------------------------------------------------------------------------------
    public String GetAccentJavaFormat()
    {
        String format = (String)(cfgSystem.get("[ACCENT_JAVA_DATE_FORMAT]"));
        if (format == null)
            logAsMissing("GetAccentJavaFormat()");

        return format;
    }


    // --- Accent format ----------------------------------------------------------------------------------
    public String GetAccentFormat()
    {
        String format = (String)(cfgSystem.get("[ACCENT_ORIG_DATE_FORMAT]"));

        if (format == null)
            logAsMissing("GetAccentFormat()");

        return format;
    }

    // --- Reports format ----------------------------------------------------------------------------------
    public String GetReportsFormat()
    {
        String format = (String)(cfgSystem.get("[REPORTS_DATE_FORMAT]"));

        if (format == null)
            logAsMissing("GetReportsFormat()");

        return format;
    }


    //// Preference Window format strings.

    // --- Launced new windows with these Admin window options ---------------------------------------------
    public String GetAdminWindowOptions()
    {
        String format = (String)(cfgSystem.get("[ADMIN_WINDOW_OPTIONS]"));

        if (format == null)
            logAsMissing("GetAdminWindowOptions()");

        return format;
    }

    // --- Launced new windows with these User window options ---------------------------------------------
    public String GetUserWindowOptions()
    {
        String format = (String)(cfgSystem.get("[USER_WINDOW_OPTIONS]"));

        if (format == null)
            logAsMissing("GetUserWindowOptions()");

        return format;
    }


    // --- Launced new windows with these Report window options ---------------------------------------------
    public String GetReportWindowOptions()
    {
        String format = (String)(cfgSystem.get("[REPORT_WINDOW_OPTIONS]"));

        if (format == null)
            logAsMissing("GetReportWindowOptions()");

        return format;
    }


    // --- Launced new windows with these Utility window options ---------------------------------------------
    public String GetUtilityWindowOptions()
    {
        String format = (String)(cfgSystem.get("[UTILITY_WINDOW_OPTIONS]"));

        if (format == null)
            logAsMissing("GetUtilityWindowOptions()");

        return format;
    }

    // --- Launced new windows with these Utility window options ---------------------------------------------
    public String GetUtilitySmallWindowOptions()
    {
        String format = (String)(cfgSystem.get("[UTILITY_SMALL_WINDOW_OPTIONS]"));
        if (format == null)
            logAsMissing("GetUtilitySmallWindowOptions()");

        return format;
    }


   // --- Launced new windows with these file download window options ---------------------------------------------
    public String GetFileDownloadWindowOptions()
    {
        String format = (String)(cfgSystem.get("[FILE_DOWNLOAD_WINDOW_OPTIONS]"));
        if (format == null)
            logAsMissing("GetFileDownloadWindowOptions()");

        return format;
    }


    public String GetMaxString()
    {
        String format = (String)(cfgSystem.get("[MAX_STRING]"));

        if (format == null)
            logAsMissing("GetMaxString()");
        return format;
    }


   // --- Get the chart colors ---------------------------------------------
    public String GetChartColors()
    {
        String format = (String)(cfgSystem.get("[CHART_COLORS]"));

        if (format == null)
              logAsMissing("GetChartColors()");

        return format;
    }

   // --- Returns the label used for chart colors that are not defined ------
    public String GetChartUndefinedLabel()
    {
        String format = (String)(cfgSystem.get("[CHART_UNDEFINED_LABEL]"));

        if (format == null)
              logAsMissing("GetChartUndefinedLabel()");

        return format;
    }


    // method to return the name of the SMTP server to use in
    // sending mail.
    public String getSMTPServer()
    {
        return (String)(cfgSystem.get("[SMTP_SERVER]"));
    }

    // method to return the from e-mail address to use in
    // sending mail.
    public String getFromEmailAddr()
    {
        return (String)(cfgSystem.get("[FROM_EMAIL_ADDRESS]"));
    }

    public boolean getCrAclSecuritySetting()
    {
         // A missing [CR_ACL] throws NullPointerException. The setter below writes ON or OFF,
         // which this check matches without regard to case. The task and object ACL pairs work the
         // same way.
         return ((String) cfgSystem.get("[CR_ACL]")).equalsIgnoreCase("ON");
    }

    /**
     * Produces the only two values the ACL getters are written to recognise.
     */
    private static String getEnableString(boolean enable)
    {
        return enable ? "ON" : "OFF";
    }

    public void setCrAclSecuritySetting (boolean enable)
    {
        cfgSystem.put("[CR_ACL]", getEnableString(enable));
    }

    public boolean getTaskAclSecuritySetting()
    {
         return ((String) cfgSystem.get("[TASK_ACL]")).equalsIgnoreCase("ON");
    }

    public void setTaskAclSecuritySetting (boolean enable)
    {
        cfgSystem.put("[TASK_ACL]", getEnableString(enable));
    }

    public boolean getObjectAclSecuritySetting()
    {
         return ((String) cfgSystem.get("[OBJECT_ACL]")).equalsIgnoreCase("ON");
    }

    public void setObjectAclSecuritySetting (boolean enable)
    {
        cfgSystem.put("[OBJECT_ACL]", getEnableString(enable));
    }

    public String getCrAclClassname()
    {
          return (String)(cfgSystem.get("CR_ACL_CLASSNAME"));
    }

    public String getTaskAclClassname()
    {
          return (String)(cfgSystem.get("TASK_ACL_CLASSNAME"));
    }

    public String getObjectAclClassname()
    {
          return (String)(cfgSystem.get("OBJECT_ACL_CLASSNAME"));
    }

    /**
     * A listbox counts as database-backed if its type is FROM_DATABASE_ATTRIBUTE, its name is
     * CCM_ROLES, or its list value is non-empty. Every key must map to a ConfigEntry whose type
     * and list are non-null, or this throws NullPointerException.
     */
    public List<String> getFromDatabaseListboxNames() {
      List<String> databaseListboxes = new ArrayList<String>();
      Set keys = cfgDataListBox.keySet();

      for (Iterator it = keys.iterator(); it.hasNext();)
      {
          String listboxName = (String) it.next();
          ConfigEntry entry = GetListBoxEntry(listboxName);
          String listboxType = entry.GetDatabaseListboxType();
          String listValue = entry.GetList();

          if ((listboxType.equals("FROM_DATABASE_ATTRIBUTE") || listboxName.equals("CCM_ROLES") || (listValue.length() > 0)))
          {
              databaseListboxes.add(listboxName);
          }
      }

      return databaseListboxes;
    }

    public Enumeration EnumListBox()
    {
        // These are Hashtable key enumerations, which are not fail-fast. Entries added or removed
        // during iteration may or may not be seen.
        return cfgDataListBox.keys();
    }
    public Enumeration EnumValueListBox()
    {
        return cfgDataValueListBox.keys();
    }
    public Enumeration EnumDataListBox()
    {
        return cfgDataDataListBox.keys();
    }
    public Enumeration EnumTemplate()
    {
        return cfgDataTemplate.keys();
    }
    public Enumeration EnumList()
    {
        return cfgDataList.keys();
    }
    public Enumeration EnumRelReport()
    {
        return cfgDataRelReport.keys();
    }
    public Enumeration EnumProblem()
    {
        return cfgDataProblem.keys();
    }
    public Enumeration EnumTask()
    {
        return cfgDataTask.keys();
    }
    public Enumeration EnumObject()
    {
        return cfgDataObject.keys();
    }
    public Enumeration EnumUserProfile()
    {
        return cfgDataUserProfile.keys();
    }
    public Enumeration EnumLdapMapping()
    {
        return cfgDataLdapMapping.keys();
    }
    public Enumeration EnumQuery()
    {
        return cfgDataQuery.keys();
    }

    public ConfigEntry GetListBoxEntry(String key)
    {
        return (ConfigEntry) cfgDataListBox.get(key);
    }
    public boolean DeleteListBoxEntry(String key)
    {
        // A missing key is logged and reported as false. A null key makes Hashtable throw
        // NullPointerException. All the Delete methods behave this way.
        if (cfgDataListBox.remove(key) != null)
        {
            return true;
        }

        logAsMissing("DeleteListBoxEntry(" + key + ")");
        return false;
    }

    public ConfigEntry GetValueListBoxEntry(String key)
    {
        return (ConfigEntry) cfgDataValueListBox.get(key);
    }
    public boolean DeleteValueListBoxEntry(String key)
    {
        if (cfgDataValueListBox.remove(key) != null)
        {
            return true;
        }

        logAsMissing("DeleteValueListBoxEntry(" + key + ")");
        return false;
    }


    public ConfigEntry GetDataListBoxEntry(String key)
    {
        return (ConfigEntry) cfgDataDataListBox.get(key);
    }
    public boolean DeleteDataListBoxEntry(String key)
    {
        if (cfgDataDataListBox.remove(key) != null)
        {
            return true;
        }

        logAsMissing("DeleteDataListBoxEntry(" + key + ")");
        return false;
    }

    public ConfigEntry GetTemplateEntry(String key)
    {
        return (ConfigEntry) cfgDataTemplate.get(key);
    }
    public boolean DeleteTemplateEntry(String key)
    {
        if (cfgDataTemplate.remove(key) != null)
        {
            return true;
        }

        logAsMissing("DeleteTemplateEntry(" + key + ")");
        return false;
    }

    public ConfigEntry GetListEntry(String key)
    {

        return (ConfigEntry) cfgDataList.get(key);
    }
    public boolean DeleteListEntry(String key)
    {
        if (cfgDataList.remove(key) != null)
        {
            return true;
        }

        logAsMissing("DeleteListEntry(" + key + ")");
        return false;
    }


    public ConfigEntry GetQueryEntry(String key)
    {
        // Returns null when no query is stored under the key.
        ConfigEntry ce = (ConfigEntry) cfgDataQuery.get(key);
        if( null == ce)
        {
            return null;
        }
        else
        {
            return ce;
        }
    }
    public void setQueryEntry(String key, ConfigEntry entry)
    {
       cfgDataQuery.put(key, entry);
    }
    public boolean DeleteQueryEntry(String key)
    {
       if (cfgDataQuery.remove(key) != null)
        {
            return true;
        }
        logAsMissing("DeleteQueryEntry(" + key + ")");
        return false;
    }

   
    public AttributeEntry getAttributeEntry(String key)
    {
        return cfgDefinedAttributes.get(key);
    }

    public MirroredAttribute getMirroredAttribute(String key)
    {
        return mirroredAttributes.get(key);
    }

    public List<MirroredAttribute> getMirroredAttributes()
    {
        // Returns a new list sorted by MirroredAttribute's natural order. Changing that list does
        // not affect the stored attributes.
        List<MirroredAttribute> retList = new ArrayList<MirroredAttribute>(mirroredAttributes.size());
        for (MirroredAttribute attr : mirroredAttributes.values())
        {
            retList.add(attr);
        }
        Collections.sort(retList);
        return retList;
    }

    public ConfigEntry GetLdapMappingEntry(String key)
    {

        return (ConfigEntry) cfgDataLdapMapping.get(key);
    }
    public ConfigEntry GetLdapAliasEntry(String key)
    {

        // This is a linear scan over the mappings. If several entries share an alias, which one is
        // returned depends on Hashtable order. An entry with a null alias throws
        // NullPointerException.
        Enumeration mappings = cfgDataLdapMapping.elements();// Alias values

        while(mappings.hasMoreElements())
        {
            ConfigEntry mapping = (ConfigEntry)mappings.nextElement();
            if(mapping.GetLDAPAlias().equals(key)){
                return mapping;
           }
        }

        return null;
    }

    public boolean DeleteLdapMappingEntry(String key)
    {
        if (cfgDataLdapMapping.remove(key) != null)
        {
            return true;
        }

        logAsMissing("DeleteLDAPMappingEntry(" + key + ")");
        return false;
    }

    public ConfigEntry GetUserProfileEntry(String key)
    {
        return (ConfigEntry) cfgDataUserProfile.get(key);
    }
    public boolean DeleteUserProfileEntry(String key)
    {
        if (cfgDataUserProfile.remove(key) != null)
        {
            return true;
        }

        logAsMissing("DeleteUserProfileEntry(" + key + ")");
        return false;
    }

    public ConfigEntry GetRelReportEntry(String key)
    {
        return (ConfigEntry) cfgDataRelReport.get(key);
    }
    public void setRelReportEntry(String key, ConfigEntry entry)
    {
        cfgDataRelReport.put(key, entry);
    }
    public boolean DeleteRelReportEntry(String key)
    {
        return deleteRelReportEntry(key, true);
    }
     /**
      * Subreports are deleted before the main report. If a relation carries a type other than 17,
      * 18 or 19, DeleteSubreportEntry throws and the main report stays in the table, though
      * subreports already deleted are gone.
      */
     public boolean deleteRelReportEntry(String key, boolean cascade) {
       ConfigEntry ce = (ConfigEntry) cfgDataRelReport.get(key);
       if (ce == null) {
         logAsMissing("DeleteRelReportEntry(" + key + ")");
         return false;
       }
       if (cascade) {
         // delete subreport definitions
         int ii = 0;
         int typ;
         // The relation list ends at the first index whose type is zero or negative. A subreport
         // that is already absent is only logged, and the loop goes on to the next one.
         while ((typ = ce.GetRelationType(ii)) > 0) {
           String name = ce.GetRelationDef(ii);
           DeleteSubreportEntry(name, typ);
           ++ii;
         }
       }
       // now that we're done with subreport deletes, we can finally delete
       // the mainreport.
       cfgDataRelReport.remove(key);

       return true;
     }

    // type: 17 = problem, 18 = task, 19 = object
    public ConfigEntry GetSubreportEntry(String key, int type)
    {
        switch (type)
        {
            case PTUtility.id_PROBLEM:
                return GetProblemEntry(key);
            case PTUtility.id_TASK:
                return GetTaskEntry(key);
            case PTUtility.id_OBJECT:
                return GetObjectEntry(key);
            default:
                throw new IllegalArgumentException("Invalid Type: " + type);
        }
    }
    public boolean DeleteSubreportEntry(String key, int type)
    {
        switch (type)
        {
            case PTUtility.id_PROBLEM:
                return DeleteProblemEntry(key);
            case PTUtility.id_TASK:
                return DeleteTaskEntry(key);
            case PTUtility.id_OBJECT:
                return DeleteObjectEntry(key);
            default:
                throw new IllegalArgumentException("Invalid Type: " + type);
        }
    }

    public ConfigEntry GetProblemEntry(String key)
    {
        return (ConfigEntry) cfgDataProblem.get(key);
    }

    public void setProblemEntry(String key, ConfigEntry entry)
    {
        cfgDataProblem.put(key, entry);
    }

    public Enumeration<String> GetProblemEntryKeys()
    {
        return cfgDataProblem.keys();
    }

    public boolean DeleteProblemEntry(String key)
    {
        if (cfgDataProblem.remove(key) != null)
        {
            return true;
        }

        logAsMissing("DeleteProblemEntry(" + key + ")");
        return false;
    }
    /**
     * The table is replaced rather than cleared. Because the field is volatile, other threads see
     * the new table, but an Enumeration taken earlier still walks the old one.
     */
    public void DeleteAllProblemEntries()
    {
        cfgDataProblem = new Hashtable();
    }
     public void DeleteAllTaskEntries()
    {
        cfgDataTask = new Hashtable();
    }
     public void DeleteAllObjectEntries()
    {
        cfgDataObject = new Hashtable();
    }
    
    
    public ConfigEntry GetTaskEntry(String key)
    {

        return (ConfigEntry) cfgDataTask.get(key);
    }

    public Enumeration<String> getTaskEntryKeys()
    {
        return cfgDataTask.keys();
    }

    public void setTaskEntry(String key, ConfigEntry entry)
    {
        cfgDataTask.put(key, entry);
    }

    public boolean DeleteTaskEntry(String key)
    {
        if (cfgDataTask.remove(key) != null)
        {
            return true;
        }

        logAsMissing("DeleteTaskEntry(" + key + ")");
        return false;
    }

    public ConfigEntry GetObjectEntry(String key)
    {

        return (ConfigEntry) cfgDataObject.get(key);
    }

    public Enumeration<String> getObjectEntryKeys()
    {
        return cfgDataObject.keys();
    }

    public void setObjectEntry(String key, ConfigEntry entry)
    {
        cfgDataObject.put(key, entry);
    }

    public boolean DeleteObjectEntry(String key)
    {
        if (cfgDataObject.remove(key) != null)
        {
            return true;
        }

        logAsMissing("DeleteObjectEntry(" + key + ")");
        return false;
    }

    // Builds the relation properties for whichever of the problem, task and object reports are named
    private Vector ConvertReportData(String problemName, String taskName, String cObjectName)
    {

        Vector relPropsList = new Vector();

        boolean hasPName = false;
        boolean hasTName = false;
        boolean hasCObjName = false;

        if ( problemName != null && problemName.length() > 0 ) hasPName = true;
        if ( taskName != null && taskName.length() > 0 ) hasTName = true;
        if ( cObjectName != null && cObjectName.length() > 0 ) hasCObjName = true;

        if ( hasPName && hasTName && hasCObjName ) {
            relPropsList.addElement(new RelationProperties("", problemName, PTUtility.id_PROBLEM));
            relPropsList.addElement(new RelationProperties("associated_task", taskName, PTUtility.id_TASK));
            relPropsList.addElement(new RelationProperties("associated_cv", cObjectName, PTUtility.id_OBJECT));
         }
        else if ( hasPName && hasTName ) {
            relPropsList.addElement(new RelationProperties("", problemName, PTUtility.id_PROBLEM));
            relPropsList.addElement(new RelationProperties("associated_task", taskName, PTUtility.id_TASK));
        }
        else if ( hasPName ) {
            relPropsList.addElement(new RelationProperties("", problemName, PTUtility.id_PROBLEM));
        }
        else if ( hasTName && hasCObjName ) {
            relPropsList.addElement(new RelationProperties("", taskName, PTUtility.id_TASK));
            relPropsList.addElement(new RelationProperties("associated_cv", cObjectName, PTUtility.id_OBJECT));
        }
        else if ( hasTName ) {
            relPropsList.addElement(new RelationProperties("", taskName, PTUtility.id_TASK));
        }
        else if ( hasCObjName ) {
            relPropsList.addElement(new RelationProperties("", cObjectName, PTUtility.id_OBJECT));
        }

        return relPropsList;
    }

    
    
   


    /**
     * Expects the query block to be followed directly by one definition block, then any number of
     * relation blocks, each followed directly by its own definition. Returns null on any missing
     * tag, empty body or unexpected tag, so callers get either the whole list or nothing.
     */
    private Vector parseReportData(String buf) {
        int startelem, endelem, ElementStartPos;
        String t, relation;
        Vector report = new Vector();

        endelem = buf.indexOf("[/QUERY]");
        if (endelem < 0)
            return null;

        ElementStartPos = endelem + "[/QUERY]".length();

        // relation types: 17 = problem, 18 = task, 19 = object
        if (buf.substring(ElementStartPos,
                ElementStartPos + "[PROBLEM_DEF]".length()).compareTo("[PROBLEM_DEF]") == 0) {
            t = StringUtils.extract(buf, "[PROBLEM_DEF]",
                    "[/PROBLEM_DEF]", ElementStartPos);
            if (t.length() == 0) {
                return null;
            }
            endelem = buf.indexOf("[/PROBLEM_DEF]");
            if (endelem < 0)
                return null;
            // The first entry has an empty relation; only entries from the relation loop carry
            // one.
            report.addElement(new RelationProperties("", t, PTUtility.id_PROBLEM));

            endelem += "[/PROBLEM_DEF]".length();
        } else if (buf.substring(ElementStartPos,
                ElementStartPos + "[TASK_DEF]".length()).compareTo("[TASK_DEF]") == 0) {
            t = StringUtils.extract(buf, "[TASK_DEF]", "[/TASK_DEF]",
                    ElementStartPos);
            if (t.length() == 0) {
                return null;
            }
            endelem = buf.indexOf("[/TASK_DEF]");
            if (endelem < 0)
                return null;
            report.addElement(new RelationProperties("", t, PTUtility.id_TASK));
            endelem += "[/TASK_DEF]".length();
        } else if (buf.substring(ElementStartPos,
                ElementStartPos + "[OBJECT_DEF]".length()).compareTo("[OBJECT_DEF]") == 0) {
            t = StringUtils.extract(buf, "[OBJECT_DEF]", "[/OBJECT_DEF]",
                    ElementStartPos);
            if (t.length() == 0) {
                return null;
            }
            endelem = buf.indexOf("[/OBJECT_DEF]");
            if (endelem < 0)
                return null;
            report.addElement(new RelationProperties("", t, PTUtility.id_OBJECT));
            endelem += "[/OBJECT_DEF]".length();
        } else {
            return null;
        }

        /* parse through relations */
        while (endelem > 0) {
            startelem = buf.indexOf("[RELATION]", endelem);
            if (startelem < 0) {
                break; // no more
            }

            relation = StringUtils.extract(buf, "[RELATION]", "[/RELATION]",
                    endelem);
            if (relation.length() == 0) {
                return null;
            }
            // The closing relation tag is searched from the previous end, so a relation body
            // cannot reach into the next block.
            endelem = buf.indexOf("[/RELATION]", endelem);
            if (endelem < 0)
                return null;
            ElementStartPos = endelem + "[/RELATION]".length();

            if (buf.substring(ElementStartPos,
                    ElementStartPos + "[PROBLEM_DEF]".length()).compareTo("[PROBLEM_DEF]") == 0) {
                t = StringUtils.extract(buf, "[PROBLEM_DEF]",
                        "[/PROBLEM_DEF]", ElementStartPos);
                if (t.length() == 0) {
                    return null;
                }
                endelem = buf.indexOf("[/PROBLEM_DEF]", ElementStartPos);
                if (endelem < 0)
                    return null;
                report.addElement(new RelationProperties(relation, t, PTUtility.id_PROBLEM));
                endelem += "[/PROBLEM_DEF]".length();
            } else if (buf.substring(ElementStartPos,
                    ElementStartPos + "[TASK_DEF]".length()).compareTo("[TASK_DEF]") == 0) {
                t = StringUtils.extract(buf, "[TASK_DEF]", "[/TASK_DEF]",
                        ElementStartPos);
                if (t.length() == 0) {
                    return null;
                }
                endelem = buf.indexOf("[/TASK_DEF]", ElementStartPos);
                if (endelem < 0)
                    return null;
                report.addElement(new RelationProperties(relation, t, PTUtility.id_TASK));
                endelem += "[/TASK_DEF]".length();
            } else if (buf.substring(ElementStartPos,
                    ElementStartPos + "[OBJECT_DEF]".length()).compareTo("[OBJECT_DEF]") == 0) {
                t = StringUtils.extract(buf, "[OBJECT_DEF]",
                        "[/OBJECT_DEF]", ElementStartPos);
                if (t.length() == 0) {
                    return null;
                }
                endelem = buf.indexOf("[/OBJECT_DEF]", ElementStartPos);
                if (endelem < 0)
                    return null;
                report.addElement(new RelationProperties(relation, t, PTUtility.id_OBJECT));
                endelem += "[/OBJECT_DEF]".length();
            } else {
                // no problem, task or object definition for this relation, data corrupt
                return null;
            }
        }

        return report;
    }

    /**
     * Wraps each token as an open tag "[x]" or a close tag "[/x]". For example, "dev|qa" with
     * delimiter "|" gives "[dev]", "[qa]". An empty input gives an empty list, but a trailing
     * delimiter adds an empty tag "[]". A null delimiter falls back to GetDelimiter().
     */
    private Vector parseRoles(String rolst, boolean isopenTag,
            String delimiter) {

        Vector roles = new Vector();
        int start, end;
        String s;
        start = 0;
        end = 0;

        if (rolst.length() == 0) {
            return roles; // empty list
        }
        String delim = (delimiter == null) ? GetDelimiter() : delimiter;
        while ((end = rolst.indexOf(delim, start)) != -1) {

            s = rolst.substring(start, end);

            if (isopenTag) {
                roles.addElement("[" + s + "]");
            } else // close tag
            {
                roles.addElement("[/" + s + "]");
            }
            start = end + delim.length();
        }

        // last element (or only element if there was no delimiter)
        s = rolst.substring(start);

        if (isopenTag) {
            roles.addElement("[" + s + "]");
        } else // close tag
        {
            roles.addElement("[/" + s + "]");
        }

        return roles;
    }

    private Hashtable parseBOS(String bosStr) {

        Hashtable boses = new Hashtable();
        int start = 0, end = 0, pos = 0;
        String s;

        if (bosStr.length() == 0) {
            return boses; // empty list
        }

        // The search uses the delimiter's full text, but start then moves by one character, so the
        // delimiter is taken to be one character long.
        while ((end = bosStr.indexOf(GetDelimiter(), start)) != -1) {

            s = bosStr.substring(start, end);
            pos = 0;

            // Splits on the first colon only, so "name:a:b" maps "name" to "a:b". An entry with no
            // colon maps to "LF". A repeated name keeps the last value.
            if ((pos = s.indexOf(":", pos)) != -1) {
                boses.put(s.substring(0, pos), s.substring(pos + 1));
            } else {
                boses.put(s, "LF");
            }
            start = end + 1;
        }

        // last element (or only element if there was no delimiter)
        s = bosStr.substring(start);

        if ((pos = s.indexOf(":", 0)) != -1) {
            boses.put(s.substring(0, pos), s.substring(pos + 1));
        } else {
            boses.put(s, "LF");
        }

        return boses;
    }

    /**
     * Merges role values into the per-web-role list. The table is created on first use. Repeated
     * calls for the same web role add only values not already present, so the list stays free of
     * duplicates.
     */
    private void systemCcmRoles(String webrole, String roleval) {

        Hashtable th_CcmRoles = (Hashtable) cfgSystem.get("[CCM_ROLE]");
        if (th_CcmRoles == null) {
            // this is the first role, create CcmRole Hashtable entry
            th_CcmRoles = new Hashtable();
            th_CcmRoles.put(webrole, PTUtility.parseValues(roleval,
                    GetDelimiter()));
            cfgSystem.put("[CCM_ROLE]", th_CcmRoles);
        } else {
            // add web role or ccm role value if not present
            Vector ccmroles = (Vector) th_CcmRoles.get(webrole);

            if (ccmroles == null) {
                // create web role entry
                th_CcmRoles.put(webrole, PTUtility.parseValues(roleval,
                        GetDelimiter()));
            } else {
                // test each possible roleval for existence
                for (String role : PTUtility.parseValues(roleval,
                        GetDelimiter())) {
                    if (ccmroles.contains(role) == false) {
                        // add role value
                        ccmroles.add(role);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
	public Vector<String> GetWebRoles(String ccmrole) {
        
        // The role table exists only after systemCcmRoles has run at least once.
        Hashtable<String, Vector> roles = (Hashtable) cfgSystem.get("[CCM_ROLE]");
        return (roles.get(ccmrole));
    }

    public Hashtable<String, Vector<String>> GetCcmRoles() {
        return (Hashtable) cfgSystem.get("[CCM_ROLE]");
    }

    private void SystemBOS(String boses) {
        cfgSystem.put("[BROWSER_OS]", parseBOS(boses));
    }

    private void SystemGeneratedLinks(String ulktype) {
        cfgSystem.put("[GENERATED_LINKS]", ulktype);
    }

    private void SystemDefaultHostType(String defaultType) {
        cfgSystem.put("[DEFAULT_HOST_TYPE]", defaultType);
    }

    private void SystemReportSaveLimit(String rlimit) {
        cfgSystem.put("[REPORT_SAVE_LIMIT]", rlimit);
    }

    private void systemCrstatusHyperlink(String qvalue) {
        cfgSystem.put("[ENABLE_CRSTATUS_HYPERLINKS]", qvalue);
    }

    /**
     * The value is in minutes and is stored as a Long in milliseconds. For example, 15 gives
     * 900000. Zero, a negative number or an unparsable value store 0.
     */
    private void SystemUserSessionTimeout(String value) {

        long millis = 0;

        try {
            millis = Long.parseLong(value);
        } catch (NumberFormatException e) {
            log.info("Invalid value for [USER_SESSION_TIMEOUT]: " + value
                            + ". Integer value expected.");
            millis = 0;
        }

        if (millis <= 0) {
            millis = 0;
        } else {
            millis = millis * MS_PER_MINUTE;
        }

        cfgSystem.put("[USER_SESSION_TIMEOUT]", new Long(millis));
    }

    private void SystemSearchIndexTimer(String timer) {
        cfgSystem.put("[SEARCH_INDEX_TIMER]", timer);
    }

    public void setSearchIndexerDisabled(String disableIndexer) {
        cfgSystem.put("[DISABLE_SEARCH_INDEX]", disableIndexer);
    }

    private void SystemSearchOptimizeTimer(String timer) {
        cfgSystem.put("[SEARCH_OPTIMIZE_TIMER_MINS]", timer);
    }

    private void SystemSearchAnalyzer(String analyzer) {
        cfgSystem.put("[SEARCH_ANALYZER]", analyzer);
    }

    private void SystemSearchNonIndexWebtypes(String webtypes) {
        cfgSystem.put("[SEARCH_NON_INDEXED_WEBTYPES]", webtypes);
    }

    @SuppressWarnings("unchecked")
	public HashMap GetReportEncodeTable(String tableName) {
        HashMap theTable;

        // Any failure, including a missing encoding table or a value of another type, yields null
        // and a log line instead of an exception.
        try {
            theTable = (HashMap) ((HashMap) cfgSystem.get("[REPORT_ENCODING]")).get(tableName);
        } catch (Exception x) {
            theTable = null;
            log.info("ConfigFile: GetReportEncodeTable: Invalid Report Encoding Table Name: "
                            + tableName);
        }
        return theTable;
    }

    public String GetRootUser() {
        return (String) cfgSystem.get("[ROOT_USER]");
    }

    public void SystemRootUser(String rootUser) {
        cfgSystem.put("[ROOT_USER]", rootUser);
    }

    public String GetRootPassword() {
        return (String) cfgSystem.get("[ROOT_PASSWORD]");
    }

    public void SystemRootPassword(String rootPassword) {
        cfgSystem.put("[ROOT_PASSWORD]", rootPassword);
    }

    public String getLocale() {
        return (String) cfgSystem.get("[LOCALE]");
    }

    public void setLocale(String locale) {
        cfgSystem.put("[LOCALE]", locale);
    }

    public void SystemPTListbox(String ptListboxDir) {
        cfgSystem.put("[PTLISTBOXDIR]", ptListboxDir);
    }

    private void SystemStartOffload(String offload) {
        cfgSystem.put("[START_OFFLOAD]", offload);
    }

    /**
     * Boolean.valueOf is true only for "true" in any case. An unset value or any other text reads
     * as false.
     */
    public boolean GetStartOffload() {
        return Boolean.valueOf((String) cfgSystem.get("[START_OFFLOAD]"))
                .booleanValue();
    }

    /**
     * Seconds, at least 30. Smaller or non-numeric values store "180".
     */
    private void SystemOffloadWait(String wait) {
        try {
            int i = Integer.parseInt(wait);
            if (i < 30) {
                log.info("Invalid value for [START_OFFLOAD_WAIT]: '"
                        + i + "'. Defaulting to 180 seconds.");
                cfgSystem.put("[START_OFFLOAD_WAIT]", "180");
            } else {
                cfgSystem.put("[START_OFFLOAD_WAIT]", wait);
            }
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [START_OFFLOAD_WAIT]: '"
                            + wait + "'. Defaulting to 180 seconds.");
            cfgSystem.put("[START_OFFLOAD_WAIT]", "180");
        }
    }

    public long GetOffloadWait() {
        String wait = (String) cfgSystem.get("[START_OFFLOAD_WAIT]");
        long ret = 0;

        try {
            // The product is computed in int before widening, so it wraps for waits above 2147483
            // seconds. For example, 180 gives 180000. If the value was never set, parseInt(null)
            // throws and the 180-second default applies.
            ret = Integer.parseInt(wait) * 1000; // convert to millis
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [START_OFFLOAD_WAIT]: '"
                            + wait + "'. Defaulting to 180 seconds.");
            ret = 1000 * 180; // default: 180 seconds
        }
        return ret;
    }

    /**
     * Minutes, at least 1. Smaller or non-numeric values store "30".
     */
    public void SystemActiveUserTimeout(String timeout) {
        try {
            int i = Integer.parseInt(timeout);
            if (i < 1) {
                log.info("Invalid value for [ACTIVE_USER_TIMEOUT]: '"
                        + i + "'. Defaulting to 30 minutes.");
                cfgSystem.put("[ACTIVE_USER_TIMEOUT]", "30");
            } else {
                cfgSystem.put("[ACTIVE_USER_TIMEOUT]", timeout);
            }
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [ACTIVE_USER_TIMEOUT]: '"
                            + timeout + "'. Defaulting to 30 minutes.");
            cfgSystem.put("[ACTIVE_USER_TIMEOUT]", "30");
        }
    }

    public long GetActiveUserTimeout() {
        String timeout = (String) cfgSystem.get("[ACTIVE_USER_TIMEOUT]");
        long ret = 0;

        try {
            // The product is computed in int, so it wraps above 35791 minutes. For example, 30
            // gives 1800000.
            ret = Integer.parseInt(timeout) * MS_PER_MINUTE; // convert to millis
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [ACTIVE_USER_TIMEOUT]: '"
                            + timeout + "'. Defaulting to 30 minutes.");
            ret = 1000 * 60 * 30; // default: 30 minutes
        }
        return ret;
    }

    /**
     * Hours, at least 1. Smaller or non-numeric values store "24".
     */
    public void SystemMaxSessionAge(String maxage) {
        try {
            int i = Integer.parseInt(maxage);
            if (i < 1) {
                log.info("Invalid value for [MAX_SESSION_AGE]: '"
                        + i + "'. Defaulting to 24 hours.");
                cfgSystem.put("[MAX_SESSION_AGE]", "24");
            } else {
                cfgSystem.put("[MAX_SESSION_AGE]", maxage);
            }
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [MAX_SESSION_AGE]: '"
                            + maxage + "'. Defaulting to 24 hours.");
            cfgSystem.put("[MAX_SESSION_AGE]", "24");
        }
    }

    public long GetMaxSessionAge() {
        String maxage = (String) cfgSystem.get("[MAX_SESSION_AGE]");
        long ret = 0;

        try {
            // Held in a long before the hours conversion, so large hour counts do not wrap in int.
            ret = Integer.parseInt(maxage);
            // convert to millis
            ret = DateUtils.hoursToMs(ret);
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [MAX_SESSION_AGE]: '"
                            + maxage + "'. Defaulting to 24 hours.");
            ret = DateUtils.hoursToMs(24L); // default: 24 hours
        }
        return ret;
    }

    public void SystemDefaultDatabase(String database) {
        cfgSystem.put("[DEFAULT_DATABASE]", database);
    }

    public String GetDefaultDatabase() {
        return (String) cfgSystem.get("[DEFAULT_DATABASE]");
    }

    public void systemCentralCrDatabase(String db) {
        cfgSystem.put("[CENTRAL_CR_DATABASE]", db);
    }

    public String getCentralCrDatabase() {
        return (String) cfgSystem.get("[CENTRAL_CR_DATABASE]");
    }

    /**
     * Minutes, at least 1. Smaller or non-numeric values store "5".
     */
    public void SystemSessionManagerTimer(String timerval) {
        try {
            int i = Integer.parseInt(timerval);
            if (i < 1) {
                log.info("Invalid value for [SESSION_MANAGER_TIMER]: '"
                        + i + "'. Defaulting to 5 minutes.");
                cfgSystem.put("[SESSION_MANAGER_TIMER]", "5");
            } else {
                cfgSystem.put("[SESSION_MANAGER_TIMER]", timerval);
            }
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [SESSION_MANAGER_TIMER]: '"
                            + timerval + "'. Defaulting to 5 minutes.");
            cfgSystem.put("[SESSION_MANAGER_TIMER]", "5");
        }
    }

    public long GetSessionManagerTimer() {
        String timerval = (String) cfgSystem.get("[SESSION_MANAGER_TIMER]");
        long ret = 0;

        try {
            // For example, 5 gives 300000. The product is computed in int, as with the other
            // minute timers.
            ret = Integer.parseInt(timerval) * MS_PER_MINUTE; // convert to millis
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [SESSION_MANAGER_TIMER]: '"
                            + timerval + "'. Defaulting to 5 minutes.");
            ret = 1000 * 60 * 5; // default: 5 minutes
        }
        return ret;
    }

    public void SystemOptionalStartArgs(String startArgs) {
        cfgSystem.put("[CCM_OPTIONAL_START_ARGS]", startArgs);
    }

    /**
     * Never returns null; an unset value reads as an empty string.
     */
    public String GetOptionalStartArgs() {
        String startArgs = (String) cfgSystem.get("[CCM_OPTIONAL_START_ARGS]");

        if (startArgs == null) {
            // not configured, blank args
            startArgs = "";
        }
        return startArgs;
    }

    /**
     * Zero is accepted, meaning no retries. Only negative or non-numeric values fall back to "5".
     */
    public void SystemRequestRetry(String retry) {
        try {
            int i = Integer.parseInt(retry);
            if (i < 0) {
                log.info("Invalid value for [REQUEST_RETRY_COUNT]: '"
                        + i + "'. Defaulting to 5 retries.");
                cfgSystem.put("[REQUEST_RETRY_COUNT]", "5");
            } else {
                cfgSystem.put("[REQUEST_RETRY_COUNT]", retry);
            }
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [REQUEST_RETRY_COUNT]: '"
                            + retry + "'. Defaulting to 5 retries.");
            cfgSystem.put("[REQUEST_RETRY_COUNT]", "5");
        }
    }

    /**
     * Returns 5 also when the value was never set, because parseInt(null) throws
     * NumberFormatException.
     */
    public int GetRequestRetry() {
        String retry = (String) cfgSystem.get("[REQUEST_RETRY_COUNT]");
        int ret = 5;

        try {
            ret = Integer.parseInt(retry);
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [REQUEST_RETRY_COUNT]: '"
                            + retry + "'. Defaulting to 5 retries.");
            ret = 5; // default: 5 retries
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
	public Map<String, DatabaseConfigEntry> getCcmDatabases() {
        ConcurrentHashMap db = null;

        // get CcmDatabases Table
        db = (ConcurrentHashMap) cfgSystem.get("[CCM_DATABASE]");
        if (db == null) {
            log.info("ConfigFile: GetCcmDatabases(): Invalid Database Table");
            return null;
        }

        return db;
    }

    @SuppressWarnings("unchecked")
	public DatabaseConfigEntry getCcmDatabase(String ccmdbname) {
        DatabaseConfigEntry db = null;
        Map<String, DatabaseConfigEntry> dbTable = null;

        // get CcmDatabases Table
        dbTable = (ConcurrentHashMap) cfgSystem.get("[CCM_DATABASE]");
        if (dbTable == null) {
            log.info("ConfigFile: GetCcmDatabase(): null database table");
            return null;
        }

        // get DatabaseConfigEntry from table
        ccmdbname = DbUtils.normalizeDbName(ccmdbname);
        if (dbTable.get(ccmdbname) == null) {
            return null;
        }
        db = dbTable.get(ccmdbname);

        return db;
    }

    @SuppressWarnings("unchecked")
	public boolean isCcmDatabase(String shortDBName) {
        ConcurrentHashMap dbTable = null;
        boolean retval = true;

        // get CcmDatabases Table

        dbTable = (ConcurrentHashMap) cfgSystem.get("[CCM_DATABASE]");

        if (dbTable == null) {
            return false; // not expected to happen
        }

        shortDBName = DbUtils.normalizeDbName(shortDBName);
        if (dbTable.get(shortDBName) == null) {
            retval = false;
        }
        return retval;
    }

    @SuppressWarnings("unchecked")
	public void SystemCcmDatabase(String dbentry) {

        DatabaseConfigEntry db = new DatabaseConfigEntry();

        // set up the DatabaseConfigEntry object
        db.setName(StringUtils.extract(dbentry, "[NAME]", "[/NAME]"));
        db.setAlias(StringUtils.extract(dbentry, "[ALIAS]", "[/ALIAS]"));

        db.setEnabled(true); // enabled unless marked otherwise

        DatabaseError derr = ErrorUtils.getDatabaseError(db.getName());
        if (derr != null) {
            // valueOf throws IllegalArgumentException if the stored status is not an ErrorStatus
            // constant name. Only DISABLED turns the entry off.
            ErrorConstants.ErrorStatus status = ErrorConstants.ErrorStatus.valueOf(derr.getStatus());
            if (status == ErrorConstants.ErrorStatus.DISABLED) {
                db.setEnabled(false);
            }
        }

        // parse out the session ratio
        try {
            // A missing, non-numeric, zero or negative ratio becomes 5.
            db.setSessionRatio(Integer.valueOf(StringUtils.extract(
                    dbentry, "[SESSION_RATIO]", "[/SESSION_RATIO]")));
            if (db.getSessionRatio() <= 0) {
                db.setSessionRatio(5);
            }
        } catch (NumberFormatException e) {
            db.setSessionRatio(5);
        }

        // parse out the minimum sessions
        try {
            // A negative or non-numeric minimum becomes 0. Zero is kept.
            db.setMinSessions(Integer.valueOf(StringUtils.extract(
                    dbentry, "[MIN_SESSIONS]", "[/MIN_SESSIONS]")));
            if (db.getMinSessions() < 0) {
                db.setMinSessions(0);
            }
        } catch (NumberFormatException e) {
            db.setMinSessions(0);
        }

        // parse out the maximum sessions
        try {
            // A missing, non-numeric, zero or negative maximum becomes 5. Nothing here checks it
            // against the minimum.
            db.setMaxSessions(Integer.valueOf(StringUtils.extract(
                    dbentry, "[MAX_SESSIONS]", "[/MAX_SESSIONS]")));
            if (db.getMaxSessions() <= 0) {
                db.setMaxSessions(5);
            }
        } catch (NumberFormatException e) {
            db.setMaxSessions(5);
        }

        db.setDescription(StringUtils.extract(dbentry, "[DESCRIPTION]",
                "[/DESCRIPTION]"));
        // The tag text is matched exactly as written here, so the entry must use the same
        // spelling.
        db.setUid(StringUtils.extract(dbentry, "[CCM_DATABSE_UID]",
                "[/CCM_DATABSE_UID]"));
        SystemCcmDatabase(db);
    }

    @SuppressWarnings("unchecked")
	private void SystemCcmDatabase(DatabaseConfigEntry db) {

        ConcurrentHashMap dbtable = null;

        // get CcmDatabases Table
        dbtable = (ConcurrentHashMap) cfgSystem.get("[CCM_DATABASE]");
        if (dbtable == null) {
            dbtable = new ConcurrentHashMap();
            cfgSystem.put("[CCM_DATABASE]", dbtable);
        }
        if (db.getName().length() > 0)
            dbtable.put(db.getName(), db);
    }

    /**
     * The key comes from createBeginConfigEntry, so the getter must build it the same way to find
     * the value.
     */
    private void setGeneralCrTrigger(String trigger) {
        cfgSystem.put(createBeginConfigEntry("GENERAL_CR_TRIGGER"), trigger);
    }

    public String getGeneralCrTrigger() {
        return (String) cfgSystem.get(createBeginConfigEntry("GENERAL_CR_TRIGGER"));
    }

    /**
     * True only if a host table exists and holds an entry for this exact name.
     */
    @SuppressWarnings("unchecked")
	public boolean isCcmHost(String host) {
        Hashtable hosts = null;

        hosts = (Hashtable) cfgSystem.get("[CCM_HOST]");

        if (hosts == null) {
            return false;
        }

        if (hosts.get(host) == null) {
            return false;
        } else {
            return true;
        }
    }

    @SuppressWarnings("unchecked")
	public Hashtable<String, HostSettings> GetCcmHosts() {
        Hashtable hosts = null;

        // get CcmHosts table
        hosts = (Hashtable) cfgSystem.get("[CCM_HOST]");
        if (hosts == null) {
            log.info("ConfigFile: GetCcmHosts(): Invalid Host Table");
            return null;
        }

        return hosts;
    }

    /**
     * All six fields are passed through as the raw extracted text, with no parsing or defaults
     * applied here.
     */
    public void SystemCcmHost(String hostentry) {
        String name = StringUtils.extract(hostentry, "[NAME]", "[/NAME]");
        String htype = StringUtils.extract(hostentry, "[HOST_TYPE]",
                "[/HOST_TYPE]");
        String maxsessions = StringUtils.extract(hostentry,
                "[MAX_SESSIONS]", "[/MAX_SESSIONS]");
        String description = StringUtils.extract(hostentry,
                "[DESCRIPTION]", "[/DESCRIPTION]");
        String priority = StringUtils.extract(hostentry, "[PRIORITY]",
                "[/PRIORITY]");
        String threshold = StringUtils.extract(hostentry, "[THRESHOLD]",
                "[/THRESHOLD]");

        SystemCcmHost(name, htype, maxsessions, description, priority,
                threshold, "true");
    }



	private void SystemCcmHost(String name, String type, String maxSessions, String description,
			String priority, String threshold, String enabled) {

		HostSettings tmpHS = null;
		Hashtable hostRegistry = (Hashtable) cfgSystem.get("[CCM_HOST]");
		if (hostRegistry == null) {
			hostRegistry = new Hashtable();
			cfgSystem.put("[CCM_HOST]", hostRegistry);
		}

		if (name.length() > 0) {
			try {
				// Zero, negative or unparseable session counts fall back to "5"; the threshold
				// below falls back to "3" the same way.
				int ms = Integer.parseInt(maxSessions);
				if (ms <= 0)
					maxSessions = "5";
			} catch (Exception e2) {
				maxSessions = "5";
			}
			try {
				// Priority is clamped to 1..10, so "15" becomes "10", "0" becomes "1" and "abc"
				// becomes "1".
				int p = Integer.parseInt(priority);
				if (p < 1)
					priority = "1";
				else if (p > 10)
					priority = "10";
			} catch (Exception e2) {
				priority = "1";
			}
			try {
				int t = Integer.parseInt(threshold);
				if (t <= 0)
					threshold = "3";
			} catch (Exception e3) {
				threshold = "3";
			}
			// Anything other than "true" in any case, including null, is stored as "false".
			enabled = Boolean.valueOf(enabled).toString();
			tmpHS = new HostSettings();
			tmpHS.setHostType(type);
			tmpHS.setMaxSessions(maxSessions);
			tmpHS.setDescription(description);
			tmpHS.setPriority(priority);
			tmpHS.setThreshold(threshold);
			tmpHS.setEnabled(enabled);
			// A host with the same name replaces the earlier one; an empty name is ignored.
			hostRegistry.put(name, tmpHS);
		}
	}
	
	/**
	 * Returns null when no role has been loaded yet.
	 */
	public Hashtable GetSystemRoles(){
		Hashtable res = (Hashtable)cfgSystem.get("[ROLE]");
		if(res == null){
			log.info("ConfigFile: GetRoles(): Invalid Role Table");
			return null;
		}else{
			return res;
		}
	}

	 /**
	  * Role names are joined with commas in Hashtable key order, which is not insertion order.
	  */
	 public String GetSystemRolesInStringFormat(){
		 Enumeration keys = GetSystemRoles().keys();
		 StringBuilder res = new StringBuilder("");
		 while(keys.hasMoreElements()){
			 if (res.length() > 0)
					res.append(',');
				res.append((String) keys.nextElement());
		 }
		 return res.toString();
	 }
	
	private void SystemRole(String data) {
		roleTable = null;
		// After this call the field and the [ROLE] entry refer to the same table.
		roleTable = (Hashtable) cfgSystem.get("[ROLE]");
		if (roleTable == null) {
			roleTable = new Hashtable();
			cfgSystem.put("[ROLE]", roleTable);
		}

		String name = "";
		String description = "";
		name = StringUtils.extract(data, "[NAME]", "[/NAME]");
		description = StringUtils.extract(data, "[DESCRIPTION]",
				"[/DESCRIPTION]");
		if (name.length() > 0) {
			roleTable.put(name, description);
			// Keeps the begin and end tag lists in step with the role table.
			AddRole(name);
		}
	}

	private void SystemReportEncode(String data) {
		HashMap asciiTable = null;
		HashMap encodeTable = (HashMap) cfgSystem.get("[REPORT_ENCODING]");
		if (encodeTable == null) {
			encodeTable = new HashMap();
			cfgSystem.put("[REPORT_ENCODING]", encodeTable);
		}

		String keyName = StringUtils.extract(data, "[NAME]", "[/NAME]");
		// Replacements are grouped per encoding NAME, so several entries with the same name fill
		// one table.
		asciiTable = (HashMap) encodeTable.get(keyName);
		if (asciiTable == null) {
			asciiTable = new HashMap();
			encodeTable.put(keyName, asciiTable);
		}

		String findChar = StringUtils.extract(data, "[FIND_CHAR]",
				"[/FIND_CHAR]");
		String replaceText = StringUtils.extract(data, "[REPLACEMENT_TEXT]",
				"[/REPLACEMENT_TEXT]");
		// Only a single character or the names CRLF, NULL and TAB are accepted; any other entry is
		// logged and dropped.
		if (findChar.length() != 1 && !findChar.equals("CRLF")
				&& !findChar.equals("NULL") && !findChar.equals("TAB"))
			log.info("ConfigFile: SystemReportEncode: "
					+ "Invalid Report Encoding Entry: " + data);
		else
			asciiTable.put(findChar, replaceText);
	}

	public String GetMimeType(String fileExt, boolean isBrowserIE,
			String userAgent) {
		if (fileExt == null) {
			if (isBrowserIE)
				return "binary/octet-stream";
			return "octet-stream";
		}

		try {
			boolean isBrowserNS = userAgent.indexOf("MSIE") < 0;
			String[] mimeInfo = null;
			Hashtable mimeTypes = (Hashtable) cfgSystem.get("[MIME_TYPE]");
			// This empty table is not stored, so a later SystemMimeType still creates and
			// registers its own.
			if (mimeTypes == null)
				mimeTypes = new Hashtable();
			mimeInfo = (String[]) mimeTypes.get(fileExt.toLowerCase());

			if (mimeInfo == null)
				if (isBrowserIE)
					return "binary/octet-stream";
				else
					return "octet-stream";
			// Each entry is {content type, Internet Explorer flag, Netscape flag}; a "false" flag
			// for the detected browser family withholds the real type. Any user agent without
			// "MSIE" counts as Netscape.
			if (mimeInfo[1].equalsIgnoreCase("false") && !isBrowserNS)
				if (isBrowserIE)
					return "binary/octet-stream";
				else
					return "octet-stream";
			if (mimeInfo[2].equalsIgnoreCase("false") && isBrowserNS)
				if (isBrowserIE)
					return "binary/octet-stream";
				else
					return "octet-stream";
			return mimeInfo[0];
		} catch (Exception e) {
			log.info("ConfigFile: GetMimeType: "
					+ "Invalid Mime Type File Extension: " + fileExt);
		}
		return "binary/octet-stream";
	}

	private void SystemMimeType(String data) {
		String[] mimeInfo = null;
		Hashtable mimeTypes = (Hashtable) cfgSystem.get("[MIME_TYPE]");
		if (mimeTypes == null) {
			mimeTypes = new Hashtable();
			cfgSystem.put("[MIME_TYPE]", mimeTypes);
		}

		String fileExt = StringUtils.extract(data, "[FILE_EXTENSION]",
				"[/FILE_EXTENSION]");
		String contType = StringUtils.extract(data, "[CONTENT_TYPE]",
				"[/CONTENT_TYPE]");
		String msIE = StringUtils.extract(data, "[INTERNET_EXPLORER]",
				"[/INTERNET_EXPLORER]");
		String neSC = StringUtils.extract(data, "[NETSCAPE]", "[/NETSCAPE]");
		// A missing browser flag means allowed, so only an explicit "false" blocks the content
		// type.
		if (msIE.length() == 0)
			msIE = "true";
		if (neSC.length() == 0)
			neSC = "true";

		if (fileExt.length() > 0 && contType.length() > 0) {
			mimeInfo = new String[3];
			mimeInfo[0] = contType;
			mimeInfo[1] = msIE;
			mimeInfo[2] = neSC;
			// Lower-cased here to match the lower-cased lookup in GetMimeType, so "PDF" and "pdf"
			// share one entry.
			mimeTypes.put(fileExt.toLowerCase(), mimeInfo);
		}
	}

	private void SystemEolDefault(String data) {
		cfgSystem.put("[EOL_DEFAULT]", data);
	}

	private void SystemContentType(String data) {
		cfgSystem.put("[HTML_CONTENT]", data);
	}

	private void SystemDelimiter(String data) {
		cfgSystem.put("[DELIMITER]", data);
	}

	private void SetRoles(String roles) {
		if (cfgSystem.containsKey("[ROLES]"))
			cfgSystem.remove("[ROLES]");
		if (cfgSystem.containsKey("[/ROLES]"))
			cfgSystem.remove("[/ROLES]");
		// Both lists are rebuilt from the same string together so the begin and end tags stay in
		// step.
		cfgSystem.put("[ROLES]", parseRoles(roles, true, ","));
		cfgSystem.put("[/ROLES]", parseRoles(roles, false, ","));
	}

	public Vector GetRoles() {
		Vector tmpRoles = new Vector();
		Vector r1 = (Vector) cfgSystem.get("[ROLES]");
		int size = r1.size();
		String value = null;
		for (int i = 0; i < size; ++i) {
			value = (String) r1.elementAt(i);
			// Drops the first and last character, so "[admin]" becomes "admin"; entries are
			// assumed to be bracketed the way AddRole builds them.
			tmpRoles.addElement(value.substring(1, value.length() - 1));
		}
		return tmpRoles;
	}

	/**
	 * Expects the [ROLES] and [/ROLES] vectors from SetRoles; each is checked for duplicates on
	 * its own, so calling again with the same role adds nothing.
	 */
	public void AddRole(String role) {
		String beginRole = "[" + role + "]";
		String endRole = "[/" + role + "]";
		boolean skip = false;

		Vector r1 = (Vector) cfgSystem.get("[ROLES]");
		Vector r2 = (Vector) cfgSystem.get("[/ROLES]");

		int size = r1.size();
		for (int i = 0; i < size; ++i)
			if (((String) r1.elementAt(i)).equals(beginRole)) {
				skip = true;
				break;
			}
		if (!skip)
			r1.addElement(beginRole);

		skip = false;
		size = r2.size();
		for (int i = 0; i < size; ++i)
			if (((String) r2.elementAt(i)).equals(endRole)) {
				skip = true;
				break;
			}
		if (!skip)
			r2.addElement(endRole);
	}

	public Vector GetBeginRoles() {
		return (Vector) cfgSystem.get("[ROLES]");
	}

	public Vector GetEndRoles() {
		return (Vector) cfgSystem.get("[/ROLES]");
	}

	private void SystemMaxString(String data) {
		cfgSystem.put("[MAX_STRING]", data);
	}

	private void SystemMaxQuery(String data) {
		cfgSystem.put("[MAX_QUERY]", data);
	}

	private void SystemMaxTransitionUser(String data) {
		cfgSystem.put("[MAX_TRANSITION_USERS]", data);
	}

	private void SystemMaxTriggerThreads(String data) {
		cfgSystem.put("[MAX_TRIGGER_THREADS]", data);
	}

	private void SystemBusySessionDelay(String data) {
		cfgSystem.put("[BUSY_SESSION_DELAY]", data);
	}

	private void SystemConfigFilesDelay(String data) {
		cfgSystem.put("[CONFIG_FILES_DELAY]", data);
	}

	private void SystemUserSecurityDelay(String data) {
		cfgSystem.put("[USER_SECURITY_DELAY]", data);
	}

	private void SystemBeginWeekDay(String data) {
		cfgSystem.put("[BEGIN_DAY_OF_WEEK]", data);
	}

	private void SystemEndWeekDay(String data) {
		cfgSystem.put("[END_DAY_OF_WEEK]", data);
	}

	private void SystemListboxDefault(String data) {
		cfgSystem.put("[LISTBOX_DEFAULT]", data);
	}

	private void SystemSubReportLevel(String data) {
		cfgSystem.put("[SUBREPORT_LEVELS]", data);
	}

	private void SystemReportProfilingLevel(String data) {
		cfgSystem.put("[REPORT_PROFILING_LEVEL]", new Integer(getProfilingLevel(data)));
	}

	private int getProfilingLevel(String levelValue) {
		// Case-insensitive: LOW gives 1, HIGH gives 2, any other text gives 0.
		if (levelValue.equalsIgnoreCase("LOW")) {
			return 1;
		} else if (levelValue.equalsIgnoreCase("HIGH")) {
			return 2;
		} else {
			return 0;
		}
	}
	private void SystemUserScope(String data) {
		Vector userScope = null;
		String delim = null;
		String defVal = null;
		String allUsers = null;
		String otherUsers = null;

		// With no data the full alphabet list is used, split with the system delimiter.
		if (data == null || data.length() == 0) {
			defVal = "All|A|B|C|D|E|F|G|H|I|J|K|L|M|N|O|P|Q|R|S|T|U|V|W|X|Y|Z|Other";
			userScope = PTUtility.parseValues(defVal, PTUtility
					.getSystemData().GetDelimiter());
		} else {
			defVal = StringUtils
					.extract(data, "[PREFIXES]", "[/PREFIXES]");
			delim = GetDelimiter();
			userScope = PTUtility.parseValues(defVal, delim);
			allUsers = StringUtils.extract(data, "[ALL_USERS]", "[/ALL_USERS]");
			// A custom label must already appear in PREFIXES, otherwise "All" or "Other" is used
			// instead.
			if (allUsers.length() == 0 || !userScope.contains(allUsers))
				allUsers = "All";
			otherUsers = StringUtils.extract(data, "[OTHER_USERS]", "[/OTHER_USERS]");
			if (otherUsers.length() == 0 || !userScope.contains(otherUsers))
				otherUsers = "Other";
			// Makes sure both labels are selectable; Other is appended before All.
			if (!userScope.contains(otherUsers))
				userScope.addElement(otherUsers);
			if (!userScope.contains(allUsers))
				userScope.addElement(allUsers);
		}
		defVal = StringUtils.extract(data, "[DEFAULT]", "[/DEFAULT]");
		// The default must be one of the prefixes, otherwise "All" is used.
		if (defVal.length() == 0 || !userScope.contains(defVal))
			defVal = "All";

		cfgSystem.put("[USER_SCOPE][PREFIXES]", userScope);
		cfgSystem.put("[USER_SCOPE][DEFAULT]", defVal);
		cfgSystem.put("[USER_SCOPE][ALL_USERS]", allUsers);
		cfgSystem.put("[USER_SCOPE][OTHER_USERS]", otherUsers);
	}

	private void SystemCSJavaApplet(String data) {
		cfgSystem.put("[CS_JAVA_APPLET]", data);
	}

	private void SystemJavaAppletRoles(String data) {
		cfgSystem.put("[JAVA_APPLET_ROLES]", data);
	}

	private void SystemHomePageAdminRole(String data) {
		cfgSystem.put("[HOME_PAGE_ADMIN_ROLE]", data);
	}

	private void SystemSubmitDateFormat(String data) {
		cfgSystem.put("[SUBMIT_DATE_FORMAT]", data);
	}

	private void SystemShowDateFormat(String data) {
		cfgSystem.put("[SHOW_DATE_FORMAT]", data);
	}

	private void SystemApiDateFormat(String data) {
		cfgSystem.put("[API_DATE_FORMAT]", data);
	}

	private void SystemQueryDateFormat(String data) {
		cfgSystem.put("[QUERY_DATE_FORMAT]", data);
	}

	private void SystemAccentJavaFormat(String data) {
		cfgSystem.put("[ACCENT_JAVA_DATE_FORMAT]", data);
	}

	private void SystemAccentFormat(String data) {
		cfgSystem.put("[ACCENT_ORIG_DATE_FORMAT]", data);
	}

	private void SystemReportsFormat(String data) {
		cfgSystem.put("[REPORTS_DATE_FORMAT]", data);
	}

	private void SystemAdminWindowOptions(String data) {
		cfgSystem.put("[ADMIN_WINDOW_OPTIONS]", data);
	}

	private void SystemUserWindowOptions(String data) {
		cfgSystem.put("[USER_WINDOW_OPTIONS]", data);
	}

	private void SystemReportWindowOptions(String data) {
		cfgSystem.put("[REPORT_WINDOW_OPTIONS]", data);
	}

	private void SystemUtilityWindowOptions(String data) {
		cfgSystem.put("[UTILITY_WINDOW_OPTIONS]", data);
	}
	
	private void SystemUtilitySmallWindowOptions (String data) {
	    cfgSystem.put("[UTILITY_SMALL_WINDOW_OPTIONS]", data);
	}
	

	private void SystemFileDownloadWindowOptions(String data) {
		cfgSystem.put("[FILE_DOWNLOAD_WINDOW_OPTIONS]", data);
	}

	private void SystemCacheHeaders(String data) {
		cfgSystem.put("[CACHE_HEADERS]", data);
	}

	private void SystemEsd(String data) {
		// Stored as Boolean; any text other than "true" in any case becomes false.
		cfgSystem.put("[ENGINE_DAEMON]", Boolean.valueOf(data));
	}

	private void SystemSupportTasks(String data) {
		cfgSystem.put("[SUPPORT_TASKS]", data);
	}

	private void SystemAdminInTriggers(String data) {
		cfgSystem.put("[INCLUDE_ADMIN_IN_TRIGGERS]", Boolean.valueOf(data));
	}

	private void SystemTriggerOutputIsUtf8(String data) {
		cfgSystem.put("[TRIGGER_OUTPUT_IS_UTF8]", Boolean.valueOf(data));
	}

	private void SystemDoorsServerId(String data) {
		cfgSystem.put("[DOORS_SERVER_ID]", data);
	}

	private void systemStartupMessages(String data) {
		// A new map is built on each call, so it replaces the whole previous set of startup
		// messages.
		Map errMsgs = new HashMap();
		errMsgs
				.put("[DB_SESSION_NOT_ALLOWED]", new String(StringUtils
						.extract(data, "[DB_SESSION_NOT_ALLOWED]",
								"[/DB_SESSION_NOT_ALLOWED]")));
		errMsgs.put("[DB_PROTECTED]", new String(StringUtils.extract(data,
				"[DB_PROTECTED]", "[/DB_PROTECTED]")));
		errMsgs.put("[DB_OBJ_REGISTRAR_NOT_LOCATED]", new String(StringUtils
				.extract(data, "[DB_OBJ_REGISTRAR_NOT_LOCATED]",
						"[/DB_OBJ_REGISTRAR_NOT_LOCATED]")));
		errMsgs.put("[DB_ENGINE_CONNECTION_LOST]", new String(StringUtils
				.extract(data, "[DB_ENGINE_CONNECTION_LOST]",
						"[/DB_ENGINE_CONNECTION_LOST]")));
		errMsgs.put("[DB_SECURITY_LEVEL_NOT_OBTAINED]",
				new String(StringUtils.extract(data,
						"[DB_SECURITY_LEVEL_NOT_OBTAINED]",
						"[/DB_SECURITY_LEVEL_NOT_OBTAINED]")));
		errMsgs.put("[DB_LICENSE_MANAGER_DOWN]", new String(StringUtils
				.extract(data, "[DB_LICENSE_MANAGER_DOWN]",
						"[/DB_LICENSE_MANAGER_DOWN]")));
		errMsgs.put("[DB_INVALID_ROLE]", new String(StringUtils.extract(data,
				"[DB_INVALID_ROLE]", "[/DB_INVALID_ROLE]")));
		errMsgs.put("[DB_ILLEGAL_USER_OR_ROLE]", new String(StringUtils
				.extract(data, "[DB_ILLEGAL_USER_OR_ROLE]",
						"[/DB_ILLEGAL_USER_OR_ROLE]")));
		errMsgs.put("[DB_DOES_NOT_EXIST]", new String(StringUtils.extract(data,
				"[DB_DOES_NOT_EXIST]", "[/DB_DOES_NOT_EXIST]")));
		errMsgs.put("[DB_SINGLE_USER_MODE]", new String(StringUtils.extract(
				data, "[DB_SINGLE_USER_MODE]", "[/DB_SINGLE_USER_MODE]")));

		cfgSystem.put("[CM_STARTUP_MESSAGES]", errMsgs);
	}

	private void SystemMailFile(String data) {
		cfgSystem.put("[MAIL_FILE]", data);
	}

	private void SystemMailAddr(String data) {
		cfgSystem.put("[MAIL_ADDR]", data);
	}

	private void SystemSendMail(String data) {
		cfgSystem.put("[SEND_MAIL]", data);
	}

	private void SystemMailProtocol(String data) {
		cfgSystem.put("[MAIL_PROTOCOL]", data);
	}

	private void SystemMailServer(String data) {
		cfgSystem.put("[MAIL_SERVER]", data);
	}

	private void SystemHostMailServer(String data) {
		cfgSystem.put("[HOSTMAIL_SERVER]", data);
	}

	private void SystemCfgMerges(String data) {
		String delim = GetDelimiter();
		// Split with the delimiter in effect at this call, so a later delimiter change does not
		// re-split this list.
		Vector mergeFiles = PTUtility.parseValues(data, delim);
		cfgSystem.put("[CFG_MERGE]", mergeFiles);
	}

	private void SystemChartColors(String data) {
		cfgSystem.put("[CHART_COLORS]", data);
	}

	private void SystemChartUndefinedLabel(String data) {
		cfgSystem.put("[CHART_UNDEFINED_LABEL]", data);
	}
	
	private void SystemUserNameFormat(String data){
		cfgSystem.put("[USERNAME_FORMAT]", data);
	}
	
	private void AllUsersThreshold(String data){
		cfgSystem.put("[ALL_USERS_THRESHOLD]", data);
	}
	
	private void AllUsersAbsoluteLimit(String data){
		cfgSystem.put("[ALL_USERS_ABS_LIMIT]", data);
	}
	
	private void SystemSMTPServer(String data){
		cfgSystem.put("[SMTP_SERVER]", data);
	}
	
	private void SystemFromEmailAddr(String data){
		cfgSystem.put("[FROM_EMAIL_ADDRESS]", data);
	}
	
	
	 //Sets the SMTP server
	public void setSMTPServer (String smtpServer)
	{
	    SystemSMTPServer(smtpServer);
	}
	
	 //Sets the help server url
    public void setHelpServerURL (String helpUrl)
    {
        cfgSystem.put("[CHANGE_HELP_SERVER_URL]", helpUrl);
    }
	// Returns the help server url
	public String getHelpServerURL(){
	    return (String)cfgSystem.get("[CHANGE_HELP_SERVER_URL]");	    
	}
	//get the report progress info value
	public String getReportProgressInfo(){
	    return (String)cfgSystem.get("[REPORT_PROGRESS_INFO]");	    
	}
	//set the report progress info value
	public void setReportProgressInfo (String info)
	{
	    cfgSystem.put("[REPORT_PROGRESS_INFO]", info);
	}
	public String getMotdStatus(){
	    return (String)cfgSystem.get("[SHOW_MOTD]");	    
	}
	
	public void setMotdStatus (String status){
	    cfgSystem.put("[SHOW_MOTD]", status);
	}
	public String getMotdType(){
	    return (String)cfgSystem.get("[MOTD_TYPE]");
	}
	public void setMotdType (String type){
	    cfgSystem.put("[MOTD_TYPE]", type);
	}
	/**
	 * Returns Forgot Password Link Status
	 */
	public boolean getForgotPasswordLinkStatus(){
	    return ((Boolean)cfgSystem.get("[SHOW_FORGOT_PASSWORD]")).booleanValue();
	}
	
	public boolean getWildcardSearchStatus() {
	    // An absent key gives false, since Boolean.valueOf(null) is false.
	    return Boolean.valueOf((String)cfgSystem.get("[ALLOW_LEADING_WILDCARD_SEARCH]")).booleanValue();
	}
	
   /** Sets forgot password link status in cfgSystem hashtable
    */
	public void setForgotPasswordLinkStatus(String status){
	    // Stored as a Boolean rather than a String because getForgotPasswordLinkStatus casts it
	    // back to Boolean.
	    cfgSystem.put("[SHOW_FORGOT_PASSWORD]",Boolean.parseBoolean(status.trim())); 
	}
	
	public String getExpireTime(){
        return (String) cfgSystem.get("[LINK_TIMEOUT_MINS]");
    }
	
	public void setExpireTime(String time){
	    String parsedTime ="120";
	    try{
	    	// Negative or non-numeric values keep the default of 120 minutes; " 30 " is stored as
	    	// "30" and "-5" as "120".
	    	parsedTime = Integer.parseInt(time.trim())>=0 ? time.trim() : parsedTime;
	    }catch(NumberFormatException e){
	    }
	    cfgSystem.put("[LINK_TIMEOUT_MINS]",parsedTime);
	}
	//Sets From Email Address
    public void setFromEmailAddr (String fromEmail)
    {
        SystemFromEmailAddr(fromEmail); 
    }
	
    private void systemAdminAuditEnable(String data) {
        cfgSystem.put("[ADMIN_AUDIT_ENABLE]", Boolean.valueOf(data));
        // Any value other than "true" disables auditing and also deletes the existing
        // audit_log.xml in the log directory. The local name log hides the class logger here.
        if (!Boolean.valueOf(data)) {
            File log = new File(PTUtility.getLogDir()+"audit_log.xml");
            if (log.exists())
                log.delete();
        }
    }
    
    public boolean getEnableFolderSecurity(){
    	String keyName = createBeginConfigEntry("ENABLE_FOLDER_SECURITY");
    	String enableFolderSecurity = (String)cfgSystem.get(keyName);
    	return Boolean.valueOf(enableFolderSecurity).booleanValue();
    }
    
    public boolean getCacheAttributeControls(){
    	String keyName = createBeginConfigEntry("CACHE_ATTRIBUTE_CONTROLS");
    	String cacheAttributeControls = (String)cfgSystem.get(keyName);
    	
    	// Default to false unless true is specified
    	return Boolean.valueOf(cacheAttributeControls).booleanValue();
    }
    
    public boolean isLowerCaseLdapUsernamesEnabled()
    {
    	final String keyName = createBeginConfigEntry("LOWERCASE_LDAP_USERNAMES");
    	final String lowerCaseLdapUsernames = (String)cfgSystem.get(keyName);
    	// always return false by default
    	return Boolean.valueOf(lowerCaseLdapUsernames).booleanValue();
    }
    
    public String getGroupsList() {
    	return (String) cfgSystem.get(createBeginConfigEntry("LDAP_GROUP_NAMES"));
    }
    
    public boolean isSharedPreferencesStoredLocally()
    {
        return Boolean.valueOf((String)cfgSystem.get(createBeginConfigEntry("STORE_SHARED_PREFERENCES_LOCALLY"))).booleanValue();
    }
    
    public String getPerlVersion()
    {
        return (String)cfgSystem.get(createBeginConfigEntry("PERL_VERSION"));
    }
    
    
    public boolean isRemoveXmlControlCharacters()
    {
    	return Boolean.valueOf((String) cfgSystem.get(createBeginConfigEntry("REMOVE_XML_CONTROL_CHARACTERS"))).booleanValue();
    }


	public String getLdapGroupsFilter()
	{
		return (String) cfgSystem.get(ConfigFile.createBeginConfigEntry("LDAP_GROUP_FILTER"));
	}

	public String getExtendedTextXlsFilterClass()
	{
		return (String) cfgSystem.get(ConfigFile.createBeginConfigEntry("EXTENDED_TEXT_XLS_FILTER_CLASS"));
	}

	public String getCacheExternalListboxValues() {
		return (String) cfgSystem.get(ConfigFile.createBeginConfigEntry("CACHE_EXTERNAL_LISTBOX_VALUES"));
	}

	public boolean isDateLastRunUpdatingEnabled() {
		// Boolean.valueOf gives true only for "true" in any case. A missing key or any other text
		// gives false.
		return Boolean.valueOf((String)cfgSystem.get(ConfigFile.createBeginConfigEntry("ENABLE_DATE_LAST_RUN_UPDATING")));
	}

	public boolean isUserSavingOfReportsEnabled() {
		return Boolean.valueOf((String)cfgSystem.get(ConfigFile.createBeginConfigEntry("ENABLE_USER_SAVED_REPORTS")));
	}

	public String getRqmUrl()
	{
		return (String) cfgSystem.get(ConfigFile.createBeginConfigEntry("RQM_URL"));
	}

	public URI getProxyUrl() {
		// This reads a URI object. A String stored under this key throws ClassCastException.
		return (URI) cfgSystem.get(ConfigFile.createBeginConfigEntry("PROXY_URL"));
	}

	public boolean isProjectSecurityEnabled()
	{
		return Boolean.valueOf((String)cfgSystem.get(ConfigFile.createBeginConfigEntry("ENABLE_PROJECT_SECURITY")));
	}

	public boolean isDynamicRequiredAttributeEnabled()
	{
		return Boolean.valueOf((String)cfgSystem.get(ConfigFile.createBeginConfigEntry("ENABLE_DYNAMIC_REQUIRED_ATTRIBUTE")));
	}

	public boolean isReloadFormsOnConfigLoadEnabled()
	{
		return Boolean.valueOf((String)cfgSystem.get(ConfigFile.createBeginConfigEntry("RELOAD_FORMS_ON_CONFIGURATION_LOAD")));
	}

	public String getFolderRootManagerRole()
	{
		return (String)cfgSystem.get(ConfigFile.createBeginConfigEntry("FOLDER_ROOT_MANAGER_ROLE"));
	}

	public String getFolderSecurityManagerRole()
	{
		return (String)cfgSystem.get(ConfigFile.createBeginConfigEntry("FOLDER_SECURITY_MANAGER_ROLE"));
	}

	public boolean getDisableLdapUserAndGroupCountQueries()
	{
		return Boolean.valueOf((String)cfgSystem.get(ConfigFile.createBeginConfigEntry("DISABLE_LDAP_USERS_AND_GROUPS_COUNT_QUERIES")));
	}

	public String getSearchIndexDirectory()
	{
		return (String)cfgSystem.get("SEARCH_INDEX_DIRECTORY");
	}

	public boolean canUseSeparateLicenseProcess()
	{
		String value = (String)cfgSystem.get(ConfigFile.createBeginConfigEntry("SEPARATE_LICENSE_PROCESS"));
		return Boolean.valueOf(value);
	}

	public boolean isSessionSharingEnabled()
	{
		String value = (String)cfgSystem.get(ConfigFile.createBeginConfigEntry("SESSION_SHARING_ENABLED"));
		return Boolean.valueOf(value);
	}

	public boolean isLdapEnabled()
	{
		String value = (String)cfgSystem.get(ConfigFile.createBeginConfigEntry("LDAP_ENABLED"));
		return Boolean.valueOf(value);
	}

	public void setUseSeaprateLicenseProcess(String value)
	{
		cfgSystem.put(ConfigFile.createBeginConfigEntry("SEPARATE_LICENSE_PROCESS"), value);
	}

	public boolean isChangeAttachmentNameEnabled()
	{
		String value = (String)cfgSystem.get(ConfigFile.createBeginConfigEntry("CHANGE_ATTACHMENT_NAME"));
		return Boolean.valueOf(value);
	}

	public void setCrSearchDisplayAttributes(String list)
	{
		cfgSystem.put(ConfigFile.createBeginConfigEntry("CR_SEARCH_DISPLAY_ATTRIBUTES"), list);
	}

	public List getCrSearchDisplayAttribtues()
	{
		return getSearchAttributes("CR_SEARCH_DISPLAY_ATTRIBUTES");
	}

	public boolean getBrowseViewDisplayStatusAttrs()
	{
		String value = (String)cfgSystem.get("BROWSE_VIEW_DISPLAY_STATUS_ATTRS");
		return Boolean.valueOf(value).booleanValue();
	}

	public int getSearchMaxResults()
	{
		String value = (String)cfgSystem.get("SEARCH_MAX_RESULTS");

		try
		{
			// A missing entry also lands in the catch, because parseInt(null) throws
			// NumberFormatException. A result of 0 means no limit.
			return Integer.parseInt(value);
		}
		catch(NumberFormatException e)
		{
			log.error("Invalid value for 'SEARCH_MAX_RESULTS', search max results will not be enforced.");
			return 0;
		}
	}

	public Map<String, String> getBrowseRelationFilters() {
		// Callers get a read-only view. If the map was never stored, this throws
		// NullPointerException.
		return Collections.unmodifiableMap((Map<String, String>)cfgSystem.get("BROWSE_RELATION_FILTER"));
	}

	private void systemSetBrowseRelationFilter(final String data) {
		// The relation name is read from between [RELATION_NAME] and [/RELATION_NAME]. A repeated
		// relation name replaces the earlier query. The map must already be in cfgSystem.
		final String relationName = StringUtils.extract(data,
				ConfigFile.createBeginConfigEntry("RELATION_NAME"),
				ConfigFile.createEndConfigEntry("RELATION_NAME"));
		final String queryString = StringUtils.extract(data, "[QRY_STRING]", "[/QRY_STRING]");
		((Map<String, String>)cfgSystem.get("BROWSE_RELATION_FILTER")).put(relationName, queryString);
	}

	public boolean getAttachmentDownloadUseCachePath()
	{
		String value = (String)cfgSystem.get("ATTACHMENT_DOWNLOAD_USE_CACHE_PATH");
		return Boolean.valueOf(value).booleanValue();
	}

	public boolean getAttachmentUploadUseCachePath()
	{
		String value = (String)cfgSystem.get("ATTACHMENT_UPLOAD_USE_CACHE_PATH");
		return Boolean.valueOf(value).booleanValue();
	}

	public String getCrSearchDisplayAttribtuesAsString()
	{
		return listToDelimitedString(getCrSearchDisplayAttribtues(), "|");
	}

	private String listToDelimitedString(List<String> list, String delimiter)
	{
		StringBuilder sb = new StringBuilder();
		// The delimiter goes only between items once the buffer holds text, so [a, b, c] gives
		// "a|b|c" and an empty list gives "". Leading empty items get no delimiter, so ["", "b"]
		// gives "b".
		for (String s : list)
		{
			if(sb.length() > 0)
			{
				sb.append(delimiter);
			}
			sb.append(s);
		}
		return sb.toString();
	}

	public void setTaskSearchDisplayAttributes(String list)
	{
		cfgSystem.put(ConfigFile.createBeginConfigEntry("TASK_SEARCH_DISPLAY_ATTRIBUTES"), list);
	}

	public List getTaskSearchDisplayAttribtues()
	{
		return getSearchAttributes("TASK_SEARCH_DISPLAY_ATTRIBUTES");
	}

	public String getTaskSearchDisplayAttribtuesAsString()
	{
		return listToDelimitedString(getTaskSearchDisplayAttribtues(), "|");
	}

	private void setAdminSessionRatio(final String percent)
	{
		cfgSystem.put("[MAX_ADMIN_SESSIONS_PERCENT]", percent);
	}

    public int getAdminSessionRatio()
    {
        String ratioText = (String)cfgSystem.get("[MAX_ADMIN_SESSIONS_PERCENT]");
        int result;
        try {
            // A missing value also throws NumberFormatException here. Any result outside 1 to 100,
            // such as 0 or 150, becomes 30.
            result = Integer.parseInt(ratioText);
            if (result < 1 || result > 100) {
                log.info("pt.cfg setting [ADMIN_SESSION_RATIO] is invalid, ratio must be between 1 and 100. Using default of 30.");
                result = 30;
            }
        } catch (NumberFormatException e) {
            log.error("pt.cfg setting [ADMIN_SESSION_RATIO] was not a number. Using default of 30.");
            result = 30;
        }

        return result;
    }

	/**
	 * The value is validated once, when it is set. Anything below 1 or non-numeric becomes 2, and
	 * the result is stored as an Integer, not a String.
	 */
	private void setUserSessionCount(final String sessionCount) {
		int sessionCountInt;
		try {
            sessionCountInt = Integer.parseInt(sessionCount);
            if (sessionCountInt < 1) {
                log.info("pt.cfg setting [MAX_USER_SESSIONS_COUNT] is invalid, value should be a positive integer. Using default of 2.");
                sessionCountInt = 2;
            }
        } catch (NumberFormatException e) {
            log.error("pt.cfg setting [MAX_USER_SESSIONS_COUNT] was not a number. Using default of 2.");
            sessionCountInt = 2;
        }
		cfgSystem.put("[MAX_USER_SESSIONS_COUNT]", sessionCountInt);
	}

	public int getUserSessionCount() {
		// toString() accepts both the Integer stored by setUserSessionCount and a String. The
		// entry must exist, or the call fails with NullPointerException.
		return Integer.parseInt(cfgSystem.get("[MAX_USER_SESSIONS_COUNT]").toString());
	}

	public boolean getRunSubscriptionTriggerWithBsf() {
		return Boolean.valueOf((String)cfgSystem.get("[RUN_SUBSCRIPTION_TRIGGERS_WITH_BSF]"));
	}

	private List getSearchAttributes(String strAttr)
	{
		String list = (String)cfgSystem.get(ConfigFile.createBeginConfigEntry(strAttr));
		if (list != null && list.length() > 0)
		{
			// The pipe sits in a character class because a bare "|" is regex alternation. split
			// drops trailing empty items, so "a|b||" gives [a, b]. The list is fixed-size, while
			// the empty-input list below can grow.
			return Arrays.asList(list.split("[|]"));
		}
		return new ArrayList();
	}

	public void NewAttribute(final String name, final String controlType, final String aliasName, final Map<String, String> rolesToAliases)
	{
		final AttributeEntry entry = new AttributeEntry.Builder(name).alias(aliasName).rolesToAliases(rolesToAliases).
				webType(controlType).webTypeId(PTUtility.getControlType(controlType)).build();
		// An attribute with the same name replaces the earlier entry.
		cfgDefinedAttributes.put(name, entry);
	}

	private void NewUserProfile(String name,
							    int  webType,
								boolean field,
								String defval)
	{
        // 56 is the code getConfigEntryType gives [CCM_USER_PROFILE].
        cfgDataUserProfile.put(name,
            new ConfigEntry( PTUtility.id_USER_PROFILE, name, webType, field, defval));
    }

    //*****************************************************************************
    //  Overloaded NewUserProfile() method taking the control type by name
    //*****************************************************************************
    public void NewUserProfile(String name,
							   String controlType,
							   boolean field,
							   String defval)
	{
        cfgDataUserProfile.put(name,
            new ConfigEntry( PTUtility.id_USER_PROFILE, name, PTUtility.getControlType( controlType ), field, defval));
    }

	private void NewLdapMapping(String tag,
							    String start,
								String end)
	{
		// 273 matches [CCM_LDAP_MAPPING]; a repeated tag replaces the earlier one.
		cfgDataLdapMapping.put(tag,
			new ConfigEntry( PTUtility.id_LDAP_MAPPING, tag, start, end));
	}

    public void NewList(String name,
						int type,
						String contents)
	{
		// 15 matches [CCM_LIST].
		cfgDataList.put( name,
			new ConfigEntry( PTUtility.id_LIST, name, type,
			contents, GetDelimiter() ) );
    }

    //***************************************************************************
    // NewQuery() without a serialized model or tags
    //***************************************************************************
    public void NewQuery( String qName, String qText, String qType, String qVer )
    {
        // An empty model, an empty format and an immutable empty tag list are passed.
        NewQuery( qName, qText, qType, qVer, "", "", Collections.EMPTY_LIST );
    }

	public void NewQuery(final String qName, final String qText, final String qType, final String qVer, final String serializedModel,
						 final String modelFormat, final List<String> tags)
    {
		// 16 matches [CCM_QUERY]; a query with the same name replaces the earlier one.
		cfgDataQuery.put( qName,
            new ConfigEntry( PTUtility.id_QUERY, qName, qText, qType, qVer, serializedModel, modelFormat, tags ) );
    }

	public void NewRelReport(String name,
							 String qType,
							 String qText,
							 Vector attr,
							 boolean tree,
							 int maxLevels,
							 ConfigEntry rtData,
							 String wsletDir)
	{
		NewRelReport( rtData.GetName(), name, qType, qText, attr,
			rtData.HasMaxString() ? rtData.GetMaxString() : "",
			rtData.HasMaxQuery() ? rtData.GetMaxQuery() : "",
			rtData.GetExportForm(),
			rtData.GetRptTemplate(),
			Boolean.toString(tree),
			Integer.toString(maxLevels),
			rtData.getStyle(),
			rtData.getCustomDisplayOrder(),
			rtData.getImagePath(),
			wsletDir );
	}

	public void NewRelReport(String name,
							 String qType,
							 String qText,
							 Vector attr,
							 boolean tree,
							 int maxLevels,
							 ConfigEntry rtData)
	{
		// Ad hoc XML is copied only when ReportMgr classifies rtData as an ad hoc relation report;
		// otherwise null is stored.
		final String adhocRelRptXmlContent = (ReportMgr.isAdhocRelationReport(rtData) ? rtData.getAdhocRelRptXmlContent() : null);
		NewRelReport(rtData.GetName(), name, qType, qText, attr,
			rtData.HasMaxString() ? rtData.GetMaxString() : "",
			rtData.HasMaxQuery() ? rtData.GetMaxQuery() : "",
			rtData.GetExportForm(),
			rtData.GetRptTemplate(),
			Boolean.toString(tree),
			Integer.toString(maxLevels),
			rtData.getStyle(),
			rtData.getCustomDisplayOrder(),
			rtData.getImagePath(),
			adhocRelRptXmlContent);
	}

	public void NewRelReport(String rptName,
							 String name,
							 String qType,
							 String qText,
							 Vector attr,
							 String maxString,
							 String maxQuery,
							 String exportForm,
							 String rptTemplate,
							 String tree,
							 String maxLevels,
							 String avlEditCols,
							 String sortOrder,
							 String customDir,
							 String adhocRelRptXmlContent)
	{
		// The entry is keyed by name, not by rptName, so two reports with the same name replace
		// each other.
		ConfigEntry configEntry = new ConfigEntry(PTUtility.id_REL_REPORT, rptName, name, qType, qText, attr,
				maxString, maxQuery, exportForm, rptTemplate, tree, maxLevels, avlEditCols, sortOrder, customDir);
		configEntry.setAdhocRelRptXmlContent(adhocRelRptXmlContent);
		cfgDataRelReport.put( name, configEntry);
	}

	public void NewSubreport(int    entrytype,
		                     String entryname,
		                     Vector attributes,
		                     ConfigEntry baseconfig)
	{
		// The vector must hold at least four items, in the order attrs, sort, wslet, xml. A null
		// item falls back to the base config's value. The delimiter comes from
		// PTUtility.getSystemData(), not from this instance.
		String attrs = (String)attributes.get(0);
		String sort  = (String)attributes.get(1);
		String wslet = (String)attributes.get(2);
		String xml   = (String)attributes.get(3);

		String delim = PTUtility.getSystemData().GetDelimiter();
		if (attrs == null) attrs = baseconfig.GetAttrsList(delim);
		if (sort  == null) sort  = baseconfig.GetSortOrderList(delim);
		if (wslet == null) wslet = baseconfig.GetCustomWslet();
		if (xml   == null) xml = baseconfig.GetXmlContent();

		NewSubreport(entrytype, entryname,
			baseconfig.GetMainTemplate(),
			baseconfig.GetHdrTemplate(),
			baseconfig.GetAttrTemplate(),
			baseconfig.GetImgTemplate(),
			baseconfig.GetGroupTemplate(),
			baseconfig.GetAutoAttrTemplate(),
			baseconfig.GetSpanAttrTemplate(),
			baseconfig.GetFtrTemplate(),
			baseconfig.GetLabelTemplate(),
			baseconfig.GetAutoLabelTemplate(),
			attrs,
			baseconfig.GetGroupBy(),
			sort, wslet, xml);
	}

	public void NewSubreport(int    entrytype,
		                     String entryname,
		                     Vector attributes,
		                     ConfigEntry baseconfig,
							 String filePath)
	{
		String attrs = (String)attributes.get(0);
		String sort  = (String)attributes.get(1);
		String wslet = (String)attributes.get(2);
		String xml   = (String)attributes.get(3);

		String delim = PTUtility.getSystemData().GetDelimiter();
		if (attrs == null) attrs = baseconfig.GetAttrsList(delim);
		if (sort  == null) sort  = baseconfig.GetSortOrderList(delim);
		if (wslet == null) wslet = baseconfig.GetCustomWslet();
		if (xml   == null) xml = baseconfig.GetXmlContent();
		// Same fallbacks as above, but filePath is passed where the base config's main template
		// would go.
		NewSubreport(entrytype, entryname, filePath,
			baseconfig.GetHdrTemplate(),
			baseconfig.GetAttrTemplate(),
			baseconfig.GetImgTemplate(),
			baseconfig.GetGroupTemplate(),
			baseconfig.GetAutoAttrTemplate(),
			baseconfig.GetSpanAttrTemplate(),
			baseconfig.GetFtrTemplate(),
			baseconfig.GetLabelTemplate(),
			baseconfig.GetAutoLabelTemplate(),
			attrs,
			baseconfig.GetGroupBy(),
			sort, wslet, xml);
	}

	public void NewSubreport(int    entrytype,
		                     String entryname,
							 String main,
							 String hdr,
							 String attr,
							 String img,
							 String grp,
						     String auto_attr,
							 String span,
							 String ftr,
							 String label,
							 String auto_label,
		                     String attrs,
							 String grp_attr,
							 String attr_sort,
							 String wslet,
							 String xml)
	{
		// The entry is built before its type is checked, so an invalid type still costs a
		// construction and then throws.
		ConfigEntry configEntry = new ConfigEntry(entrytype, entryname,
			main, hdr, attr, img, grp, auto_attr, span, ftr, label, auto_label,
			attrs, grp_attr, attr_sort, wslet, xml, GetDelimiter());

		// 17 = problem, 18 = task, 19 = object
		switch (entrytype)
		{
			case PTUtility.id_PROBLEM:
				cfgDataProblem.put(entryname, configEntry);
				break;
			case PTUtility.id_TASK:
				cfgDataTask.put(entryname, configEntry);
				break;
			case PTUtility.id_OBJECT:
				cfgDataObject.put(entryname, configEntry);
				break;
			default:
				throw new IllegalArgumentException("Invalid Type: " + entrytype );
		}
	}

	public void NewListBox(String name,
						   String values,
						   String fileName,
						   String external,
						   String basePath,
						   String list,
						   String depAttr,
						   String depValues,
						   String lbType)
	{
		// The public form always marks the list box as not database specific.
		NewListBox(name,
					values,
					fileName,
					external,
					basePath,
					list,
					depAttr,
					depValues,
					lbType,
					"NOT_DATABASE_SPECIFIC");
	}

	private void NewListBox(String name,
						    String values,
						    String fileName,
						    String external,
						    String basePath,
						    String list,
							String depAttr,
						    String depValues,
						    String lbType,
							String dbSpecific)
    {
		// 11 matches [CCM_LISTBOX].
		cfgDataListBox.put( name,
			new ConfigEntry( PTUtility.id_LISTBOX, name,
			values, fileName, external, basePath, GetDelimiter() , list, depAttr, depValues, lbType, "UTF-8",
			        dbSpecific));
    }

	public void NewValueListBox(String name,
							    String value,
								String label)
	{
		// 71 matches [CCM_VALUELISTBOX], with the etc directory and the STANDARD format.
		cfgDataValueListBox.put(name,
			new ConfigEntry(PTUtility.id_VALUELISTBOX, name,
				value, label, "", PTUtility.getEtcDir(), GetDelimiter(), "", "", "", "STANDARD",
				"UTF-8",
				"NOT_DATABASE_SPECIFIC")
		);
	}

	private void NewDataListBox(String listName,
		                        Hashtable contents)
	{
	   // 10 matches [CCM_DATALISTBOX].
	   cfgDataDataListBox.put(listName,
		   new ConfigEntry(PTUtility.id_DATALISTBOX, listName, contents));
	}

	public void NewDataListBox(String listName,
		                       String contents)
	{
	   cfgDataDataListBox.put(listName,
		   new ConfigEntry(PTUtility.id_DATALISTBOX, listName, contents ));
	}

	public void NewTemplate(String name,
		                    Hashtable attrList,
							String rptWslet,
							String rptXml)
    {
		// 14 matches [CCM_TEMPLATE].
		cfgDataTemplate.put( name,
			new ConfigEntry( PTUtility.id_TEMPLATE, name, attrList, rptWslet, rptXml, GetDelimiter() ) );
    }

    private void logAsMissing(final String key)
    {
        // Lookups during loading are expected to miss, so they are not logged.
        if (!isLoadingConfig)
        {
            log.info("Missing configuration entry: " + key);
        }
    }

    // Maps an entry type code to its section name.
    public static String getSectionType(int type)
    {
        // Only five codes have a name; any other, such as 17, gives "".
        switch (type)
        {
            case PTUtility.id_LIST:
                return "CCM_LIST";
            case PTUtility.id_QUERY:
                return "CCM_QUERY";
            case PTUtility.id_LISTBOX:
                return "CCM_LISTBOX";
            case PTUtility.id_VALUELISTBOX:
                return "CCM_VALUELISTBOX";
            case PTUtility.id_REPORT:
                return "CCM_REPORT";
        }
        return "";
    }
    // Maps a section name to its entry type code, or -1 if unknown.
    private static int getSectionType(String type)
    {
        // The match is exact and case-sensitive. A null type throws NullPointerException.
        if (type.compareTo("CCM_QUERY") == 0)
        {
            return PTUtility.id_QUERY;
        }
        if (type.compareTo("CCM_REPORT") == 0)
        {
            return PTUtility.id_REPORT;
        }
        if (type.compareTo("CCM_LISTBOX") == 0)
        {
            return PTUtility.id_LISTBOX;
        }
        if (type.compareTo("CCM_LIST") == 0)
        {
            return PTUtility.id_LIST;
        }
        if (type.compareTo("CCM_VALUELISTBOX") == 0)
        {
            return PTUtility.id_VALUELISTBOX;
        }
        return -1;
    }
	public static String createBeginConfigEntry(final String label)
	{
		// The two extra characters are the brackets: "LDAP_ENABLED" (12) becomes "[LDAP_ENABLED]"
		// (14).
		final StringBuilder sb = new StringBuilder(label.length() + 2);
		sb.append("[").append(label).append("]");
		return sb.toString();
	}

	public static String createEndConfigEntry(final String label)
	{
		// Three extra characters for "[/" and "]": "RELATION_NAME" becomes "[/RELATION_NAME]".
		final StringBuilder sb = new StringBuilder(label.length() + 3);
		sb.append("[/").append(label).append("]");
		return sb.toString();
	}
    // Determines the entry type code from the section marker contained in the line.
    private static int getConfigEntryType(String in)
    {
        final int rc = -1;
        if (in.indexOf("[CCM_LISTBOX]") != -1)
        {
            return PTUtility.id_LISTBOX;
        }
        if (in.indexOf("[CCM_VALUELISTBOX]") != -1)
        {
            return PTUtility.id_VALUELISTBOX;
        }
        if (in.indexOf("[CCM_DATALISTBOX]") != -1)
        {
            return PTUtility.id_DATALISTBOX;
        }
        if (in.indexOf("[CCM_TEXT]") != -1)
        {
            return PTUtility.id_TEXT;
        }
        if (in.indexOf("[CCM_ANNOTATED_TEXT]") != -1)
        {
            return PTUtility.id_ANNOTATED_TEXT;
        }
        if (in.indexOf("[CCM_EXTENDED_TEXT]") != -1)
        {
            return PTUtility.id_EXTENDED_TEXT;
        }
        if (in.indexOf("[CCM_STRING]") != -1)
        {
            return PTUtility.id_STRING;
        }
        if (in.indexOf("[CCM_TOGGLE]") != -1)
        {
            return PTUtility.id_TOGGLE;
        }
        if (in.indexOf("[CCM_E_SIGNATURE]") != -1)
        {
            return PTUtility.id_E_SIGNATURE;
        }
        if (in.indexOf("[SUBSCRIPTION]") != -1)
        {
            return PTUtility.id_SUBSCRIPTION;
        }
        if (in.indexOf("[CCM_BUTTON]") != -1)
        {
            return PTUtility.id_BUTTON;
        }
        if (in.indexOf("[CCM_TEMPLATE]") != -1)
        {
            return PTUtility.id_TEMPLATE;
        }
        if (in.indexOf("[CCM_LIST]") != -1)
        {
            return PTUtility.id_LIST;
        }
        if (in.indexOf("[CCM_QUERY]") != -1)
        {
            return PTUtility.id_QUERY;
        }
        if (in.indexOf("[CCM_REPORT]") != -1)
        {
            return PTUtility.id_REPORT;
        }
        if (in.indexOf("[CCM_PROBLEM]") != -1)
        {
            return PTUtility.id_PROBLEM;
        }
        if (in.indexOf("[CCM_TASK]") != -1)
        {
            return PTUtility.id_TASK;
        }
        if (in.indexOf("[CCM_OBJECT]") != -1)
        {
            return PTUtility.id_OBJECT;
        }
        if (in.indexOf("[CCM_SYSTEM]") != -1)
        {
            return PTUtility.id_SYSTEM;
        }
        if (in.indexOf("[CCM_ATTRIBUTE]") != -1)
        {
            return PTUtility.id_ATTRIBUTE;
        }
        if (in.indexOf("[CCM_USER_PROFILE]") != -1)
        {
            return PTUtility.id_USER_PROFILE;
        }
        if (in.indexOf("[CCM_LDAP_MAPPING]") != -1)
        {
            return PTUtility.id_LDAP_MAPPING;
        }
        if (in.startsWith(createBeginConfigEntry("MIRRORED_ATTRIBUTE")))
        {
            return id_MIRRORED_ATTRIBUTE;
        }
        return rc;
    }

	/**
	 * A missing data listbox gives null, not an exception. A listbox that names a list which does
	 * not exist throws MissingConfigEntryException.
	 */
	public ConfigEntry getAssociatedListEntry(String listboxName, String projectId) throws MissingConfigEntryException
	{
		ConfigEntry listbox= this.GetDataListBoxEntry(listboxName);
		if(listbox == null)
		{
			return listbox;
		}

		// GetLists chooses the list name for the given project.
		String listName = listbox.GetLists(projectId);
		ConfigEntry list = this.GetListEntry(listName);
		if(list == null)
		{
			throw new MissingConfigEntryException("List not found: " + listName);
		}
		return list;
	}

    /**
     * Returns the "All Users List Threshold" value set in the pt.cfg.
     * If none was specified, default will be used.
     *
     * @return
     *      The user list threshold value for being considered a list of
     *      all users.
     */
	public int getAllUsersThreshold()
	{
		try
		{
			// A missing entry throws NumberFormatException and yields 250.
			return Integer.parseInt((String)cfgSystem.get("[ALL_USERS_THRESHOLD]"));
		}
		catch (NumberFormatException e)
		{
			PTUtility.printMemoryUsage("pt.cfg setting [ALL_USERS_THRESHOLD] was not a number. Using default of 250.");
			return 250;
		}
	}

	public void setAllUsersThreshold(int threshold)
	{
		cfgSystem.put("[ALL_USERS_THRESHOLD]", String.valueOf(threshold));
	}

    public int getAllUsersAbsoluteLimit()
    {
        try
        {
            // A missing entry throws NumberFormatException and yields 4000.
            return Integer.parseInt((String)cfgSystem.get("[ALL_USERS_ABS_LIMIT]"));
        }
        catch (NumberFormatException e)
        {
            PTUtility.printMemoryUsage("pt.cfg setting [ALL_USERS_ABS_LIMIT] was not a number. Using default of 4000.");
            return 4000;
        }
    }

    public String getSystemValue(final String id)
    {
    	// The id is wrapped in brackets, so "LDAP_ENABLED" reads "[LDAP_ENABLED]". The cast needs
    	// a String value: "MAX_USER_SESSIONS_COUNT" holds an Integer and fails with
    	// ClassCastException.
    	return (String)cfgSystem.get("["+id+"]");
    }

    public Hashtable<String, Object> getListBoxEntries() {
        // This returns the live table, so changes made by callers alter the loaded configuration.
        return cfgDataListBox;
    }

	public void setProjectSecurityStatus(final String status)
	{
		// The status is trimmed, so " true " reads as enabled. A null status throws
		// NullPointerException.
		cfgSystem.put(ConfigFile.createBeginConfigEntry("ENABLE_PROJECT_SECURITY"), status.trim());
	}

	public void setPackageTemplate(final String packageTemplate)
	{
		this.packageTemplate = packageTemplate;
	}

	public void setDynamicRequiredAttributeStatus(final String status)
	{
		cfgSystem.put(ConfigFile.createBeginConfigEntry("ENABLE_DYNAMIC_REQUIRED_ATTRIBUTE"), status.trim());
	}
}
