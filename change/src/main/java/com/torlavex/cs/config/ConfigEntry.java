/*
 * Holds one configuration record whose meaning is picked by an integer type code. Each typed
 * constructor accepts one or more PTUtility codes, runs a matching initializer and fills fields
 * through setters; for any other code it logs and resets to defaults. Many accessors with
 * different names read and write the same few fields. The map varFile holds bracketed file, list
 * and alias names as well as per-database value lists. Listbox values come from the static vector
 * varValues or from a per-database list in varFile, and rendering methods turn them into option
 * markup through PTListBox or into csapi_listbox XML, optionally merging in another listbox's
 * values.
 */
package com.torlavex.cs.config;

import com.torlavex.cs.caching.ListBoxValuesCache;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.wslet.PTListBox;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The int set by SetType tells callers which group of fields is meaningful, because constructors
 * for other types leave fields they do not initialise at null.
 */
public class ConfigEntry
{
	/**
	 * Shared by all instances; the constructors log unknown type codes here at info level instead
	 * of throwing.
	 */
	static final Logger log = Logger.getLogger(ConfigEntry.class);

	/**
	 * Runs init() rather than a type initializer, so the collection fields are non-null empty
	 * instances and the type is -1.
	 */
	public ConfigEntry()
	{
		init();
	}

	/**
	 * Relation report constructor; only PTUtility.id_REL_REPORT is accepted. varValues and the
	 * sort vectors are not created on this path, so value and sort accessors must not be used on
	 * such an entry.
	 */
	public ConfigEntry(int inType, String inBaseName, String inName, String inQuery,
			String inDescription, Vector inReportData, String inMaxString, String inMaxQuery,
			String inExportForm, String inRptTemplate, String inIncremental,
			String inIncrementSize, String inStyle, String inCustomDisplayOrder, String inImagePath)
	{
		// Sets name to "" and type to -1 before the switch, so an accepted type later overwrites
		// them and a rejected one is reset by init().
		this.InitDataBasic();
		switch (inType)
		{
		case PTUtility.id_REL_REPORT:
			// The initializer has to run before the setters because it writes "" into several of
			// the same fields the setters then fill.
			this.InitDataRelReport();
			this.SetType(inType);
			this.SetName(inName);
			// SetBaseName stores into varLoadAction, which GetLoadAction, GetLDAPAttr and
			// GetCustomWslet also read.
			this.SetBaseName(inBaseName);
			this.SetQuery(inQuery);
			this.SetDescription(inDescription);
			// SetExportForm turns null or "" into "HTML", so GetExportForm never returns an empty
			// value for this type.
			this.SetExportForm(inExportForm);
			this.SetReportData(inReportData);
			// SetMaxString and SetMaxQuery map null to "", which GetMaxString and GetMaxQuery
			// depend on because they call length() without a null check.
			this.SetMaxString(inMaxString);
			this.SetMaxQuery(inMaxQuery);
			this.SetRptTemplate(inRptTemplate);
			this.setIncremental(inIncremental);
			this.setIncrementSize(inIncrementSize);
			this.setStyle(inStyle);
			this.setCustomDisplayOrder(inCustomDisplayOrder);
			this.setImagePath(inImagePath);
			break;
		// An unknown type code is not an error to callers: the object is still built, logged, and
		// left in the same state as the no-argument constructor.
		default:
			log.info("ConfigEntry: Invalid Type");
			init();
			break;
		}
	}

	/**
	 * User profile constructor; only PTUtility.id_USER_PROFILE is accepted.
	 */
	public ConfigEntry(int inType, String inName, int inDataType, boolean inUseDB, String inBaseName)
	{
		this.InitDataBasic();
		switch (inType)
		{
		case PTUtility.id_USER_PROFILE:
			// InitDataProfile only clears the UseDB flag, so every collection field stays null for
			// a profile entry.
			this.InitDataProfile();
			this.SetType(inType);
			this.SetName(inName);
			this.SetDataType(inDataType);
			this.SetUseDB(inUseDB);
			// The base name again lands in varLoadAction, shared with the LDAP attribute and load
			// action accessors.
			this.SetBaseName(inBaseName);
			break;
		default:
			log.info("ConfigEntry: Invalid Type");
			init();
			break;
		}
	}

	/**
	 * Data listbox constructor taking a whole table of lists keyed by the bracketed tags that
	 * GetLists and GetListFromTag look up.
	 */
	public ConfigEntry(int inType, String inName, Hashtable inLists)
	{
		this.InitDataBasic();
		switch(inType)
		{
		case PTUtility.id_DATALISTBOX:
			this.InitDataDataListbox();
			this.SetType(inType);
			this.SetName(inName);
			// Replaces the empty map made by InitDataDataListbox with one built from inLists by
			// Generic.concurrentHashMap.
			this.SetLists(inLists);
			break;
		default:
			log.info("ConfigEntry: Invalid Type");
			init();
			break;
		}
	}

	/**
	 * Data listbox constructor for a single list string.
	 */
	public ConfigEntry(int inType, String inName, String inList)
	{
		this.InitDataBasic();
		switch (inType)
		{
		case PTUtility.id_DATALISTBOX:
		{
			this.InitDataDataListbox();
			this.SetType(inType);
			this.SetName(inName);
			Hashtable lists = new Hashtable();
			// Storing the list under "[LIST]" makes it the fallback that GetLists and
			// GetListFromTag return for any unknown, null or empty key.
			lists.put("[LIST]", inList);
			this.SetLists(lists);
			break;
		}
		default:
			log.info("ConfigEntry: Invalid Type");
			init();
			break;
		}
	}

	/**
	 * LDAP mapping constructor; only PTUtility.id_LDAP_MAPPING is accepted.
	 */
	public ConfigEntry(int inType, String inName, String inLDAPAttr, String inLDAPAlias)
	{
		this.InitDataBasic();
		switch (inType)
		{
		case PTUtility.id_LDAP_MAPPING:
			this.InitDataLdapMapping();
			this.SetType(inType);
			this.SetName(inName);
			// The LDAP attribute is kept in varLoadAction and the alias in varList, so GetList and
			// GetLoadAction return these same strings for this type.
			this.SetLDAPAttr(inLDAPAttr);
			this.SetLDAPAlias(inLDAPAlias);
			break;
		default:
			log.info("ConfigEntry: Invalid Type");
			init();
			break;
		}
	}

	/**
	 * Plain list constructor; inValues is split on inSep by PTUtility.parseValues.
	 */
	public ConfigEntry(int inType, String inName, int inSection, String inValues, String inSep)
	{
		this.InitDataBasic();
		switch (inType)
		{
		case PTUtility.id_LIST:
			// InitDataList must run first because SetValues appends to varValues, which would
			// otherwise be null.
			this.InitDataList();
			this.SetType(inType);
			this.SetName(inName);
			this.SetSection(inSection);
			this.SetValues(PTUtility.parseValues(inValues, inSep));
			break;
		default:
			log.info("ConfigEntry: Invalid Type");
			init();
			break;
		}
	}

	public ConfigEntry(int inType, String inName, Hashtable inFiles, String inLoadAction,
			String inAttrs, String inSep)
	{
		this.InitDataBasic();
		switch (inType)
		{
		// Template constructor: the file table replaces varFile and the attribute string is parsed
		// into ReportingAttr objects kept ordered by sort position.
		case PTUtility.id_TEMPLATE:
			this.InitDataTemplate();
			this.SetType(inType);
			this.SetName(inName);
			this.SetFile(inFiles);
			this.SetAttrs(inAttrs, inSep);
			this.SetLoadAction(inLoadAction);
			break;
		default:
			log.info("ConfigEntry: Invalid Type");
			init();
			break;
		}
	}

	/**
	 * Query constructor; only PTUtility.id_QUERY is accepted.
	 */
	public ConfigEntry(int inType, String inName, String inQryString, String inTemplate,
			String inDesc, String dateLastRun, String promptingQueryXml, List<String> databases)
	{
		this.InitDataBasic();
		switch (inType)
		{
		case PTUtility.id_QUERY:
			this.InitDataQuery();
			this.SetType(inType);
			this.SetName(inName);
			this.SetQryString(inQryString);
			this.SetQryTemplate(inTemplate);
			this.SetDescription(inDesc);
			// The last-run date text is stored in varList, the same field GetList returns, and
			// GetDateLastRun parses it later.
			this.SetDateLastRun(dateLastRun);
			// SetPromptingQueryXml maps null to "", so GetPromptingQueryXml returns a non-null
			// string on this path.
			this.SetPromptingQueryXml(promptingQueryXml);
			// Assigned directly, so a null argument replaces the empty-list default and
			// getDatabases then returns null.
			this.databases = databases;
			break;
		default:
			log.info("ConfigEntry: Invalid Type");
			init();
			break;
		}
	}

	/**
	 * Listbox constructor for PTUtility.id_LISTBOX and id_VALUELISTBOX; every string list argument
	 * is split on inSep.
	 */
	public ConfigEntry(int inType, String inName, String inValues, String inFileName,
			String inExternal, String inBasePath, String inSep, String inList, String inDepAttr,
			String inDepValues, String inLBType, String inEncoding, String databaseListboxType)
	{
		this.InitDataBasic();
		switch (inType)
		{
		case PTUtility.id_LISTBOX:
			this.InitDataListbox();
			this.SetType(inType);
			this.SetName(inName);
			// Inline values are added first, so values read from the file below are appended after
			// them with duplicates dropped.
			this.SetValues(PTUtility.parseValues(inValues, inSep));
			this.SetList(inList);
			// SetDepValues and SetDepAttr append to the empty vectors created by InitDataListbox,
			// so the order of calls here fixes the dependent entries' order.
			this.SetDepValues(PTUtility.parseValues(inDepValues, inSep));
			this.SetDepAttr(PTUtility.parseValues(inDepAttr, inSep));
			this.SetLBType(inLBType);
			// The database listbox type is stored in varExportForm, defaulting to
			// "NOT_DATABASE_SPECIFIC", which SizeValues and GetValuebyIndex test to decide whether
			// per-database values apply.
			this.SetDatabaseListboxType(databaseListboxType);
			this.setExternal(inExternal);
			// inFileName must not be null here; an empty name skips file loading and keeps only
			// the inline values.
			if (inFileName.length() > 0)
			{
				try
				{
					StringBuilder completeIn = new StringBuilder("");
					// The path is inBasePath and inFileName joined with nothing between them, so
					// inBasePath must already end with a path separator if one is needed.
					BufferedReader in = new BufferedReader(new InputStreamReader(
							new FileInputStream(inBasePath + inFileName), inEncoding));
					try
					{
						String strLine;
						while ((strLine = in.readLine()) != null)
						{
							// Lines are joined with inSep so parseValues splits the file exactly
							// like inline values; for example lines "a" and "b" with sep ","
							// become "a,b".
							if (completeIn.length() > 0)
								completeIn.append(inSep);
							else if (inEncoding.equals("UTF-8") && strLine.length() > 0)
							{
								// Only while nothing has been appended yet is a leading char 65279
								// dropped from a UTF-8 line, so it never reaches the first value.
								if (strLine.charAt(0) == 65279)
									strLine = strLine.substring(1);
							}
							completeIn.append(strLine);
						}
					}
					finally
					{
						// Closing in finally releases the file handle even when a read throws;
						// that exception still reaches the catch below.
						in.close();
					}
					// File values are added only after the whole file was read, so a failing read
					// adds none of them.
					this.SetValues(PTUtility.parseValues(completeIn.toString(), inSep));
					this.SetLoadFile(inFileName);
				}
				catch (Exception e)
				{
					log.info("ConfigEntry: File Error: " + inBasePath + inFileName + ": "
							+ e.getMessage());
					// Any exception from opening or reading the file is logged and the entry keeps
					// its inline values instead of failing construction.
					this.SetValues(PTUtility.parseValues(inValues, inSep));
				}
			}
			break;
		// Value listbox: values and labels are parallel vectors, matched by index in
		// GetValueValuesAsHTML and GetValueValuesAsXML.
		case PTUtility.id_VALUELISTBOX:
			this.InitDataValueListbox();
			this.SetType(inType);
			this.SetName(inName);
			this.SetValues(PTUtility.parseValues(inValues, inSep));
			// For this type the inFileName argument carries the label string, not a file name.
			this.SetLabels(PTUtility.parseValues(inFileName, inSep));
			break;
		default:
			log.info("ConfigEntry: Invalid Type");
			init();
			break;
		}
	}

	public ConfigEntry(int inType, String inName, String inRptTemplate, String inHdrTemplate,
			String inAttrTemplate, String inImgTemplate, String inGroupTemplate,
			String inAutoAttrTemplate, String inSpanAttrTemplate, String inFtrTemplate,
			String inLabelTemplate, String inAutoLabelTemplate, String inAttrs, String inGroupBy,
			String inSortOrder, String inCustomWslet, String inXmlContent, String inSep)
	{
		this.InitDataBasic();
		switch (inType)
		{
		// Problem, task and object subreports share one layout, so all three codes fall through to
		// the same initialisation.
		case PTUtility.id_PROBLEM:
		case PTUtility.id_TASK:
		case PTUtility.id_OBJECT:
			this.InitSubreport();
			this.SetType(inType);
			this.SetName(inName);
			this.SetMainTemplate(inRptTemplate);
			this.SetHdrTemplate(inHdrTemplate);
			this.SetAttrTemplate(inAttrTemplate);
			this.SetLabelTemplate(inLabelTemplate);
			this.SetImgTemplate(inImgTemplate);
			this.SetGroupTemplate(inGroupTemplate);
			this.SetAutoAttrTemplate(inAutoAttrTemplate);
			this.SetAutoLabelTemplate(inAutoLabelTemplate);
			this.SetSpanAttrTemplate(inSpanAttrTemplate);
			this.SetFtrTemplate(inFtrTemplate);
			// SetAttrs parses the attribute spec and inserts each ReportingAttr ordered by its
			// sort position.
			this.SetAttrs(inAttrs, inSep);
			// Group-by and sort order are combined here; the group-by spec becomes the first sort
			// key.
			this.SetSortOrderInfo(inGroupBy, inSortOrder, inSep);
			// The custom wslet shares varLoadAction and the XML content shares varDescription, so
			// GetLoadAction and GetDescription return these values for subreports.
			this.SetCustomWslet(inCustomWslet);
			this.SetXmlContent(inXmlContent);
			break;
		default:
			log.info("ConfigEntry: Invalid Type");
			init();
			break;
		}
	}

	/**
	 * Runs first in every typed constructor; it does not create any collection.
	 */
	private void InitDataBasic()
	{
		varName = "";
		this.SetType(-1);
	}

	/**
	 * Clears the query fields, including varList, which holds the last-run date for queries.
	 */
	private void InitDataQuery()
	{
		varTemplate = "";
		varQryString = "";
		varDescription = "";
		varIncremental = "";
		varIncrementSize = "";
		varList = "";

	}

	private void InitDataProfile()
	{
		this.SetUseDB(false);
	}

	/**
	 * Clears varList and varLoadAction because the LDAP alias and attribute are stored there.
	 */
	private void InitDataLdapMapping()
	{
		this.SetUseDB(false);
		varList = "";
		varLoadAction = "";
	}

	/**
	 * Leaves varReportData null until SetReportData supplies the relation vector.
	 */
	private void InitDataRelReport()
	{
		varReportData = null;
		varTemplate = "";
		varQuery = "";
		varDescription = "";
		varIncremental = "";
		varIncrementSize = "";
		varExportForm = "";
		varMaxString = "";
		varMaxQuery = "";
		varLoadAction = "";
	}

	private void InitDataDataListbox()
	{
		varFile = Generic.concurrentHashMap();
	}

	/**
	 * Creates every collection the listbox paths touch, including varDBDepValues used by the
	 * database dependent-value methods.
	 */
	private void InitDataListbox()
	{
		varValues = new Vector();
		varDepAttr = new Vector();
		varDepValues = new Vector();
		varLoadFile = "";
		varList = "";
		varLBType = "";
		varExportForm = "";
		varFile = Generic.concurrentHashMap();
		this.varDBDepValues = new Hashtable();
		this.external = "";
	}

	private void InitDataValueListbox()
	{
		varValues = new Vector();
		varLabels = new Vector();
	}

	/**
	 * A section of -1 marks that no section was given before SetSection runs.
	 */
	private void InitDataList()
	{
		varValues = new Vector();
		this.SetSection(-1);
	}

	private void InitDataTemplate()
	{
		varLoadAction = "";
		varFile = Generic.concurrentHashMap();
		varAttrs = new Vector();
	}

	/**
	 * Sort vectors must be created here because SetSortOrderInfo clears them and ParseSortValue
	 * appends to them.
	 */
	private void InitSubreport()
	{
		varMainTemplate = "";
		varHdrTemplate = "";
		varAttrTemplate = "";
		varLabelTemplate = "";
		varImgTemplate = "";
		varGroupTemplate = "";
		varAutoAttrTemplate = "";
		varAutoLabelTemplate = "";
		varSpanAttrTemplate = "";
		varFtrTemplate = "";
		varGroupBy = "";
		varMaxString = "";
		varMaxQuery = "";
		varDescription = "";
		varLoadAction = "";
		varIncremental = "";
		varIncrementSize = "";
		varSortOrder = new Vector();
		varSortDir = new Vector();
		varSortType = new Vector();
		varSortTypeInt = new Vector();
		varAttrs = new Vector();
	}

	/**
	 * Gives the collection fields other than varReportData fresh empty instances and most strings
	 * "", so accessors can be called without null checks; style, customDisplayOrder, imagePath and
	 * varLBType are not touched.
	 */
	private void init()
	{
		varName = "";
		this.SetType(-1);
		varValues = new Vector();
		varDepAttr = new Vector();
		varDepValues = new Vector();
		varLabels = new Vector();
		varAttrs = new Vector();
		varSortOrder = new Vector();
		varSortDir = new Vector();
		varSortType = new Vector();
		varSortTypeInt = new Vector();
		varFile = Generic.concurrentHashMap();
		this.varDBDepValues = new Hashtable();
		varList = "";
		varLoadAction = "";
		varQryString = "";
		varQuery = "";
		varTemplate = "";
		varLoadFile = "";
		varMainTemplate = "";
		varHdrTemplate = "";
		varAttrTemplate = "";
		varLabelTemplate = "";
		varImgTemplate = "";
		varGroupBy = "";
		varMaxString = "";
		varMaxQuery = "";
		varGroupTemplate = "";
		varAutoAttrTemplate = "";
		varAutoLabelTemplate = "";
		varSpanAttrTemplate = "";
		varFtrTemplate = "";
		varDescription = "";
		varIncremental = "";
		varIncrementSize = "";
		varExportForm = "";
		varProblemDef = "";
		varTaskDef = "";
		varObjectDef = "";
		this.external = "";
		this.promptingQueryXml = "";
		this.SetDataType(-1);
		this.SetSection(-1);
	}

	/**
	 * Looks up "[inAlias]" in varFile and falls back to the "[ALIAS]" entry when the alias is
	 * null, empty or absent; for example GetAlias("db1") reads "[db1]".
	 */
	public String GetAlias(String inAlias)
	{
		if (inAlias == null)
		{
			return (String) varFile.get("[ALIAS]");
		}
		if (inAlias.length() == 0)
		{
			return (String) varFile.get("[ALIAS]");
		}
		String value = null;
		value = (String) varFile.get("[" + inAlias + "]");
		if (value == null)
		{
			return (String) varFile.get("[ALIAS]");
		}
		return value;
	}

	private void SetLists(Hashtable inLists)
	{
		varFile = Generic.concurrentHashMap(inLists);
	}

	/**
	 * Builds a new Hashtable with every key of varFile, including any per-database value lists;
	 * the stored values themselves are the same objects, not copies.
	 */
	public Hashtable CopyLists()
	{
		Enumeration keys;
		String curKey;
		Hashtable lists = new Hashtable();
		keys = this.ListKeys();
		while (keys.hasMoreElements())
		{
			curKey = (String) keys.nextElement();
			lists.put(curKey, varFile.get(curKey));
		}
		return lists;
	}

	/**
	 * Wraps the key in brackets so GetLists finds it; for example key "db1" is stored as "[db1]".
	 */
	public void AddToLists(String inList, String inKey)
	{
		String finalKey = "[" + inKey + "]";
		varFile.put(finalKey, inList);
	}

	/**
	 * Same lookup as GetAlias but falls back to the "[LIST]" entry, which the single-list
	 * constructor fills.
	 */
	public String GetLists(String inKey)
	{
		if (inKey == null)
		{
			return (String) varFile.get("[LIST]");
		}
		if (inKey.length() == 0)
		{
			return (String) varFile.get("[LIST]");
		}
		String value = null;
		value = (String) varFile.get("[" + inKey + "]");
		if (value == null)
		{
			return (String) varFile.get("[LIST]");
		}
		return value;
	}

	/**
	 * Unlike AddToLists, the key is used as given, so callers must supply the brackets themselves
	 * if GetLists should find it.
	 */
	public void SetLists(String inKey, String inValue)
	{
		varFile.put(inKey, inValue);
	}

	/**
	 * Looks up "[inAlias]" and falls back to "[FILE]"; GetDBFileName and getDbExternal read the
	 * same keys.
	 */
	public String GetFile(String inAlias)
	{
		if (inAlias == null)
		{
			return (String) varFile.get("[FILE]");
		}
		if (inAlias.length() == 0)
		{
			return (String) varFile.get("[FILE]");
		}
		String value = null;
		value = (String) varFile.get("[" + inAlias + "]");
		if (value == null)
		{
			return (String) varFile.get("[FILE]");
		}
		return value;
	}

	/**
	 * Takes the key already bracketed; the null check is needed because ConcurrentHashMap.get
	 * throws NullPointerException on a null key.
	 */
	public String GetFileFromTag(String inAlias)
	{
		if (inAlias == null)
		{
			return (String) varFile.get("[FILE]");
		}
		if (inAlias.length() == 0)
		{
			return (String) varFile.get("[FILE]");
		}
		String value = null;
		value = (String) varFile.get(inAlias);
		if (value == null)
		{
			return (String) varFile.get("[FILE]");
		}
		return value;
	}

	/**
	 * Tag-keyed variant of GetLists: the key is used unchanged and "[LIST]" is the fallback.
	 */
	public String GetListFromTag(String inAlias)
	{
		if (inAlias == null)
		{
			return (String) varFile.get("[LIST]");
		}
		if (inAlias.length() == 0)
		{
			return (String) varFile.get("[LIST]");
		}
		String value = null;
		value = (String) varFile.get(inAlias);
		if (value == null)
		{
			return (String) varFile.get("[LIST]");
		}
		return value;
	}

	/**
	 * Replaces the whole map, dropping any per-database value lists stored before.
	 */
	public void SetFile(Hashtable inFiles)
	{
		varFile = Generic.concurrentHashMap(inFiles);
	}

	public void SetFile(String inKey, String inValue)
	{
		varFile.put(inKey, inValue);
	}

	/**
	 * Returns the position of value among this listbox's values for the database, or a not-found
	 * index equal to the number of values checked; value must not be null because compareTo is
	 * called on it.
	 */
	public int GetValuebyString(String database, String value)
	{
		int index = 0;
		if (this.isExternalListbox())
		{
			// External listboxes take their values from ListBoxValuesCache keyed by this entry's
			// name and the database, not from varValues or varFile.
			List<String> values = ListBoxValuesCache.getInstance().getListboxValues(this.GetName(),
					database);
			// When the cache returns null or an empty list, the loop is skipped and 0 is returned.
			if ((null != values) && (!values.isEmpty()))
			{
				Iterator<String> it = values.iterator();
				while (it.hasNext())
				{
					if (0 == value.compareTo(it.next()))
					{
						return index;
					}
					index++;
				}
			}
		}
		else
		{
			// SizeValues and GetValuebyIndex with the same database pick the same source, so the
			// index found here matches the index the HTML and XML renderers emit.
			int size = this.SizeValues(database);
			for (index = 0; index < size; index++)
			{
				if (0 == value.compareTo(this.GetValuebyIndex(database, index)))
				{
					return index;
				}
			}
		}
		return index;
	}

	/**
	 * An entry counts as external when its external name is non-null and non-empty.
	 */
	public boolean isExternalListbox()
	{
		boolean isExternal = false;
		String external = this.getExternal();
		if ((null != external) && (!"".equals(external)))
		{
			isExternal = true;
		}
		return isExternal;
	}

	/**
	 * A leading default option is emitted when either a list name or an external name is set, that
	 * is when the values are filled from outside the entry.
	 */
	private boolean addListboxDefault()
	{
		if ((null != this.GetList()) && (this.GetList().length() > 0))
		{
			return true;
		}
		else if ((null != this.getExternal()) && (this.getExternal().length() > 0))
		{
			return true;
		}
		return false;
	}

	public String GetValuesAsHTML()
	{
		return GetValuesAsHTML(-1, null, null, false);
	}

	public String GetValuesAsHTML(String database, boolean useValueForDisplay)
	{
		return GetValuesAsHTML(database, null, useValueForDisplay);
	}

	public String GetValuesAsHTML(String database, String listName, boolean useValueForDisplay)
	{
		return GetValuesAsHTML(database, -1, null, listName, useValueForDisplay);
	}

	/**
	 * Renders only the static values as option markup. With useValueForDisplay the option value is
	 * the raw value and the label comes from LdapCacheService.getUserDisplayName; otherwise the
	 * value is the index. curValue picks the selected option, and -1 selects none.
	 */
	public String GetValuesAsHTML(int curValue, String newValue, String listName,
			boolean useValueForDisplay)
	{
		ConfigEntry list;
		StringBuilder outString = new StringBuilder();
		int listSize;
		int newSize;
		int i;
		listSize = this.SizeValues();
		if (addListboxDefault())
		{
			// The default option uses "-1" as its value so it cannot be taken for a real index.
			PTListBox.generateOption(outString, "-1", PTUtility.getSystemData()
					.GetListboxDefault(), false);
		}
		for (i = 0; i < listSize; i++)
		{
			boolean selected = (i == curValue);
			if (useValueForDisplay)
				PTListBox.generateOption(outString, this.GetValuebyIndex(i),
						LdapCacheService.getUserDisplayName(this.GetValuebyIndex(i)), selected);
			else
				PTListBox.generateOption(outString, Integer.toString(i),
						this.GetValuebyIndex(i), selected);
		}
		// A curValue one past the end means the current value is not in the list, so newValue is
		// appended as an extra selected option.
		if (curValue == listSize)
		{
			if (useValueForDisplay)
				PTListBox.generateOption(outString, newValue, LdapCacheService
						.getUserDisplayName(newValue), true);
			else
				PTListBox.generateOption(outString, Integer.toString(curValue), newValue, true);
		}
		// Values from the named listbox that this entry lacks are appended with indexes that
		// continue from listSize; for example values [a, b], curValue -1 and list [b, c] yield
		// options 0:a, 1:b, 2:c.
		if (listName != null)
		{
			list = PTUtility.getSystemData().GetListBoxEntry(listName);
			if (list != null)
			{
				newSize = list.SizeValues();
				for (i = 0; i < newSize; i++)
				{
					// hasValue checks only this entry's static values, so the merged list is
					// compared against varValues whatever database is in use.
					if (!this.hasValue(list.GetValuebyIndex(i)))
					{
						if (useValueForDisplay)
							PTListBox.generateOption(outString, list.GetValuebyIndex(i),
									LdapCacheService.getUserDisplayName(list.GetValuebyIndex(i)),
									false);
						else
							PTListBox.generateOption(outString, Integer.toString(listSize), list
									.GetValuebyIndex(i), false);
						listSize++;
					}
				}
			}
		}
		return outString.toString();
	}

	public String GetValuesAsHTML(String database, int curValue, String newValue,
			boolean useValueForDisplay)
	{
		return this.GetValuesAsHTML(database, curValue, newValue, null, useValueForDisplay);
	}

	/**
	 * Returns the labels in display order; when a default is added it takes position 0, so each
	 * value sits one position after its own index.
	 */
	public List<String> getListboxValues(String database)
	{
		List<String> list = Generic.arrayList();
		if (this.addListboxDefault())
		{
			list.add(PTUtility.getSystemData().GetListboxDefault());
		}
		int i;
		int size = this.SizeValues(database);
		for (i = 0; i < size; i++)
		{
			list.add(this.GetValuebyIndex(database, i));
		}
		return list;
	}

	/**
	 * Database-aware renderer; the value source is chosen by SizeValues(database) and
	 * GetValuebyIndex(database, i).
	 */
	public String GetValuesAsHTML(String database, int curValue, String newValue, String listName,
			boolean useValueForDisplay)
	{
		StringBuilder outString = new StringBuilder("");
		int listSize;
		int i;
		boolean selected;
		ConfigEntry list;
		listSize = this.SizeValues(database);
		if (addListboxDefault())
		{
			PTListBox.generateOption(outString, "-1", PTUtility.getSystemData()
					.GetListboxDefault(), false);
		}
		for (i = 0; i < listSize; i++)
		{
			selected = (i == curValue);
			if (useValueForDisplay)
			{
				String value = this.GetValuebyIndex(database, i);
				// With display names, an empty value produces no option at all, and neither does
				// an empty display name.
				if (value != null && value.length() > 0)
				{
					try
					{
						String displayName = LdapCacheService.getUserDisplayName(value);
						if (displayName != null && displayName.length() > 0)
						{
							PTListBox.generateOption(outString, this.GetValuebyIndex(database, i),
									displayName, selected);
						}
					}
					catch (Exception e)
					{
						log.info("Failed to construct displayname for user " + value);
						log.error(e);
						PTListBox.generateOption(outString, this.GetValuebyIndex(database, i),
								value, selected);
					}
				}
			}
			else
			{
				PTListBox.generateOption(outString, Integer.toString(i), this.GetValuebyIndex(
						database, i), selected);
			}
		}
		// As in the static variant, a curValue equal to the size appends newValue as an extra
		// selected option.
		if (curValue == listSize)
		{
			if (useValueForDisplay)
				PTListBox.generateOption(outString, newValue, LdapCacheService
						.getUserDisplayName(newValue), true);
			else
				PTListBox.generateOption(outString, Integer.toString(curValue), newValue, true);
		}
		if (listName != null)
		{
			list = PTUtility.getSystemData().GetListBoxEntry(listName);
			if (list != null)
			{
				int newSize;
				newSize = list.SizeValues();
				for (i = 0; i < newSize; i++)
				{
					if (!this.hasValue(list.GetValuebyIndex(i)))
					{
						if (useValueForDisplay)
							PTListBox.generateOption(outString, list.GetValuebyIndex(i),
									LdapCacheService.getUserDisplayName(list.GetValuebyIndex(i)),
									false);
						else
							PTListBox.generateOption(outString, Integer.toString(listSize), list
									.GetValuebyIndex(i), false);
						listSize++;
					}
				}
			}
		}
		return outString.toString();
	}

	public String GetValuesAsXML()
	{
		return GetValuesAsXML(-1, null);
	}

	public String GetValuesAsXML(String database)
	{
		return GetValuesAsXML(database, -1, null);
	}

	/**
	 * XML counterpart of the static renderer: value elements hold indexes and labels are passed
	 * through PTUtility.xmlEncode.
	 */
	public String GetValuesAsXML(int curValue, String newValue)
	{
		StringBuilder outString = new StringBuilder("");
		int listSize;
		int i;

		listSize = this.SizeValues();
		// Unlike the database variant, the default entry here depends only on the list name, not
		// on an external name.
		if ((this.GetList() != null) && (this.GetList().length() > 0))
		{
			outString.append("<csapi_listbox_value>");
			outString.append("-1");
			outString.append("</csapi_listbox_value>");
			outString.append("<csapi_listbox_label>");
			outString.append(PTUtility.xmlEncode(PTUtility.getSystemData().GetListboxDefault(),
					false));
			outString.append("</csapi_listbox_label>");
		}
		for (i = 0; i < listSize; i++)
		{
			outString.append("<csapi_listbox_value>");
			outString.append(Integer.toString(i));
			outString.append("</csapi_listbox_value>");
			outString.append("<csapi_listbox_label>");
			outString.append(PTUtility.xmlEncode(this.GetValuebyIndex(i), false));
			outString.append("</csapi_listbox_label>");
		}
		if (curValue == listSize)
		{
			outString.append("<csapi_listbox_value>");
			outString.append(Integer.toString(curValue));
			outString.append("</csapi_listbox_value>");
			outString.append("<csapi_listbox_label>");
			outString.append(PTUtility.xmlEncode(newValue, false));
			outString.append("</csapi_listbox_label>");
		}
		return outString.toString();
	}

	/**
	 * XML counterpart of the database renderer; it uses addListboxDefault, so an external name
	 * alone also adds the "-1" default.
	 */
	public String GetValuesAsXML(String database, int curValue, String newValue)
	{
		StringBuilder outString = new StringBuilder("");
		int listSize;
		int i;
		listSize = this.SizeValues(database);
		if (addListboxDefault())
		{
			outString.append("<csapi_listbox_value>");
			outString.append("-1");
			outString.append("</csapi_listbox_value>");
			outString.append("<csapi_listbox_label>");
			outString.append(PTUtility.xmlEncode(PTUtility.getSystemData().GetListboxDefault(),
					false));
			outString.append("</csapi_listbox_label>");
		}
		for (i = 0; i < listSize; i++)
		{
			outString.append("<csapi_listbox_value>");
			outString.append(Integer.toString(i));
			outString.append("</csapi_listbox_value>");
			outString.append("<csapi_listbox_label>");
			outString.append(PTUtility.xmlEncode(this.GetValuebyIndex(database, i), false));
			outString.append("</csapi_listbox_label>");
		}
		if (curValue == listSize)
		{
			outString.append("<csapi_listbox_value>");
			outString.append(Integer.toString(curValue));
			outString.append("</csapi_listbox_value>");
			outString.append("<csapi_listbox_label>");
			outString.append(PTUtility.xmlEncode(newValue, false));
			outString.append("</csapi_listbox_label>");
		}
		return outString.toString();
	}

	/**
	 * Counts the values the renderers will emit. With no database, a set list name means the
	 * default database's list is used, even when it is empty. With a database, its list is used
	 * only when a list name is set or the type is database specific and that list is non-empty.
	 * Any exception, such as a null list name, falls back to varValues.
	 */
	public int SizeValues(String inDBName)
	{
		try
		{
			if (inDBName == null)
			{
				if (this.GetList().length() > 0)
					return this.GetDBValues(PTUtility.getSystemData().GetDefaultDatabase()).size();
			}
			else
			{
				if ((this.GetList().length() > 0)
						|| (!this.GetDatabaseListboxType().equals("NOT_DATABASE_SPECIFIC")))
				{
					int lSize = this.GetDBValues(inDBName).size();
					if (lSize > 0)
					{
						return lSize;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		// varValues must be non-null here, so entries built without it fail on this fallback.
		return varValues.size();
	}

	/**
	 * Counts only the per-database list stored under inDBName, returning 0 when that key holds
	 * something else and the cast throws.
	 */
	public int SizeDBValues(String inDBName)
	{
		try
		{
			return this.GetDBValues(inDBName).size();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Joins the values for the database with the separator between items and none at the end; for
	 * example [a, b, c] with "," gives "a,b,c".
	 */
	public String GetValuesList(String database, String seperator)
	{
		StringBuilder ret = new StringBuilder("");
		int i;
		int size = this.SizeValues(database);
		for (i = 0; i < size; i++)
		{
			ret.append(this.GetValuebyIndex(database, i));
			if (i < (size - 1))
			{
				ret.append(seperator);
			}
		}
		return ret.toString();
	}

	public String GetDBValuesList(String inDatabase, String inSeperator)
	{
		StringBuilder ret = new StringBuilder("");
		int i;
		int size = this.SizeDBValues(inDatabase);
		for (i = 0; i < size; i++)
		{
			ret.append(this.GetDBValuebyIndex(inDatabase, i));
			if (i < (size - 1))
			{
				ret.append(inSeperator);
			}
		}
		return ret.toString();
	}

	/**
	 * Returns "" for a missing key, an index out of range or a key holding a non-list value.
	 */
	public String GetDBValuebyIndex(String inDBName, int index)
	{
		try
		{
			return this.GetDBValues(inDBName).get(index);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Must stay in step with SizeValues(database) so index i refers to the same value both methods
	 * see; a failure to read a per-database list drops to the static vector.
	 */
	public String GetValuebyIndex(String database, int index)
	{
		try
		{
			// Database specific values take precedence over the static values
			if (database == null)
			{
				if (this.GetList().length() > 0)
					return this.GetDBValues(
							PTUtility.getSystemData().GetDefaultDatabase()).get(index);
			}
			else
			{
				if ((this.GetList().length() > 0)
						|| (!this.GetDatabaseListboxType().equals("NOT_DATABASE_SPECIFIC")))
				{
					if (this.GetDBValues(database).size() > 0)
						return this.GetDBValues(database).get(index);
				}
			}
		}
		catch (Exception e)
		{
		}
		// This read is outside the try, so an index out of range for varValues throws
		// ArrayIndexOutOfBoundsException to the caller.
		return (String) varValues.elementAt(index);
	}

	/**
	 * Stores the name under "[inDcName]", the same key GetFile, GetAlias and getDbExternal read.
	 */
	public void SetDBFileName(String inDcName, String inFileName)
	{
		String alias = "[" + inDcName + "]";
		varFile.put(alias, inFileName);
	}

	public String GetDBFileName(String inDcName)
	{
		String alias = null;
		alias = "[" + inDcName + "]";
		String value = null;
		value = (String) varFile.get(alias);
		if (value == null)
		{
			return (String) varFile.get("[FILE]");
		}
		return value;
	}

	/**
	 * Stores an unmodifiable view, so callers of GetDBValues cannot change the stored list through
	 * it.
	 */
	public void SetDBValues(List inValues, String inAlias)
	{
		varFile.put(inAlias, Collections.unmodifiableList(Generic.arrayList(inValues)));
	}

	/**
	 * Returns an empty list for an unknown key; a key holding a String makes the cast throw
	 * ClassCastException, which SizeDBValues and GetDBValuebyIndex catch.
	 */
	public List<String> GetDBValues(String inAlias)
	{
		List<String> values = (List<String>) varFile.get(inAlias);
		return (null == values) ? Collections.<String> emptyList() : values;
	}

	/**
	 * FileKeys and ListKeys return the same enumeration over varFile, covering file names, list
	 * strings and per-database value lists alike.
	 */
	public Enumeration FileKeys()
	{
		return varFile.keys();
	}

	public Enumeration ListKeys()
	{
		return varFile.keys();
	}

	public Enumeration FileElements()
	{
		return varFile.elements();
	}

	/**
	 * Joins the dependent attributes with the separator only between items.
	 */
	public String GetDepAttrList(String inSep)
	{
		StringBuilder ret = new StringBuilder("");
		int i;
		int size = this.SizeDepAttr();
		for (i = 0; i < size; i++)
		{
			ret.append(this.GetDepAttrbyIndex(i));
			if (i < (size - 1))
			{
				ret.append(inSep);
			}
		}
		return ret.toString();
	}

	public int SizeDepAttr()
	{
		return varDepAttr.size();
	}

	public String GetDepAttrbyIndex(int index)
	{
		try
		{
			return (String) varDepAttr.elementAt(index);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Returns -1 when absent, unlike GetValuebyString, which returns the size.
	 */
	public int GetDepAttrbyString(String inValue)
	{
		int i;
		int size = this.SizeDepAttr();
		for (i = 0; i < size; i++)
		{
			if (inValue.compareTo(this.GetDepAttrbyIndex(i)) == 0)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Appends rather than replaces, so call ClearDepAttr first to replace the dependent
	 * attributes.
	 */
	public void SetDepAttr(Vector inAttrs)
	{
		int i;
		int attrsSize = inAttrs.size();
		for (i = 0; i < attrsSize; i++)
		{
			varDepAttr.addElement(inAttrs.elementAt(i));
		}
	}

	public void ClearDepAttr()
	{
		if (varDepAttr != null)
		{
			varDepAttr.removeAllElements();
		}
	}

	/**
	 * Appends each value not already present, so duplicates in the input and against existing
	 * values are dropped; for example [a, b, a] added to [b] gives [b, a].
	 */
	public void SetValues(List inValues)
	{
		int i;
		for (i = 0; i < inValues.size(); i++)
		{
			if (varValues.contains(inValues.get(i)))
			{
				continue;
			}
			varValues.addElement(inValues.get(i));
		}
	}

	public void ClearValues()
	{
		if (varValues != null)
		{
			varValues.removeAllElements();
		}
	}

	/**
	 * Returns the live vector, so changes made through it change this entry.
	 */
	public Vector GetValues()
	{
		return varValues;
	}

	/**
	 * No duplicate check here, unlike SetValues, so the same value can appear twice.
	 */
	public void AddToValues(String inValue)
	{
		varValues.addElement(inValue);
	}

	/**
	 * A value is present when GetValuebyString finds it before the end; only the static values are
	 * searched.
	 */
	public boolean hasValue(String labelValue)
	{
		return this.GetValuebyString(labelValue) != this.SizeValues();
	}

	/**
	 * Keeps a sorted vector sorted: the value is inserted before the first element not less than
	 * it and appended when none is, for example "c" into [a, d] gives [a, c, d].
	 */
	public void AddToValuesSorted(String inValue)
	{
		boolean added;
		int i;
		added = false;
		// Values already present are left alone, so repeated calls never add duplicates.
		if (varValues.contains(inValue))
			return;
		int valuesSize = this.SizeValues();
		for (i = 0; i < valuesSize; i++)
		{
			if (inValue.compareTo(this.GetValuebyIndex(i)) < 0)
			{
				varValues.insertElementAt(inValue, i);
				added = true;
				break;
			}
			else if (inValue.compareTo(this.GetValuebyIndex(i)) == 0)
			{
				varValues.insertElementAt(inValue, i);
				added = true;
				break;
			}
		}
		if (added == false)
		{
			varValues.addElement(inValue);
		}
	}

	/**
	 * Sorts varValues in natural String order; it reorders the live vector returned by GetValues.
	 */
	public void SortValues()
	{
		Collections.sort(varValues);
	}

	public void sortValuesCaseInsensitive()
	{
		Collections.sort(varValues, String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * Stores the given vector itself, so later changes by the caller show up in this entry's
	 * labels.
	 */
	public void SetLabels(Vector inLabels)
	{
		varLabels = inLabels;
	}

	public void AddToLabels(String inLabel)
	{
		varLabels.addElement(inLabel);
	}

	public void SetReportData(Vector inReportData)
	{
		varReportData = inReportData;
	}

	public Vector GetReportData()
	{
		return varReportData;
	}

	/**
	 * Builds a new Vector from each element's CopyRelation() result; varReportData must be
	 * non-null.
	 */
	public Vector CopyReportData()
	{
		Vector table = new Vector();
		int len = varReportData.size();
		int i;
		for (i = 0; i < len; i++)
		{
			table.addElement(((RelationProperties) varReportData.elementAt(i)).CopyRelation());
		}
		return table;
	}

	/**
	 * Replaces the attribute vector, then inserts each parsed attribute through AddToAttrsSorted
	 * so the vector is ordered by sort position.
	 */
	public void SetAttrs(String inAttrs, String inSep)
	{
		Vector tmp = PTUtility.parseValues(inAttrs, inSep);
		varAttrs = new Vector();
		int size = tmp.size();
		for (int i = 0; i < size; i++)
		{
			this.AddToAttrsSorted(new ReportingAttr((String) tmp.elementAt(i)));
		}
	}

	/**
	 * Inserts before the first attribute whose sort position is greater or equal, so among equal
	 * positions the newest comes first; for example adding position 3 to positions [1, 3] puts it
	 * at index 1.
	 */
	private void AddToAttrsSorted(ReportingAttr newAttr)
	{
		boolean added = false;
		int i = 0;
		int attrsSize = this.SizeAttrs();
		for (i = 0; i < attrsSize; i++)
		{
			if (newAttr.getSortPosition() < this.GetAttrbyIndex(i).getSortPosition())
			{
				varAttrs.insertElementAt(newAttr, i);
				added = true;
				break;
			}
			else if (newAttr.getSortPosition() == this.GetAttrbyIndex(i).getSortPosition())
			{
				varAttrs.insertElementAt(newAttr, i);
				added = true;
				break;
			}
		}
		if (added == false)
		{
			varAttrs.addElement(newAttr);
		}
	}

	/**
	 * Parses a separator-delimited list of name:type:dir sort keys into the four parallel sort
	 * vectors.
	 */
	public void SetSortOrderInfo(String inGroupBy, String inSortOrder, String inSep)
	{
		int index = 0;
		int oldindex = 0;
		int len = 0;
		if (inGroupBy.length() > 0)
		{
			boolean getSorted = false;
			// The group-by name is the part before the first colon; for example "Status:string:D"
			// gives group-by "Status".
			if ((index = inGroupBy.indexOf(":", 0)) != -1)
			{
				this.SetGroupBy(inGroupBy.substring(0, index));
			}
			else
			{
				this.SetGroupBy(inGroupBy);
			}
			len = 0;
			// The full group-by spec is put in front of the sort order so it becomes the first
			// sort key; "Status:string:D" with sort "Prio" and "," gives "Status:string:D,Prio".
			inSortOrder = inGroupBy + inSep + inSortOrder;
		}
		// All four vectors are cleared together so their indexes stay aligned for the getters
		// below.
		varSortOrder.clear();
		varSortType.clear();
		varSortTypeInt.clear();
		varSortDir.clear();
		if (inSortOrder.length() == 0)
		{
			return;
		}
		// Empty elements between consecutive separators are skipped; advancing by one assumes a
		// one-character separator.
		while ((index = inSortOrder.indexOf(inSep, oldindex)) != -1)
		{
			String element = inSortOrder.substring(oldindex, index);
			if (element.length() > 0)
			{
				this.ParseSortValue(element);
			}
			oldindex = index + 1;
		}
		// The part after the last separator is parsed too; if it is empty, as when the group-by
		// was given with an empty sort order, ParseSortValue returns without adding anything.
		this.ParseSortValue(inSortOrder.substring(oldindex));
	}

	/**
	 * Appends one key to each of the four sort vectors: the name before the first colon, the type
	 * before the second, and the rest as direction. An empty type becomes "string" and an empty
	 * direction "A", so "Prio::" and "Prio" both give Prio, string, A.
	 */
	public void ParseSortValue(String inSortValue)
	{

		String colon = ":";
		if (inSortValue.length() == 0)
		{
			return;
		}
		int index = 0;
		int oldindex = 0;
		index = inSortValue.indexOf(colon, oldindex);
		if (index != -1)
		{
			String sortOrder = inSortValue.substring(oldindex, index);
			varSortOrder.addElement(sortOrder);

			// Parse for type
			oldindex = index + 1;
			String sortType;
			String sortDir;

			index = inSortValue.indexOf(colon, oldindex);
			if (index != -1)
			{
				sortType = inSortValue.substring(oldindex, index);
				if (sortType.length() == 0)
					sortType = "string";
				varSortType.addElement(sortType);
				// Type Int
				varSortTypeInt.addElement(PTUtility.getSortInt(sortType));
				// The direction takes everything after the second colon, so any further colons
				// stay inside it.
				sortDir = inSortValue.substring(index + 1, inSortValue.length());
				if (sortDir.length() == 0)
					sortDir = "A";
				varSortDir.addElement(sortDir);
			}
			else
			{
				sortType = inSortValue.substring(oldindex, inSortValue.length());
				if (sortType.length() == 0)
					sortType = "string";
				sortDir = "A";
				varSortType.addElement(sortType);
				// Type Int
				varSortTypeInt.addElement(PTUtility.getSortInt(sortType));
				varSortDir.addElement(sortDir);
			}
		}
		else
		{
			// A spec without a colon is a bare name with default type and direction.
			String sortOrder = inSortValue.substring(oldindex, inSortValue.length());
			String sortType = "string";
			String sortDir = "A";
			varSortOrder.addElement(sortOrder);
			varSortType.addElement(sortType);
			// Type Int
			varSortTypeInt.addElement(PTUtility.getSortInt(sortType));
			varSortDir.addElement(sortDir);
		}
	}

	/**
	 * Scans the relations in order and returns the definition of the first whose type matches. The
	 * loop stops at the first type that is not positive, which includes the -1 returned past the
	 * end, so for types [5, 7, 0, 9] a search for 9 returns null.
	 */
	public String SearchDef(int inType)
	{
		int actType;
		for (int i = 0; (actType = this.GetRelationType(i)) > 0; i++)
		{
			if (actType == inType)
			{
				return this.GetRelationDef(i);
			}
		}
		return null;
	}

	/**
	 * Scans until GetRelationDef returns null, that is to the end of varReportData, and returns -1
	 * when no definition matches.
	 */
	public int SearchDefType(String inDef)
	{
		String actDef;
		for (int i = 0; (actDef = this.GetRelationDef(i)) != null; i++)
		{
			if (actDef.compareTo(inDef) == 0)
			{
				return this.GetRelationType(i);
			}
		}
		return -1;
	}

	/**
	 * Reads the first relation, so it throws on an empty or null varReportData.
	 */
	public int GetRelReportBaseType()
	{
		return ((RelationProperties) varReportData.elementAt(0)).GetRelationType();
	}

	public String GetRelReportBaseDef()
	{
		return ((RelationProperties) varReportData.elementAt(0)).GetRelationDef();
	}

	/**
	 * Returns -1 for an index outside varReportData, which ends the scan in SearchDef.
	 */
	public int GetRelationType(int index)
	{
		if (index < 0)
		{
			return -1;
		}
		if (index >= varReportData.size())
		{
			return -1;
		}
		return ((RelationProperties) varReportData.elementAt(index)).GetRelationType();
	}

	public String GetRelationDef(int index)
	{
		if (index < 0)
		{
			return null;
		}
		if (index >= varReportData.size())
		{
			return null;
		}
		return ((RelationProperties) varReportData.elementAt(index)).GetRelationDef();
	}

	public String GetRelationName(int index)
	{
		if (index < 0)
		{
			return null;
		}
		if (index >= varReportData.size())
		{
			return null;
		}
		return ((RelationProperties) varReportData.elementAt(index)).GetRelationName();
	}

	/**
	 * Static-only counterpart of GetValuesList(database, sep).
	 */
	public String GetValuesList(String inSep)
	{
		StringBuilder ret = new StringBuilder("");
		int i;
		int size = this.SizeValues();
		for (i = 0; i < size; i++)
		{
			ret.append(this.GetValuebyIndex(i));
			if (i < (size - 1))
			{
				ret.append(inSep);
			}
		}
		return ret.toString();
	}

	/**
	 * Returns "" for an index out of range instead of throwing, unlike GetValuebyIndex(database,
	 * index).
	 */
	public String GetValuebyIndex(int index)
	{
		try
		{
			return (String) varValues.elementAt(index);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public String GetLabelsList(String inSep)
	{
		StringBuilder ret = new StringBuilder("");
		int i;
		int size = this.SizeLabels();
		for (i = 0; i < size; i++)
		{
			ret.append(this.GetLabelbyIndex(i));
			if (i < (size - 1))
			{
				ret.append(inSep);
			}
		}
		return ret.toString();
	}

	public String GetLabelbyIndex(int index)
	{
		if (varLabels == null)
		{
			return "";
		}
		try
		{
			return (String) varLabels.elementAt(index);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Returns null for an index out of range, so callers that call getName() on the result must
	 * stay within SizeAttrs.
	 */
	public ReportingAttr GetAttrbyIndex(int index)
	{
		try
		{
			return (ReportingAttr) varAttrs.elementAt(index);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Search attribute in Vector varAttrs
	 * 
	 * @param searchAttrName
	 *            Name of attribute to search
	 * @return true, if found
	 */
	public boolean isAttrRepresented(String searchAttrName)
	{
		int size = SizeAttrs();
		for (int i = 0; i < size; i++)
		{
			if (searchAttrName.equals(this.GetAttrbyIndex(i).getName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes each attribute as name:position:true|false, joined by the separator; for example
	 * "A:1:false,B:2:true".
	 */
	public String GetAttrsList(String inSep)
	{
		StringBuilder ret = new StringBuilder("");
		int i;
		int size = this.SizeAttrs();
		for (i = 0; i < size; i++)
		{
			if (ret.length() > 0)
			{
				ret.append(inSep);
			}
			ret.append(this.GetAttrbyIndex(i).getName());
			ret.append(":");
			ret.append(Integer.toString(this.GetAttrbyIndex(i).getSortPosition()));
			ret.append(":");
			ret.append(this.GetAttrbyIndex(i).getColumnSpan() ? "true" : "false");
		}
		return ret.toString();
	}

	/**
	 * Writes name:type:dir for each sort key, the format ParseSortValue reads, so the result can
	 * be fed back through SetSortOrderInfo.
	 */
	public String GetSortOrderList(String inSep)
	{
		StringBuilder ret = new StringBuilder("");
		int i;
		int size = this.SizeSortOrder();
		for (i = 0; i < size; i++)
		{
			ret.append(this.GetSortOrderbyIndex(i));
			ret.append(":");
			ret.append(this.GetSortTypebyIndex(i));
			ret.append(":");
			ret.append(this.GetSortDirbyIndex(i));
			if (i < (size - 1))
			{
				ret.append(inSep);
			}
		}
		return ret.toString();
	}

	public String GetSortOrderbyIndex(int index)
	{
		try
		{
			return (String) varSortOrder.elementAt(index);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public String GetSortDirbyIndex(int index)
	{
		try
		{
			return (String) varSortDir.elementAt(index);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public String GetSortTypebyIndex(int index)
	{
		try
		{
			return (String) varSortType.elementAt(index);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Returns 0 when the index is out of range or the stored value is not an Integer.
	 */
	public int GetSortIntbyIndex(int index)
	{
		try
		{
			return ((Integer) varSortTypeInt.elementAt(index)).intValue();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public int SizeValues()
	{
		return varValues.size();
	}

	public int SizeLabels()
	{
		return varLabels.size();
	}

	public int SizeAttrs()
	{
		return varAttrs.size();
	}

	public int SizeSortOrder()
	{
		return varSortOrder.size();
	}

	public int SizeSortDir()
	{
		return varSortDir.size();
	}

	public int SizeSortType()
	{
		return varSortType.size();
	}

	/**
	 * Returns the index of the first equal value, or SizeValues() when none matches; inValue must
	 * not be null.
	 */
	public int GetValuebyString(String inValue)
	{
		int i;
		int size = this.SizeValues();
		for (i = 0; i < size; i++)
		{
			if (inValue.compareTo(this.GetValuebyIndex(i)) == 0)
			{
				return i;
			}
		}
		return (this.SizeValues());
	}

	/**
	 * Removes only the first matching value and reports whether one was found.
	 */
	public boolean DeleteValue(String inValue)
	{
		int i;
		int size = this.SizeValues();
		for (i = 0; i < size; i++)
		{
			if (inValue.compareTo(this.GetValuebyIndex(i)) == 0)
			{
				varValues.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns SizeLabels() when the label is missing, the same convention as GetValuebyString.
	 */
	public int GetLabelbyString(String inValue)
	{
		int i;
		int size = this.SizeLabels();
		for (i = 0; i < size; i++)
		{
			if (inValue.compareTo(this.GetLabelbyIndex(i)) == 0)
			{
				return i;
			}
		}
		return (this.SizeLabels());
	}

	public boolean DeleteLabel(String inValue)
	{
		int i;
		int size = this.SizeLabels();
		for (i = 0; i < size; i++)
		{
			if (inValue.compareTo(this.GetLabelbyIndex(i)) == 0)
			{
				varLabels.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * An index at or past the end gives false; a negative index compares against "" because
	 * GetLabelbyIndex returns "" on failure.
	 */
	public boolean LabelCompare(String inValue, int index)
	{
		if (index >= this.SizeLabels())
		{
			return false;
		}
		if (inValue.compareTo(this.GetLabelbyIndex(index)) == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 when absent; the miss is logged only when PTUtility debugging is on.
	 */
	public int GetAttrbyString(String attrName)
	{
		int size = this.SizeAttrs();
		for (int i = 0; i < size; i++)
		{
			if (attrName.equals(this.GetAttrbyIndex(i).getName()))
			{
				return i;
			}
		}
		if (PTUtility.getDebug())
		{
			log.info("ConfigEntry: GetAttrbyString: Failed to find " + attrName + " in "
					+ this.GetName());
		}
		return -1;
	}

	/**
	 * Unlike GetAttrbyString, a miss here is logged every time.
	 */
	public int GetSortOrderbyString(String attrName)
	{
		int size = this.SizeSortOrder();
		for (int i = 0; i < size; i++)
		{
			if (attrName.equals(this.GetSortOrderbyIndex(i)))
			{
				return i;
			}
		}
		log.info("ConfigEntry: GetSortOrderbyString: Failed to find " + attrName + " in "
				+ this.GetName());
		return -1;
	}

	public boolean DeleteAttr(String inValue)
	{
		int i;
		int size = this.SizeAttrs();
		for (i = 0; i < size; i++)
		{
			if (inValue.compareTo(this.GetAttrbyIndex(i).getName()) == 0)
			{
				varAttrs.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	public boolean AttrCompare(String inValue, int index)
	{
		if (index >= this.SizeAttrs())
		{
			return false;
		}
		if (inValue.compareTo(this.GetAttrbyIndex(index).getName()) == 0)
		{
			return true;
		}
		return false;
	}

	public String GetListboxDefaultAsHTML()
	{
		StringBuilder outString = new StringBuilder();
		PTListBox.generateOption(outString, "-1", PTUtility.getSystemData().GetListboxDefault(),
				false);
		return outString.toString();
	}

	/**
	 * After the "-1" default, values from the named listbox that this entry lacks are numbered
	 * from 1; for example list [x, y] with neither present gives -1, 1:x, 2:y.
	 */
	public String GetListboxDefaultAsHTML(String inListName)
	{
		StringBuilder outString = new StringBuilder();
		PTListBox.generateOption(outString, "-1", PTUtility.getSystemData().GetListboxDefault(),
				false);
		int usedValues = 1;
		if (inListName != null)
		{
			ConfigEntry list = PTUtility.getSystemData().GetListBoxEntry(inListName);
			if (list != null)
			{
				int i;
				int newSize = list.SizeValues();
				for (i = 0; i < newSize; i++)
				{
					if (!this.hasValue(list.GetValuebyIndex(i)))
					{
						PTListBox.generateOption(outString, Integer.toString(usedValues), list
								.GetValuebyIndex(i), false);
						usedValues++;
					}
				}
			}
		}
		return outString.toString();
	}

	public String GetListboxDefaultAsXML()
	{
		StringBuilder outString = new StringBuilder("");
		outString.append("<csapi_listbox_value>");
		outString.append("-1");
		outString.append("</csapi_listbox_value>");
		outString.append("<csapi_listbox_label>");
		outString.append(PTUtility.getSystemData().GetListboxDefault());
		outString.append("</csapi_listbox_label>");
		return outString.toString();
	}

	/**
	 * Shows msg as a selected placeholder with value -1, after the optional default, then appends
	 * missing values from the named listbox.
	 */
	public String getExternalDependentValuesAsHtml(String msg, String listName,
			boolean determineDisplayName)
	{
		ConfigEntry list;
		StringBuilder outString = new StringBuilder();
		int i;
		int newSize;
		if (this.addListboxDefault())
		{
			PTListBox.generateOption(outString, "-1", PTUtility.getSystemData()
					.GetListboxDefault(), false);
		}
		PTListBox.generateOption(outString, "-1", msg, true);
		if (listName != null)
		{
			list = PTUtility.getSystemData().GetListBoxEntry(listName);
			if (list != null)
			{
				newSize = list.SizeValues();
				for (i = 0; i < newSize; i++)
				{
					if (!this.hasValue(list.GetValuebyIndex(i)))
					{
						if (determineDisplayName)
							PTListBox.generateOption(outString, list.GetValuebyIndex(i),
									LdapCacheService.getUserDisplayName(list.GetValuebyIndex(i)),
									false);
						else
							PTListBox.generateOption(outString, Integer.toString(i), list
									.GetValuebyIndex(i), false);
					}
				}
			}
		}
		return outString.toString();
	}

	/**
	 * Renders value/label pairs and returns an empty string when the two vectors differ in size.
	 */
	public String GetValueValuesAsHTML()
	{
		StringBuilder outString = new StringBuilder();
		int size;
		int i;
		size = this.SizeValues();
		if (size != this.SizeLabels())
		{
			return outString.toString();
		}
		for (i = 0; i < size; i++)
		{
			PTListBox.generateOption(outString, this.GetValuebyIndex(i), this.GetLabelbyIndex(i),
					false);
		}
		return outString.toString();
	}

	public String GetValueValuesAsXML()
	{
		StringBuilder outString = new StringBuilder("");
		int size;
		int i;
		size = this.SizeValues();
		if (size != this.SizeLabels())
		{
			return outString.toString();
		}
		for (i = 0; i < size; i++)
		{
			outString.append("<csapi_listbox_value>");
			outString.append(this.GetValuebyIndex(i));
			outString.append("</csapi_listbox_value>");
			outString.append("<csapi_listbox_label>");
			outString.append(PTUtility.xmlEncode(this.GetLabelbyIndex(i), false));
			outString.append("</csapi_listbox_label>");
		}
		return outString.toString();
	}

	/**
	 * Like GetValueValuesAsHTML but selects the option at curValue; curValue equal to the size
	 * appends newValue as both value and label.
	 */
	public String GetValueValuesAsHTML(int curValue, String newValue)
	{
		StringBuilder outString = new StringBuilder();
		int listSize;
		int i;
		listSize = this.SizeValues();
		if (listSize != this.SizeLabels())
		{
			return outString.toString();
		}
		for (i = 0; i < listSize; i++)
		{
			PTListBox.generateOption(outString, this.GetValuebyIndex(i), this.GetLabelbyIndex(i),
					i == curValue);
		}
		if (curValue == listSize)
		{
			PTListBox.generateOption(outString, newValue, newValue, true);
		}
		return outString.toString();
	}

	/**
	 * XML version of GetValueValuesAsHTML(int, String), with the same size check and extra-value
	 * rule.
	 */
	public String GetValueValuesAsXML(int curValue, String newValue)
	{
		StringBuilder outString = new StringBuilder("");
		int listSize;
		int i;
		listSize = this.SizeValues();
		if (listSize != this.SizeLabels())
		{
			return outString.toString();
		}
		for (i = 0; i < listSize; i++)
		{
			outString.append("<csapi_listbox_value>");
			outString.append(this.GetValuebyIndex(i));
			outString.append("</csapi_listbox_value>");
			outString.append("<csapi_listbox_label>");
			outString.append(PTUtility.xmlEncode(this.GetLabelbyIndex(i), false));
			outString.append("</csapi_listbox_label>");
		}
		if (curValue == listSize)
		{
			outString.append("<csapi_listbox_value>");
			outString.append(PTUtility.xmlEncode(newValue, false));
			outString.append("</csapi_listbox_value>");
			outString.append("<csapi_listbox_label>");
			outString.append(PTUtility.xmlEncode(newValue, false));
			outString.append("</csapi_listbox_label>");
		}
		return outString.toString();
	}

	public int GetType()
	{
		return varType;
	}

	public void SetType(int inType)
	{
		varType = inType;
	}

	/**
	 * varLoadAction is shared by the load action, LDAP attribute, base name and custom wslet
	 * accessors, so setting one changes all four.
	 */
	public void SetLoadAction(String inLoadAction)
	{
		varLoadAction = inLoadAction;
	}

	public String GetLoadAction()
	{
		return varLoadAction;
	}

	public String GetLDAPAttr()
	{
		return varLoadAction;
	}

	public void SetLDAPAttr(String inLoadAction)
	{
		varLoadAction = inLoadAction;
	}

	public String GetBaseName()
	{
		return varLoadAction;
	}

	public void SetBaseName(String inLoadAction)
	{
		varLoadAction = inLoadAction;
	}

	/**
	 * varList is shared by the list name, LDAP alias and last-run date, so for a query entry this
	 * returns the date text.
	 */
	public String GetList()
	{
		return varList;
	}

	public void SetList(String inList)
	{
		varList = inList;
	}

	public String GetLDAPAlias()
	{
		return varList;
	}

	public void SetLDAPAlias(String inList)
	{
		varList = inList;
	}

	public String GetName()
	{
		return varName;
	}

	public void SetName(String inName)
	{
		varName = inName;
	}

	public boolean GetUseDB()
	{
		return varUseDB;
	}

	public void SetUseDB(boolean inUseDB)
	{
		varUseDB = inUseDB;
	}

	public String GetLBType()
	{
		return varLBType;
	}

	public void SetLBType(String inType)
	{
		varLBType = inType;
	}

	public int GetSection()
	{
		return varSection;
	}

	public void SetSection(int inSection)
	{
		varSection = inSection;
	}

	public String GetQryString()
	{
		return varQryString;
	}

	public void SetQryString(String inQryString)
	{
		varQryString = inQryString;
	}

	public String GetDateLastRunAsStr()
	{
		return varList;
	}

	public void SetDateLastRun(String inList)
	{
		varList = inList;
	}

	/**
	 * Maps null to "" so the getter never returns null after this is called.
	 */
	public void SetPromptingQueryXml(String promptingQueryXml)
	{
		if (null == promptingQueryXml)
		{
			this.promptingQueryXml = "";
		}
		else
		{
			this.promptingQueryXml = promptingQueryXml;
		}

	}

	public String GetPromptingQueryXml()
	{
		return promptingQueryXml;
	}

	public List<String> getDatabases()
	{
		return databases;
	}

	/**
	 * Parses varList with the system query date format and returns null when it cannot be parsed.
	 */
	public Date GetDateLastRun()
	{
		CsDateFormat cdf = new CsDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
		Date when = null;

		try
		{
			when = cdf.parse(varList);
		}
		catch (ParseException e)
		{
		}
		return when;
	}

	/**
	 * Formats with the same system query date format, so GetDateLastRun can parse the stored text
	 * again.
	 */
	public void SetDateLastRun(Date inDate)
	{
		CsDateFormat cdf = new CsDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
		varList = cdf.format(inDate);
	}

	public String GetQuery()
	{
		return varQuery;
	}

	public void SetQuery(String inQuery)
	{
		varQuery = inQuery;
	}

	public String GetGroupBy()
	{
		return varGroupBy;
	}

	public String GetProblemDef()
	{
		return varProblemDef;
	}

	public String GetTaskDef()
	{
		return varTaskDef;
	}

	public String GetObjectDef()
	{
		return varObjectDef;
	}

	/**
	 * Falls back to the system-wide value when this entry has none of its own.
	 */
	public String GetMaxString()
	{
		if (varMaxString.length() > 0)
		{
			return varMaxString;
		}
		return PTUtility.getSystemData().GetMaxString();
	}

	/**
	 * Returns dfl only when both this entry and the system give an empty string; non-numeric text
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public int getMaxStringAsInt(int dfl)
	{
		int value;
		String maxString = this.GetMaxString();
		if (maxString.length() == 0)
		{
			value = dfl;
		}
		else
		{
			value = Integer.parseInt(maxString);
		}
		return value;
	}

	/**
	 * Tells whether the entry has its own value, as opposed to the system fallback GetMaxString
	 * would return.
	 */
	public boolean HasMaxString()
	{
		if (varMaxString.length() > 0)
			return true;
		return false;
	}

	public String GetMaxQuery()
	{
		if (varMaxQuery.length() > 0)
		{
			return varMaxQuery;
		}
		return PTUtility.getSystemData().GetMaxQuery();
	}

	public boolean HasMaxQuery()
	{
		if (varMaxQuery.length() > 0)
			return true;
		return false;
	}

	public int GetDataType()
	{
		return varDataType;
	}

	public String GetDescription()
	{
		return varDescription;
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any case, so null or "" read as false.
	 */
	public boolean getIncremental()
	{
		return Boolean.valueOf(varIncremental);
	}

	public String getIncrementSize()
	{
		return varIncrementSize;
	}

	public String getStyle()
	{
		return style;
	}

	public String getCustomDisplayOrder()
	{
		return customDisplayOrder;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void SetGroupBy(String inGroup)
	{
		varGroupBy = inGroup;
	}

	public void SetMaxString(String inMaxString)
	{
		varMaxString = inMaxString != null ? inMaxString : "";
	}

	public void SetMaxQuery(String inMaxQuery)
	{
		varMaxQuery = inMaxQuery != null ? inMaxQuery : "";
	}

	public void SetProblemDef(String inDef)
	{
		varProblemDef = inDef;
	}

	public void SetTaskDef(String inDef)
	{
		varTaskDef = inDef;
	}

	public void SetObjectDef(String inDef)
	{
		varObjectDef = inDef;
	}

	public void SetDataType(int inDataType)
	{
		varDataType = inDataType;
	}

	public void SetDescription(String inDesc)
	{
		varDescription = inDesc;
	}

	public void setIncremental(String varIncremental)
	{
		this.varIncremental = varIncremental;
	}

	public void setIncrementSize(String varIncrementSize)
	{
		this.varIncrementSize = varIncrementSize;
	}

	public void setStyle(String style)
	{
		this.style = style;
	}

	public void setCustomDisplayOrder(String customDisplayOrder)
	{
		this.customDisplayOrder = customDisplayOrder;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public void setAdhocRelRptXmlContent(String content)
	{
		this.adhocRelRptXmlContent = content;
	}

	public String getAdhocRelRptXmlContent()
	{
		return adhocRelRptXmlContent;
	}

	/**
	 * Reads varExportForm, the same field as GetExportForm, so a listbox's database type and a
	 * report's export form cannot both be held.
	 */
	public String GetDatabaseListboxType()
	{
		return varExportForm;
	}

	/**
	 * An empty or null value becomes "NOT_DATABASE_SPECIFIC", the text SizeValues and
	 * GetValuebyIndex compare with.
	 */
	public void SetDatabaseListboxType(String inItem)
	{
		if ((inItem == null) || (inItem.length() == 0))
		{
			varExportForm = "NOT_DATABASE_SPECIFIC";
		}
		else
		{
			varExportForm = inItem;
		}
	}

	public String GetExportForm()
	{
		return varExportForm;
	}

	public void SetExportForm(String inItem)
	{
		if ((inItem == null) || (inItem.length() == 0))
		{
			varExportForm = "HTML";
		}
		else
		{
			varExportForm = inItem;
		}
	}

	/**
	 * varTemplate backs both the query template and the report template accessors.
	 */
	public String GetQryTemplate()
	{
		return varTemplate;
	}

	public void SetQryTemplate(String inTemplate)
	{
		varTemplate = inTemplate;
	}

	public String GetLoadFile()
	{
		return varLoadFile;
	}

	public void SetLoadFile(String inFile)
	{
		varLoadFile = inFile;
	}

	/**
	 * Gets name of database dependent add/external list box.
	 * 
	 * @param database
	 *            Name of database for which name is required
	 * 
	 */
	public String getDbExternal(String database)
	{
		// Uses the same bracketed keys and "[FILE]" fallback as file names, so per-database
		// external names and file names share varFile.
		return GetDBFileName(database);
	}

	/**
	 * Gets name of external list box.
	 */
	public String getExternal()
	{
		return external;
	}

	/**
	 * Assigns name of external list box.
	 * 
	 * @param external
	 *            Name of external list box.
	 */
	public void setExternal(String external)
	{
		this.external = external;
	}

	public String GetRptTemplate()
	{
		return varTemplate;
	}

	public void SetRptTemplate(String inTemplate)
	{
		varTemplate = inTemplate;
	}

	public String GetMainTemplate()
	{
		return varMainTemplate;
	}

	public void SetMainTemplate(String inValue)
	{
		varMainTemplate = inValue;
	}

	public String GetHdrTemplate()
	{
		return varHdrTemplate;
	}

	public void SetHdrTemplate(String inValue)
	{
		varHdrTemplate = inValue;
	}

	public String GetAttrTemplate()
	{
		return varAttrTemplate;
	}

	public void SetAttrTemplate(String inValue)
	{
		varAttrTemplate = inValue;
	}

	public String GetLabelTemplate()
	{
		return varLabelTemplate;
	}

	public void SetLabelTemplate(String inValue)
	{
		varLabelTemplate = inValue;
	}

	public String GetImgTemplate()
	{
		return varImgTemplate;
	}

	public void SetImgTemplate(String inValue)
	{
		varImgTemplate = inValue;
	}

	public String GetGroupTemplate()
	{
		return varGroupTemplate;
	}

	public void SetGroupTemplate(String inTemplate)
	{
		varGroupTemplate = inTemplate;
	}

	public String GetAutoAttrTemplate()
	{
		return varAutoAttrTemplate;
	}

	public void SetAutoAttrTemplate(String inTemplate)
	{
		varAutoAttrTemplate = inTemplate;
	}

	public String GetAutoLabelTemplate()
	{
		return varAutoLabelTemplate;
	}

	public void SetAutoLabelTemplate(String inTemplate)
	{
		varAutoLabelTemplate = inTemplate;
	}

	public String GetSpanAttrTemplate()
	{
		return varSpanAttrTemplate;
	}

	public void SetSpanAttrTemplate(String inTemplate)
	{
		varSpanAttrTemplate = inTemplate;
	}

	public String GetFtrTemplate()
	{
		return varFtrTemplate;
	}

	public void SetFtrTemplate(String inValue)
	{
		varFtrTemplate = inValue;
	}

	public String GetCustomWslet()
	{
		return varLoadAction;
	}

	public void SetCustomWslet(String inLoadAction)
	{
		varLoadAction = inLoadAction;
	}

	/**
	 * Returns varDescription, shared with GetDescription.
	 */
	public String GetXmlContent()
	{
		return varDescription;
	}

	public void SetXmlContent(String inDescription)
	{
		varDescription = inDescription;
	}

	/**
	 * Joins the static dependent values with the separator only between items.
	 */
	public String GetDepValuesList(String inSep)
	{
		StringBuilder ret = new StringBuilder("");
		int i;
		int size = this.SizeDepValues();
		for (i = 0; i < size; i++)
		{
			ret.append(this.GetDepValuebyIndex(i));
			if (i < (size - 1))
			{
				ret.append(inSep);
			}
		}
		return ret.toString();
	}

	/**
	 * Appends rather than replaces; ClearDepValues must run first to replace them.
	 */
	public void SetDepValues(Vector inValues)
	{
		int i;
		int valuesSize = inValues.size();
		for (i = 0; i < valuesSize; i++)
		{
			varDepValues.addElement(inValues.elementAt(i));
		}
	}

	public void ClearDepValues()
	{
		if (varDepValues != null)
		{
			varDepValues.removeAllElements();
		}
	}

	public String GetDepValuebyIndex(int index)
	{
		try
		{
			return (String) varDepValues.elementAt(index);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public int SizeDepValues()
	{
		return varDepValues.size();
	}

	/**
	 * Joins the dependent values chosen by SizeDatabaseDepValues and GetDatabaseDepValuebyIndex
	 * for the database.
	 */
	public String GetDatabaseDepValuesList(String database, String inSep)
	{
		StringBuilder ret = new StringBuilder("");
		int i;
		int size = this.SizeDatabaseDepValues(database);
		for (i = 0; i < size; i++)
		{
			ret.append(this.GetDatabaseDepValuebyIndex(i, database));
			if (i < (size - 1))
			{
				ret.append(inSep);
			}
		}
		return ret.toString();
	}

	/**
	 * Stores the vector itself under the database name; a null name is ignored.
	 */
	public void SetDatabaseDepValues(Vector inValues, String inDBName)
	{
		if (inDBName == null)
		{
			return;
		}
		this.varDBDepValues.put(inDBName, inValues);
	}

	public Vector GetDatabaseDepValues(String inDBName)
	{
		if (inDBName == null)
		{
			return null;
		}
		return (Vector) this.varDBDepValues.get(inDBName);
	}

	public void ClearDatabaseDepValues(String inDBName)
	{
		if (inDBName == null)
		{
			return;
		}
		if (varDBDepValues != null)
			this.varDBDepValues.remove(inDBName);
	}

	public void ClearDatabaseDepValues()
	{
		if (varDBDepValues != null)
			this.varDBDepValues.clear();
	}

	/**
	 * Falls back to the static dependent values when the database is null or has no dependent
	 * vector.
	 */
	public String GetDatabaseDepValuebyIndex(int index, String inDBName)
	{
		if (inDBName == null)
		{
			return this.GetDepValuebyIndex(index);
		}
		if (this.varDBDepValues.get(inDBName) == null)
		{
			return this.GetDepValuebyIndex(index);
		}
		// The per-database dependent vector is used only when the same database also has a
		// non-empty value list in varFile; an index past that vector's end throws.
		if (this.GetDBValues(inDBName).size() > 0)
			return (String) ((Vector) this.varDBDepValues.get(inDBName)).elementAt(index);
		return this.GetDepValuebyIndex(index);
	}

	/**
	 * Uses the same source choice as GetDatabaseDepValuebyIndex so size and index agree.
	 */
	public int SizeDatabaseDepValues(String inDBName)
	{
		if (inDBName == null)
		{
			return SizeDepValues();
		}
		if (this.varDBDepValues.get(inDBName) == null)
		{
			return SizeDepValues();
		}
		if (this.GetDBValues(inDBName).size() > 0)
			return ((Vector) this.varDBDepValues.get(inDBName)).size();
		return SizeDepValues();
	}

	/**
	 * Counts databases that have dependent vectors, not values.
	 */
	public int SizeDatabaseDepValues()
	{
		return this.varDBDepValues.size();
	}

	/**
	 * Empties the collections in place, so vectors obtained earlier through GetValues also become
	 * empty, then resets the numbers to -1 and most strings to "".
	 */
	public void ClearAll()
	{
		if (varValues != null)
		{
			varValues.removeAllElements();
		}
		if (varDepAttr != null)
		{
			varDepAttr.removeAllElements();
		}
		if (varDepValues != null)
		{
			varDepValues.removeAllElements();
		}
		if (varLabels != null)
		{
			varLabels.removeAllElements();
		}
		if (varAttrs != null)
		{
			varAttrs.removeAllElements();
		}
		if (varSortOrder != null)
		{
			varSortOrder.removeAllElements();
		}
		if (varSortDir != null)
		{
			varSortDir.removeAllElements();
		}
		if (varSortType != null)
		{
			varSortType.removeAllElements();
		}
		if (varSortTypeInt != null)
		{
			varSortTypeInt.removeAllElements();
		}
		if (varFile != null)
		{
			varFile.clear();
		}
		if (varDBDepValues != null)
		{
			varDBDepValues.clear();
		}
		varType = -1;
		varSection = -1;
		varDataType = -1;
		varUseDB = false;
		varLBType = "";
		varLoadAction = "";
		varName = "";
		varList = "";
		varQryString = "";
		varQuery = "";
		varTemplate = "";
		varLoadFile = "";
		varMainTemplate = "";
		varAttrTemplate = "";
		varLabelTemplate = "";
		varGroupBy = "";
		varProblemDef = "";
		varTaskDef = "";
		varObjectDef = "";
		varDescription = "";
		varIncremental = "";
		varIncrementSize = "";
		varExportForm = "";
		varGroupTemplate = "";
		varAutoAttrTemplate = "";
		varAutoLabelTemplate = "";
		varSpanAttrTemplate = "";
		varFtrTemplate = "";
		this.external = "";
		this.promptingQueryXml = "";
	}

	// Type of Entry
	private int varType;
	// Section
	private int varSection;
	// Data Type for profile entries
	private int varDataType;
	// Values
	private Vector varValues;
	// Dependent Values
	private Vector varDepValues;
	// Dependent attributes
	private Vector varDepAttr;
	// Report Data
	private Vector varReportData;
	// Labels
	private Vector varLabels;
	// Reporting Attributes
	private Vector varAttrs;
	// Sort Order
	private Vector varSortOrder;
	// Sort Direction
	private Vector varSortDir;
	// Sort Type
	private Vector varSortType;
	// Sort Type Integer
	private Vector varSortTypeInt;
	// List File
	private ConcurrentHashMap<String, Object> varFile;
	// List hashtable of Vectors for DB Dep values
	private Hashtable varDBDepValues;
	// Grouping Information
	private String varGroupBy;
	// List
	private String varList;
	// Custom Wslet and LDAP Attribute
	private String varLoadAction;
	// Name
	private String varName;
	// Query String
	private String varQryString;
	// Query Condition
	private String varQuery;
	// Template
	private String varTemplate;
	// Main Report Template
	private String varMainTemplate;
	// Header Template
	private String varHdrTemplate;
	// Attribute Template
	private String varAttrTemplate;
	// Label Template
	private String varLabelTemplate;
	// Image Template
	private String varImgTemplate;
	// Group Template
	private String varGroupTemplate;
	// Auto Attrs Template
	private String varAutoAttrTemplate;
	// Auto Labels Template
	private String varAutoLabelTemplate;
	// Span Attr Template
	private String varSpanAttrTemplate;
	// FtrTemplate
	private String varFtrTemplate;
	// Description
	private String varDescription;
	// Export Form
	private String varExportForm;

	/**
	 * These three relation definitions are set only by their setters; init and ClearAll reset them
	 * to "".
	 */
	private String varProblemDef;
	private String varTaskDef;
	private String varObjectDef;
	// Load Text File
	private String varLoadFile;
	// MaxString
	private String varMaxString;
	// Max Query
	private String varMaxQuery;
	// Listbox Type
	private String varLBType;
	// Flag telling whether the query is run for incremental update
	private String varIncremental;
	// Increment size, kept as text
	private String varIncrementSize;
	// UseDB
	private boolean varUseDB;
	// The name of the external list box for this listbox
	private String external;
	// The Prompting query criteria and values in xml format
	private String promptingQueryXml;

	/**
	 * The list of databases to be used to execute the query
	 */
	private List<String> databases = Collections.emptyList();

	/**
	 * Set only by the relation report constructor and setStyle; neither init nor ClearAll resets
	 * it.
	 */
	private String style;

	private String customDisplayOrder;

	private String imagePath;

	/**
	 * Set only through setAdhocRelRptXmlContent and stays null until then.
	 */
	private String adhocRelRptXmlContent;
}
