package com.torlavex.cs.config;

import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ConfigFile
{
    static final Logger log = Logger.getLogger(com.torlavex.cs.config.ConfigFile.class);

    /**
     * Setters replace whole references. Marking the fields volatile lets other threads see the
     * latest table without locking.
     */
    private volatile Map<String, AttributeEntry> cfgDefinedAttributes;
    private volatile Hashtable cfgDataUserProfile;
    private volatile Hashtable cfgDataLdapMapping;
    private volatile Hashtable cfgSystem;
        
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
            if ( props.GetRelationType() == 18 )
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
            long ms = days * 1000L * 60L * 60L * 24L;
            return ms;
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
        for ( int i = 0; i < vWebtypes.size(); i++ )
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
            return ( long )optimizeSet * 1000L * 60L;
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
        String val = ( String )cfgSystem.get( "[DEFAULT_HOST_TYPE]" );
        return val;
    }

    public String GetGeneratedLinks()
    {
        String val = ( String )cfgSystem.get( "[GENERATED_LINKS]" );
        return val;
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



}
