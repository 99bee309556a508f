package com.torlavex.cs.config;
import com.torlavex.cs.user.CmSessionUser;
import com.torlavex.cs.util.PTUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Holds every section parsed from the configuration files in separate tables, plus the
 * isLoadingConfig flag that stays true until a constructor has finished parsing. There are two
 * constructors: one reads pt.cfg and its companion files from disk, the other parses a single
 * configuration text.
 */
public class ConfigFile
{
    static final Logger log = Logger.getLogger(ConfigFile.class);

    /**
     * Set once per instance. The file-reading constructor always uses 3. The text-parsing
     * constructor takes 1 to 7 and rejects anything else before any table is built.
     */
    private final int configFileType;

    // A map of all the Attribute Sections from all configuration files
    // that have been read so far.
    private volatile Map<String, AttributeEntry> cfgDefinedAttributes;//this is a Hashtable object

    // MirroredAttribute entries from the configuration files that have been read.
    private volatile Hashtable<String, MirroredAttribute> mirroredAttributes;

    // A table of the value list box entries.
    private volatile Hashtable cfgDataValueListBox;

    // A table of the data list box entries.
    private volatile Hashtable cfgDataDataListBox;

    // A table of the list box entries.
    private volatile Hashtable cfgDataListBox;

    // A table of the Config section/data.
    private volatile Hashtable cfgDataList;

    // A table of the various Templates.
    private volatile Hashtable cfgDataTemplate;

    // A table of the Query Definitions.
    private volatile Hashtable cfgDataQuery;

    // A table of the Relationship Report Definitions.
    private volatile Hashtable cfgDataRelReport;

    // The system section data found in the configuration files.
    private volatile Hashtable cfgSystem;
    // contains the problem data
    private volatile Hashtable cfgDataProblem;

    // contains the task data
    private volatile Hashtable cfgDataTask;

    // contains the object data
    private volatile Hashtable cfgDataObject;

    // User Profile Section
    private volatile Hashtable cfgDataUserProfile;

    // LDAP Mapping Section
    private volatile Hashtable cfgDataLdapMapping;

    // A flag to tell other methods that a Configuration File Load is in progress.
    private volatile boolean isLoadingConfig = true;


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
            cfgSystem.put( "CR_SEARCH_DISPLAY_ATTRIBUTES", "problem_number|problem_synopsis|cvtype|crstatus" );  
            cfgSystem.put( "TASK_SEARCH_DISPLAY_ATTRIBUTES", "task_number|task_synopsis|cvtype|status" );  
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

}//class
