package com.torlavex.cs.config;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Holds the loaded configuration, one table per section, keyed by entry name. cfgSystem keeps
 * system settings, mostly under bracketed keys such as "[LDAP_ENABLED]".
 */
public class ConfigFile
{
	static final Logger log = Logger.getLogger(ConfigFile.class);

	private volatile Map<String, AttributeEntry> cfgDefinedAttributes;
	private volatile Hashtable cfgDataUserProfile;
	private volatile Hashtable cfgDataLdapMapping;
	private volatile Hashtable cfgDataListBox;
	private volatile Hashtable cfgDataValueListBox;
	private volatile Hashtable cfgDataDataListBox;
	private volatile Hashtable cfgDataList;
	private volatile Hashtable cfgDataTemplate;
	private volatile Hashtable cfgDataQuery;
	private volatile Hashtable cfgDataRelReport;
	private volatile Hashtable cfgSystem;
	private volatile Hashtable cfgDataProblem;
	private volatile Hashtable cfgDataTask;
	private volatile Hashtable cfgDataObject;
	/**
	 * While true, logAsMissing stays silent.
	 */
	private volatile boolean isLoadingConfig;
	private volatile String packageTemplate = null;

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
            new ConfigEntry( 56, name, webType, field, defval));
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
            new ConfigEntry( 56, name, PTUtility.getControlType( controlType ), field, defval));
    }

	private void NewLdapMapping(String tag,
							    String start,
								String end)
	{
		// 273 matches [CCM_LDAP_MAPPING]; a repeated tag replaces the earlier one.
		cfgDataLdapMapping.put(tag,
			new ConfigEntry( 273, tag, start, end));
	}

    public void NewList(String name,
						int type,
						String contents)
	{
		// 15 matches [CCM_LIST].
		cfgDataList.put( name,
			new ConfigEntry( 15, name, type,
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
            new ConfigEntry( 16, qName, qText, qType, qVer, serializedModel, modelFormat, tags ) );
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
		ConfigEntry configEntry = new ConfigEntry(105, rptName, name, qType, qText, attr,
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
			case 17:
				cfgDataProblem.put(entryname, configEntry);
				break;
			case 18:
				cfgDataTask.put(entryname, configEntry);
				break;
			case 19:
				cfgDataObject.put(entryname, configEntry);
				break;
			default:
				throw new IllegalArgumentException("Invalid Type: " + entrytype );
		}
	}

	public void NewListBox(String name,
						   String type,
						   String list,
						   String defval,
						   String cma,
						   String add,
						   String allowSpaceInBetween,
						   String dlb,
						   String regExp)
	{
		// The public form always marks the list box as not database specific; cma is passed as the
		// format.
		NewListBox(name,
					type,
					list,
					defval,
					cma,
					add,
					allowSpaceInBetween,
					dlb,
					regExp,
					"NOT_DATABASE_SPECIFIC");
	}

	private void NewListBox(String name,
						    String type,
						    String list,
						    String defval,
						    String format,
						    String add,
							String allowSpaceInBetween,
						    String dlb,
						    String regExp,
							String dbSpecific)
    {
		// 11 matches [CCM_LISTBOX].
		cfgDataListBox.put( name,
			new ConfigEntry( 11, name,
			type, list, defval, format, GetDelimiter() , add, allowSpaceInBetween, dlb, regExp, "UTF-8",
			        dbSpecific));
    }

	public void NewValueListBox(String name,
							    String value,
								String label)
	{
		// 71 matches [CCM_VALUELISTBOX], with the etc directory and the STANDARD format.
		cfgDataValueListBox.put(name,
			new ConfigEntry(71, name,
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
		   new ConfigEntry(10, listName, contents));
	}

	public void NewDataListBox(String listName,
		                       String contents)
	{
	   cfgDataDataListBox.put(listName,
		   new ConfigEntry(10, listName, contents ));
	}

	public void NewTemplate(String name,
		                    Hashtable attrList,
							String rptWslet,
							String rptXml)
    {
		// 14 matches [CCM_TEMPLATE].
		cfgDataTemplate.put( name,
			new ConfigEntry( 14, name, attrList, rptWslet, rptXml, GetDelimiter() ) );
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
            case 15:
                return "CCM_LIST";
            case 16:
                return "CCM_QUERY";
            case 11:
                return "CCM_LISTBOX";
            case 71:
                return "CCM_VALUELISTBOX";
            case 13:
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
            return 16;
        }
        if (type.compareTo("CCM_REPORT") == 0)
        {
            return 13;
        }
        if (type.compareTo("CCM_LISTBOX") == 0)
        {
            return 11;
        }
        if (type.compareTo("CCM_LIST") == 0)
        {
            return 15;
        }
        if (type.compareTo("CCM_VALUELISTBOX") == 0)
        {
            return 71;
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
            return 11;
        }
        if (in.indexOf("[CCM_VALUELISTBOX]") != -1)
        {
            return 71;
        }
        if (in.indexOf("[CCM_DATALISTBOX]") != -1)
        {
            return 10;
        }
        if (in.indexOf("[CCM_TEXT]") != -1)
        {
            return 12;
        }
        if (in.indexOf("[CCM_ANNOTATED_TEXT]") != -1)
        {
            return 336;
        }
        if (in.indexOf("[CCM_EXTENDED_TEXT]") != -1)
        {
            return 352;
        }
        if (in.indexOf("[CCM_STRING]") != -1)
        {
            return 6;
        }
        if (in.indexOf("[CCM_TOGGLE]") != -1)
        {
            return 7;
        }
        if (in.indexOf("[CCM_E_SIGNATURE]") != -1)
        {
            return 285;
        }
        if (in.indexOf("[SUBSCRIPTION]") != -1)
        {
            return 296;
        }
        if (in.indexOf("[CCM_BUTTON]") != -1)
        {
            return 9;
        }
        if (in.indexOf("[CCM_TEMPLATE]") != -1)
        {
            return 14;
        }
        if (in.indexOf("[CCM_LIST]") != -1)
        {
            return 15;
        }
        if (in.indexOf("[CCM_QUERY]") != -1)
        {
            return 16;
        }
        if (in.indexOf("[CCM_REPORT]") != -1)
        {
            return 13;
        }
        if (in.indexOf("[CCM_PROBLEM]") != -1)
        {
            return 17;
        }
        if (in.indexOf("[CCM_TASK]") != -1)
        {
            return 18;
        }
        if (in.indexOf("[CCM_OBJECT]") != -1)
        {
            return 19;
        }
        if (in.indexOf("[CCM_SYSTEM]") != -1)
        {
            return 20;
        }
        if (in.indexOf("[CCM_ATTRIBUTE]") != -1)
        {
            return 21;
        }
        if (in.indexOf("[CCM_USER_PROFILE]") != -1)
        {
            return 56;
        }
        if (in.indexOf("[CCM_LDAP_MAPPING]") != -1)
        {
            return 273;
        }
        if (in.startsWith(createBeginConfigEntry("MIRRORED_ATTRIBUTE")))
        {
            return 30000;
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
