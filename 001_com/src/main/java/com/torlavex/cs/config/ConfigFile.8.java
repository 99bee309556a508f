package com.torlavex.cs.config;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Holds the configuration tables built up one entry at a time by AddConfiguration. A later entry
 * with an existing name replaces or extends the earlier one, so the order in which files and lines
 * are read decides the result.
 */
public class ConfigFile 
{

	static final Logger log = Logger.getLogger(ConfigFile.class);  
	/**
	 * volatile makes a newly assigned table visible to other threads. It does not make the
	 * multi-step updates in AddConfiguration atomic.
	 */
	private volatile Map<String, AttributeEntry> cfgDefinedAttributes;
	private volatile Hashtable cfgDataUserProfile;
	private volatile Hashtable cfgDataLdapMapping;
	private volatile Hashtable cfgDataListBox;
	private volatile Hashtable cfgDataValueListBox;
	private volatile Hashtable cfgDataList;
	private volatile Hashtable cfgDataQuery;
	private volatile Hashtable cfgDataRelReport;
	private volatile Hashtable cfgSystem;
	private volatile Hashtable<String, MirroredAttribute> mirroredAttributes;

	/**
	 * While this is null, listbox files are taken from PTUtility.getEtcDir(). Once set, the
	 * package's own etc directory is used instead.
	 */
	private volatile String packageTemplate = null;
	// Pattern for finding TAGS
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
		        case 21:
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
			
			    case 15:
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
				        if ( SupportTasks() == false && config.GetSection() == 13)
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
			
		        case 14:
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
			
		        case 10:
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
			
		        case 11:
				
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
			
		        case 16:
			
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
				
		        case 17:
		        case 18:
		        case 19:
		        	// All three codes share addSubreport, which receives the code and the file
		        	// name to tell them apart.
		        	addSubreport(configEntryType, configLine, filespec);
		        	
		        break;
				
		        case 13:
		        	int reportFormat = 0;
		        	// A non-empty RELATION tag selects the relation form. Without it, the report
		        	// is built from PROBLEM_DEF, TASK_DEF and OBJECT_DEF. With it, the whole line
		        	// goes to parseReportData and BASE_NAME is used.
		        	if ((StringUtils.extract(configLine, "[RELATION]", "[/RELATION]")).length() == 0)
		        		reportFormat = 13;
		        	else
		        		reportFormat = 105;
		        	
					switch (reportFormat) {
				        case 13:					   
							reportFormat = 105;
	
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
					        
				        case 105:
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
			
		        case 20:
			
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
			
		        case 56: 
			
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
		
		        case 71:
			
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
		
		        case 273:
			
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
			
		        case 12: // Need to support 
			
			        // These entry types are recognised but only logged, so they stay out of the
			        // default branch.
			        log.info("ConfigFile: Config Type not supported yet");
			
		        break;

		        case 336: // Need to support
			
			        log.info("ConfigFile: Config Type not supported yet");
		        break;
			
    			 case 352: // Need to support
			
			        log.info("ConfigFile: Config Type not supported yet: " + "'CCM_EXTENDED_TEXT'");
		
		        break;
				
    			case 30000:
    			    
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


}
