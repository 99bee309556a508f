package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Holds the loaded configuration: system settings in cfgSystem under bracketed keys, and one table
 * of ConfigEntry per section. Each field is volatile so a replaced table is seen by all threads.
 * Single Hashtable calls are synchronized, but a get followed by a put or remove is not atomic.
 */
public class ConfigFile
{

    /**
     * Most values are Strings, but [USER_SCOPE][PREFIXES] holds a Vector and
     * [REPORT_PROFILING_LEVEL] holds an Integer. The getters cast to those types, so a value
     * stored with another type throws ClassCastException.
     */
    private volatile Hashtable cfgSystem;
    private volatile Map<String, AttributeEntry> cfgDefinedAttributes;
    //Key is Attribute Name
    private volatile Hashtable<String, MirroredAttribute> mirroredAttributes;

    private volatile Hashtable cfgDataLdapMapping;
    private volatile Hashtable cfgDataProblem;
    private volatile Hashtable cfgDataTask;
    private volatile Hashtable cfgDataObject;
    private volatile Hashtable cfgDataUserProfile;

    private volatile Hashtable cfgDataListBox;
    private volatile Hashtable cfgDataValueListBox;
    private volatile Hashtable cfgDataDataListBox;
    private volatile Hashtable cfgDataTemplate;
    private volatile Hashtable cfgDataList;
    private volatile Hashtable cfgDataRelReport;
    private volatile Hashtable cfgDataQuery;

   

    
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
        String weekDay = (String)(cfgSystem.get("[BEGIN_DAY_OF_WEEK]"));
        return weekDay;
    }

    public String EndWeekDay()
    {
        String weekDay = (String)(cfgSystem.get("[END_DAY_OF_WEEK]"));
        return weekDay;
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
        boolean useApplet = Boolean.valueOf((String)cfgSystem.get("[CS_JAVA_APPLET]")).booleanValue();
        return useApplet;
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
        String fromEAddr = (String)(cfgSystem.get("[FROM_EMAIL_ADDRESS]"));
        return fromEAddr;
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
        Enumeration en2 = cfgDataLdapMapping.elements();// Alias values

        while(en2.hasMoreElements())
        {
            ConfigEntry ce3 = (ConfigEntry)en2.nextElement();
            if(ce3.GetLDAPAlias().equals(key)){
                return ce3;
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
            case 17:
                return GetProblemEntry(key);
            case 18:
                return GetTaskEntry(key);
            case 19:
                return GetObjectEntry(key);
            default:
                throw new IllegalArgumentException("Invalid Type: " + type);
        }
    }
    public boolean DeleteSubreportEntry(String key, int type)
    {
        switch (type)
        {
            case 17:
                return DeleteProblemEntry(key);
            case 18:
                return DeleteTaskEntry(key);
            case 19:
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
            relPropsList.addElement(new RelationProperties("", problemName, 17));
            relPropsList.addElement(new RelationProperties("associated_task", taskName, 18));
            relPropsList.addElement(new RelationProperties("associated_cv", cObjectName, 19));
         }
        else if ( hasPName && hasTName ) {
            relPropsList.addElement(new RelationProperties("", problemName, 17));
            relPropsList.addElement(new RelationProperties("associated_task", taskName, 18));
        }
        else if ( hasPName ) {
            relPropsList.addElement(new RelationProperties("", problemName, 17));
        }
        else if ( hasTName && hasCObjName ) {
            relPropsList.addElement(new RelationProperties("", taskName, 18));
            relPropsList.addElement(new RelationProperties("associated_cv", cObjectName, 19));
        }
        else if ( hasTName ) {
            relPropsList.addElement(new RelationProperties("", taskName, 18));
        }
        else if ( hasCObjName ) {
            relPropsList.addElement(new RelationProperties("", cObjectName, 19));
        }

        return relPropsList;
    }

    
    
   
}
