/*
 * Turns change-request process definitions stored as XML into DOM lookups and into a generated
 * JavaScript program. GetCRProcessData resolves a file inside the process directory, loads and
 * upgrades it, then GetTableData walks CR_PROCESS and has helpers write numbered slots of
 * CR_PROCESS_DATA.CR_PROCESS for lifecycles, states, transitions, roles, security and field lists;
 * each helper returns its text, or null after setting the shared PTError. The lookup getters
 * depend on per-instance state: loading refills the custom web type table, the source-attribute
 * map is built once, and role-merging getters read roles from the base class's current document.
 * CompareType picks the sort key.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import com.torlavex.cs.lifecycle.AttributeFormat;
import com.torlavex.cs.util.NodeListImpl;
import java.util.ArrayList;
import java.util.HashMap;
import org.w3c.dom.NodeList;
import java.io.FileNotFoundException;
import com.ibm.json.java.JSONArray;
import com.torlavex.cs.util.StringUtils;
import org.w3c.dom.Element;
import com.torlavex.cs.lifecycle.icon.RelationshipIcons;
import com.torlavex.cs.lifecycle.icon.UniqueIconPicker;

public class CrProcessMgr extends XmlMgrBase implements Comparator{

	private static final Logger log = 
			Logger.getLogger(CrProcessMgr.class);
	
	/**
	 * Maps each custom web type NAME to its BASE_WEB_TYPE for the most recently loaded document.
	 * initBaseWebType rebuilds it on every successful LoadCRProcessFile or LoadCRProcessBuffer,
	 * and clearBaseWebType sets it back to null, so its content always follows the last load
	 * rather than any particular Document a caller holds.
	 */
	private Hashtable webTypeTable = null;
	/**
	 * Maps a source attribute NAME to its ATTRIBUTE node under CR_PROCESS/SOURCE_ATTRIBUTES.
	 * initSourceAttributeTable fills it on the first call that needs it, and no shown code resets
	 * it, so it keeps describing the document passed on that first call for the life of this
	 * instance.
	 */
	private Map<String, Node> sourceAttrTable = null;
	// TAG CONSTANTS

	public static final String CONSIDER_ALL_ROLES = "_$___CONSIDER_ALL_ROLES___$_";
	/**
	 * Element names used when walking the process XML. TAG_TABLE is the CR_PROCESS root that
	 * nearly every lookup starts from; most of the others name its direct children or the fields
	 * nested inside ATTRIBUTE, STATE, TRANSITION and ROLE elements, and the generated script's
	 * comments reuse the same names.
	 */
	public static final String TAG_TABLE = "CR_PROCESS";
    public static final String TAG_LIFE_CYCLE = "LIFE_CYCLE";
    public static final String TAG_READ_ONLY_FIELD = "READ_ONLY_FIELD";
    public static final String TAG_OPT_FIELD = "OPT_FIELD";
    public static final String TAG_REQ_FIELD = "REQ_FIELD";
    public static final String TAG_ATTRIBUTE = "ATTRIBUTE";
    public static final String TAG_STATE = "STATE";
    public static final String TAG_TRANSITION = "TRANSITION";
    public static final String TAG_BRANCH_ATTRIBUTE = "BRANCH_SECURITY";
    public static final String TAG_USER_SECURITY = "USER_SECURITY";
    public static final String TAG_ATTR_SECURITY = "ATTR_SECURITY";
    public static final String TAG_ROLE_SECURITY = "ROLE_SECURITY";
    public static final String TAG_SOURCE_ATTRIBUTES = "SOURCE_ATTRIBUTES";
    public static final String TAG_WEB_ROLES = "WEB_ROLES";
    public static final String TAG_CUSTOM_WEB_TYPES = "CUSTOM_WEB_TYPES";
    public static final String TAG_ATTRIBUTES_PER_ROW = "ATTRIBUTES_PER_ROW";
    public static final String TAG_CUSTOM_WEB_TYPE = "CUSTOM_WEB_TYPE";
    public static final String TAG_BASE_WEB_TYPE = "BASE_WEB_TYPE";
    public static final String TAG_LIFE_CYCLE_READ_ONLY_FIELD = "LIFE_CYCLE_READ_ONLY_FIELD";
    public static final String TAG_LIFE_CYCLE_OPT_FIELD = "LIFE_CYCLE_OPT_FIELD";
    public static final String TAG_LIFE_CYCLE_REQ_FIELD = "LIFE_CYCLE_REQ_FIELD";
    public static final String TAG_LIFE_CYCLE_SOURCE_ATTRS = "LIFE_CYCLE_SOURCE_ATTRS";
    public static final String TAG_CR_PROCESS_READ_ONLY_FIELD = "CR_PROCESS_READ_ONLY_FIELD";
    public static final String TAG_CR_PROCESS_OPT_FIELD = "CR_PROCESS_OPT_FIELD";
    public static final String TAG_CR_PROCESS_REQ_FIELD = "CR_PROCESS_REQ_FIELD";
    /**
     * Trigger names are stored at two levels: per source attribute (PRE_TRIGGER, POST_TRIGGER and
     * the relation trigger types) and per transition or process (PRE_TRIGGER, POST_TRIGGER,
     * POST_GENERAL_TRIGGER). The script generator copies all of them as plain strings and never
     * checks them.
     */
    public static final String TAG_PRE_TRIGGER = "PRE_TRIGGER";
    public static final String TAG_POST_TRIGGER = "POST_TRIGGER";
    public static final String TAG_PRE_RELATION_TRIGGER_TYPE = "PRE_RELATION_TRIGGER_TYPE";
    public static final String TAG_POST_RELATION_TRIGGER_TYPE = "POST_RELATION_TRIGGER_TYPE";
    public static final String TAG_POST_MODIFY_ONLY_TRIGGER = "POST_MODIFY_ONLY_TRIGGER";
    public static final String TAG_POST_GENERAL_TRIGGER = "POST_GENERAL_TRIGGER";
    public static final String TAG_POST_MODIFY_ONLY_GENERAL_TRIGGER = "POST_MODIFY_ONLY_GENERAL_TRIGGER";

    /**
     * Values a relation trigger type may hold. The generator copies PRE_ and
     * POST_RELATION_TRIGGER_TYPE text as found in the file and does not compare it against these
     * three constants, so any other text passes through unchanged.
     */
    public static final String CREATE_ONLY = "CREATE_ONLY";
    public static final String DELETE_ONLY = "DELETE_ONLY";
    public static final String CREATE_AND_DELETE = "BOTH";
    
    /**
     * ICON is only consulted for attributes whose WEB_TYPE is CCM_RELATION and whose name is not
     * NONE; for those, a missing ICON is filled from the shared icon picker in
     * getAttributeDefinitions.
     */
    public static final String TAG_ICON = "ICON";
    public static final String TAG_ENABLED_IN_BROWSE_QUERIES = "ENABLED_IN_BROWSE_QUERIES";
    public static final String TAG_CCM_ROLES = "CCM_ROLES";
    /**
     * NAME, TYPE, LABEL, HEIGHT, LENGTH, SORT_ORDER, SPAN_COLUMN, INHERIT_VALUE, DEFAULT_VALUE,
     * CUSTOM_CONTEXT_DATA and EXPANDED are the eleven fields written, in that order, for every
     * dialog field entry at any level.
     */
    public static final String TAG_NAME = "NAME";
    public static final String TAG_DESCRIPTION = "DESCRIPTION";
    public static final String TAG_HEIGHT = "HEIGHT";
    public static final String TAG_LENGTH = "LENGTH";
    public static final String TAG_SORT_ORDER = "SORT_ORDER";
    public static final String TAG_SPAN_COLUMN = "SPAN_COLUMN";
    public static final String TAG_INHERIT_VALUE = "INHERIT_VALUE";
    public static final String TAG_DEFAULT_VALUE = "DEFAULT_VALUE";
    public static final String TAG_CUSTOM_CONTEXT_DATA = "CUSTOM_CONTEXT_DATA";
    public static final String TAG_VALUE = "VALUE";
    public static final String TAG_TYPE = "TYPE";
    public static final String TAG_LABEL = "LABEL";
    public static final String TAG_EXPANDED = "EXPANDED";
    public static final String TAG_FROM_STATE = "FROM_STATE";
    public static final String TAG_TO_STATE = "TO_STATE";
    public static final String TAG_COPY_RELATION = "COPY_RELATION";
    public static final String TAG_ADMIN_ROLE = "ADMIN_ROLE";
    public static final String TAG_IMAGE_FILE = "IMAGE_FILE";
    public static final String TAG_PT_DATE_ATTR = "PT_DATE_ATTR";
    public static final String TAG_PT_USER_ATTR = "PT_USER_ATTR";
    public static final String TAG_PT_COMMENT_ATTR = "PT_COMMENT_ATTR";
    public static final String TAG_CRPROC_ID = "CRPROC_ID";
    public static final String TAG_PACKAGE_TEMPLATE = "PACKAGE_TEMPLATE";
    public static final String TAG_MERGE_LOG = "MERGE_LOG";
    public static final String TAG_MERGE_LOG_VIEW = "MERGE_LOG_VIEW";
    /**
     * When CR_PROCESS has no VERSION child getVersionOfXML reports 3.5; the exact value 5.3.1
     * makes getAttributeDefinitions leave out three default relationship attributes.
     */
    public static final String TAG_VERSION = "VERSION";
    public static final String TAG_ASSOCIATE_TASK = "ASSOCIATE_TASK";
    public static final String TAG_DISASSOCIATE_TASK = "DISASSOCIATE_TASK";
    /**
     * A state without META_STATE is written with the value Ignore in its slot 13, and the virtual
     * COPY state always gets Ignore.
     */
    public static final String TAG_META_STATE = "META_STATE";
    public static final String TAG_REL_SEC_MODE = "REL_SEC_MODE";
    public static final String TAG_ALIAS = "ALIAS";
    public static final String TAG_WEB_TYPE = "WEB_TYPE";
    public static final String TAG_ROLE = "ROLE";
    public static final String TAG_CMROLE = "CMROLE";
    public static final String TAG_BASE_SHOW = "BASE_SHOW";
    public static final String TAG_BASE_SUBMIT = "BASE_SUBMIT";
    public static final String TAG_BASE_COPY = "BASE_COPY";
    public static final String TAG_BASE_TRANSITION = "BASE_TRANSITION";
    public static final String TAG_BASE_QUERY = "BASE_QUERY";
    public static final String TAG_QUERY_ATTRIBUTE = "QUERY_ATTRIBUTE";
    public static final String TAG_REPORT_ATTRIBUTE = "REPORT_ATTRIBUTE";
    public static final String TAG_USERPREF_ATTRIBUTE = "USER_PREF_ATTRIBUTE";
    public static final String TAG_TRIGGER_ATTRIBUTE = "TRIGGER_ATTRIBUTE";
    public static final String TAG_DEPENDENT_ATTRS = "DEPENDENT_ATTRS";
    public static final String TAG_LISTBOX_VALUES = "LISTBOX_VALUES";
    public static final String TAG_LISTBOX_LABELS = "LISTBOX_LABELS";
    public static final String TAG_VALID_SUBMIT = "VALID_SUBMIT";
    public static final String TAG_HDR_BGCOLOR = "HDR_BGCOLOR";
    public static final String TAG_HDR_TXTCOLOR = "HDR_TXTCOLOR";
    /**
     * The process-level CR_TYPE_ATTRIBUTE, READ_SECURITY_ATTRIBUTE and dialogless flag are read
     * back by their getters as strings, with an absent element reported as an empty string and an
     * absent CR_PROCESS root as null.
     */
    public static final String TAG_CR_TYPE_ATTR = "CR_TYPE_ATTRIBUTE";
    public static final String TAG_READ_SECURITY_ATTR = "READ_SECURITY_ATTRIBUTE";
    public static final String TAG_DIALOGLESS_TRANSITIONS_USE_SHOW_DIALOG = "DIALOGLESS_TRANSITIONS_USE_SHOW_DIALOG";
    public static final String TAG_PRIMARY_TRANSITION = "PRIMARY_TRANSITION";
    public static final String TAG_REQUIRE_DIALOG = "REQUIRE_DIALOG";
    public static final String TAG_EQUALITY = "EQUALITY";
    public static final String TAG_INTEGRATION_ROLE = "INTEGRATION_ROLE";
    public static final String TAG_INTEGRATION_ACTIVE = "INTEGRATION_ACTIVE";
    /**
     * Without an ASSIGNED_QUERY child, getAssignedQuery returns a fixed built-in query string
     * instead of an empty one.
     */
    public static final String TAG_ASSIGNED_QUERY = "ASSIGNED_QUERY";
    /**
     * The process-level COMPLETE_REPORT fields fill slots 17 to 23 of CR_PROCESS; the _LFC
     * variants are not read from the file, and each lifecycle gets empty strings in its slots 13
     * to 19.
     */
    public static final String TAG_COMPLETE_REPORT = "COMPLETE_REPORT";
    public static final String TAG_COMPLETE_REPORT_NAME = "COMPLETE_REPORT_NAME";
    public static final String TAG_COMPLETE_REPORT_QUERY = "COMPLETE_REPORT_QUERY";
	public static final String TAG_COMPLETE_REPORT_FORMAT = "COMPLETE_REPORT_FORMAT";
	public static final String TAG_COMPLETE_REPORT_DESC = "COMPLETE_REPORT_DESC";
	public static final String TAG_COMPLETE_REPORT_ATTRS = "COMPLETE_REPORT_ATTRS";
	public static final String TAG_COMPLETE_REPORT_SORT_ORDER = "COMPLETE_REPORT_SORT_ORDER";
	public static final String TAG_COMPLETE_REPORT_LFC = "COMPLETE_REPORT_LFC";
	public static final String TAG_COMPLETE_REPORT_NAME_LFC = "COMPLETE_REPORT_NAME_LFC";
	public static final String TAG_COMPLETE_REPORT_QUERY_LFC = "COMPLETE_REPORT_QUERY_LFC";
	public static final String TAG_COMPLETE_REPORT_FORMAT_LFC = "COMPLETE_REPORT_FORMAT_LFC";
	public static final String TAG_COMPLETE_REPORT_DESC_LFC = "COMPLETE_REPORT_DESC_LFC";
	public static final String TAG_COMPLETE_REPORT_ATTRS_LFC = "COMPLETE_REPORT_ATTRS_LFC";
	public static final String TAG_COMPLETE_REPORT_SORT_ORDER_LFC = "COMPLETE_REPORT_SORT_ORDER_LFC";

	/**
	 * STATE_PREDICATE is read per state into that state's slot 16; STATE_PREDICATES is read once
	 * for the whole process into slot 45 and defaults to an empty string there, not to
	 * OSLC_STATE_PREDICATE_DEFAULT.
	 */
	public static final String TAG_STATE_PREDICATE = "STATE_PREDICATE";
	public static final String TAG_STATE_PREDICATES = "STATE_PREDICATES";

	// Fields for sorting
	
	public static final int ATTR_COMPARE = 0;
	/**
	 * Selectors for CompareType. Any value other than 1, 2 or 3 reaches the default branch of
	 * compare and sorts by ALIAS.
	 */
	public static final int STATE_COMPARE = 1;
	public static final int ROLE_SEC_COMPARE = 2;
	public static final int ATTR_SEC_COMPARE = 3;
	 
	/**
	 * Equals the literal 2 that GetBaseTemplateData writes as attributes per row when a template
	 * has no ATTRIBUTES_PER_ROW child and is neither remapped to a by-column layout nor a query
	 * template.
	 */
	public final static int ATTRIBUTES_PER_ROW_DEFAULT = 2;
	public final static int COLUMN_COUNT_PER_ATTRIBUTE_DEFAULT = 2;

	/**
	 * Six state predicates joined into one comma-separated string.
	 */
	public final static String OSLC_STATE_PREDICATE_DEFAULT = "oslc_cm:closed,oslc_cm:inprogress,oslc_cm:fixed,oslc_cm:approved,oslc_cm:reviewed,oslc_cm:verified";

	//
	// Defines the type of compare (attr, state, role security or attr security)
	//
	public int CompareType = ATTR_COMPARE;
	
	//
	// Compares two nodes by the attribute selected through CompareType.
	//
	public int compare(Object o1, Object o2)
	{
		// Both values come from getNodeAttribute with a field tag and the expected parent tag, so
		// the nodes must be of the kind CompareType selects; for example STATE_COMPARE orders
		// STATE nodes by their LABEL child.
		String s1 = null;
		String s2 = null;
		
		// CompareType is read on every call, so setting it between two Arrays.sort calls changes
		// the ordering of the second without creating another comparator.
		switch(CompareType)
		{
			case STATE_COMPARE:
			{
				s1 = getNodeAttribute((Node)o1, TAG_LABEL, TAG_STATE);
				s2 = getNodeAttribute((Node)o2, TAG_LABEL, TAG_STATE);
				
				break;
			}
			
			case ROLE_SEC_COMPARE:
			{
				s1 = getNodeAttribute((Node)o1, TAG_NAME, TAG_ROLE_SECURITY);
				s2 = getNodeAttribute((Node)o2, TAG_NAME, TAG_ROLE_SECURITY);
				
				break;
			}
			
			case ATTR_SEC_COMPARE:
			{
				s1 = getNodeAttribute((Node)o1, TAG_NAME, TAG_ATTR_SECURITY);
				s2 = getNodeAttribute((Node)o2, TAG_NAME, TAG_ATTR_SECURITY);
				
				break;
			}
			
			case ATTR_COMPARE:
			default:
			{
				// The default key is the ALIAS child of an ATTRIBUTE, which is the order
				// getAttributesByTag produces unless CompareType was changed first.
				s1 = getNodeAttribute((Node)o1, TAG_ALIAS, TAG_ATTRIBUTE);
				s2 = getNodeAttribute((Node)o2, TAG_ALIAS, TAG_ATTRIBUTE);
				
				break;
			}
		}
		
		// Plain String.compareTo, so ordering is case-sensitive and by UTF-16 code unit: an alias
		// Zeta sorts before alpha because uppercase letters come first.
		return s1.compareTo(s2);
	}
	
	public boolean equals(Object obj)
	{
		return false;
	}
	
	public int hashCode()
	{
		return 0;
	}
	
	/**
	 * Empties and drops the custom web type table. After this call getBaseWebTypeTable returns
	 * null until the next LoadCRProcessFile or LoadCRProcessBuffer builds a new table.
	 */
	public void clearBaseWebType()
	{
        if(webTypeTable!=null)
            webTypeTable.clear();
        webTypeTable = null;
		return;
	}
	
	/**
	 * Returns the live table, not a copy, so a caller that edits it changes what getBaseWebType
	 * answers until the next load replaces it.
	 */
	public Hashtable getBaseWebTypeTable()
	{
		return webTypeTable;
	}
	public Node[] getSecurityAttributes(Node attrSecurityNode,String attrAlis)
	{
		
		// Collects the ATTRIBUTE children of a security element as an array.
		return nodeListToArray(getChildElementsByTagName(attrSecurityNode,TAG_ATTRIBUTE));
		
	}

	/**
	 * Each security getter below returns the children of one STATE or TRANSITION element that
	 * carry a single tag, converted from the NodeList into an array.
	 */
	public Node[] getStateRoleSecuritys(Node stateNode)
	{
		return nodeListToArray(getChildElementsByTagName(stateNode, TAG_ROLE_SECURITY));
	}
	
	public Node[] getStateAttributeSecuritys(Node stateNode)
	{
		return nodeListToArray(getChildElementsByTagName(stateNode, TAG_ATTR_SECURITY));
	}
	
	public Node[] getTransitionRoleSecuritys(Node transitionNode)
	{
		return nodeListToArray(getChildElementsByTagName(transitionNode, TAG_ROLE_SECURITY));
	}
	
	public Node[] getTransitionAttributeSecuritys(Node transitionNode)
	{
		return nodeListToArray(getChildElementsByTagName(transitionNode, TAG_ATTR_SECURITY));
	}
	
	public Node[] getTransitionBranchSecuritys(Node transitionNode)
	{
		return nodeListToArray(getChildElementsByTagName(transitionNode, TAG_BRANCH_ATTRIBUTE));
	}
	
	/**
	 * Returns null when the document has no CR_PROCESS root, but an empty array when only
	 * CUSTOM_WEB_TYPES is absent, so a caller must tell the two apart.
	 */
	public Node[] getCustomWebTypes(Document doc)
	{
		Node crProcessNode = GetFirstObjectNodeByName(doc.getFirstChild(), TAG_TABLE, "SKIP");
		if(crProcessNode == null)
		{
			log.info(TAG_TABLE + " is Invalid");
			return null;
		}
		
		// The CUSTOM_WEB_TYPES container is looked up among CR_PROCESS's children, then its
		// CUSTOM_WEB_TYPE entries are collected without checking their NAME or BASE_WEB_TYPE.
		Node customWebTypesNode = GetFirstObjectNodeByName(crProcessNode.getFirstChild(), 
				TAG_CUSTOM_WEB_TYPES,
				TAG_TABLE);
		if(customWebTypesNode == null)
			return new Node[0];
		
		return nodeListToArray(getChildElementsByTagName(customWebTypesNode, TAG_CUSTOM_WEB_TYPE));
	}
	
	/**
	 * Rebuilds webTypeTable from the CUSTOM_WEB_TYPE entries of doc. The new table is created
	 * before any lookup, so a document without CR_PROCESS or without CUSTOM_WEB_TYPES leaves an
	 * empty table rather than null, and getBaseWebType then echoes every input back.
	 */
	private void initBaseWebType(Document doc)
	{
		if(webTypeTable!=null)
            clearBaseWebType(); 
		webTypeTable = new Hashtable();
		Node cfNode = GetFirstObjectNodeByName(doc.getFirstChild(), TAG_TABLE, "SKIP");
		if(cfNode==null)
		    return;
		Object oResult;
		Node wtNode = null;
		// wtNode stays null when there is no CUSTOM_WEB_TYPES container, which makes the loop
		// below run zero times.
		Node tableNode = GetFirstObjectNodeByName(cfNode.getFirstChild(), TAG_CUSTOM_WEB_TYPES, TAG_TABLE);
		if(tableNode != null)
		    wtNode = GetFirstObjectNodeByName(tableNode.getFirstChild(), TAG_CUSTOM_WEB_TYPE, TAG_CUSTOM_WEB_TYPES);
		// Walks the CUSTOM_WEB_TYPE siblings one by one; an entry lacking NAME or BASE_WEB_TYPE is
		// skipped, and a NAME that appears twice keeps the mapping from its later entry because
		// put overwrites.
		while(wtNode!=null)
		{
		    oResult = GetFirstAttributeNodeByName(wtNode.getFirstChild(), TAG_NAME, TAG_CUSTOM_WEB_TYPE);
		    if(oResult != null)
		    {
		        String strName = GetAttributeNodeValue( (Node) oResult);
			    Node baseNode = GetFirstAttributeNodeByName(wtNode.getFirstChild(), TAG_BASE_WEB_TYPE, TAG_CUSTOM_WEB_TYPE);
			    if(baseNode != null)
			    {
	                String baseName = GetAttributeNodeValue(baseNode);
	                webTypeTable.put(strName,baseName);
			    }
		    }
		    
			wtNode = GetNextObjectNodeByName(wtNode, TAG_CUSTOM_WEB_TYPE);	
		}
	}

	
	/**
	 * Resolves a custom web type to its base type and passes any other value through. Example:
	 * with MyDate mapped to CCM_DATE, MyDate yields CCM_DATE while CCM_DATE yields itself. It
	 * reads webTypeTable directly, so a document must have been loaded first.
	 */
	public String getBaseWebType(String webType)
	{
	     if(webTypeTable.containsKey(webType))
          return (String)webTypeTable.get(webType);
	     else
	       return webType;
	}

	
    /**
     * Reads the new_cr_process.xml template from the process directory; getProcessFilesAsOptions
     * hides this same file from the list of saved processes.
     */
    public String getNewCRProcess()
    {
        return PackageInstaller.ReadFile(PTUtility.getCRProcessDir() + "new_cr_process.xml", false); 
    }

    /**
     * Builds HTML OPTION elements, one per saved process file, for a selection list.
     */
    public static String getProcessFilesAsOptions() throws IOException
    {
        File theDir = new File(PTUtility.getCRProcessDir());
        
        // "the directory" exists, but is may not be a directory - or it can be unreadable so...

        String[] dirContents = theDir.list();
        // File.list returns null when the path is not a readable directory; that case becomes an
        // IOException carrying the localized processDirNotFound message with the directory path.
        if(dirContents == null)
        {
            throw new IOException(PTUtility.getSystemData().getResourceString("processDirNotFound", PTUtility.getCRProcessDir()));
        }
        // Case-insensitive sort, so alpha.xml lists before Beta.xml even though B has the lower
        // code unit.
        Arrays.sort(dirContents, String.CASE_INSENSITIVE_ORDER);

        StringBuilder output = new StringBuilder();
        
        for (String fname : dirContents) 
        {
            // Subdirectories and the new-process template are left out; every other regular file
            // is listed by its bare name, which is both the text and the submitted value of the
            // option.
            if (new File(PTUtility.getCRProcessDir() + fname).isFile())
            	if (!(fname.equals("new_cr_process.xml")))
            		output.append("<OPTION>" + fname + "</OPTION>");
        }        
        
        return output.toString();
    }

	/**
	 * Builds OPTION elements for the base HTML template files, optionally limited to one template
	 * type, and marks that type's default file with a localized label. Failures are reported
	 * through error and an empty string.
	 */
	public String GetCRBaseTemplates(String pType,PTError error)
	{
	    // A null type is treated as empty, and an empty pType lets every file through the
	    // substring test below.
	    if (pType == null) pType = "";
        try
        {
            StringBuilder output = new StringBuilder(128);
            File dir;
            String[] children;

            // dir.list yields null rather than throwing when the directory cannot be listed; the
            // null is only touched by the for-each below, whose surrounding catch returns whatever
            // options were gathered, which is none.
            try {
                dir = new File(PTUtility.getBaseTemplatesDir());
                children = dir.list();
            } catch (Exception e) {
                log.info("Base Templates directory not found: " + PTUtility.getBaseTemplatesDir());
                return output.toString();
            }

            try {
                for (String fname : children )
                {
                    // The full path is rebuilt from the configured directory so isFile can tell
                    // files from subdirectories.
                    File aFile = new File(PTUtility.getBaseTemplatesDir() + fname);

                    // if pType is specified, skip any files that don't contain the pType substring
                    boolean fileOK = true;
                    // The filter is a case-insensitive substring match on the file name, so pType
                    // show keeps base_show.html and base_show_by_column.html but drops
                    // base_query.html.
                    if (!pType.equals("") && ( fname.toLowerCase().indexOf(pType.toLowerCase()) < 0 ) )
                        fileOK = false;

                    try
                    {
                        if (aFile.isFile() && fileOK)
                        {
                        	String displayName = fname;
                        	// At most one file per recognised type gets the decorated name from
                        	// defaultBaseTemplateIndicator, and only when the request is filtered
                        	// to that type; with an empty pType every file shows its plain name.
                        	if((pType.equalsIgnoreCase("show")
                        			&&fname.equalsIgnoreCase("base_show_by_column.html"))
                        			||(pType.equalsIgnoreCase("submit")
                        					&&fname.equalsIgnoreCase("base_submit_by_column.html"))
                        			||(pType.equalsIgnoreCase("copy")
                        					&&fname.equalsIgnoreCase("base_copy_by_column.html"))
                        			||(pType.equalsIgnoreCase("transition")
                        					&&fname.equalsIgnoreCase("base_transition_by_column.html"))
                        			||(pType.equalsIgnoreCase("query")
                        					&&fname.equalsIgnoreCase("base_query.html")))
                        	{
                        		displayName = PTUtility.getSystemData().getResourceString("defaultBaseTemplateIndicator", fname);
                        	}
                        	else
                        	{
                        		displayName = fname;
                        	}
                            // VALUE carries the real file name while the visible text may be the
                            // decorated display name, so selecting the default entry still submits
                            // its file name.
                            output.append("<OPTION VALUE='" +
                                fname + "'>" + displayName + "</OPTION>");
                        }
                    }
                    catch (Exception e){
                        // A failure on one file is logged and the loop continues with the next, so
                        // one bad entry does not empty the list.
                        log.info("Base Templates directory error: " + e.getMessage());
                        log.info("Base Templates directory read error: " + PTUtility.getBaseTemplatesDir());
                    }
                }
            } catch (Exception e2) {}

            return output.toString();
        }
        catch (Exception e) {
            log.info("PTAdmin: Failed to get Base Templates");
            error.appendMessage("Failed to get Base Templates");
            error.setGeneralError();
            return "";
        }
	}
	

	/**
	 * Produces the complete JavaScript for one saved process, or null with perror set. The steps
	 * run in a fixed order: confine the path, parse, upgrade in place, locate CR_PROCESS, then
	 * generate the script with the upgrade warnings.
	 */
	public String GetCRProcessData(String strFile,PTError perror)
	{
		try
		{
			// strFile is appended to the process directory, so a name such as ../other.xml is only
			// rejected by the canonical-path check that follows.
			File processFile = new File(PTUtility.getCRProcessDir() + strFile);
			if(!isInsideDir(new File(PTUtility.getCRProcessDir()), processFile))
			{
				log.info("Invalid process file name: " + strFile);
				perror.setGeneralError("Invalid process file name");
				return null;
			}
			Document doc = LoadXMLDocument(processFile, perror);
			
    	    // upgrade old processes
            ProcessUpgradeWarnings warnings = new ProcessUpgradeWarnings();
            // The upgrader rewrites the parsed document in place before any data is read, and the
            // warnings it records are later serialized into CR_PROCESS_DATA.trelationWarnings by
            // GetTableData.
            ProcessUpgrader upgrader = new ProcessUpgrader(warnings);
            upgrader.upgradeProcess(doc);
            
			if(doc == null)
			{
				log.info("XML Document is Invalid");
				perror.setGeneralError("XML Document is Invalid");
				return null;
			}
			
			// The root CR_PROCESS element is located first; every slot in the generated script is
			// read relative to it.
			Node crProcessNode = GetFirstObjectNodeByName(doc.getFirstChild(), TAG_TABLE, "SKIP");
			if(crProcessNode == null)
			{
				log.info(TAG_TABLE + " is Invalid");
				perror.setGeneralError(TAG_TABLE + " is Invalid");
				return null;
			}
			    
			// GetTableData may return text while a helper has still flagged a fatal error in
			// perror, so both conditions are tested before the script is accepted.
			String strResult = GetTableData(crProcessNode, strFile, warnings,perror);
			if(strResult==null||perror.isFatalError())
			{
				log.info(TAG_TABLE + " is Invalid");
				perror.setGeneralError(TAG_TABLE + " is Invalid");
				return null;
			}
			
			return strResult;
		}
		catch(Exception e)
		{
			// Any unexpected exception, including one thrown while upgrading, is reported as a
			// parse failure with a null result.
			log.info("XML File cannot be Parsed");
			perror.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * True when file's canonical path lies under baseDir. getCanonicalPath resolves .. segments
	 * and links first, and the trailing separator keeps a sibling from matching: with base
	 * /data/proc, /data/proc2/x.xml is rejected while /data/proc/x.xml and /data/proc/sub/x.xml
	 * are accepted.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		if(!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}



    /**
     * Parses a process file by name from the process directory and, on success, rebuilds the
     * custom web type table from it. Returns null with error set when the file cannot be parsed or
     * any exception occurs.
     */
    public Document LoadCRProcessFile(String crtypefile, PTError error)
    {
        try
        {
            if (PTUtility.getDebug())
                log.info(crtypefile);
            Document iXMLDoc = LoadXMLDocument(new File(PTUtility.getCRProcessDir() + crtypefile), error);
            if (iXMLDoc == null)
            {
                log.info("XML Document is Invalid");
                error.setGeneralError("XML Document is Invalid");
                return null;
            }
            // Runs only after a successful parse, so getBaseWebType answers for this document
            // rather than the previous one.
            initBaseWebType(iXMLDoc);
            return iXMLDoc;
        }
        catch (Exception e)
        {
            log.info("CR Process File cannot be Loaded");
            error.setGeneralError("CR Process File cannot be Loaded");
            return null;
        }
    }

    /**
     * Same steps as LoadCRProcessFile but parses XML text held in memory, such as a document
     * posted from the editor.
     */
    public Document LoadCRProcessBuffer(String crtypebuffer, PTError error)
    {
        try
        {
            Document iXMLDoc = LoadXMLDocument(crtypebuffer, error);
            if (iXMLDoc == null)
            {
                log.info("XML Document is Invalid");
                error.setGeneralError("XML Document is Invalid");
                return null;
            }
            initBaseWebType(iXMLDoc);
            return iXMLDoc;
        }
        catch (Exception e)
        {
            log.info("CR Process File cannot be Loaded");
            error.setGeneralError("CR Process File cannot be Loaded");
            return null;
        }
    }

    /**
     * Returns the source attributes whose iDataTag child reads exactly true, sorted by this
     * comparator. With a lifecycle node the candidates are that lifecycle's source attributes,
     * otherwise every process source attribute.
     */
    private Node[] getAttributesByTag(Document iXMLDoc, Node iLifeCycleNode, String iDataTag) {
        Node[] nodeArray = iLifeCycleNode == null ? getSourceAttributes(iXMLDoc) : getSourceAttributes(iXMLDoc, iLifeCycleNode);
        NodeListImpl aTriggerAttrList = new NodeListImpl();

        for (Node aAttrNode : nodeArray) {
            String aIsTrigger = getNodeAttribute(aAttrNode, iDataTag, "ATTRIBUTE");
            // Case-sensitive match, so TRUE or True does not select the attribute here.
            if (aIsTrigger.compareTo("true") == 0)
                aTriggerAttrList.appendNode(aAttrNode);
        }
        Node[] arrayVal = nodeListToArray(aTriggerAttrList);
        // Sorting uses the current CompareType, which is ATTR_COMPARE unless a caller changed it,
        // giving alias order.
        Arrays.sort(arrayVal, this);
        return arrayVal;
    }

    /**
     * Each pair of getters below selects one flag tag; the one-argument form considers all process
     * source attributes, the lifecycle form only the ones the lifecycle lists.
     */
    public Node[] getTriggerAttributes(Document iXMLDoc) {
        return getAttributesByTag(iXMLDoc, null, "TRIGGER_ATTRIBUTE");
    }

    public Node[] getTriggerAttributes(Document iXMLDoc, Node iLifeCycleNode) {
        return getAttributesByTag(iXMLDoc, iLifeCycleNode, "TRIGGER_ATTRIBUTE");
    }

    public Node[] getQueryAttributes(Document iXMLDoc) {
        return getAttributesByTag(iXMLDoc, null, "QUERY_ATTRIBUTE");
    }

    public Node[] getQueryAttributes(Document iXMLDoc, Node iLifeCycleNode) {
        return getAttributesByTag(iXMLDoc, iLifeCycleNode, "QUERY_ATTRIBUTE");
    }

    public Node[] getReportAttributes(Document iXMLDoc) {
        return getAttributesByTag(iXMLDoc, null, "REPORT_ATTRIBUTE");
    }

    public Node[] getReportAttributes(Document iXMLDoc, Node iLifeCycleNode) {
        return getAttributesByTag(iXMLDoc, iLifeCycleNode, "REPORT_ATTRIBUTE");
    }

    public Node[] getUserPrefAttributes(Document iXMLDoc) {
        return getAttributesByTag(iXMLDoc, null, "USER_PREF_ATTRIBUTE");
    }

    public Node[] getUserPrefAttributes(Document iXMLDoc, Node iLifeCycleNode) {
        return getAttributesByTag(iXMLDoc, iLifeCycleNode, "USER_PREF_ATTRIBUTE");
    }

    /**
     * Returns every ATTRIBUTE under CR_PROCESS/SOURCE_ATTRIBUTES, or null after logging when
     * either element is absent.
     */
    public Node[] getSourceAttributes(Document iXMLDoc)
    {
        Node aRoot = iXMLDoc.getFirstChild();
        Node aCRProcessNode = GetFirstObjectNodeByName(aRoot, "CR_PROCESS", "SKIP");
        if (aCRProcessNode == null)
        {
            log.info("CR_PROCESS is Invalid");
            return null;
        }
        Node aSourceAttributesNode = GetFirstObjectNodeByName(aCRProcessNode.getFirstChild(), "SOURCE_ATTRIBUTES", "CR_PROCESS");
        if (aSourceAttributesNode == null)
        {
            log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
            return null;
        }
        NodeList aAttrList = getChildElementsByTagName(aSourceAttributesNode, "ATTRIBUTE");
        return nodeListToArray(aAttrList);
    }

    /**
     * Restricts the process source attributes to those named under the lifecycle's
     * LIFE_CYCLE_SOURCE_ATTRS and returns the process-level nodes, not the lifecycle's own
     * entries. Example: process attributes a, b and c with lifecycle entries b and zz give [b]; a
     * malformed entry, or no matching name at all, gives the full process list instead.
     */
    public Node[] getSourceAttributes(Document iXMLDoc, Node iLifeCycleNode)
    {
        try
        {
            Node aLifeCycleSourceAttrsNode =
                    GetFirstObjectNodeByName(iLifeCycleNode.getFirstChild(), "LIFE_CYCLE_SOURCE_ATTRS", "LIFE_CYCLE");
            // An absent or empty lifecycle list means the lifecycle uses every process attribute.
            if (aLifeCycleSourceAttrsNode == null || !aLifeCycleSourceAttrsNode.hasChildNodes())
            {
                return getSourceAttributes(iXMLDoc);
            }
            Node aAttrNode =
                    GetFirstObjectNodeByName(aLifeCycleSourceAttrsNode.getFirstChild(), "ATTRIBUTE", "LIFE_CYCLE_SOURCE_ATTRS");
            String aAttrName;

            // The name map must exist before the loop below resolves names through it.
            initSourceAttributeTable(iXMLDoc); // synchronized
            NodeListImpl aAttrList = new NodeListImpl();
            while (aAttrNode != null)
            {
                // A childless or nameless entry abandons the filtered list and falls back to all
                // process attributes, even if earlier entries had matched.
                if (!aAttrNode.hasChildNodes())
                {
                    log.info("Failed to parse Lifecycle attributes");
                    return getSourceAttributes(iXMLDoc);
                }
                Node attributeNode = aAttrNode.getFirstChild();
                Node aNameNode = GetFirstAttributeNodeByName(attributeNode, "NAME", "ATTRIBUTE");
                if (aNameNode == null)
                {
                    log.info("Failed to parse Lifecycle attributes");
                    return getSourceAttributes(iXMLDoc);
                }
                aAttrName = GetAttributeNodeValue(aNameNode);
                // Names not defined at process level are dropped without error.
                if (sourceAttrTable.containsKey(aAttrName))
                {
                    aAttrList.appendNode(sourceAttrTable.get(aAttrName));
                }
                aAttrNode = GetNextObjectNodeByName(aAttrNode, "ATTRIBUTE");
            }
            // Result order follows the lifecycle's listing rather than the process listing.
            return (aAttrList.getLength() == 0 ?
                        getSourceAttributes(iXMLDoc)
                        : nodeListToArray(aAttrList));
        }
        catch (Exception e)
        {
            log.info("Source Attribute List cannot be Parsed");
            return null;
        }
    }

    /**
     * Builds sourceAttrTable once. It is synchronized so two threads cannot both see null and
     * build it; later calls return at once even when given a different document. If a NAME appears
     * twice the later node wins.
     */
    private synchronized void initSourceAttributeTable(Document iXMLDoc)
    {
        if (sourceAttrTable == null)
        {
            Node[] aAttrArray = getSourceAttributes(iXMLDoc);
            sourceAttrTable = new HashMap<String, Node>(aAttrArray.length);
            String aAttrName;
            for (Node aAttrNode : aAttrArray)
            {
                aAttrName = getNodeAttribute(aAttrNode, "NAME", "ATTRIBUTE");
                sourceAttrTable.put(aAttrName, aAttrNode);
            }
        }
    }

    /**
     * Looks up a process source attribute node by NAME through the cached map; an unknown name
     * returns null.
     */
    public Node getSourceAttribute(Document iXMLDoc, String iAttrName)
    {
        initSourceAttributeTable(iXMLDoc); // synchronized
        Node retAttrNode = null;
        try
        {
            retAttrNode = sourceAttrTable.get(iAttrName);
        }
        catch (NullPointerException e)
        {
            log.info("Source Attribute List cannot be Parsed");
        }
        return retAttrNode;
    }

    /**
     * Returns the ROLE elements under CR_PROCESS/WEB_ROLES. The result is null only when
     * CR_PROCESS itself is absent; an empty root, an absent WEB_ROLES or a parse exception gives
     * an empty array.
     */
    public Node[] getSourceRoles(Document iXMLDoc)
    {
        Node aRoot = iXMLDoc.getFirstChild();
        Node aCRProcessNode = GetFirstObjectNodeByName(aRoot, "CR_PROCESS", "SKIP");
        if (aCRProcessNode == null)
        {
            log.info("CR_PROCESS is Invalid");
            return null;
        }
        try
        {
            if (!aCRProcessNode.hasChildNodes())
            {
                return new Node[0];
            }
            Node aChild = aCRProcessNode.getFirstChild();
            Node aWebRolesNode = GetFirstObjectNodeByName(aChild, "WEB_ROLES", "CR_PROCESS");
            if (aWebRolesNode == null)
            {
                return new Node[0];
            }
            NodeList aRoleList = getChildElementsByTagName(aWebRolesNode, "ROLE");
            return nodeListToArray(aRoleList);
        }
        catch (Exception e)
        {
            log.info("Role List cannot be Parsed");
            return new Node[0];
        }
    }

    /**
     * Returns the CMROLE children of one ROLE element as an array.
     */
    public Node[] getCMRoles(Node iRoleNode)
    {
        NodeList aCMRoleList = getChildElementsByTagName(iRoleNode, "CMROLE");
        return nodeListToArray(aCMRoleList);
    }

    /**
     * Linear search by NAME; the first LIFE_CYCLE whose name is exactly equal wins and null means
     * no match.
     */
    public Node getLifeCycle(Document iXMLDoc, String iLifeCycleName)
    {
        Node[] aLifeCycleArray = getLifeCycles(iXMLDoc);
        Node aLifeCycleNode = null;
        String aLifeCycleNodeName;
        for (int i = 0, c = aLifeCycleArray.length; i < c; i++)
        {
            aLifeCycleNodeName = getNodeAttribute(aLifeCycleArray[i], "NAME", "LIFE_CYCLE");
            if (aLifeCycleNodeName.equals(iLifeCycleName))
            {
                aLifeCycleNode = aLifeCycleArray[i];
                break;
            }
        }
        return aLifeCycleNode;
    }

    /**
     * Searches the STATE children of every lifecycle whose NAME equals iLifeCycleName, so two
     * lifecycles sharing a name are both searched, and returns the first state with the requested
     * NAME or null.
     */
    public Node getState(Document iXMLDoc, String iStateName, String iLifeCycleName)
    {
        Node[] aLifeCycleArray = getLifeCycles(iXMLDoc);
        Node[] aStateArray;
        String aLifeCycleNodeName;
        String aStateNodeName;
        for (int i = 0, c = aLifeCycleArray.length; i < c; i++)
        {
            aLifeCycleNodeName = getNodeAttribute(aLifeCycleArray[i], "NAME", "LIFE_CYCLE");
            if (aLifeCycleNodeName.equals(iLifeCycleName))
            {
                aStateArray = getStates(aLifeCycleArray[i]);
                for (int j = 0, k = aStateArray.length; j < k; j++)
                {
                    aStateNodeName = getNodeAttribute(aStateArray[j], "NAME", "STATE");
                    if (aStateNodeName.equals(iStateName))
                    {
                        return aStateArray[j];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as getState but over TRANSITION elements and their NAME.
     */
    public Node getTransition(Document iXMLDoc, String iTrnName, String iLifeCycleName)
    {
        Node[] aLifeCycleArray = getLifeCycles(iXMLDoc);
        Node[] aTrnArray;
        String aLifeCycleNodeName;
        String aTrnNodeName;
        for (int i = 0, c = aLifeCycleArray.length; i < c; i++)
        {
            aLifeCycleNodeName = getNodeAttribute(aLifeCycleArray[i], "NAME", "LIFE_CYCLE");
            if (aLifeCycleNodeName.equals(iLifeCycleName))
            {
                aTrnArray = getTransitions(aLifeCycleArray[i]);
                for (int j = 0, k = aTrnArray.length; j < k; j++)
                {
                    aTrnNodeName = getNodeAttribute(aTrnArray[j], "NAME", "TRANSITION");
                    if (aTrnNodeName.equals(iTrnName))
                    {
                        return aTrnArray[j];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns every LIFE_CYCLE under CR_PROCESS, or null when the root element is absent.
     */
    public Node[] getLifeCycles(Document iXMLDoc)
    {
        Node aRoot = iXMLDoc.getFirstChild();
        Node aCRProcessNode = GetFirstObjectNodeByName(aRoot, "CR_PROCESS", "SKIP");
        if (aCRProcessNode == null)
        {
            log.info("CR_PROCESS is Invalid");
            return null;
        }
        NodeList aLifeCycleList = getChildElementsByTagName(aCRProcessNode, "LIFE_CYCLE");
        return nodeListToArray(aLifeCycleList);
    }

    public Node[] getTransitions(Node iLifeCycleNode)
    {
        NodeList aTranList = getChildElementsByTagName(iLifeCycleNode, "TRANSITION");
        return nodeListToArray(aTranList);
    }

    public Node[] getStates(Node iLifeCycleNode)
    {
        NodeList aStateList = getChildElementsByTagName(iLifeCycleNode, "STATE");
        return nodeListToArray(aStateList);
    }

    /**
     * Concatenates the states of all lifecycles in lifecycle order. The first pass sums the
     * lengths so the result can be sized once: lifecycles with 3 and 2 states give a 5-element
     * array with the second lifecycle's states at positions 3 and 4.
     */
    public Node[] getAllStates(Document iXMLDoc)
    {
        Node[] aLifeCycleArray = getLifeCycles(iXMLDoc);
        int size = 0;
        ArrayList<Node[]> stateArrays = new ArrayList<Node[]>();
        for (Node aLifeCycleArrayNode : aLifeCycleArray)
        {
            Node[] aStateArray = getStates(aLifeCycleArrayNode);
            size += aStateArray.length;
            stateArrays.add(aStateArray);
        }
        Node[] allStates = new Node[size];
        int start = 0;
        for (Node[] aStateArray : stateArrays)
        {
            System.arraycopy(aStateArray, 0, allStates, start, aStateArray.length);
            start += aStateArray.length;
        }
        return allStates;
    }

    /**
     * Role-aware lookup of a transition's required list. A null role reads REQ_FIELD, role Dev
     * reads Dev_REQ_FIELD, and the CONSIDER_ALL_ROLES sentinel, honoured only when the base class
     * holds a document, switches to the merged form across every role.
     */
    public Node[] getTransitionReqAttributes(Node iTransitionNode, String iRole) {
        if (getDocument() != null && iRole != null && iRole.equals("_$___CONSIDER_ALL_ROLES___$_"))
            return getTransitionReqAttributes(iTransitionNode);
        NodeList aReqFieldChildList;

        String fieldName = null == iRole ? "REQ_FIELD" : iRole + "_" + "REQ_FIELD";

        Node aReqFieldNode = GetFirstObjectNodeByName(iTransitionNode.getFirstChild(),
                fieldName,
                "TRANSITION");
        // A missing field element yields an empty array, never null.
        if (aReqFieldNode == null)
        {
            return new Node[0];
        }
        aReqFieldChildList = getChildElementsByTagName(aReqFieldNode, "ATTRIBUTE");
        return nodeListToArray(aReqFieldChildList);
    }

    /**
     * Merges required fields over all roles. Row i of the 2-D array holds role i's list and the
     * extra last row holds the role-less REQ_FIELD list; getUniqueAttributes then keeps one node
     * per source attribute. Roles come from getDocument(), not from the document holding
     * iTransitionNode.
     */
    public Node[] getTransitionReqAttributes(Node iTransitionNode) {
        try {
            Node[] aSourceRolesArray = getSourceRoles(getDocument());
            Node[][] reqAttributeNodesArray = new Node[aSourceRolesArray.length + 1][];
            int i;
            for (i = 0; i < aSourceRolesArray.length; i++) {
                reqAttributeNodesArray[i] = getTransitionReqAttributes(iTransitionNode, getNodeAttribute(aSourceRolesArray[i], "NAME", "ROLE"));
            }
            reqAttributeNodesArray[i] = getTransitionReqAttributes(iTransitionNode, null);
            return getUniqueAttributes(reqAttributeNodesArray);
        } catch (Exception e) {
            log.info("Attribute List cannot be Parsed");
            return null;
        }
    }

    /**
     * Optional-field counterpart of the role-aware transition lookup, reading OPT_FIELD or
     * <role>_OPT_FIELD.
     */
    public Node[] getTransitionOptAttributes(Node iTransitionNode, String iRole) {
        if (getDocument() != null && iRole != null && iRole.equals("_$___CONSIDER_ALL_ROLES___$_"))
            return getTransitionOptAttributes(iTransitionNode);
        NodeList aOptFieldChildList;

        String fieldName = null == iRole ? "OPT_FIELD" : iRole + "_" + "OPT_FIELD";

        Node aOptFieldNode = GetFirstObjectNodeByName(iTransitionNode.getFirstChild(),
                fieldName,
                "TRANSITION");
        if (aOptFieldNode == null)
        {
            return new Node[0];
        }
        aOptFieldChildList = getChildElementsByTagName(aOptFieldNode, "ATTRIBUTE");
        return nodeListToArray(aOptFieldChildList);
    }

    /**
     * Merged optional fields of a transition over every role plus the role-less list, in source
     * attribute order.
     */
    public Node[] getTransitionOptAttributes(Node iTransitionNode) {
        try {
            Node[] aSourceRolesArray = getSourceRoles(getDocument());
            Node[][] optAttributeNodesArray = new Node[aSourceRolesArray.length + 1][];
            int i;
            for (i = 0; i < aSourceRolesArray.length; i++) {
                optAttributeNodesArray[i] = getTransitionOptAttributes(iTransitionNode, getNodeAttribute(aSourceRolesArray[i], "NAME", "ROLE"));
            }
            optAttributeNodesArray[i] = getTransitionOptAttributes(iTransitionNode, null);
            return getUniqueAttributes(optAttributeNodesArray);
        } catch (Exception e) {
            log.info("Attribute List cannot be Parsed");
            return null;
        }
    }

    /**
     * Read-only counterpart, reading READ_ONLY_FIELD or <role>_READ_ONLY_FIELD from the
     * transition.
     */
    public Node[] getTransitionROAttributes(Node iTransitionNode, String iRole) {
        if (getDocument() != null && iRole != null && iRole.equals("_$___CONSIDER_ALL_ROLES___$_"))
            return getTransitionROAttributes(iTransitionNode);
        NodeList aROFieldChildList;

        String fieldName = null == iRole ? "READ_ONLY_FIELD" : iRole + "_" + "READ_ONLY_FIELD";

        Node aROFieldNode = GetFirstObjectNodeByName(iTransitionNode.getFirstChild(),
                fieldName,
                "TRANSITION");
        if (aROFieldNode == null)
        {
            return new Node[0];
        }
        aROFieldChildList = getChildElementsByTagName(aROFieldNode, "ATTRIBUTE");
        return nodeListToArray(aROFieldChildList);
    }

    /**
     * Merged read-only fields over every role plus the role-less list; null if anything throws
     * during the merge.
     */
    public Node[] getTransitionROAttributes(Node iTransitionNode) {
        try {
            Node[] aSourceRolesArray = getSourceRoles(getDocument());
            Node[][] readOnlyAttributeNodesArray = new Node[aSourceRolesArray.length + 1][];
            int i;
            for (i = 0; i < aSourceRolesArray.length; i++) {
                readOnlyAttributeNodesArray[i] = getTransitionROAttributes(iTransitionNode, getNodeAttribute(aSourceRolesArray[i], "NAME", "ROLE"));
            }
            readOnlyAttributeNodesArray[i] = getTransitionROAttributes(iTransitionNode, null);
            return getUniqueAttributes(readOnlyAttributeNodesArray);
        } catch (Exception e) {
            log.info("Attribute List cannot be Parsed");
            return null;
        }
    }

    /**
     * State-level role-aware lookup using the same naming rule as transitions: REQ_FIELD for no
     * role, Dev_REQ_FIELD for role Dev. Here the sentinel test uses equals on the constant, which
     * is also false for a null role.
     */
    public Node[] getStateReqAttributes(Node iStateNode, String iRole)
    {
        if (getDocument() != null && "_$___CONSIDER_ALL_ROLES___$_".equals(iRole))
            return getStateReqAttributes(iStateNode);

        String fieldName = null == iRole ? "REQ_FIELD" : iRole + "_" + "REQ_FIELD";

        Node aReqFieldNode = GetFirstObjectNodeByName(iStateNode.getFirstChild(), fieldName, "STATE");
        if (aReqFieldNode == null)
        {
            return new Node[0];
        }
        NodeList aReqFieldChildList = getChildElementsByTagName(aReqFieldNode, "ATTRIBUTE");
        return nodeListToArray(aReqFieldChildList);
    }

    /**
     * Required fields for a state or transition, with the state-only fallback to lifecycle and
     * process levels described in getAttributesIntelligently.
     */
    public Node[] GetReqAttributes(Document iXMLDoc, final Node iLifeCycleNode, Node iNode, boolean iIsState, String iRole)
    {
        return getAttributesIntelligently(iXMLDoc, iLifeCycleNode, iNode, iIsState, iRole, AttributeFormat.Constraint.REQUIRED);
    }

    /**
     * Read-only fields for a state or transition, using the same fallback rules as
     * GetReqAttributes.
     */
    public Node[] GetROAttributes(Document iXMLDoc, final Node iLifeCycleNode, Node iNode, boolean iIsState, String iRole)
    {
        return getAttributesIntelligently(iXMLDoc, iLifeCycleNode, iNode, iIsState, iRole, AttributeFormat.Constraint.READ_ONLY);
    }

    /**
     * Optional fields for a state or transition, using the same fallback rules as
     * GetReqAttributes.
     */
    public Node[] GetOptAttributes(Document iXMLDoc, final Node iLifeCycleNode, Node iNode, boolean iIsState, String iRole) {
        return getAttributesIntelligently(iXMLDoc, iLifeCycleNode, iNode, iIsState, iRole, AttributeFormat.Constraint.OPTIONAL);
    }

    /**
     * True when every list is null or zero-length; used to decide whether to fall back to the next
     * source.
     */
    private static boolean allAreEmpty(Node[]... nodes) {
        for (Node[] v : nodes)
            if (v != null && v.length > 0)
                return false;
        return true;
    }

    /**
     * For a state, tries up to six sources: the state with iRole, the state without a role, the
     * lifecycle with and without iRole, then the process with and without iRole, stopping at the
     * first source where any of the three lists is non-empty. Only then is the list for
     * iConstraint taken, so a lifecycle defining only optional fields makes a REQUIRED request
     * return an empty array even when the process defines required ones.
     */
    private Node[] getAttributesIntelligently(
            Document iXMLDoc,
            final Node iLifeCycleNode,
            Node iNode,
            boolean iIsState,
            String iRole,
            AttributeFormat.Constraint iConstraint)
    {
        Node[] m1, m2, m3;
        if (iIsState)
        {
            m1 = getStateReqAttributes(iNode, iRole);
            m2 = getStateOptAttributes(iNode, iRole);
            m3 = getStateROAttributes(iNode, iRole);
            // The role-less retry only runs for a real role; with a null role the first lookup was
            // already role-less.
            if (allAreEmpty(m1, m2, m3) && iRole != null) {
                // Attribute mappings clause doesn't have the role specific attribute
                // mapping. Get the attributes propagated to the state as is.
                m1 = getStateReqAttributes(iNode, null);
                m2 = getStateOptAttributes(iNode, null);
                m3 = getStateROAttributes(iNode, null);
            }
            if (allAreEmpty(m1, m2, m3))
            {
                m1 = getLifecycleReqAttributes(iLifeCycleNode, iRole);
                m2 = getLifecycleOptAttributes(iLifeCycleNode, iRole);
                m3 = getLifecycleROAttributes(iLifeCycleNode, iRole);
                if (allAreEmpty(m1, m2, m3) && iRole != null) {
                    // Attribute mappings clause doesn't have the role specific
                    // attribute mapping. Get the attributes propagated to the
                    // state as is.
                    m1 = getLifecycleReqAttributes(iLifeCycleNode, null);
                    m2 = getLifecycleOptAttributes(iLifeCycleNode, null);
                    m3 = getLifecycleROAttributes(iLifeCycleNode, null);
                }
            }
            if (allAreEmpty(m1, m2, m3))
            {
                m1 = getCRProcessReqAttributes(iXMLDoc, iRole);
                m2 = getCRProcessOptAttributes(iXMLDoc, iRole);
                m3 = getCRProcessROAttributes(iXMLDoc, iRole);
                if (allAreEmpty(m1, m2, m3) && iRole != null) {
                    // Attribute mappings clause doesn't have the role specific
                    // attribute mapping. Get the attributes propagated to the
                    // state as is.
                    m1 = getCRProcessReqAttributes(iXMLDoc, null);
                    m2 = getCRProcessOptAttributes(iXMLDoc, null);
                    m3 = getCRProcessROAttributes(iXMLDoc, null);
                }
            }
            Node[] retValArray;
            // The three lists were fetched together so that the level choice above depends on all
            // of them; this switch just picks one.
            switch (iConstraint)
            {
                case REQUIRED:
                    retValArray = m1;
                    break;
                case OPTIONAL:
                    retValArray = m2;
                    break;
                case READ_ONLY:
                    retValArray = m3;
                    break;
                default:
                    throw new RuntimeException("Invalid constraint: " + iConstraint);
            }
            // Null from a merge that caught an exception and an empty list both become a fresh
            // empty array.
            if (retValArray == null || retValArray.length == 0)
            {
                return new Node[0];
            }
            return retValArray;
        }
        else
        {
            // Transitions have no lifecycle or process fallback; only the transition's own lists
            // are consulted.
            Node[] retValArray;
            switch (iConstraint)
            {
                case REQUIRED:
                    retValArray = getTransitionReqAttributes(iNode, iRole);
                    break;
                case OPTIONAL:
                    retValArray = getTransitionOptAttributes(iNode, iRole);
                    break;
                case READ_ONLY:
                    retValArray = getTransitionROAttributes(iNode, iRole);
                    break;
                default:
                    throw new RuntimeException("Invalid constraint: " + iConstraint);
            }
            if (retValArray == null || retValArray.length == 0)
            {
                return new Node[0];
            }
            return retValArray;
        }
    }

    /**
     * Merged required fields of a state: one row per source role, then the role-less row, reduced
     * by getUniqueAttributes to one node per source attribute. Null when anything in the merge
     * throws.
     */
    public Node[] getStateReqAttributes(Node iStateNode)
    {
        try
        {
            Node[] aSourceRolesArray = getSourceRoles(getDocument());
            Node[][] reqAttributeNodesArray = new Node[aSourceRolesArray.length + 1][];
            int i;
            for (i = 0; i < aSourceRolesArray.length; i++)
            {
                reqAttributeNodesArray[i] = getStateReqAttributes(iStateNode, getNodeAttribute(aSourceRolesArray[i], "NAME", "ROLE"));
            }
            reqAttributeNodesArray[i] = getStateReqAttributes(iStateNode, null);
            return getUniqueAttributes(reqAttributeNodesArray);
        }
        catch (Exception e)
        {
            log.info("Attribute List cannot be Parsed");
            return null;
        }
    }

    /**
     * Reads OPT_FIELD or <role>_OPT_FIELD from a STATE element; the sentinel role switches to the
     * merged form.
     */
    public Node[] getStateOptAttributes(Node iStateNode, String iRole)
    {
        if (getDocument() != null && iRole != null && iRole.equals("_$___CONSIDER_ALL_ROLES___$_"))
            return getStateOptAttributes(iStateNode);

        String fieldName = null == iRole ? "OPT_FIELD" : iRole + "_" + "OPT_FIELD";

        Node aOptFieldNode = GetFirstObjectNodeByName(iStateNode.getFirstChild(), fieldName, "STATE");
        if (aOptFieldNode == null)
        {
            return new Node[0];
        }
        NodeList aOptFieldChildList = getChildElementsByTagName(aOptFieldNode, "ATTRIBUTE");
        return nodeListToArray(aOptFieldChildList);
    }

    /**
     * Merged optional fields of a state over every role plus the role-less list.
     */
    public Node[] getStateOptAttributes(Node iStateNode)
    {
        try
        {
            Node[] aSourceRolesArray = getSourceRoles(getDocument());
            Node[][] optAttributeNodesArray = new Node[aSourceRolesArray.length + 1][];
            int i;
            for (i = 0; i < aSourceRolesArray.length; i++)
            {
                optAttributeNodesArray[i] = getStateOptAttributes(iStateNode, getNodeAttribute(aSourceRolesArray[i], "NAME", "ROLE"));

            }
            optAttributeNodesArray[i] = getStateOptAttributes(iStateNode, null);
            return getUniqueAttributes(optAttributeNodesArray);
        }
        catch (Exception e)
        {
            log.info("Attribute List cannot be Parsed");
            return null;
        }
    }

		
    /**
     * Reads READ_ONLY_FIELD or <role>_READ_ONLY_FIELD from a STATE element; the state parameter is
     * reused to hold the field element found.
     */
    public Node[] getStateROAttributes(Node state, String role)          
    {
    	String temp = null ;

    	if  ((getDocument() != null) &&
    		 (role != null) &&
    		 role.equals("_$___CONSIDER_ALL_ROLES___$_")) {
    		return getStateROAttributes(state) ;
    	}
		
    	if (role == null)
		{
			temp = "READ_ONLY_FIELD";
		}
		else
		{
			temp = role + "_" + "READ_ONLY_FIELD" ;
		}
	 
    	state = GetFirstObjectNodeByName(state.getFirstChild(), temp, "STATE") ;
	
    	if (state == null)
    		return new Node[0] ;

    	return nodeListToArray(getChildElementsByTagName(state, "ATTRIBUTE"));    
    }
    
    public Node[] getStateROAttributes(Node state)          
    {	
		// considers attributes of all roles
    	try {
    		// Roles are taken from the base class's current document, so this merge assumes state
    		// belongs to that document.
    		Node rolesArr[] = getSourceRoles(getDocument());
    		int numRoles = rolesArr.length;

    		// Read-only attribute nodes of all roles go in this array.  Also
    		// read-only attribute nodes of ALL role goes in this array. 
    		Node arr2d[][] = new Node[numRoles + 1][];

    		int i = 0 ;
    		for(;i<numRoles;i++){
    			// Row i receives role i's list; the loop leaves i equal to numRoles, the index of
    			// the role-less row.
    			arr2d[i] = getStateROAttributes(state, getNodeAttribute(rolesArr[i], "NAME", "ROLE"));
    		}
    		// last is the node for all roles
    		arr2d[i] = getStateROAttributes(state, null);

    		return getUniqueAttributes(arr2d);
    	}catch (Exception e) {
    		log.info("Attribute List cannot be Parsed");
    	}
    	return null;
    }
    
    
    /**
     * Lifecycle-level lists use LIFE_CYCLE_REQ_FIELD, with the role prefixed as in
     * Dev_LIFE_CYCLE_REQ_FIELD; absence yields an empty array.
     */
    public Node[] getLifecycleReqAttributes(Node lifecycle, String role)          
	{
    	String temp = null ;

    	if  ((getDocument() != null) &&
    		 (role != null) &&
    		 role.equals("_$___CONSIDER_ALL_ROLES___$_")) {
    		return getLifecycleReqAttributes (lifecycle) ;
    	}
    	
    	if (role == null)
    	{
    		temp = "LIFE_CYCLE_REQ_FIELD";
    	}
    	else
    	{
    		temp = role + "_" + "LIFE_CYCLE_REQ_FIELD" ;
    	}
 
    	lifecycle = GetFirstObjectNodeByName(lifecycle.getFirstChild(), temp, "LIFE_CYCLE") ;
    	
    	if (lifecycle == null)
    		return new Node[0] ;

    	return nodeListToArray(getChildElementsByTagName(lifecycle, "ATTRIBUTE"));    
   
	}

    /**
     * Merged required lifecycle fields over every role plus the role-less list, in source
     * attribute order.
     */
    public Node[] getLifecycleReqAttributes(Node lifecycle)          
	{
    	try {
    		Node rolesArr[] = getSourceRoles(getDocument());
    		int numRoles = rolesArr.length;

    		Node arr2d[][] = new Node[numRoles + 1][];

    		int i = 0 ;
    		for(;i<numRoles;i++){
    			arr2d[i] = getLifecycleReqAttributes(lifecycle, getNodeAttribute(rolesArr[i], "NAME", "ROLE"));
    		}
    		// last is the node for all roles
    		arr2d[i] = getLifecycleReqAttributes(lifecycle, null);

    		return getUniqueAttributes(arr2d);
    	}catch (Exception e) {
    		log.info("Attribute List cannot be Parsed");
    	}
 
    	return null;
	}

    /**
     * Optional lifecycle fields from LIFE_CYCLE_OPT_FIELD or <role>_LIFE_CYCLE_OPT_FIELD.
     */
    public Node[] getLifecycleOptAttributes(Node lifecycle,String role)          
	{
        String temp = null ;
        
        if  ((getDocument() != null) &&
       		 (role != null) &&
       		 role.equals("_$___CONSIDER_ALL_ROLES___$_")) {
       		return getLifecycleOptAttributes (lifecycle) ;
       	}

        if (role == null)
        {
            temp="LIFE_CYCLE_OPT_FIELD";
        }
        else
        {
            temp = role + "_" +"LIFE_CYCLE_OPT_FIELD" ;
        }
 
        lifecycle = GetFirstObjectNodeByName(lifecycle.getFirstChild(), temp, "LIFE_CYCLE") ;
        
        if (lifecycle == null)
            return new Node[0] ;

        return nodeListToArray(getChildElementsByTagName(lifecycle, "ATTRIBUTE"));    
	}

    /**
     * Merged optional lifecycle fields over every role plus the role-less list.
     */
    public Node[] getLifecycleOptAttributes(Node lifecycle)          
	{
    	try {
    		Node rolesArr[] = getSourceRoles(getDocument());
    		int numRoles = rolesArr.length;

    		Node arr2d[][] = new Node[numRoles + 1][];

    		int i = 0 ;
    		for(;i<numRoles;i++){
    			arr2d[i] = getLifecycleOptAttributes(lifecycle, getNodeAttribute(rolesArr[i], "NAME", "ROLE"));
    		}
    		// last is the node for all roles
    		arr2d[i] = getLifecycleOptAttributes(lifecycle, null);

    		return getUniqueAttributes(arr2d);
    	}catch (Exception e) {
    		log.info("Attribute List cannot be Parsed");
    	}
    	return null;
	}

    /**
     * Read-only lifecycle fields from LIFE_CYCLE_READ_ONLY_FIELD or
     * <role>_LIFE_CYCLE_READ_ONLY_FIELD.
     */
    public Node[] getLifecycleROAttributes(Node lifecycle,String role)          
	{
        String temp = null ;
        
        if  ((getDocument() != null) &&
       		 (role != null) &&
       		 role.equals("_$___CONSIDER_ALL_ROLES___$_")) {
       		return getLifecycleROAttributes (lifecycle) ;
       	}

        if (role == null)
        {
            temp = "LIFE_CYCLE_READ_ONLY_FIELD";
        }
        else
        {
            temp = role + "_" + "LIFE_CYCLE_READ_ONLY_FIELD" ;
        }
 
        lifecycle = GetFirstObjectNodeByName(lifecycle.getFirstChild(), temp, "LIFE_CYCLE") ;
        
        if (lifecycle == null)
            return new Node[0] ;

        return nodeListToArray(getChildElementsByTagName(lifecycle, "ATTRIBUTE"));    
	}

    /**
     * Merged read-only lifecycle fields over every role plus the role-less list.
     */
    public Node[] getLifecycleROAttributes(Node lifecycle)          
	{
    	try {
    		Node rolesArr[] = getSourceRoles(getDocument());
    		int numRoles = rolesArr.length;

    		Node arr2d[][] = new Node[numRoles + 1][];

    		int i = 0 ;
    		for(;i<numRoles;i++){
    			arr2d[i] = getLifecycleROAttributes(lifecycle, getNodeAttribute(rolesArr[i], "NAME", "ROLE"));
    		}
    		// last is the node for all roles
    		arr2d[i] = getLifecycleROAttributes(lifecycle, null);

    		return getUniqueAttributes(arr2d);
    	}catch (Exception e) {
    		log.info("Attribute List cannot be Parsed");
    	}
		return null;
	}

    /**
     * Process-level lists sit directly under CR_PROCESS as CR_PROCESS_REQ_FIELD or
     * <role>_CR_PROCESS_REQ_FIELD. The nested lookup expects crprocess to have a CR_PROCESS root.
     */
    public Node[] getCRProcessReqAttributes(Document crprocess, String role)          
	{
    	Node dummyNode;

    	if  ((getDocument() != null) &&
    		 (role != null) &&
    		 role.equals("_$___CONSIDER_ALL_ROLES___$_")) {
    		return getCRProcessReqAttributes (crprocess) ;
    	}
    	
    	String temp = role == null ? "CR_PROCESS_REQ_FIELD" : (role + "_" +"CR_PROCESS_REQ_FIELD") ;
		// The inner call locates the root and the outer call searches its children for the field
		// element named by temp.
		dummyNode = GetFirstObjectNodeByName(GetFirstObjectNodeByName(crprocess.getFirstChild(), "CR_PROCESS", "SKIP").getFirstChild(), temp, "CR_PROCESS") ;
    
    	if (dummyNode == null)
    		return new Node[0] ;

    	return nodeListToArray(getChildElementsByTagName(dummyNode, "ATTRIBUTE"));    
	}

    /**
     * Merged required process fields over every role plus the role-less list, with roles taken
     * from getDocument().
     */
    public Node[] getCRProcessReqAttributes(Document crprocess)          
	{
    	try {
    		Node rolesArr[] = getSourceRoles(getDocument());
    		int numRoles = rolesArr.length;

    		Node arr2d[][] = new Node[numRoles + 1][];

    		int i = 0 ;
    		for(;i<numRoles;i++){
    			arr2d[i] = getCRProcessReqAttributes(crprocess, getNodeAttribute(rolesArr[i], "NAME", "ROLE"));
    		}
    		// last is the node for all roles
    		arr2d[i] = getCRProcessReqAttributes(crprocess, null);

    		return getUniqueAttributes(arr2d);
    	}catch (Exception e) {
    		log.info("Attribute List cannot be Parsed");
    	}
		return null;
	}

    /**
     * Optional process fields from CR_PROCESS_OPT_FIELD or <role>_CR_PROCESS_OPT_FIELD.
     */
    public Node[] getCRProcessOptAttributes(Document crprocess, String role)          
	{
        Node dummyNode;

        if  ((getDocument() != null) &&
        	 (role != null) &&
        	 role.equals("_$___CONSIDER_ALL_ROLES___$_")) {
        	return getCRProcessOptAttributes (crprocess) ;
        }

        String temp = role == null ? "CR_PROCESS_OPT_FIELD" : (role + "_" +"CR_PROCESS_OPT_FIELD") ;
   		dummyNode = GetFirstObjectNodeByName(GetFirstObjectNodeByName(crprocess.getFirstChild(), "CR_PROCESS", "SKIP").getFirstChild(), temp, "CR_PROCESS") ;
        
        if (dummyNode == null)
            return new Node[0] ;

        return nodeListToArray(getChildElementsByTagName(dummyNode, "ATTRIBUTE"));
	}

    /**
     * Merged optional process fields over every role plus the role-less list.
     */
    public Node[] getCRProcessOptAttributes(Document crprocess)      
	{
    	try {
    		Node rolesArr[] = getSourceRoles(getDocument());
    		int numRoles = rolesArr.length;

    		Node arr2d[][] = new Node[numRoles + 1][];

    		int i = 0 ;
    		for(;i<numRoles;i++){
    			arr2d[i] = getCRProcessOptAttributes(crprocess, getNodeAttribute(rolesArr[i], "NAME", "ROLE"));
    		}
    		// last is the node for all roles
    		arr2d[i] = getCRProcessOptAttributes(crprocess, null);

    		return getUniqueAttributes(arr2d);
    	}catch (Exception e) {
    		log.info("Attribute List cannot be Parsed");
    	}
    	return null;
	}

    /**
     * Read-only process fields from CR_PROCESS_READ_ONLY_FIELD or
     * <role>_CR_PROCESS_READ_ONLY_FIELD.
     */
    public Node[] getCRProcessROAttributes(Document crprocess, String role)          
	{
    	Node dummyNode;

    	if  ((getDocument() != null) &&
       		 (role != null) &&
       		 role.equals("_$___CONSIDER_ALL_ROLES___$_")) {
       		return getCRProcessROAttributes (crprocess) ;
       	}

    	String temp = role == null ? "CR_PROCESS_READ_ONLY_FIELD" : (role + "_" +"CR_PROCESS_READ_ONLY_FIELD") ;
  		dummyNode = GetFirstObjectNodeByName(GetFirstObjectNodeByName(crprocess.getFirstChild(), "CR_PROCESS", "SKIP").getFirstChild(), temp, "CR_PROCESS") ;
    
    	if (dummyNode == null)
    		return new Node[0] ;

    	return nodeListToArray(getChildElementsByTagName(dummyNode, "ATTRIBUTE"));
	}

    /**
     * Merged read-only process fields over every role plus the role-less list.
     */
    public Node[] getCRProcessROAttributes(Document crprocess)      
	{
    	try {
    		Node rolesArr[] = getSourceRoles(getDocument());
    		int numRoles = rolesArr.length;

    		Node arr2d[][] = new Node[numRoles + 1][];

    		int i = 0 ;
    		for(;i<numRoles;i++){
    			arr2d[i] = getCRProcessROAttributes(crprocess, getNodeAttribute(rolesArr[i], "NAME", "ROLE"));
    		}
    		// last is the node for all roles
    		arr2d[i] = getCRProcessROAttributes(crprocess, null);

    		return getUniqueAttributes(arr2d);
    	}catch (Exception e) {
    		log.info("Attribute List cannot be Parsed");
    	}
    	return null;
	}
    
    /**
     * Produces one node per process source attribute, in SOURCE_ATTRIBUTES order. arr2d needs one
     * row per role from getSourceRoles plus a final role-less row, searched in that order, so an
     * earlier role's entry wins. Example: roles A and B, source attributes x, y, z, A holding y
     * and the role-less row holding x and y give [x from the role-less row, y from A].
     */
    public Node[] getUniqueAttributes(Node arr2d[][]){
    	
    	try {    		
    		Node rolesArr[] = getSourceRoles(getDocument());
    		// Both roles and source attributes come from getDocument(), so the rows must have been
    		// built against the same document.
    		Node attrArr[] = getSourceAttributes(this.getDocument());

    		NodeListImpl retVal = new NodeListImpl();

    		boolean bFound;
    		int max = attrArr.length;
    		int i = 0, k;
    		int numAttrInRole;
    		Node attrNode = null;
    		for (i = 0; i < max; i++) {

    			// For each attribute
    			bFound = false;
    			// The bound is inclusive to reach the role-less row at index rolesArr.length.
    			for (k = 0; k <= rolesArr.length; k++) {
    				// Traverse the node list returned for this role (the last
    				// list holds the attribute nodes for all roles)
    				numAttrInRole = arr2d[k].length;
    				for (int m = 0; m < numAttrInRole; m++) {
    					// Matching is by the NAME child, so the returned node is the dialog's own
    					// ATTRIBUTE entry with its label and sizes, not the source definition.
    					if (getNodeAttribute(arr2d[k][m], "NAME",
    							"ATTRIBUTE").equals(
    									getNodeAttribute(attrArr[i], "NAME", "ATTRIBUTE"))) {
    						attrNode = arr2d[k][m];
    						bFound = true;
    						break;
    					}
    				}
    				if (bFound) {
    					retVal.appendNode(attrNode);
    					break;
    				} 
    			}            
    		}
    	
    		return nodeListToArray(retVal);
    	}catch (Exception e) {
    		log.info("Attribute List cannot be Parsed");
    	}
    	return null;
    }

    /**
     * Returns the process IMAGE_FILE value, or null when there is no CR_PROCESS root.
     */
    public String getProcessImage(Document doc) 
    {
 	    Node dummyNode;

        dummyNode = GetFirstObjectNodeByName(doc.getFirstChild(),	"CR_PROCESS", "SKIP");
 
        if (dummyNode == null)
        {
        	log.info("CR_PROCESS is Invalid");
            return null ;
        }

        return getNodeAttribute(dummyNode, "IMAGE_FILE", "CR_PROCESS");
    }  

    /**
     * Returns CR_TYPE_ATTRIBUTE, with an absent element reported as an empty string and an absent
     * root as null.
     */
    public String getProcessCRTypeAttribute(Document doc) 
    {
    	Node dummyNode;
	 
 	    dummyNode = GetFirstObjectNodeByName(doc.getFirstChild(),	"CR_PROCESS", "SKIP");
 
        if (dummyNode == null)
        {
        	log.info("CR_PROCESS is Invalid");
            return null ;
        }
        
        String rt = getNodeAttribute(dummyNode, "CR_TYPE_ATTRIBUTE", "CR_PROCESS");
        return (rt == null ? "" : rt);
    }

    /**
     * Returns READ_SECURITY_ATTRIBUTE under the same empty-string and null rules.
     */
    public String getProcessReadSecurityAttribute(Document doc) 
    {
    	Node dummyNode;
	 
 	    dummyNode = GetFirstObjectNodeByName(doc.getFirstChild(),	"CR_PROCESS", "SKIP");
 
        if (dummyNode == null)
        {
        	log.info("CR_PROCESS is Invalid");
            return null ;
        }
        
        String rt = getNodeAttribute(dummyNode, "READ_SECURITY_ATTRIBUTE", "CR_PROCESS");

        return (rt == null ? "" : rt);
    }  
    
    /**
     * Returns the DIALOGLESS_TRANSITIONS_USE_SHOW_DIALOG text under the same empty-string and null
     * rules.
     */
    public String getDialoglessTransitionsInfo(Document doc) 
    {
    	Node dummyNode;
 
 	    dummyNode = GetFirstObjectNodeByName(doc.getFirstChild(),	"CR_PROCESS", "SKIP");
 
        if (dummyNode == null)
        {
        	log.info("CR_PROCESS is Invalid");
            return null ;
        }

        String rt = getNodeAttribute(dummyNode, "DIALOGLESS_TRANSITIONS_USE_SHOW_DIALOG", "CR_PROCESS");
        
        return (rt == null ? "" : rt);
    }


    /**
     * Finds the source ATTRIBUTE whose NAME equals name and returns the value of its attr_name
     * field. Every failure, including no match or an exception, returns an empty string rather
     * than null.
     */
    public String getCRProcessAttributeValue(Document doc, String name, String attr_name) 
    {
    	try {
    		Node srcAttrNode;
    		Node processNode;
    		Node dummyNode;
 
    		processNode = GetFirstObjectNodeByName(doc.getFirstChild(),	"CR_PROCESS", "SKIP");
 
    		if (processNode == null)
    		{
    			log.info("CR_PROCESS is Invalid");
    			return "" ;
    		}

    		dummyNode = null ;

    		if (processNode.hasChildNodes())
    			dummyNode = GetFirstObjectNodeByName(processNode.getFirstChild(), "SOURCE_ATTRIBUTES", "CR_PROCESS");
    		else{
    			log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
    			return "";
    		}

    		if (dummyNode == null)
    		{
    			log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
    			return "";
    		} 

    		dummyNode = GetFirstObjectNodeByName(dummyNode.getFirstChild(), "ATTRIBUTE", "SOURCE_ATTRIBUTES");
    			
    		if (dummyNode == null)
    		{
    			log.info("SOURCE_ATTRIBUTES:ATTRIBUTE is Invalid");
    			return "";
    		}

    		srcAttrNode = dummyNode;
    		// Walks the ATTRIBUTE siblings in order; a childless ATTRIBUTE met before the match
    		// ends the search with an empty string.
    		for(;srcAttrNode != null; srcAttrNode = GetNextObjectNodeByName(srcAttrNode, "ATTRIBUTE")) {
    			if (srcAttrNode.hasChildNodes()) {
    				if (getNodeAttribute(srcAttrNode, "NAME", "ATTRIBUTE").compareTo(name) == 0)
    				return getNodeAttribute(srcAttrNode, attr_name, "ATTRIBUTE") ;
    			}
    			else {
    				log.info("ATTRIBUTE is Invalid");
    				return "";
    			}
    		}
       
    		log.info("Source Attribute cannot be Found");
    		return "" ;
    	}catch (Exception e) {
    		log.info("Source Attribute List cannot be Parsed");
		}
		return "" ;
    }

    /**
     * Returns the process NAME, or null when there is no CR_PROCESS root.
     */
    public String getPackageName(Document doc) 
    {
    	Node dummyNode ;

    	dummyNode = doc ;

        // Get the root object
        dummyNode = GetFirstObjectNodeByName(dummyNode.getFirstChild(),	"CR_PROCESS", "SKIP");
    
        if (dummyNode == null)
        {
            log.info("CR_PROCESS is Invalid");
            return null ;
        }
 
        return getNodeAttribute(dummyNode, "NAME", "CR_PROCESS");
    }
  
    /**
     * Returns the process DESCRIPTION, or null when there is no CR_PROCESS root.
     */
    public String getPackageDesc(Document doc) 
    {
        Node dummyNode ;

        // Get the root object
        dummyNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS", "SKIP");
    
        if (dummyNode == null)
        {
        	log.info("CR_PROCESS is Invalid");
            return null ;
        }
 
        return getNodeAttribute(dummyNode, "DESCRIPTION", "CR_PROCESS");
    }

    /**
     * Generic reader for any direct field of CR_PROCESS; returns an empty string, not null, when
     * the root is absent.
     */
    public String getCRProcessAttribute(Document doc, String name) 
    {
        Node dummyNode ;

        dummyNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS", "SKIP");
    
        if (dummyNode == null)
        {
        	log.info("CR_PROCESS is Invalid");
            return "" ;
        }
 
        return getNodeAttribute(dummyNode, name, "CR_PROCESS");
    } 


    /**
     * Writes process XML to FileName in the process directory after three checks in order: the
     * text must parse, the target must resolve inside the directory, and an existing file must be
     * writable. The parsed Document serves only as the validity check; the original text is what
     * is written.
     */
    public boolean SaveCRProcess(String filecontents, String FileName, PTError err) 
    {
    	if (PTUtility.getDebug()) {
    		log.info(FileName);
    		log.info(filecontents);
    	}
    	
    	Document doc = LoadXMLDocument(filecontents, err) ;

    	if ((doc == null)
    			|| (err.isFatalError()))
    	{
    		log.info("CR Process File cannot be Created");
    		err.setGeneralError("CR Process File cannot be Created") ;
    		return false;
    	}
	
		try {
			
			File f = new File(PTUtility.getCRProcessDir() +FileName);
			// This overload walks the target's parent directories, so the file may sit in any
			// subdirectory of the process directory.
			if (!isInsideDir(PTUtility.getCRProcessDir(), f)) {
				log.info("CR Process File cannot be Created");
	    		err.setGeneralError("CR Process File cannot be Created") ;
	    		return false;
			}
			if(f.exists() && !f.canWrite()){
				log.info("CR Process File cannot be Created");
	    		err.setGeneralError("CR Process File cannot be Created") ;
	    		return false;	
			}
			
		}catch (Exception e) {
			log.info("CR Process File cannot be Created");
    		err.setGeneralError("CR Process File cannot be Created") ;
    		return false;			
		}
		
	
		try {	
			writeDocument(filecontents, PTUtility.getCRProcessDir() +FileName);
		} catch (FileNotFoundException fne) {
			log.info("CR_PROCESS:writeDocument: Failed to write file");
			err.setGeneralError("Failed to Save CRProcess File");
			return false;
		} catch (IOException ioe) {
			log.info("CR_PROCESS:writeDocument: Failed to write file");
			err.setGeneralError("Failed to Save CRProcess File");
			return false;
		}
        return true ;
    }	
	
	/**
	 * True when some ancestor directory of f's canonical form equals the canonical base; a null or
	 * empty base means the working directory. Example: base /data/proc accepts /data/proc/a.xml
	 * and /data/proc/sub/a.xml but not /data/proc itself.
	 */
	private static boolean isInsideDir(String baseDir, File f) throws IOException {
		File base = new File((baseDir == null || baseDir.length() == 0) ? "." : baseDir).getCanonicalFile();
		for (File p = f.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
			if (p.equals(base))
				return true;
		}
		return false;
	}

	/**
	 * Returns the trimmed VERSION text of CR_PROCESS, or 3.5 when the element is absent; the
	 * result feeds slot 26 and decides which default attributes are added.
	 */
	private String getVersionOfXML(Node crPro) {

		// get the version
		Node vraw = GetFirstAttributeNodeByName(crPro.getFirstChild(), "VERSION", "CR_PROCESS");
		if (vraw == null)
			return "3.5"; // default version
			
		return getElementValue(vraw).trim();
    }


	/**
	 * Builds the JavaScript that declares CR_PROCESS_XML and fills CR_PROCESS_DATA
	 * from the given CR process node. Returns null and sets a general error on
	 * invalid input.
	 */
	private String GetTableData(Node crpNode, String processXml, ProcessUpgradeWarnings warnings, PTError e) {
		try {
			StringBuilder sb = new StringBuilder(128);
			sb.append("var ");
			sb.append("CR_PROCESS_XML");
			sb.append(" = ");
			// The process file name is embedded as CR_PROCESS_XML; string values in the script go
			// through StringUtils.valueToJSString before being placed.
			sb.append(StringUtils.valueToJSString(processXml));
			sb.append(";");
			sb.append(PTUtility.Line_Separator);
			sb.append("var ");
			sb.append("CR_PROCESS_DATA");
			sb.append(" = {};");
			sb.append(PTUtility.Line_Separator);
			sb.append("CR_PROCESS_DATA");
			sb.append(".trelationWarnings = ");
			// Upgrade warnings collected while the document was upgraded are serialized as one
			// JSON array.
			JSONArray warningArray = new JSONArray();
			warningArray.addAll(warnings.getTrelationWarnings());
			sb.append(warningArray.serialize());
			sb.append(";");
			sb.append(PTUtility.Line_Separator);
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append(" = new Array();");
			sb.append(PTUtility.Line_Separator);
			// CR_PROCESS without children is rejected, and the header text already in sb is
			// discarded with the null result.
			if (!crpNode.hasChildNodes()) {
				log.info("CR_PROCESS is Invalid");
				e.setGeneralError("CR_PROCESS is Invalid");
				return null;
			}

			// NAME, DESCRIPTION and CRPROC_ID are mandatory and abort the script when absent;
			// optional fields such as IMAGE_FILE and ADMIN_ROLE fall back to null or a fixed
			// default.
			Node nameNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "NAME", "CR_PROCESS");
			if (nameNode == null) {
				log.info("CR_PROCESS:NAME is Invalid");
				e.setGeneralError("CR_PROCESS:NAME is Invalid");
				return null;
			}
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[0] = ");
			sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(nameNode)));
			sb.append("; //NAME");
			sb.append(PTUtility.Line_Separator);

			Node descNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "DESCRIPTION", "CR_PROCESS");
			if (descNode == null) {
				log.info("CR_PROCESS:DESCRIPTION is Invalid");
				e.setGeneralError("CR_PROCESS:DESCRIPTION is Invalid");
				return null;
			}
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[1] = ");
			sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(descNode)));
			sb.append("; //DESCRIPTION");
			sb.append(PTUtility.Line_Separator);

			// Source attributes go to slot 2; the version read here decides whether the default
			// relationship attributes are appended.
			String sourceAttrs = GetSourceAttrsData(crpNode, getVersionOfXML(crpNode), e);
			if (sourceAttrs == null || e.isFatalError()) {
				log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
				e.setGeneralError("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
				return null;
			}
			sb.append(sourceAttrs);

			// Lifecycles fill slot 3 with all their states, transitions, templates and role
			// dialogs.
			String lifeCycle = GetLifeCycleData(crpNode, e);
			if (lifeCycle == null || e.isFatalError()) {
				log.info("CR_PROCESS:LIFE_CYCLE is Invalid");
				e.setGeneralError("CR_PROCESS:LIFE_CYCLE is Invalid");
				return null;
			}
			sb.append(lifeCycle);

			Node imageFileNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "IMAGE_FILE", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[4] = ");
			sb.append(StringUtils.valueToJSString(imageFileNode == null ? null : GetAttributeNodeValue(imageFileNode)));
			sb.append("; //IMAGE_FILE");
			sb.append(PTUtility.Line_Separator);

			Node adminRoleNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "ADMIN_ROLE", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[5] = ");
			sb.append(StringUtils.valueToJSString(adminRoleNode == null ? null : GetAttributeNodeValue(adminRoleNode)));
			sb.append("; //ADMIN_ROLE");
			sb.append(PTUtility.Line_Separator);

			Node crprocIdNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "CRPROC_ID", "CR_PROCESS");
			if (crprocIdNode == null) {
				log.info("CR_PROCESS:CRPROC_ID is Invalid");
				e.setGeneralError("CR_PROCESS:CRPROC_ID is Invalid");
				return null;
			}
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[6] = ");
			sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(crprocIdNode)));
			sb.append("; //CRPROC_ID");
			sb.append(PTUtility.Line_Separator);

			// Process base templates occupy slots 10 to 13, and BASE_COPY later takes slot 27.
			sb.append(GetBaseTemplateData(10, crpNode, "BASE_SHOW", false, 0));
			sb.append(GetBaseTemplateData(11, crpNode, "BASE_SUBMIT", false, 0));
			sb.append(GetBaseTemplateData(12, crpNode, "BASE_TRANSITION", false, 0));
			sb.append(GetBaseTemplateData(13, crpNode, "BASE_QUERY", false, 0));

			// Process-wide required, optional and read-only lists go to slots 14, 15 and 16.
			String reqAttrs = GetCRPReqAttributeData(crpNode, e);
			if (reqAttrs == null || e.isFatalError()) {
				log.info("CR_PROCESS:REQ_FIELD is Invalid");
				e.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid");
				return null;
			}
			sb.append(reqAttrs);

			String optAttrs = GetCRPOptAttributeData(crpNode, e);
			if (optAttrs == null || e.isFatalError()) {
				log.info("CR_PROCESS:OPT_FIELD is Invalid");
				e.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid");
				return null;
			}
			sb.append(optAttrs);

			String roAttrs = GetCRPROAttributeData(crpNode, e);
			if (roAttrs == null || e.isFatalError()) {
				log.info("CR_PROCESS:RO_FIELD is Invalid");
				e.setGeneralError("CR_PROCESS:RO_FIELD is Invalid");
				return null;
			}
			sb.append(roAttrs);

			Node completeReportNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "COMPLETE_REPORT",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[17] = ");
			sb.append(StringUtils.valueToJSString(completeReportNode == null ? null
					: GetAttributeNodeValue(completeReportNode)));
			sb.append("; //COMPLETE_REPORT");
			sb.append(PTUtility.Line_Separator);

			Node completeReportNameNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "COMPLETE_REPORT_NAME",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[18] = ");
			sb.append(StringUtils.valueToJSString(completeReportNameNode == null ? null
					: GetAttributeNodeValue(completeReportNameNode)));
			sb.append("; //COMPLETE_REPORT_NAME");
			sb.append(PTUtility.Line_Separator);

			Node completeReportQueryNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(),
					"COMPLETE_REPORT_QUERY", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[19] = ");
			sb.append(StringUtils.valueToJSString(completeReportQueryNode == null ? null
					: GetAttributeNodeValue(completeReportQueryNode)));
			sb.append("; //COMPLETE_REPORT_QUERY");
			sb.append(PTUtility.Line_Separator);

			Node completeReportFormatNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(),
					"COMPLETE_REPORT_FORMAT", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[20] = ");
			// COMPLETE_REPORT_FORMAT defaults to HTML while its neighbouring report fields default
			// to null.
			sb.append(StringUtils.valueToJSString(completeReportFormatNode == null ? "HTML"
					: GetAttributeNodeValue(completeReportFormatNode)));
			sb.append("; //COMPLETE_REPORT_FORMAT");
			sb.append(PTUtility.Line_Separator);

			Node completeReportDescNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "COMPLETE_REPORT_DESC",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[21] = ");
			sb.append(StringUtils.valueToJSString(completeReportDescNode == null ? null
					: GetAttributeNodeValue(completeReportDescNode)));
			sb.append("; //COMPLETE_REPORT_DESC");
			sb.append(PTUtility.Line_Separator);

			Node completeReportAttrsNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(),
					"COMPLETE_REPORT_ATTRS", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[22] = ");
			sb.append(StringUtils.valueToJSString(completeReportAttrsNode == null ? null
					: GetAttributeNodeValue(completeReportAttrsNode)));
			sb.append("; //COMPLETE_REPORT_ATTRS");
			sb.append(PTUtility.Line_Separator);

			Node completeReportSortNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(),
					"COMPLETE_REPORT_SORT_ORDER", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[23] = ");
			sb.append(StringUtils.valueToJSString(completeReportSortNode == null ? null
					: GetAttributeNodeValue(completeReportSortNode)));
			sb.append("; //COMPLETE_REPORT_SORT_ORDER");
			sb.append(PTUtility.Line_Separator);

			Node ccmRolesNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "CCM_ROLES", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[24] = ");
			sb.append(StringUtils.valueToJSString(ccmRolesNode == null ? null : GetAttributeNodeValue(ccmRolesNode)));
			sb.append("; //CCM_ROLES");
			sb.append(PTUtility.Line_Separator);

			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			// Slot 25 is always an empty string.
			sb.append("[25] = ''; // Empty place holder value");
			sb.append(PTUtility.Line_Separator);

			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[26] = ");
			sb.append(StringUtils.valueToJSString(getVersionOfXML(crpNode)));
			sb.append("; //VERSION");
			sb.append(PTUtility.Line_Separator);

			sb.append(GetBaseTemplateData(27, crpNode, "BASE_COPY", false, 0));

			// Role definitions go to slot 28; per-role dialog field lists go to slot 29, indexed
			// by each role's position in GetRoles.
			String roleData = GetRoleData(crpNode, e);
			if (roleData == null || e.isFatalError()) {
				log.info("CR_PROCESS:WEB_ROLES is Invalid");
				e.setGeneralError("CR_PROCESS:WEB_ROLES is Invalid");
				return null;
			}
			sb.append(roleData);

			Node[] webRoles;
			try {
				// A failure reading roles degrades to no role dialogs instead of aborting the
				// script.
				webRoles = GetRoles(crpNode, e);
			} catch (Exception ex) {
				log.info("WEB_ROLES are Invalid: " + ex.getMessage());
				webRoles = new Node[0];
			}

			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[29] = new Array(); //ROLE BASED DIALOGS");
			sb.append(PTUtility.Line_Separator);
			for (int roleIndex = 0; roleIndex < webRoles.length; roleIndex++) {
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[29][" + roleIndex + "] = new Array(); //ROLE DIALOG");
				sb.append(PTUtility.Line_Separator);

				String roleName = GetRoleName(webRoles[roleIndex]);

				// Role roleIndex gets [29][roleIndex][0], [1] and [2], filled from
				// <role>_CR_PROCESS_REQ_FIELD and its optional and read-only siblings.
				String roleReqAttrs = GetCRPReqAttributeData(crpNode, roleName, roleIndex, e);
				if (roleReqAttrs == null || e.isFatalError()) {
					log.info("CR_PROCESS:REQ_FIELD is Invalid for Role: " + roleName);
					e.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid for Role: " + roleName);
					return null;
				}
				sb.append(roleReqAttrs);

				String roleOptAttrs = GetCRPOptAttributeData(crpNode, roleName, roleIndex, e);
				if (roleOptAttrs == null || e.isFatalError()) {
					log.info("CR_PROCESS:OPT_FIELD is Invalid for Role: " + roleName);
					e.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid for Role: " + roleName);
					return null;
				}
				sb.append(roleOptAttrs);

				String roleRoAttrs = GetCRPROAttributeData(crpNode, roleName, roleIndex, e);
				if (roleRoAttrs == null || e.isFatalError()) {
					log.info("CR_PROCESS:RO_FIELD is Invalid for Role: " + roleName);
					e.setGeneralError("CR_PROCESS:RO_FIELD is Invalid for Role: " + roleName);
					return null;
				}
				sb.append(roleRoAttrs);
			}

			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[30] = new Array(); //CUSTOM WEB TYPES");
			sb.append(PTUtility.Line_Separator);

			// Custom web types go to slot 30 as [name, base type] pairs; here an entry without
			// NAME or BASE_WEB_TYPE aborts the script.
			Node webTypeNode = GetFirstObjectNodeByName(crpNode.getFirstChild(), "CUSTOM_WEB_TYPES", "CR_PROCESS");
			if (webTypeNode != null) {
				webTypeNode = GetFirstObjectNodeByName(webTypeNode.getFirstChild(), "CUSTOM_WEB_TYPE",
						"CUSTOM_WEB_TYPES");
			}
			int webTypeIndex = 0;
			while (webTypeNode != null) {
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[30][" + webTypeIndex + "] = new Array(); //CUSTOM WEB TYPE");
				sb.append(PTUtility.Line_Separator);

				Node typeNameNode = GetFirstAttributeNodeByName(webTypeNode.getFirstChild(), "NAME", "CUSTOM_WEB_TYPE");
				if (typeNameNode == null) {
					log.info("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
					e.setGeneralError("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
					return null;
				}
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[30][" + webTypeIndex + "][0] = ");
				sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(typeNameNode)));
				sb.append("; //NAME");
				sb.append(PTUtility.Line_Separator);

				Node baseWebTypeNode = GetFirstAttributeNodeByName(webTypeNode.getFirstChild(), "BASE_WEB_TYPE",
						"CUSTOM_WEB_TYPE");
				if (baseWebTypeNode == null) {
					log.info("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
					e.setGeneralError("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
					return null;
				}
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[30][" + webTypeIndex + "][1] = ");
				sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(baseWebTypeNode)));
				sb.append("; //BASE_WEB_TYPE");
				sb.append(PTUtility.Line_Separator);

				webTypeNode = GetNextObjectNodeByName(webTypeNode, "CUSTOM_WEB_TYPE");
				webTypeIndex++;
			}

			Node hdrBgColorNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "HDR_BGCOLOR", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[31] = ");
			// Header colours default to White and Black.
			sb.append(StringUtils.valueToJSString(hdrBgColorNode == null ? "White"
					: GetAttributeNodeValue(hdrBgColorNode)));
			sb.append("; //HDR_BGCOLOR");
			sb.append(PTUtility.Line_Separator);

			Node hdrTxtColorNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "HDR_TXTCOLOR", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[32] = ");
			sb.append(StringUtils.valueToJSString(hdrTxtColorNode == null ? "Black"
					: GetAttributeNodeValue(hdrTxtColorNode)));
			sb.append("; //HDR_TXTCOLOR");
			sb.append(PTUtility.Line_Separator);

			Node mergeLogNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "MERGE_LOG", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[33] = ");
			sb.append(StringUtils.valueToJSString(mergeLogNode == null ? null : GetAttributeNodeValue(mergeLogNode)));
			sb.append("; //MERGE_LOG");
			sb.append(PTUtility.Line_Separator);

			// boolean values are written as JS literals, not strings
			Node mergeLogViewNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "MERGE_LOG_VIEW",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[34] = ");
			sb.append(mergeLogViewNode == null ? "false" : GetAttributeNodeValue(mergeLogViewNode));
			sb.append("; //MERGE_LOG_VIEW");
			sb.append(PTUtility.Line_Separator);

			Node readSecurityNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "READ_SECURITY_ATTRIBUTE",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[35] = ");
			sb.append(StringUtils.valueToJSString(readSecurityNode == null ? null
					: GetAttributeNodeValue(readSecurityNode)));
			sb.append("; //READ_SECURITY_ATTRIBUTE");
			sb.append(PTUtility.Line_Separator);

			Node relSecModeNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "REL_SEC_MODE", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[36] = ");
			// REL_SEC_MODE defaults to NONE; PACKAGE_TEMPLATE and INTEGRATION_ROLE below default
			// to None and User.
			sb.append(StringUtils.valueToJSString(relSecModeNode == null ? "NONE"
					: GetAttributeNodeValue(relSecModeNode)));
			sb.append("; //REL_SEC_MODE");
			sb.append(PTUtility.Line_Separator);

			Node packageTemplateNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "PACKAGE_TEMPLATE",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[37] = ");
			sb.append(StringUtils.valueToJSString(packageTemplateNode == null ? "None"
					: GetAttributeNodeValue(packageTemplateNode)));
			sb.append("; //PACKAGE_TEMPLATE");
			sb.append(PTUtility.Line_Separator);

			Node postGeneralTriggerNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "POST_GENERAL_TRIGGER",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[38] = ");
			sb.append(StringUtils.valueToJSString(postGeneralTriggerNode == null ? null
					: GetAttributeNodeValue(postGeneralTriggerNode)));
			sb.append("; //POST_GENERAL_TRIGGER");
			sb.append(PTUtility.Line_Separator);

			Node postModifyOnlyNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(),
					"POST_MODIFY_ONLY_GENERAL_TRIGGER", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[39] = ");
			// This flag and INTEGRATION_ACTIVE default to true and are copied raw, so the element
			// text must itself be a script expression such as true or false.
			sb.append(postModifyOnlyNode == null ? "true" : GetAttributeNodeValue(postModifyOnlyNode));
			sb.append("; //POST_MODIFY_ONLY_GENERAL_TRIGGER");
			sb.append(PTUtility.Line_Separator);

			Node integrationActiveNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "INTEGRATION_ACTIVE",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[40] = ");
			sb.append(integrationActiveNode == null ? "true" : GetAttributeNodeValue(integrationActiveNode));
			sb.append("; //INTEGRATION_ACTIVE");
			sb.append(PTUtility.Line_Separator);

			Node integrationRoleNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "INTEGRATION_ROLE",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[41] = ");
			sb.append(StringUtils.valueToJSString(integrationRoleNode == null ? "User"
					: GetAttributeNodeValue(integrationRoleNode)));
			sb.append("; //INTEGRATION_ROLE");
			sb.append(PTUtility.Line_Separator);

			// ASSIGNED_QUERY comes from getAssignedQuery, which supplies its own default string.
			String assignedQuery = getAssignedQuery(crpNode);
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[42] = ");
			sb.append(StringUtils.valueToJSString(assignedQuery));
			sb.append("; //ASSIGNED_QUERY");
			sb.append(PTUtility.Line_Separator);

			Node crTypeAttrNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "CR_TYPE_ATTRIBUTE",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[43] = ");
			sb.append(StringUtils.valueToJSString(crTypeAttrNode == null ? null : GetAttributeNodeValue(crTypeAttrNode)));
			sb.append("; //CR_TYPE_ATTRIBUTE");
			sb.append(PTUtility.Line_Separator);

			Node dialoglessNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(),
					"DIALOGLESS_TRANSITIONS_USE_SHOW_DIALOG", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[44] = ");
			sb.append(StringUtils.valueToJSString(dialoglessNode == null ? null : GetAttributeNodeValue(dialoglessNode)));
			sb.append("; //CR_TYPE_ATTRIBUTE");
			sb.append(PTUtility.Line_Separator);

			Node statePredicatesNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "STATE_PREDICATES",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[45] = ");
			// STATE_PREDICATES defaults to an empty string here rather than to
			// OSLC_STATE_PREDICATE_DEFAULT.
			sb.append(StringUtils.valueToJSString(statePredicatesNode == null ? ""
					: GetAttributeNodeValue(statePredicatesNode)));
			sb.append("; //STATE_PREDICATES");
			sb.append(PTUtility.Line_Separator);

			return sb.toString();
		} catch (Exception ex) {
			log.error("CR process file could not be parsed", ex);
			e.setGeneralError("CR process file could not be parsed");
			return null;
		}
	}


    //=================================================================
    //Public Functions
    public static String getAssignedQuery(Node node) {
        // Returns the ASSIGNED_QUERY text; an absent element yields the fixed built-in query,
        // while a present element with no value yields an empty string.
        Element childElement = XmlMgrBase.getChildElementByTagName(node, "ASSIGNED_QUERY");
        if (null == childElement)
            return "crstatus='assigned' and resolver='%user'";
        String value = XmlMgrBase.getElementValue(childElement, true);
        return (null == value) ? "" : value;
    }


    //=================================================================
    private String GetLifeCycleData(Node elem, PTError outerr)
    {
		try{
	        Node tempChild = null;
	        String tempStr = null;
	        StringBuilder sb = new StringBuilder(128);
            int i = 0;
	        
	    	if (!elem.hasChildNodes()) {
	             log.info("CR_PROCESS:LIFE_CYCLE is Invalid");
	             outerr.setGeneralError("CR_PROCESS:LIFE_CYCLE is Invalid");
	             return null;
			}

	        Node lfcElem = GetFirstObjectNodeByName(elem.getFirstChild(), "LIFE_CYCLE", "CR_PROCESS");
                    
	        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
	           append("[3] = new Array(); //").append("LIFE_CYCLE");
	        sb.append(PTUtility.Line_Separator);
	        // A process without lifecycles still gets an empty slot-3 array.
	        if (lfcElem == null) {
                return sb.toString();
	        }
            
            while (lfcElem != null) {
        	    sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
        	      append("[3][" + i + "] = new Array(); //").append("LIFE_CYCLE");
        	    sb.append(PTUtility.Line_Separator);
        	    
        	    tempChild = lfcElem.getFirstChild();
        	    
        	    // NAME and DESCRIPTION are required; admin role, icon and colours may be absent
        	    // and are written as null.
        	    if (!lfcElem.hasChildNodes()) {
                     log.info("LIFE_CYCLE is Invalid");
                     outerr.setGeneralError("LIFE_CYCLE is Invalid");
                     return null;
        		}
        	    //Name
        	    Node lfcAttrNode = GetFirstAttributeNodeByName(tempChild, "NAME", 
													"LIFE_CYCLE");
    			if (lfcAttrNode == null) {
					log.info("LIFE_CYCLE:NAME is Invalid");
					outerr.setGeneralError("LIFE_CYCLE:NAME is Invalid");
					return null;
				}
        		tempStr = GetAttributeNodeValue(lfcAttrNode);
        		String lfcName = tempStr;
                sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[3][" + i + "][0] = ").
                   append(StringUtils.valueToJSString(tempStr)).append("; //")
                   .append("NAME");
                sb.append(PTUtility.Line_Separator);
                
        	    //Description
        	    lfcAttrNode = GetFirstAttributeNodeByName(tempChild, "DESCRIPTION", 
													"LIFE_CYCLE");
    			if (lfcAttrNode == null) {
					log.info("LIFE_CYCLE:DESCRIPTION is Invalid");
					outerr.setGeneralError("LIFE_CYCLE:DESCRIPTION is Invalid");
					return null;
				}
        		tempStr = GetAttributeNodeValue(lfcAttrNode);
        		sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[3][" + i + "][1] = ").
                   append(StringUtils.valueToJSString(tempStr)).append("; //")
                   .append("DESCRIPTION");
        		sb.append(PTUtility.Line_Separator);
                    			
                //Admin role 
        	    lfcAttrNode = GetFirstAttributeNodeByName(tempChild, "ADMIN_ROLE", 
													"LIFE_CYCLE");
        		tempStr = lfcAttrNode == null ? null : GetAttributeNodeValue(lfcAttrNode);
        		sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[3][" + i + "][2] = ").
                   append(StringUtils.valueToJSString(tempStr)).
				   append("; //").append("ADMIN_ROLE");
                sb.append(PTUtility.Line_Separator);
                    			
                //Icon file name 
        	    lfcAttrNode = GetFirstAttributeNodeByName(tempChild, "IMAGE_FILE", 
													"LIFE_CYCLE");
        		tempStr = lfcAttrNode == null ? null : GetAttributeNodeValue(lfcAttrNode);
                sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[3][" + i + "][3] = ").
                   append(StringUtils.valueToJSString(tempStr)).
				   append("; //").append("IMAGE_FILE");
        		sb.append(PTUtility.Line_Separator);
                    			
                //State data
                tempStr = GetStateData(elem, lfcElem, i, outerr);
        		// States must succeed before transitions are attempted; each failure gets its own
        		// message in outerr.
        		if (tempStr != null && !outerr.isFatalError()) {
        			sb.append(tempStr);
                
                    //Transition data
                    tempStr = GetTransitionData(elem, lfcElem, i, outerr);
        			if (tempStr != null && !outerr.isFatalError()) {
        				sb.append(tempStr);
                    
                        // Lifecycle base templates use the multi form, landing at [3][i][6] to
                        // [3][i][9]; absent ones get no default template.
                        String tmp = GetBaseTemplateData(i, lfcElem, 
												"BASE_SHOW", true, 
												6);
            			sb.append(tmp);
                
                        tmp = GetBaseTemplateData(i, lfcElem, "BASE_SUBMIT", 
														true, 
														7);
            			sb.append(tmp);
                    
                        tmp = GetBaseTemplateData(i, lfcElem, 
											"BASE_TRANSITION", true, 
											8); 
            			sb.append(tmp);
            
                        tmp = GetBaseTemplateData(i, lfcElem, "BASE_QUERY", 
														true, 
														9); 
            			sb.append(tmp);
             
                        // Lifecycle-wide field lists go to [3][i][10], [11] and [12], written
                        // statement by statement.
                        tmp = GetLCReqAttributeData(i, lfcElem, outerr);
            			if (tmp != null && !outerr.isFatalError())
                            sb.append(tmp);
            			else {
                            log.info("LIFE_CYCLE:REQ_FIELD is Invalid");
                            outerr.setGeneralError("LIFE_CYCLE:REQ_FIELD is Invalid");
                    		return  null;
            			}
             
                        tmp = GetLCOptAttributeData(i, lfcElem, outerr);
            			if (tmp != null && !outerr.isFatalError())
                            sb.append(tmp);
            			else  {
                            log.info("LIFE_CYCLE:OPT_FIELD is Invalid");
                            outerr.setGeneralError("LIFE_CYCLE:OPT_FIELD is Invalid");
							return null;
            			}
             
                        tmp = GetLCROAttributeData(i, lfcElem, outerr);
            			if (tmp != null && !outerr.isFatalError())
                            sb.append(tmp);
            			else  {
                            log.info("LIFE_CYCLE:RO_FIELD is Invalid");
                            outerr.setGeneralError("LIFE_CYCLE:RO_FIELD is Invalid");
							return null;
            			}

                        //Complete report info is left empty
                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][13" +
                                  "] = ''; //").append("COMPLETE_REPORT_LFC");
            			sb.append(PTUtility.Line_Separator);
                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][14"
                                  + "] = ''; //").append("COMPLETE_REPORT_NAME_LFC");
            			sb.append(PTUtility.Line_Separator);
                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][15"
                                  + "] = ''; //").append("COMPLETE_REPORT_QUERY_LFC");
            			sb.append(PTUtility.Line_Separator);

                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][16"
                                  +
                                  "] = ''; //").
                           append("COMPLETE_REPORT_FORMAT_LFC");
            			sb.append(PTUtility.Line_Separator);

                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][17"
                                  +
                                  "] = ''; //").
                           append("COMPLETE_REPORT_DESC_LFC");
            			sb.append(PTUtility.Line_Separator);

                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][18"
                                  +
                                  "] = ''; //").
                           append("COMPLETE_REPORT_ATTRS_LFC");
            			sb.append(PTUtility.Line_Separator);

                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" +
                                  i + "][19" +
                                  "] = ''; //").
                           append("COMPLETE_REPORT_SORT_ORDER_LFC");
            			sb.append(PTUtility.Line_Separator);
                    
                    
                        /* leave an empty slot */
                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][20" +
                                  "] = ''; //Empty place holder");
            			sb.append(PTUtility.Line_Separator);
                    
            			String tmpStr = GetBaseTemplateData(i, lfcElem, 
														"BASE_COPY", true, 
														21);
                        sb.append(tmpStr);
        
                        Node[] roleList;
                        try {
                                // Roles are read again from the process element for each
                                // lifecycle, giving every lifecycle its own [3][i][22][j] dialog
                                // arrays.
                                roleList = GetRoles(elem, outerr);
                        }catch(Exception e) {
                                log.info("WEB_ROLES are Invalid: " + e.getMessage());
                                roleList = new Node[0];
                        }
            			int numOfRole = roleList.length;
                        int j = 0;
                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][22" +
                                  "] = new Array(); //ROLE BASED DIALOGS");
                        sb.append(PTUtility.Line_Separator);
                    
                        while ( j < numOfRole ) {
                            sb.append("CR_PROCESS_DATA").append(".").
                               append("CR_PROCESS").
                               append("[3][" + i +"][22" +
                                      "][" + j + "] = new Array(); //ROLE DIALOG");
                            sb.append(PTUtility.Line_Separator);
            
            				String roleName = GetRoleName(roleList[j]);
            
                            // Role j's lists land at [3][i][22][j][0], [1] and [2].
                            tmp = GetLCReqAttributeData(i, lfcElem, roleName, j, outerr);
            				if (tmp != null && !outerr.isFatalError())
            					sb.append(tmp);
            				else {
                    			log.info("LIFE_CYCLE:REQ_FIELD" + 
									 " is Invalid for Role: " + roleName);
                            	outerr.setGeneralError("LIFE_CYCLE:" + 
							 "REQ_FIELD" + " is Invalid for Role: " + roleName);
                            	return null;
            				}
             
                            tmp = GetLCOptAttributeData(i, lfcElem, roleName, j, outerr);
            				if (tmp != null && !outerr.isFatalError())
            					sb.append(tmp);
            				else {
                    			log.info("LIFE_CYCLE:" +
                                         "OPT_FIELD" +
									 " is Invalid for Role: " + roleName);
                            	outerr.setGeneralError("LIFE_CYCLE:" + 
							 "OPT_FIELD" + " is Invalid for Role: " + roleName);
                            	return null;
            				}
              
                            tmp = GetLCROAttributeData(i, lfcElem, roleName, j, outerr);
            				if (tmp != null && !outerr.isFatalError())
                                sb.append(tmp);
            				else {
                    			log.info("LIFE_CYCLE:RO_FIELD" + 
									 " is Invalid for Role: " + roleName);
                            	outerr.setGeneralError("LIFE_CYCLE:" + 
							 "RO_FIELD" + " is Invalid for Role: " + roleName);
                            	return null;
            				}
            
                            j++;
                        } /* Done with role-based display/dialogs */
                
                        //Header Color
       		    lfcAttrNode = GetFirstAttributeNodeByName(tempChild, "HDR_BGCOLOR", 
												"LIFE_CYCLE");
        		tempStr = lfcAttrNode == null ? null : GetAttributeNodeValue(lfcAttrNode);
        		sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                       append("[3][" + i + "][23] = ").
                       append(StringUtils.valueToJSString(tempStr)).
					   append("; //").append("HDR_BGCOLOR");
                    			sb.append(PTUtility.Line_Separator);

                    			//Header Text Color
        	    lfcAttrNode = GetFirstAttributeNodeByName(tempChild, "HDR_TXTCOLOR", 
												"LIFE_CYCLE");
        		tempStr = lfcAttrNode == null ? null : GetAttributeNodeValue(lfcAttrNode);
        		sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                       append("[3][" + i + "][24] = ").
                       append(StringUtils.valueToJSString(tempStr)).
					   append("; //").append("HDR_TXTCOLOR");
                   
                        sb.append(PTUtility.Line_Separator);
						sb.append("// Attributes for lifecycle ");
						sb.append(lfcName);
						sb.append(PTUtility.Line_Separator);
						sb.append("CR_PROCESS_DATA").append(".")
							.append("CR_PROCESS")
                       		.append("[3][" + i + "][25] = ");
						// Slot 25 is a JSON array of one-element arrays, for example
						// [["severity"],["owner"]].
						JSONArray lcSourceAttrs = GetLFCSourceAttributeData(lfcElem);
						sb.append(lcSourceAttrs.serialize());
						sb.append(";");
                        sb.append(PTUtility.Line_Separator);						
					}
                	else {
                        log.info("LIFE_CYCLE:TRANSITION is Invalid");
                        outerr.setGeneralError("LIFE_CYCLE:TRANSITION is Invalid");
                		return  null;
        			}
        		}
        		else {
                    log.info("LIFE_CYCLE:STATE is Invalid");
                    outerr.setGeneralError("LIFE_CYCLE:STATE is Invalid");
            		return  null;
				}
        		
        		// Advance to the next LIFE_CYCLE sibling and its index.
        		lfcElem = GetNextObjectNodeByName(lfcElem, "LIFE_CYCLE");
                i++;
    		}	                                
			return sb.toString();

    	} catch (Exception e) {
                log.info("XML File cannot be Parsed");
                outerr.setGeneralError("XML File cannot be Parsed");
                return null;
    	}
    }
    
	/**
	 * Lists the attribute names under the lifecycle's LIFE_CYCLE_SOURCE_ATTRS as one-element
	 * arrays. An absent or empty list gives an empty array, and malformed entries are logged and
	 * skipped rather than failing the lifecycle.
	 */
	private JSONArray GetLFCSourceAttributeData(Node lfcElem){
		JSONArray attributes = new JSONArray();
		int j=0;
		String value = null;

		Node patts = GetFirstObjectNodeByName(lfcElem.getFirstChild(), "LIFE_CYCLE_SOURCE_ATTRS", "LIFE_CYCLE");
		if (patts==null){
			return attributes;
		}
		if (!patts.hasChildNodes()) {
		    return attributes;
		}
		
		Node attrNode = GetFirstObjectNodeByName(patts.getFirstChild(), "ATTRIBUTE", "LIFE_CYCLE_SOURCE_ATTRS");
		while (attrNode != null){
			if (!attrNode.hasChildNodes()) {
				log.warn("Lifecycle source attribute is invalid");
			} else {
				/* Attribute Name */
				Node nameNode = GetFirstAttributeNodeByName(attrNode.getFirstChild(), "NAME", "ATTRIBUTE");
				if (nameNode == null) {
					log.info("Lifecycle source ATTRIBUTE/NAME is Invalid");
				} else{
					JSONArray attribute = new JSONArray();
					value = GetAttributeNodeValue(nameNode); 
					attribute.add(value);
					attributes.add(attribute);
				}
			}
			attrNode = GetNextObjectNodeByName(attrNode, "ATTRIBUTE");
			j++;
		}
		return attributes;
	}
	//=================================================================
    private String GetSourceAttrsData(Node elem, String schemaVersion, PTError outerr)
    {
		try{
	        Node tempChild = null;
	        StringBuilder sb = new StringBuilder(128);
            
        
	    	if (!elem.hasChildNodes()) {
	             log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
	             outerr.setGeneralError("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
	             return null;
			}
        
        tempChild = GetFirstObjectNodeByName(elem.getFirstChild(), 
											 "SOURCE_ATTRIBUTES", "CR_PROCESS");
        
        sb.append("// Attribute Definitions").append(PTUtility.Line_Separator);
        sb.append("// Format is [name, type, web_type, alias, query_attribute, dependent_attrs, report_attribute, listbox_values, listbox_lablels, post_trigger, post_modify_only_trigger, user_pref_attribute, description, trigger_attribute, post_relation_trigger_type, icon_name, show_in_browse_queries]").append(PTUtility.Line_Separator);
        sb.append("CR_PROCESS_DATA").append(".").
           append("CR_PROCESS").append("[2] = " + 
				  getAttributeDefinitions(tempChild, schemaVersion, outerr).
				  serialize() + ";");
        sb.append(PTUtility.Line_Separator);

        return sb.toString();
    	} catch (Exception e) {
                log.info("XML File cannot be Parsed");
                outerr.setGeneralError("XML File cannot be Parsed");
                return null;
    	}
    }

    //=================================================================
    
    private String GetRoleData(Node elem, PTError outerr)
    {
		try{
	        Node tempChild = null;
	        Node tempRole = null;
	        Node tempCMRole  = null;
	        String tempStr = null;
	        StringBuilder sb = new StringBuilder(128);
            int j = 0;
            int k = 0;
            
	    	if (!elem.hasChildNodes()) {
	             log.info("CR_PROCESS:WEB_ROLES is Invalid");
	             outerr.setGeneralError("CR_PROCESS:WEB_ROLES is Invalid");
	             return null;
			}
	        
	        tempChild = GetFirstObjectNodeByName(elem.getFirstChild(), 
												 "WEB_ROLES", "CR_PROCESS");
        
            sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
               append("[28" + 
				      "] = new Array(); //WEB_ROLES");
                    sb.append(PTUtility.Line_Separator);
            // A process without WEB_ROLES still gets an empty slot-28 array.
            if (tempChild == null) {
                return sb.toString();
            }
        
        
            tempRole = GetFirstObjectNodeByName(tempChild.getFirstChild(), "ROLE", 
												"WEB_ROLES");
	                    
            tempChild  = null;
        
            while (tempRole != null) {
                tempChild = GetFirstAttributeNodeByName(tempRole.
													    getFirstChild(), 
														"NAME", "ROLE");
    			// A ROLE without NAME is skipped and j is not advanced, so the written indices
    			// stay contiguous.
    			if (tempChild == null) {
					log.info("ROLE:NAME is Invalid");
					tempRole = GetNextObjectNodeByName(tempRole, "ROLE");
					continue;
				}

                sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[28][" +
							  j + "] = new Array(); //").append("ROLE");
                sb.append(PTUtility.Line_Separator);
                                            
                //Name
        		tempStr = GetAttributeNodeValue(tempChild);
        		sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[28][" + j + "][0] = ").
                   append(StringUtils.valueToJSString(tempStr)).append("; //")
                   .append("NAME");

                sb.append(PTUtility.Line_Separator);

                tempChild  = null;
                tempChild = GetFirstAttributeNodeByName(tempRole.
														getFirstChild(), 
                                                        "DESCRIPTION", "ROLE");

                tempStr = tempChild == null ? null : GetAttributeNodeValue(tempChild);  
		 
                sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[28][" + j + "][1] = ").
                   append(StringUtils.valueToJSString(tempStr)).append("; //")
                   .append("DESCRIPTION");
                sb.append(PTUtility.Line_Separator);
        
                sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[28][" + j + "][2] = " + j + "; //POSITION");
                sb.append(PTUtility.Line_Separator);
        
                sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[28][" + j +"][3] = new Array(); //CM ROLES");
                sb.append(PTUtility.Line_Separator);

                tempChild  = null;

                tempCMRole = GetFirstObjectNodeByName(tempRole.
													  getFirstChild(), 
                            "CMROLE", "ROLE");

                k = 0;
                while (tempCMRole != null) {
                    tempChild = GetFirstAttributeNodeByName(tempCMRole.
                                             getFirstChild(), "NAME", "CMROLE");
        
        			// A CMROLE without NAME aborts the whole role section with outerr set.
        			if (tempChild == null) {
						log.info("CMROLE:NAME is Invalid");
						outerr.setGeneralError("CMROLE:NAME is Invalid");
                		return  null;
        			}
             
        			tempStr = GetAttributeNodeValue(tempChild);
                    sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                       append("[28][" + j + "][3][" + k + "] = ").
                       append(StringUtils.valueToJSString(tempStr)).
					   append("; //").append("NAME");

                    sb.append(PTUtility.Line_Separator);

            		tempCMRole = GetNextObjectNodeByName(tempCMRole, "CMROLE");
                    k++;
        		}
		        tempRole = GetNextObjectNodeByName(tempRole, "ROLE");
                j++;
            }
            return sb.toString();
    	} catch (Exception e) {
                log.info("XML File cannot be Parsed");
                outerr.setGeneralError("XML File cannot be Parsed");
                return null;
    	}
    }

	/**
	 * Reads a ROLE element's NAME value.
	 */
	private String GetRoleName(Node rootArNd){
		return GetAttributeNodeValue(GetFirstAttributeNodeByName(rootArNd.getFirstChild(),"NAME", "ROLE"));
	}
	/**
	 * Get the Roles of the Process in the given XML file. It does not copy the
	 * roles. It only returns the roles.
	 * 
	 * @param rootNd
	 *            - Root node of XML
	 * @param err
	 *            - Error to be sent back to application if Any.
	 * @return Array of All Roles found in the XML file.
	 */
	private Node[] GetRoles(Node rootNd, PTError err) {
		try {
			Node arNd = null;
			int count = 0;
			if (!rootNd.hasChildNodes()) {
				return new Node[0];
			}
			Node sNd = GetFirstObjectNodeByName(rootNd.getFirstChild(),
					"WEB_ROLES", "CR_PROCESS");
			if (sNd == null) {
				return new Node[0];
			}
			Node cNd = GetFirstObjectNodeByName(sNd.getFirstChild(), "ROLE",
					"WEB_ROLES");
			// The first pass counts ROLE siblings so the array can be sized exactly; the second
			// pass repeats the lookup from the root and fills it.
			while (cNd != null) {
				count++;
				cNd = GetNextObjectNodeByName(cNd, "ROLE");
			}
			// Allocate the data
			Node[] roles = new Node[count];
			count = 0;
			cNd = GetFirstObjectNodeByName(GetFirstObjectNodeByName(rootNd
					.getFirstChild(), "WEB_ROLES", "CR_PROCESS")
					.getFirstChild(), "ROLE", "WEB_ROLES");
			while (cNd != null) {
				roles[count] = cNd;
				cNd = GetNextObjectNodeByName(cNd, "ROLE");
				count++;
			}
			return roles;
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			err.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Get the Source Attributes for an Object that is being uploaded
	 * 
	 * @param rootNd
	 *            - Root node of XML
	 * @param schemaVersion
	 * @param err
	 *            - Error to be sent back to application if Any.
	 * @return Array of All Source Attributes found in the XML file.
	 */
	private JSONArray getAttributeDefinitions(Node rootNd, String schemaVersion, PTError err) {
		JSONArray array = new JSONArray();
		if(rootNd == null){
			return array;
		}
		// One picker serves the whole document, so parsed relation attributes without ICON and the
		// appended default relations all draw from the same sequence of nextIcon calls.
		UniqueIconPicker iconPicker = new UniqueIconPicker(RelationshipIcons.getNames());
		Node arNd = null;
		Node cNd = null;
		// These flags record which built-in attributes the file already defines, so the defaults
		// appended after the loop do not repeat them.
		boolean addedNone = false;
		boolean addedModify_time = false;
		boolean addedModify_user = false;
		boolean addedHasAssociatedTask = false;
		boolean addedAssociatedCv = false;
		boolean addedHasAssociatedCv = false;
		// An empty SOURCE_ATTRIBUTES sets the error and returns before any defaults are added.
		if (!rootNd.hasChildNodes()) {
			log.info("SOURCE_ATTRIBUTES:ATTRIBUTE is Invalid");
			err.setGeneralError("SOURCE_ATTRIBUTES:ATTRIBUTE is Invalid");
			return array;
		}
		cNd = GetFirstObjectNodeByName(rootNd.getFirstChild(), "ATTRIBUTE",
				"SOURCE_ATTRIBUTES");
		int count = 0;
		
		// Each entry becomes a 19-element array in the order of buildAttributeDefinition's
		// parameters. A malformed entry returns the entries built so far with err set, which
		// GetTableData then detects.
		while (cNd != null) {
			JSONArray temp = new JSONArray();
			if (!cNd.hasChildNodes()) {
				log.info("ATTRIBUTE is Invalid");
				err.setGeneralError("ATTRIBUTE is Invalid");
				return array;
			}
			// Name
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "NAME",
					"ATTRIBUTE");
			if (arNd == null) {
				log.info("ATTRIBUTE:NAME is Invalid");
				err.setGeneralError("ATTRIBUTE:NAME is Invalid");
				return array;
			}
			String name = GetAttributeNodeValue(arNd);
			// The NAME is kept in attrName because name is reused for the later fields.
			final String attrName = name;
			temp.add(name);
			// Exact, case-sensitive matches: an attribute called None does not count as NONE.
			if (name.compareTo("NONE") == 0)
				addedNone = true;
			if (name.compareTo("modify_time") == 0)
				addedModify_time = true;
			if (name.compareTo("modify_user") == 0)
				addedModify_user = true;
			if (name.compareTo("associated_cv") == 0)
				addedAssociatedCv = true;
			if (name.compareTo("has_associated_cv") == 0)
				addedHasAssociatedCv = true;
			if (name.compareTo("has_associated_task") == 0)
				addedHasAssociatedTask = true;
			// Type
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "TYPE",
					"ATTRIBUTE");
			if (arNd == null) {
				log.info("ATTRIBUTE:TYPE is Invalid");
				err.setGeneralError("ATTRIBUTE:TYPE is Invalid");
				return array;
			} else {
				name = GetAttributeNodeValue(arNd);
				temp.add(name);
			}
			// Web Type
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "WEB_TYPE",
					"ATTRIBUTE");
			name = arNd == null ? null : GetAttributeNodeValue(arNd);
			final String webTypeName = name;
			temp.add(webTypeName);
			// Alias
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "ALIAS",
					"ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Query Attribute
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"QUERY_ATTRIBUTE", "ATTRIBUTE");
			boolean qryFlg = false;
			// QUERY_ATTRIBUTE defaults to false and is true only for the text true in any case.
			if (arNd == null) {
				qryFlg = false;
			} else if (GetAttributeNodeValue(arNd).compareToIgnoreCase("true") == 0) {
				qryFlg = true;
			}
			temp.add(qryFlg);
			// Dependent Keys
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"DEPENDENT_ATTRS", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Report Attribute
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"REPORT_ATTRIBUTE", "ATTRIBUTE");
			// REPORT_ATTRIBUTE defaults to true; any present text other than true, in any case,
			// turns it off.
			boolean repFlg = true;
			if (arNd == null) {
				repFlg = true;
			} else if (GetAttributeNodeValue(arNd).compareToIgnoreCase("true") == 0) {
				repFlg = true;
			} else {
				repFlg = false;
			}
			temp.add(repFlg);
			// Enum Values
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"LISTBOX_VALUES", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Enum Labels
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"LISTBOX_LABELS", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Post Trigers
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"POST_TRIGGER", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Post trigers On Modify
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"POST_MODIFY_ONLY_TRIGGER", "ATTRIBUTE");
			// POST_MODIFY_ONLY_TRIGGER follows the same rule as REPORT_ATTRIBUTE: true when
			// absent.
			boolean pmFlg = true;
			if (arNd == null) {
				pmFlg = true;
			} else if (GetAttributeNodeValue(arNd).compareToIgnoreCase("true") == 0) {
				pmFlg = true;
			} else {
				pmFlg = false;
			}
			temp.add(pmFlg);
			// User Preference Attribute
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"USER_PREF_ATTRIBUTE", "ATTRIBUTE");
			// USER_PREF_ATTRIBUTE and TRIGGER_ATTRIBUTE below default to false.
			boolean prefFlg = false;
			if (arNd == null) {
				prefFlg = false;
			} else if (GetAttributeNodeValue(arNd).compareToIgnoreCase("true") == 0) {
				prefFlg = true;
			} else {
				prefFlg = false;
			}
			temp.add(prefFlg);
			// Description
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"DESCRIPTION", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Trigger Attribute
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"TRIGGER_ATTRIBUTE", "ATTRIBUTE");
			boolean trigFlg = false;
			if (arNd == null) {
				trigFlg = false;
			} else if (GetAttributeNodeValue(arNd).compareToIgnoreCase("true") == 0) {
				trigFlg = true;
			} else {
				trigFlg = false;
			}
			temp.add(trigFlg);
			// Post Relation Trigger Type
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"POST_RELATION_TRIGGER_TYPE", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Icon
			name = "";
			// Icons apply only to CCM_RELATION attributes other than NONE; an explicit ICON wins,
			// otherwise the picker supplies one keyed by the attribute name. Every other attribute
			// gets an empty string.
			if ("CCM_RELATION".equals(webTypeName) && !("NONE".equals(attrName))) {
				arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "ICON", "ATTRIBUTE");
				if (arNd == null)
					name = iconPicker.nextIcon(attrName);
				else
					name = GetAttributeNodeValue(arNd);
			}
			temp.add(name);
			//Enabled In Browse Query
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "ENABLED_IN_BROWSE_QUERIES","ATTRIBUTE");
			// An absent ENABLED_IN_BROWSE_QUERIES means true; present text counts as true only
			// when Boolean.valueOf accepts it, that is true in any case.
			boolean retObject = arNd == null ? true : Boolean.valueOf(GetAttributeNodeValue(arNd));
			temp.add(retObject);
			//pre trigger
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "PRE_TRIGGER", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			//pre relation trigger
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "PRE_RELATION_TRIGGER_TYPE", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			
			// Advance to the next ATTRIBUTE sibling; the entry is appended only after all 19
			// fields are filled.
			cNd = GetNextObjectNodeByName(cNd, "ATTRIBUTE");
			count++;
			array.add(temp);
		}
		
		// NONE, modify_time and modify_user are appended when absent, whatever the schema version.
		if (!addedNone) {
			JSONArray temp = buildAttributeDefinition("NONE", "child","CCM_RELATION", "Copy", false,"", false,"", "","", true,false, "",false,"", "",false, "", "");
			array.add(temp);
		}
		if (!addedModify_time) {
			JSONArray temp = buildAttributeDefinition("modify_time", "time","CCM_DATE", "Last Modified Time", true,"",true, "", "","",true, false,"The time when the object was last modified.", false, "","", false, "", "");
			array.add(temp);
		}
		if (!addedModify_user) {
			JSONArray temp = buildAttributeDefinition("modify_user", "string","CCM_READONLY", "Last Modified User", true,"",true, "", "","",true, false,"The user who last modified the object.", false, "","", false, "", "");
			array.add(temp);
		}
		
		if ("5.3.1".equals(schemaVersion)) {
			// The 5.3.1 schema gets none of the relationship defaults below.
			return array;
		}
		
		// Each default relation takes the next icon from the shared picker, so its icon depends on
		// how many relation attributes drew from it earlier.
		if (!addedAssociatedCv) {
			JSONArray temp = buildAttributeDefinition("associated_cv", "child","CCM_RELATION", "Associated Objects", false,"",false,"", "","",true, false,"Relationship that displays the associated objects of the task.", false, "",iconPicker.nextIcon("associated_cv"),true, "", "");
			array.add(temp);
		}
		if (!addedHasAssociatedCv) {
			JSONArray temp = buildAttributeDefinition("has_associated_cv", "child","CCM_RELATION", "Tasks for Object", false,"",false, "", "","",true, false,"Relationship that displays the associated tasks of the object.", false, "",iconPicker.nextIcon("has_associated_cv"),true, "", "");
			array.add(temp);
		}
		if (!addedHasAssociatedTask) {
			JSONArray temp = buildAttributeDefinition("has_associated_task", "child","CCM_RELATION", "Associated CRs", false,"",false, "", "","",true, false,"Relationship that displays the associated CRs of a task.", false, "",iconPicker.nextIcon("has_associated_task"),true, "", "");
			array.add(temp);
		}
	
		return array;
	}
	
	/**
	 * Packs one attribute definition in the same 19-slot order getAttributeDefinitions uses for
	 * parsed entries, so the script reads defaults and parsed attributes identically.
	 */
	private static JSONArray buildAttributeDefinition(
			String name, String type, 					//array[0-1]
			String webType, String alias, boolean queryAttr, //array[2-4] 
			String dependentKeys, boolean reportAttr, 	//array[5-6]
			String listBoxAttrs, String lableAttrs,  			//array[7-8]
			String postTriggerName, boolean postTriggerOnModify, //array[9-10]
			boolean userPreferenceAttr, 				//array[11]
			String description, 						//array[12]
			boolean isTriggerAttr, 						//array[13]
			String postRelationTrigger, 				//array[14]
			String icon, 								//array[15] 	
			boolean enabledInBrowseQueries, 			//array[16]
			String preTriggerName,						//array[17]
			String preRelationTrigger					//array[18]  
			){
		JSONArray array = new JSONArray();
		array.add(name); //0
		array.add(type);
		array.add(webType);
		array.add(alias);
		array.add(queryAttr); //4
		array.add(dependentKeys);
		array.add(reportAttr);
		array.add(listBoxAttrs);
		array.add(lableAttrs); 
		array.add(postTriggerName); //9
		array.add(postTriggerOnModify);
		array.add(userPreferenceAttr);
		array.add(description);
		array.add(isTriggerAttr);
		array.add(postRelationTrigger);
		array.add(icon);
		array.add(enabledInBrowseQueries);
		array.add(preTriggerName);
		array.add(preRelationTrigger);
		return array;
		
		
	}




	/**
	 * Writes CR_PROCESS[3][lc][4][s] for each STATE of one lifecycle. Slots: 0 name, 1
	 * description, 2 label, 3 to 5 date, user and comment attributes, 6 to 8 role, user and
	 * attribute security, 9 associate task, 10 to 12 field lists, 13 meta state, 14 role dialogs,
	 * 15 disassociate task, 16 state predicate.
	 */
	private String GetStateData(Node oProcessNode, Node oLifeCycleNode, int nLifeCycleIndex, PTError oError)
	{
		try
		{
			int nAttrIndex = 0;
			int nStateIndex = 0;
			int nRolesIndex = 0;
			int nRoleCount = 0;
			boolean bIsCopy = false;
			Node oStateNode = null;
			Node oNameAttrNode = null;
			Node oDescriptionAttrNode = null;
			Node oLabelAttrNode = null;
			Node oDateAttrNode = null;
			Node oUserAttrNode = null;
			Node oCommentAttrNode = null;
			Node oTaskAttrNode = null;
			Node oMetaStateAttrNode = null;
			Node oPredicateAttrNode = null;
			Node oDisassociateTaskAttrNode = null;
			String sData = null;
			String sRoleName = null;
			StringBuilder sbText = new StringBuilder(128);
			Node[] arrRoleNodes = null;
			
			if(!oLifeCycleNode.hasChildNodes())
			{
				log.info("LIFE_CYCLE:STATE is Invalid");
				oError.setGeneralError("LIFE_CYCLE:STATE is Invalid");
				return null;
			}
				
			// nAttrIndex is the fixed top-level slot 3 that holds lifecycles.
			nAttrIndex = 3;
			oStateNode = GetFirstObjectNodeByName(oLifeCycleNode.getFirstChild(), "STATE", "LIFE_CYCLE");
			
			sbText.append("CR_PROCESS_DATA");
			sbText.append(".");
			sbText.append("CR_PROCESS");
			sbText.append("["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" +" = new Array(); //" + "STATE");
			sbText.append(PTUtility.Line_Separator);
			
			// A lifecycle without states gets an empty state array and no virtual COPY state.
			if(oStateNode == null)
				return sbText.toString();
			
			while(oStateNode != null)
			{
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sbText.append("["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + " = new Array(); //" + "STATE");
				sbText.append(PTUtility.Line_Separator);
				
				// State Data							
				if(!oStateNode.hasChildNodes())
				{
					log.info("STATE is Invalid");
					oError.setGeneralError("STATE is Invalid");
					return null;
				}
					
				// NAME, DESCRIPTION and LABEL are required for each state; the three PT_
				// attributes are optional and written as null when absent.
				oNameAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "NAME", "STATE");				
				if(oNameAttrNode == null)
				{
					log.info("STATE:NAME is Invalid");
					oError.setGeneralError("STATE:NAME is Invalid");
					return null;
				}			
					
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+0+"]";
				sbText.append(sData + " = ");
				sbText.append(StringUtils.valueToJSString(GetAttributeNodeValue(oNameAttrNode)));
				sbText.append("; //NAME");
				sbText.append(PTUtility.Line_Separator);
				
				// Any state named COPY suppresses the virtual copy state
				if(GetAttributeNodeValue(oNameAttrNode).equals("COPY"))
					bIsCopy = true;
				
				oDescriptionAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "DESCRIPTION", "STATE");
				if(oDescriptionAttrNode == null)
				{
					log.info("STATE:DESCRIPTION is Invalid");
					oError.setGeneralError("STATE:DESCRIPTION is Invalid");
					return null;
				}
						
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+1+"]";
				sbText.append(sData + " = ");
				sbText.append(StringUtils.valueToJSString(GetAttributeNodeValue(oDescriptionAttrNode)));
				sbText.append("; //DESCRIPTION");					
				sbText.append(PTUtility.Line_Separator);
						
				oLabelAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "LABEL", "STATE");
				if(oLabelAttrNode == null)
				{
					log.info("STATE:LABEL is Invalid");
					oError.setGeneralError("STATE:LABEL is Invalid");
					return null;
				}
						
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+2+"]";
				sbText.append(sData + " = ");
				sbText.append(StringUtils.valueToJSString(GetAttributeNodeValue(oLabelAttrNode)));
				sbText.append("; //LABEL");					
				sbText.append(PTUtility.Line_Separator);							
						
				// Date Attribute	
				oDateAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "PT_DATE_ATTR", "STATE");
						
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+3+"]";
				sbText.append(sData + " = ");
				sbText.append(StringUtils.valueToJSString((oDateAttrNode == null) ? null : GetAttributeNodeValue(oDateAttrNode)));
				sbText.append("; //PT_DATE_ATTR");					
				sbText.append(PTUtility.Line_Separator);
				
				oUserAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "PT_USER_ATTR", "STATE");
						
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+4+"]";
				sbText.append(sData + " = ");
				sbText.append(StringUtils.valueToJSString((oUserAttrNode == null) ? null : GetAttributeNodeValue(oUserAttrNode)));
				sbText.append("; //PT_USER_ATTR");					
				sbText.append(PTUtility.Line_Separator);
				
				oCommentAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "PT_COMMENT_ATTR", "STATE");
						
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+5+"]";
				sbText.append(sData + " = ");
				sbText.append(StringUtils.valueToJSString((oCommentAttrNode == null) ? null : GetAttributeNodeValue(oCommentAttrNode)));
				sbText.append("; //PT_COMMENT_ATTR");					
				sbText.append(PTUtility.Line_Separator);
					
				// Role Security	
				sData = GetRoleSecurityData(nLifeCycleIndex, nStateIndex, 4, 6, oStateNode, "STATE", oError);
				// Role, user and attribute security land at [3][lc][4][s][6], [7] and [8]; the
				// helper's argument order (lifecycle, state, section 4, slot) maps onto those
				// brackets.
				if(sData == null || oError.isFatalError())
				{
					log.info("STATE:ROLE_SECURITY is Invalid");
					oError.setGeneralError("STATE:ROLE_SECURITY is Invalid");
					return null;
				}
						
				sbText.append(sData);
				
				// User Security
				sData = GetUserSecurityData(nLifeCycleIndex, nStateIndex, 4, 7, oStateNode, "STATE", oError);
				if(sData == null || oError.isFatalError())
				{
					log.info("STATE:USER_SECURITY is Invalid");
					oError.setGeneralError("STATE:USER_SECURITY is Invalid");
					return null;
				}
					
				sbText.append(sData);
					
				// Attr Security
				sData = GetAttrSecurityData(nLifeCycleIndex, nStateIndex, 4, 8, oStateNode, "STATE", oError);
				if(sData == null || oError.isFatalError())
				{
					log.info("STATE:ATTR_SECURITY is Invalid");
					oError.setGeneralError("STATE:ATTR_SECURITY is Invalid");
					return null;
				}
						
				sbText.append(sData);
				
				// Associate Task
				oTaskAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "ASSOCIATE_TASK", "STATE");
				// Task flags default to false; when present they are copied raw, and forced to
				// false when the system reports no task support.
				if(oTaskAttrNode == null)
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+9+"]";
					sbText.append(sData + " = false; //ASSOCIATE_TASK");					
					sbText.append(PTUtility.Line_Separator);
				}	
				else
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+9+"]";
					sbText.append(sData + " = ");
					
					// Tasks are not supported by the system
					if(!PTUtility.getSystemData().SupportTasks())
						sbText.append("false");
					else
						sbText.append(GetAttributeNodeValue(oTaskAttrNode));
					
					sbText.append("; //ASSOCIATE_TASK");					
					sbText.append(PTUtility.Line_Separator);
				}
						
				// Req Fields
				sData = GetReqAttributeData(nLifeCycleIndex, nStateIndex, 4, 10, oStateNode, oError);
				// Field lists go to slots 10 to 12; the helper searches for REQ_FIELD with
				// TRANSITION as the parent name even for states.
				if(sData == null || oError.isFatalError())
				{
					log.info("STATE:REQ_FIELD is Invalid");
					oError.setGeneralError("STATE:REQ_FIELD is Invalid");
					return null;
				}
					
				sbText.append(sData);
				
				// Opt Fields
				sData = GetOptAttributeData(nLifeCycleIndex, nStateIndex, 4, 11, oStateNode, oError);
				if(sData == null || oError.isFatalError())
				{
					log.info("STATE:OPT_FIELD is Invalid");
					oError.setGeneralError("STATE:OPT_FIELD is Invalid");
					return null;
				}
					
				sbText.append(sData);
				
				// Read Only Fields
				sData = GetROAttributeData(nLifeCycleIndex, nStateIndex, 4, 12, oStateNode, oError);
				if(sData == null || oError.isFatalError())
				{
					log.info("STATE:RO_FIELD is Invalid");
					oError.setGeneralError("STATE:RO_FIELD is Invalid");
					return null;
				}
					
				sbText.append(sData);	
				
				// Meta State
				oMetaStateAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "META_STATE", "STATE");
				if(oMetaStateAttrNode == null)
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+13+"]";
					sbText.append(sData + " = '" + "Ignore" + "'; //META_STATE");					
					sbText.append(PTUtility.Line_Separator);
				}
				else
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+13+"]";
					sbText.append(sData + " = '");
					sbText.append(GetAttributeNodeValue(oMetaStateAttrNode));
					sbText.append("'; //META_STATE");					
					sbText.append(PTUtility.Line_Separator);
				}
				
				// State Predicate
				oPredicateAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "STATE_PREDICATE", "STATE");
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+16+"]";
				sbText.append(sData + " = '" + ((oPredicateAttrNode == null) ? "" : GetAttributeNodeValue(oPredicateAttrNode)) + "'; //STATE_PREDICATE");					
				sbText.append(PTUtility.Line_Separator);
						
				// Roles				
				try
				{
					// Roles are read again for every state; a failure means no role dialogs for
					// this state.
					arrRoleNodes = GetRoles(oProcessNode, oError);
				}
				catch(Exception e)
				{
					log.info("WEB_ROLES are Invalid: " + e.getMessage());
					arrRoleNodes = new Node[0];
				}
						
				nRoleCount = arrRoleNodes.length;
				nRolesIndex = 0;
				
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+14+"]";
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sbText.append(sData + " = new Array(); //ROLE BASED DIALOGS");	
				sbText.append(PTUtility.Line_Separator);
						
				while(nRolesIndex < nRoleCount)
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+14+"]" + "["+nRolesIndex+"]";
					sbText.append(sData + " = new Array(); //ROLE DIALOG");	
					sbText.append(PTUtility.Line_Separator);
					
					sRoleName = GetRoleName(arrRoleNodes[nRolesIndex]);
					
					// Req Fields
					sData = GetReqAttributeData(nLifeCycleIndex, nStateIndex, 4, 0, oStateNode, sRoleName, nRolesIndex, 14, oError);
					// Role r's lists land at [3][lc][4][s][14][r][0], [1] and [2].
					if(sData == null || oError.isFatalError())
					{
						log.info("STATE:REQ_FIELD is Invalid for Role: " + sRoleName);
						oError.setGeneralError("STATE:REQ_FIELD is Invalid for Role: " + sRoleName);
						return null;
					}
							
					sbText.append(sData);
					
					sData = GetOptAttributeData(nLifeCycleIndex, nStateIndex, 4, 1, oStateNode, sRoleName, nRolesIndex, 14, oError);
					if(sData == null || oError.isFatalError())
					{
						log.info("STATE:OPT_FIELD is Invalid for Role: " + sRoleName);
						oError.setGeneralError("STATE:OPT_FIELD is Invalid for Role: " + sRoleName);
						return null;
					}
							
					sbText.append(sData);
					
					sData = GetROAttributeData(nLifeCycleIndex, nStateIndex, 4, 2, oStateNode, sRoleName, nRolesIndex, 14 ,oError);
					if(sData == null || oError.isFatalError())
					{
						log.info("STATE:RO_FIELD is Invalid for Role: " + sRoleName);
						oError.setGeneralError("STATE:RO_FIELD is Invalid for Role: " + sRoleName);
						return null;
					}
							
					sbText.append(sData);
									
					nRolesIndex++;
				}
						
				// Disassociate Task
				oDisassociateTaskAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "DISASSOCIATE_TASK", "STATE");
				if(oDisassociateTaskAttrNode == null)
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+15+"]";
					sbText.append(sData + " = false; //DISASSOCIATE_TASK");					
					sbText.append(PTUtility.Line_Separator);
				}	
				else
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+15+"]";
					sbText.append(sData + " = ");
					
					// Tasks are not supported by the system
					if(!PTUtility.getSystemData().SupportTasks())
						sbText.append("false");
					else
						sbText.append(GetAttributeNodeValue(oDisassociateTaskAttrNode));

					sbText.append("; //DISASSOCIATE_TASK");					
					sbText.append(PTUtility.Line_Separator);
				}
						
				// nStateIndex ends equal to the number of real states, which is where the virtual
				// COPY state is placed.
				oStateNode = GetNextObjectNodeByName(oStateNode, "STATE");
				nStateIndex++;				
			}
			
			// Add a virtual COPY state when the life cycle has none
			if(!bIsCopy)
			{
				// The virtual state fills slots 0 to 15 with fixed values; with three real states
				// it becomes [3][lc][4][3]. Slot 16 is not written for it.
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]";
				sbText.append(sData + " = new Array(); //STATE");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+0+"]";
				sbText.append(sData + " = " + StringUtils.valueToJSString("COPY") + "; //NAME");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+1+"]";
				sbText.append(sData + " = " + StringUtils.valueToJSString("Virtual State for CR copy creation") + "; //DESCRIPTION");
				sbText.append(PTUtility.Line_Separator);
			
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+2+"]";
				sbText.append(sData + " = " + StringUtils.valueToJSString("Copy Change Request") + "; //LABEL");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+3+"]";
				sbText.append(sData + " = '" + "'; //PT_DATE_ATTR");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+4+"]";
				sbText.append(sData + " = '" + "'; //PT_USER_ATTR");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+5+"]";
				sbText.append(sData + " = '" + "'; //PT_COMMENT_ATTR");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+6+"]";
				sbText.append(sData + " = new Array(); //ROLE_SECURITY ENTRIES");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+7+"]";
				sbText.append(sData + " = new Array(); //USER_SECURITY ENTRIES");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+8+"]";
				sbText.append(sData + " = new Array(); //ATTR_SECURITY ENTRIES");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+9+"]";
				sbText.append(sData + " = false; //ASSOCIATE_TASK");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+10+"]";
				sbText.append(sData + " = new Array(); //REQ_FIELD");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+11+"]";
				sbText.append(sData + " = new Array(); //OPT_FIELD");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+12+"]";
				sbText.append(sData + " = new Array(); //READ_ONLY_FIELD");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+13+"]";
				sbText.append(sData + " = '" + "Ignore" + "'; //META_STATE");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+14+"]";
				sbText.append(sData + " = new Array(); //ROLE BASED DIALOGS");	
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+15+"]";
				sbText.append(sData + " = false; //DISASSOCIATE_TASK");
				sbText.append(PTUtility.Line_Separator);
			}
			
			return sbText.toString();
		}
		catch(Exception e)
		{
			log.info("XML File cannot be Parsed");
			oError.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}


	// SECURITY DATA
	private String GetRoleSecurityData(int roleType, int updateLevel,
			int branchType, int processId, Node rootNode, String scope, PTError error) {

		// Writes one ROLE_SECURITY entry per element under rootNode. The path is
		// [3][roleType][branchType][updateLevel][processId], so a state call with (0, 2, 4, 6)
		// writes CR_PROCESS[3][0][4][2][6]. Entry k gets [0] its NAME and [1] a JSON list of its
		// attribute names.
		try {

		String failMsg = null;
		Node roleSecurityNode, securityNode, tempNode;
		String roleName;
		
		StringBuilder sbf = new StringBuilder(128);
		sbf.append("CR_PROCESS_DATA");
		sbf.append(".");
		sbf.append("CR_PROCESS");
		sbf.append("[3]");
		sbf.append("[" + roleType + "]");
		sbf.append("[" + branchType + "]");
		sbf.append("[" + updateLevel + "]");
		sbf.append("[" + processId + "]");
		sbf.append(" = new Array(); //ROLE_SECURITY ENTRIES");
		sbf.append(PTUtility.Line_Separator);
		
		// A childless node still gets the empty array, so the slot is always defined.
		if (rootNode.hasChildNodes() == false)
			return sbf.toString();

		int index = 0;
		roleSecurityNode = GetFirstObjectNodeByName(rootNode.getFirstChild(), "ROLE_SECURITY", scope);
		while (roleSecurityNode != null) {
			// An entry with no children or no NAME fails the whole section with error set.
			if (roleSecurityNode.hasChildNodes() == false) {
				failMsg = "ROLE_SECURITY is Invalid";
				log.info(failMsg);
				error.setGeneralError(failMsg);
				return null;
			}

			securityNode = roleSecurityNode.getFirstChild();
			tempNode = GetFirstAttributeNodeByName(securityNode, "NAME", "ROLE_SECURITY");
			if (tempNode == null) {
				failMsg = "ROLE_SECURITY:NAME is Invalid";
				log.info(failMsg);
				error.setGeneralError(failMsg);
				return null;
			}
			
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append(" = new Array(); //ROLE_SECURITY");
			sbf.append(PTUtility.Line_Separator);

			// NAME
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[0]");
			sbf.append(" = ");
			roleName = GetAttributeNodeValue(tempNode);
			sbf.append(StringUtils.valueToJSString(roleName));						
			sbf.append("; //NAME");
			sbf.append(PTUtility.Line_Separator);
			
			// Attribute entries inside are lenient: malformed ones are skipped by
			// GetSecurityAttributeData.
			JSONArray list = GetSecurityAttributeData(false,roleSecurityNode, "ROLE_SECURITY");
			sbf.append(" // Role security attribute entries");
			sbf.append(PTUtility.Line_Separator);
			
			// ATTRIBUTE ENTRIES
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[1]");
			sbf.append(" = ");
			sbf.append(list.serialize());
			sbf.append(";");
			sbf.append(PTUtility.Line_Separator);

			index++;
			roleSecurityNode = GetNextObjectNodeByName(roleSecurityNode, "ROLE_SECURITY");
		}
		
		return sbf.toString();
		
		} catch (Exception e) {
			String failMsg = "XML File cannot be Parsed";
			log.info(failMsg);
			error.setGeneralError(failMsg);
			return null;
		}
	}
	
	private String GetUserSecurityData(int roleType, int updateLevel,
			int branchType, int processId, Node rootNode, String scope, PTError error) {

		// Same layout as GetRoleSecurityData but for USER_SECURITY, with the user name in [0] and
		// its attribute list in [1].
		try {
		String failMsg = null;
		Node userSecurityNode, securityNode, tempNode;
		String userName;
		
		StringBuilder sbf = new StringBuilder(128);
		sbf.append("CR_PROCESS_DATA");
		sbf.append(".");
		sbf.append("CR_PROCESS");
		sbf.append("[3]");
		sbf.append("[" + roleType + "]");
		sbf.append("[" + branchType + "]");
		sbf.append("[" + updateLevel + "]");
		sbf.append("[" + processId + "]");
		sbf.append(" = new Array(); //USER_SECURITY ENTRIES");
		sbf.append(PTUtility.Line_Separator);
		
		if (rootNode.hasChildNodes() == false)
			return sbf.toString();

		int index = 0;
		userSecurityNode = GetFirstObjectNodeByName(rootNode.getFirstChild(), "USER_SECURITY", scope);
		while (userSecurityNode != null) {
			if (userSecurityNode.hasChildNodes() == false) {
				failMsg = "USER_SECURITY is Invalid";
				log.info(failMsg);
				error.setGeneralError(failMsg);
				return null;
			}

			securityNode = userSecurityNode.getFirstChild();
			tempNode = GetFirstAttributeNodeByName(securityNode, "NAME", "USER_SECURITY");
			if (tempNode == null) {
				failMsg = "USER_SECURITY:NAME is Invalid";
				log.info(failMsg);
				error.setGeneralError(failMsg);
				return null;
			}
			
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append(" = new Array(); //USER_SECURITY");
			sbf.append(PTUtility.Line_Separator);

			// NAME
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[0]");
			sbf.append(" = ");
			userName = GetAttributeNodeValue(tempNode);
			sbf.append(StringUtils.valueToJSString(userName));						
			sbf.append("; //NAME");
			sbf.append(PTUtility.Line_Separator);
			
			JSONArray list = GetSecurityAttributeData(false,userSecurityNode, "USER_SECURITY");
			sbf.append(" // User security attribute entries");
			sbf.append(PTUtility.Line_Separator);
			
			// ATTRIBUTE ENTRIES
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[1]");
			sbf.append(" = ");
			sbf.append(list.serialize());
			sbf.append(";");
			sbf.append(PTUtility.Line_Separator);

			index++;
			userSecurityNode = GetNextObjectNodeByName(userSecurityNode, "USER_SECURITY");
		}
		
		return sbf.toString();
		
		} catch (Exception e) {
			String failMsg = "XML File cannot be Parsed";
			log.info(failMsg);
			error.setGeneralError(failMsg);
			return null;
		}

	}
	
	private String GetAttrSecurityData(int roleType, int updateLevel,
			int branchType, int processId, Node rootNode, String scope, PTError error) {

		// Like GetRoleSecurityData for ATTR_SECURITY, with an extra [2] holding the entry's ROLE
		// value or null.
		try {
		String failMsg = null;
		Node attrSecurityNode, securityNode, tempNode;
		String attrName;
		
		StringBuilder sbf = new StringBuilder(128);
		sbf.append("CR_PROCESS_DATA");
		sbf.append(".");
		sbf.append("CR_PROCESS");
		sbf.append("[3]");
		sbf.append("[" + roleType + "]");
		sbf.append("[" + branchType + "]");
		sbf.append("[" + updateLevel + "]");
		sbf.append("[" + processId + "]");
		sbf.append(" = new Array(); //ATTR_SECURITY ENTRIES");
		sbf.append(PTUtility.Line_Separator);
		
		if (rootNode.hasChildNodes() == false)
			return sbf.toString();

		int index = 0;
		attrSecurityNode = GetFirstObjectNodeByName(rootNode.getFirstChild(), "ATTR_SECURITY", scope);
		while (attrSecurityNode != null) {
			if (attrSecurityNode.hasChildNodes() == false) {
				failMsg = "ATTR_SECURITY is Invalid";
				log.info(failMsg);
				error.setGeneralError(failMsg);
				return null;
			}

			securityNode = attrSecurityNode.getFirstChild();
			tempNode = GetFirstAttributeNodeByName(securityNode, "NAME", "ATTR_SECURITY");
			if (tempNode == null) {
				failMsg = "ATTR_SECURITY:NAME is Invalid";
				log.info(failMsg);
				error.setGeneralError(failMsg);
				return null;
			}
			
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append(" = new Array(); //ATTR_SECURITY");
			sbf.append(PTUtility.Line_Separator);

			// NAME
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[0]");
			sbf.append(" = ");
			attrName = GetAttributeNodeValue(tempNode);
			sbf.append(StringUtils.valueToJSString(attrName));						
			sbf.append("; //NAME");
			sbf.append(PTUtility.Line_Separator);
			
			JSONArray list = GetSecurityAttributeData(false, attrSecurityNode, "ATTR_SECURITY");
			sbf.append(" // Attribute security attribute entries");
			sbf.append(PTUtility.Line_Separator);
			
			// ATTRIBUTE ENTRIES
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[1]");
			sbf.append(" = ");
			sbf.append(list.serialize());
			sbf.append(";");
			sbf.append(PTUtility.Line_Separator);

			// ROLE
			String roleName;
			Node roleNode = GetFirstAttributeNodeByName(securityNode, "ROLE", "ATTR_SECURITY");
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[2]");
			sbf.append(" = ");
			roleName = roleNode == null? null : GetAttributeNodeValue(roleNode);
			sbf.append(StringUtils.valueToJSString(roleName));						
			sbf.append("; //ROLE");
			sbf.append(PTUtility.Line_Separator);
			
			index++;
			attrSecurityNode = GetNextObjectNodeByName(attrSecurityNode, "ATTR_SECURITY");
		}
		
		return sbf.toString();
		
		} catch (Exception e) {
			String failMsg = "XML File cannot be Parsed";
			log.info(failMsg);
			error.setGeneralError(failMsg);
			return null;
		}

	}
	
	private String GetBranchSecurityData(int roleType, int updateLevel,
			int branchType, int processId, Node rootNode, String scope, PTError error) {

		// Writes BRANCH_SECURITY entries for a transition: [0] the JSON list of [name, value]
		// pairs, [1] the ROLE and [2] the EQUALITY value. Entries here need no NAME and a
		// childless entry is not rejected.
		try {
		Node branchSecurityNode, roleNode, equalityNode;
		
		StringBuilder sbf = new StringBuilder(128);
		sbf.append("CR_PROCESS_DATA");
		sbf.append(".");
		sbf.append("CR_PROCESS");
		sbf.append("[3]");
		sbf.append("[" + roleType + "]");
		sbf.append("[" + branchType + "]");
		sbf.append("[" + updateLevel + "]");
		sbf.append("[" + processId + "]");
		sbf.append(" = new Array(); //BRANCH_SECURITY ENTRIES");
		sbf.append(PTUtility.Line_Separator);
		
		if (rootNode.hasChildNodes() == false)
			return sbf.toString();

		int index = 0;
		branchSecurityNode = GetFirstObjectNodeByName(rootNode.getFirstChild(), "BRANCH_SECURITY", scope);
		while (branchSecurityNode != null) {
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append(" = new Array(); //BRANCH_SECURITY");
			sbf.append(PTUtility.Line_Separator);

			// ATTRIBUTE ENTRIES
			JSONArray list = GetSecurityAttributeData(true, branchSecurityNode, "BRANCH_SECURITY");
			sbf.append(" // Branch security attribute entries");
			sbf.append(PTUtility.Line_Separator);
			
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[0]");
			sbf.append(" = ");
			sbf.append(list.serialize());
			sbf.append(";");
			sbf.append(PTUtility.Line_Separator);
			
			// ROLE
			String roleName;
			roleNode = GetFirstAttributeNodeByName(branchSecurityNode.getFirstChild(), "ROLE", "BRANCH_SECURITY");
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[1]");
			sbf.append(" = ");
			roleName = roleNode == null? null : GetAttributeNodeValue(roleNode);
			sbf.append(StringUtils.valueToJSString(roleName));						
			sbf.append("; //ROLE");
			sbf.append(PTUtility.Line_Separator);
			
			// EQUALITY
			String equality;
			equalityNode = GetFirstAttributeNodeByName(branchSecurityNode.getFirstChild(), "EQUALITY", "BRANCH_SECURITY");
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[2]");
			sbf.append(" = ");
			equality = GetAttributeNodeValue(equalityNode);
			sbf.append(StringUtils.valueToJSString(equality));						
			sbf.append("; //EQUALITY");
			sbf.append(PTUtility.Line_Separator);
			
			index++;
			branchSecurityNode = GetNextObjectNodeByName(branchSecurityNode, "BRANCH_SECURITY");
		}
		
		return sbf.toString();
		
		} catch (Exception e) {
			String failMsg = "XML File cannot be Parsed";
			log.info(failMsg);
			error.setGeneralError(failMsg);
			return null;
		}
	}

	// Each entry is [name], or [name, value] for branch security.
	private JSONArray GetSecurityAttributeData(boolean isBranch, Node rootNode, String scope) {

		// Entries with no children, an empty NAME or, for branches, no VALUE are logged and
		// skipped, so the list can be shorter than the ATTRIBUTE count. Example: two branch
		// entries where the second lacks VALUE give [["a","1"]].
		Node attributeNode;

		JSONArray list = new JSONArray();

		if (rootNode.hasChildNodes() == false) {
			return list;
		}
		
		int index = 0;
		if (isBranch)
			attributeNode = GetFirstObjectNodeByName(rootNode.getFirstChild(), "ATTRIBUTE", scope);
		else
			attributeNode = GetFirstObjectNodeByName(rootNode.getFirstChild(), "ATTRIBUTE", scope);

		while (attributeNode != null) {
			if (attributeNode.hasChildNodes() == false) {
				log.warn("Attribute entry is invalid");
				attributeNode = GetNextObjectNodeByName(attributeNode, "ATTRIBUTE");
				index++;
				continue;
			}
			
			String name = getChildElementValue(attributeNode, "NAME");
			if (name == null || name.equals("")) {
				log.warn("Attribute entry ATTRIBUTE/NAME is invalid");
				attributeNode = GetNextObjectNodeByName(attributeNode, "ATTRIBUTE");
				index++;
				continue;
			}
			JSONArray item = new JSONArray();
			item.add(name);
			
			if (isBranch) {
				String value = getChildElementValue(attributeNode, "VALUE");
				if (value == null) {
					log.warn("Attribute entry ATTRIBUTE/NAME is invalid");
					attributeNode = GetNextObjectNodeByName(attributeNode, "ATTRIBUTE");
					index++;
					continue;
				}
				item.add(value);
				list.add(item);
			} else
				list.add(item);

			attributeNode = GetNextObjectNodeByName(attributeNode, "ATTRIBUTE");
			index++;
		}

		return list;
	}


  /**
   * Returns statements filling CR_PROCESS_DATA.CR_PROCESS[3][start_lifecycle_index][5], one array
   * per TRANSITION under tran_node. Any invalid transition sets error and returns null, so the
   * caller gets either the whole lifecycle's text or nothing. process_node is used only
   * to look up roles.
   */
  private String GetTransitionData(Node process_node, Node tran_node, int start_lifecycle_index, PTError error)
  {
    try
    {
      Node tmp_node = null;
      Node linked_node = null;
      String tmp_buf;
      StringBuilder data_buf = new StringBuilder(128);
      if(!tran_node.hasChildNodes())
      {
        log.info("LIFE_CYCLE:TRANSITION is Invalid");
        error.setGeneralError("LIFE_CYCLE:TRANSITION is Invalid");
        return null;
      }
      // From here tran_node is reused as the cursor over TRANSITION siblings.
      tran_node = tran_node.getFirstChild();
      tran_node = GetFirstObjectNodeByName(tran_node, "TRANSITION", "LIFE_CYCLE");
      int trans_index = 0;
 	  data_buf.append("CR_PROCESS_DATA");
      data_buf.append(".");
      data_buf.append("CR_PROCESS");
      data_buf.append("[3]["+start_lifecycle_index+"][5] = new Array(); //"+"TRANSITION");
      data_buf.append(PTUtility.Line_Separator);
      // No transitions leaves an empty [3][lc][5] array.
      if(tran_node == null) return data_buf.toString();
      while(tran_node != null)
      {
	 	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"] = new Array(); //"+"TRANSITION");
	      data_buf.append(PTUtility.Line_Separator);
        // Name, label, description and both states are required; slots 5 and 6 are always empty
        // strings.
        if (tran_node.hasChildNodes())
        {

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node,"NAME", "TRANSITION");
          if(tmp_node != null)
          {

 	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][0] = ");
			  data_buf.append(StringUtils.valueToJSString(GetAttributeNodeValue(tmp_node)));
			  data_buf.append("; //NAME");
        	  data_buf.append(PTUtility.Line_Separator);
          }
          else
          {
            log.info("TRANSITION:NAME is Invalid");

            error.setGeneralError("TRANSITION:NAME is Invalid");
            return null;
          }

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node,"LABEL", "TRANSITION");
          if(tmp_node != null)
          {

			  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][1] = ");
			  data_buf.append(StringUtils.valueToJSString(GetAttributeNodeValue(tmp_node)));
			  data_buf.append("; //LABEL");
        	  data_buf.append(PTUtility.Line_Separator);
          }
          else
          {
            log.info("TRANSITION:LABEL is Invalid");
            error.setGeneralError("TRANSITION:LABEL is Invalid");
            return null;
          }

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node,"DESCRIPTION", "TRANSITION");
          if(tmp_node != null)
          {

	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][2] = ");
			  data_buf.append(StringUtils.valueToJSString(GetAttributeNodeValue(tmp_node)));
			  data_buf.append("; //DESCRIPTION");
        	  data_buf.append(PTUtility.Line_Separator);
          }
          else
          {
            log.info("TRANSITION:DESCRIPTION is Invalid");
            error.setGeneralError("TRANSITION:DESCRIPTION is Invalid");
            return null;
          }

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node,"FROM_STATE", "TRANSITION");
          if(tmp_node != null)
          {

	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][3] = ");
			  data_buf.append(StringUtils.valueToJSString(GetAttributeNodeValue(tmp_node)));
			  data_buf.append("; //FROM_STATE");
        	  data_buf.append(PTUtility.Line_Separator);
          }
          else
          {
            log.info("TRANSITION:FROM_STATE is Invalid");
            error.setGeneralError("TRANSITION:FROM_STATE is Invalid");
            return null;
          }

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node,"TO_STATE", "TRANSITION");
          if(tmp_node != null)
          {

	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][4] = ");
			  data_buf.append(StringUtils.valueToJSString(GetAttributeNodeValue(tmp_node)));
			  data_buf.append("; //TO_STATE");
        	  data_buf.append(PTUtility.Line_Separator);
          }
          else
          {
            log.info("TRANSITION:TO_STATE is Invalid");
            error.setGeneralError("TRANSITION:TO_STATE is Invalid");
            return null;
          }
		  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][5] = ''; // deprecated pre-trans");
    	  data_buf.append(PTUtility.Line_Separator);
		  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][6] = ''; // deprecate post-trans");
    	  data_buf.append(PTUtility.Line_Separator);
          //Required Fields Begin
          tmp_buf = GetReqAttributeData(start_lifecycle_index, trans_index, 5, 7, tran_node, error);
          // Transition field lists go to [3][lc][5][t][7], [8] and [9].
          if (tmp_buf == null || error.isFatalError())
          {
            log.info("TRANSITION:REQ_FIELD is Invalid");
            error.setGeneralError("TRANSITION:REQ_FIELD is Invalid");
          	return null;
          }
          else
          {
          	data_buf.append(tmp_buf);
          }


          // Optional Fields Begin
          tmp_buf = GetOptAttributeData(start_lifecycle_index, trans_index, 5, 8, tran_node, error);
          if (tmp_buf == null || error.isFatalError())
          {
            log.info("TRANSITION:OPT_FIELD is Invalid");
            error.setGeneralError("TRANSITION:OPT_FIELD is Invalid");
          	return null;
          }
          else
          {
          	data_buf.append(tmp_buf);
          }


          // Read Only Fields Begin
          tmp_buf = GetROAttributeData(start_lifecycle_index, trans_index, 5, 9, tran_node, error);
          if (tmp_buf == null || error.isFatalError())
          {
            log.info("TRANSITION:RO_FIELD is Invalid");
            error.setGeneralError("TRANSITION:RO_FIELD is Invalid");
          	return null;
          }
          else
          {
            data_buf.append(tmp_buf);
            // Auto-inserted read-only entries are appended after the listed ones in slot 9.
            data_buf.append(forceInTransAttrs(start_lifecycle_index, trans_index, 5, 9, tran_node));
          }

          // Non-Role-based Security Info
	    	tmp_buf=GetRoleSecurityData(start_lifecycle_index, trans_index, 5, 10, tran_node, "TRANSITION", error);
	      // Security goes to slots 10 to 13; only transitions carry branch security in slot 13.
	      if (tmp_buf==null || error.isFatalError())
	      {
	        log.info("TRANSITION:ROLE_SECURITY is Invalid");
	        error.setGeneralError("TRANSITION:ROLE_SECURITY is Invalid");
	        return null;
	      }
	      data_buf.append(tmp_buf);

	    	tmp_buf=GetUserSecurityData(start_lifecycle_index, trans_index, 5, 11, tran_node, "TRANSITION", error);
	      if (tmp_buf==null || error.isFatalError())
	      {
	        log.info("TRANSITION:USER_SECURITY is Invalid");
	        error.setGeneralError("TRANSITION:USER_SECURITY is Invalid");
	        return null;
	      }
	      data_buf.append(tmp_buf);

	      tmp_buf=GetAttrSecurityData(start_lifecycle_index, trans_index, 5, 12, tran_node, "TRANSITION", error);
	      if (tmp_buf==null || error.isFatalError())
	      {
	        log.info("TRANSITION:ATTR_SECURITY is Invalid");
	        error.setGeneralError("TRANSITION:ATTR_SECURITY is Invalid");
	        return null;
	      }
	      data_buf.append(tmp_buf);

	      tmp_buf=GetBranchSecurityData(start_lifecycle_index, trans_index, 5, 13, tran_node, "TRANSITION", error);
	      if (tmp_buf==null || error.isFatalError())
	      {
	        log.info("TRANSITION:BRANCH_SECURITY is Invalid");
	        error.setGeneralError("TRANSITION:BRANCH_SECURITY is Invalid");
	        return null;
	      }
	      data_buf.append(tmp_buf);

	      tmp_node = tran_node.getFirstChild();
	      tmp_node = GetFirstAttributeNodeByName(tmp_node, "COPY_RELATION", "TRANSITION");
 	 	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][14] = ");
		  data_buf.append(StringUtils.valueToJSString((tmp_node==null)?null:GetAttributeNodeValue(tmp_node)));
		  data_buf.append("; //COPY_RELATION");
       	  data_buf.append(PTUtility.Line_Separator);

	      Node[] roleNodes;
	      try
	      {
	        // Roles are read per transition; role r's dialog lists go to [3][lc][5][t][15][r][0],
	        // [1] and [2].
	        roleNodes = GetRoles(process_node, error);
	      }
	      catch (Exception e)
	      {
	        log.info("WEB_ROLES are Invalid: "+e.getMessage());
            roleNodes = new Node[0];
	      }
	      String roleName;
	      int len = roleNodes.length;

          // Role based-Dialogs
 	 	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][15] = new Array(); //ROLE BASED DIALOGS");
        data_buf.append(PTUtility.Line_Separator);
	      for (int r=0; r<len; r++)
	      {
 	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][15]["+r+"] = new Array(); //ROLE DIALOG");
	        data_buf.append(PTUtility.Line_Separator);
            //Role
            roleName = GetRoleName(roleNodes[r]);

            // Required Fields Begin
            tmp_buf = GetReqAttributeData(start_lifecycle_index, trans_index, 5, 0, tran_node, roleName, r,
                                          15, error);
            if (tmp_buf == null || error.isFatalError())
            {
              log.info("TRANSITION:REQ_FIELD is Invalid for Role: " + roleName);
              error.setGeneralError("TRANSITION:REQ_FIELD is Invalid for Role: " + roleName);
              return null;
            }
            else
            {
              data_buf.append(tmp_buf);
            }


            // Optional Fields Begin
            tmp_buf = GetOptAttributeData(start_lifecycle_index, trans_index, 5, 1, tran_node, roleName, r,
                                          15, error);
            if (tmp_buf == null || error.isFatalError())
            {
              log.info("TRANSITION:OPT_FIELD is Invalid for Role: " + roleName);
              error.setGeneralError("TRANSITION:OPT_FIELD is Invalid for Role: " + roleName);
              return null;
            }
            else
            {
            	data_buf.append(tmp_buf);
            }


            // Read Only Fields Begin
            tmp_buf = GetROAttributeData(start_lifecycle_index, trans_index, 5, 2, tran_node, roleName, r,
                                         15, error);
            if (tmp_buf == null || error.isFatalError())
            {
              log.info("TRANSITION:RO_FIELD is Invalid for Role: " + roleName);
              error.setGeneralError("TRANSITION:RO_FIELD is Invalid for Role: " + roleName);
              return null;
            }
            else
            {
            	data_buf.append(tmp_buf);
            }
          }

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node, "VALID_SUBMIT", "TRANSITION");
          // VALID_SUBMIT, REQUIRE_DIALOG and PRIMARY_TRANSITION are copied raw, defaulting to
          // true, true and false.
          if (tmp_node == null)
          {
  	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][16] = true; //"+"VALID_SUBMIT");
	        data_buf.append(PTUtility.Line_Separator);
          }
          else
          {
 	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][16] = ");
			  data_buf.append(GetAttributeNodeValue(tmp_node));
			  data_buf.append("; //VALID_SUBMIT");
        	  data_buf.append(PTUtility.Line_Separator);
          }

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node, "PRE_TRIGGER", "TRANSITION");
 	  	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][17] = ");
		  data_buf.append(StringUtils.valueToJSString((tmp_node==null)?null:GetAttributeNodeValue(tmp_node)));
		  data_buf.append("; //PRE_TRIGGER");
     	  data_buf.append(PTUtility.Line_Separator);

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node, "POST_TRIGGER", "TRANSITION");
 	 	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][18] = ");
		  data_buf.append(StringUtils.valueToJSString((tmp_node==null)?null:GetAttributeNodeValue(tmp_node)));
		  data_buf.append("; //POST_TRIGGER");
     	  data_buf.append(PTUtility.Line_Separator);

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node, "REQUIRE_DIALOG", "TRANSITION");
 	 	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][19] = ");
		  data_buf.append((tmp_node==null)?"true":GetAttributeNodeValue(tmp_node));
		  data_buf.append("; //REQUIRE_DIALOG");
     	  data_buf.append(PTUtility.Line_Separator);

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node, "PRIMARY_TRANSITION", "TRANSITION");
 	 	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][20] = ");
		  data_buf.append((tmp_node==null)?"false":GetAttributeNodeValue(tmp_node));
		  data_buf.append("; //PRIMARY_TRANSITION");
     	  data_buf.append(PTUtility.Line_Separator);
        }
        else
        {
          log.info("TRANSITION is Invalid");
          error.setGeneralError("TRANSITION is Invalid");
          return null;
        }
        tran_node = GetNextObjectNodeByName(tran_node, "TRANSITION");
        trans_index++;
      }//while
      return data_buf.toString();

    }
    catch (Exception ex)
    {
      log.info("XML File cannot be Parsed");
      error.setGeneralError("XML File cannot be Parsed");
      return null;
    }
  }

  // This method will return one of the following values:
  // 0 indicates normal transition in lifecycle.
  // 1 indicates transition out of lifecycle START_HERE
  // 2 indicates transition out of lifecycle COPY
  // -1 indicates a node that is not a transition or has no FROM_STATE
  private int transitionType(Node tranNode) {
    if (tranNode == null || !tranNode.getNodeName().equals("TRANSITION"))
      return -1;
    Element fromS = getElementByTagName(tranNode, "FROM_STATE");
    if (fromS == null) {
      return -1;
    }
    String state = getElementValue(fromS, true);
    if (state.equals("START_HERE"))
      return 1;
    if (state.equals("COPY"))
      return 2;
    return 0;
  }

  // Appends read-only entries for problem_number and crstatus when the
  // transition dialog does not already contain them.
  private String forceInTransAttrs(int argSect, int argSubId, int argSubSect, int argSubSubSect, Node tranNode) {
    StringBuilder data_buf = new StringBuilder(128);
    String index;
    // Start as "present" so that nothing is inserted unless the transition type asks for it
    boolean hasProblemNumber = true;
    boolean hasCrstatus = true;
    int dialogAttrIndex = 0;
    String _tmp;

    // START_HERE transitions and non-transitions get nothing inserted; copies need only
    // problem_number; ordinary transitions need both.
    switch (transitionType(tranNode)) {
      case 0 :
        hasProblemNumber = hasDialogAttr(tranNode, "problem_number",
                  true, true, true);
        hasCrstatus = hasDialogAttr(tranNode, "crstatus",
                  true, true, true);
        break;
      case 2 :
        hasProblemNumber = hasDialogAttr(tranNode, "problem_number",
                  true, true, true);
    }

    // New entries start after the existing read-only ATTRIBUTE elements: with three listed
    // read-only fields, problem_number lands at [9][3] and crstatus at [9][4].
    dialogAttrIndex = dialogAttrCount(tranNode, false, false, true);
    // The path follows the helper convention, giving [3][lc][5][t][9] for calls from
    // GetTransitionData.
    index = "CR_PROCESS_DATA.CR_PROCESS[3]["+argSect+"]["+argSubSect+"]["+argSubId+"]["+argSubSubSect+"]";
    if (!hasProblemNumber) {
      data_buf.append("//Auto-inserted attribute"+PTUtility.Line_Separator);
      _tmp = index + "["+dialogAttrIndex+"]";
      // The inserted entries mirror the 11-slot field layout produced by GetFieldAttributeData.
      data_buf.append(_tmp+" = new Array(); //"+"READ_ONLY_FIELD"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[0] = '"+"problem_number"+"'; //"+"NAME"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[1] = 'CCM_READONLY'; //"+"TYPE"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[2] = ''; //"+"LABEL"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[3] = '0'; //"+"HEIGHT"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[4] = '0'; //"+"LENGTH"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[5] = -1; //"+"SORT_ORDER"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[6] = false; //"+"SPAN_COLUMN"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[7] = false; //"+"INHERIT_VALUE"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[8] = ''; //"+"DEFAULT_VALUE"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[9] = ''; //"+"CUSTOM_CONTEXT_DATA"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[10] = false; //"+"EXPANDED"+PTUtility.Line_Separator);
      dialogAttrIndex++;
    }
    if (!hasCrstatus) {
      data_buf.append("//Auto-inserted attribute"+PTUtility.Line_Separator);
      _tmp = index + "["+dialogAttrIndex+"]";
      data_buf.append(_tmp+" = new Array(); //"+"READ_ONLY_FIELD"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[0] = '"+"crstatus"+"'; //"+"NAME"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[1] = 'CCM_READONLY'; //"+"TYPE"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[2] = ''; //"+"LABEL"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[3] = '0'; //"+"HEIGHT"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[4] = '0'; //"+"LENGTH"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[5] = -1; //"+"SORT_ORDER"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[6] = false; //"+"SPAN_COLUMN"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[7] = false; //"+"INHERIT_VALUE"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[8] = ''; //"+"DEFAULT_VALUE"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[9] = ''; //"+"CUSTOM_CONTEXT_DATA"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[10] = false; //"+"EXPANDED"+PTUtility.Line_Separator);
    }
    return data_buf.toString();
  }


	
	/**
	 * Reports whether attName appears by NAME in the REQ_FIELD, OPT_FIELD or READ_ONLY_FIELD lists
	 * enabled by the flags, checked in that order and stopping at the first hit. Role-prefixed
	 * lists are not consulted.
	 */
	private boolean hasDialogAttr(Node dialogTag,String attName,boolean required,boolean optional,boolean readOnly) {
		Element e;
		NodeList nl;
		if(required){
			e=getElementByTagName(dialogTag, "REQ_FIELD");
			if(e!=null){
				nl=getChildElementsByTagName(e, "ATTRIBUTE");
				if(attrInList(nl,attName)) return true;
			}
		}
		
		if(optional){
			e=getElementByTagName(dialogTag, "OPT_FIELD");
			if(e!=null){
				nl=getChildElementsByTagName(e, "ATTRIBUTE");
				if(attrInList(nl,attName)) return true;
			}
		}
		
		if(readOnly){
			e=getElementByTagName(dialogTag, "READ_ONLY_FIELD");
			if(e!=null){
				nl=getChildElementsByTagName(e, "ATTRIBUTE");
				if(attrInList(nl,attName)) return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sums the ATTRIBUTE counts of the selected field lists; an absent list adds zero.
	 */
	private int dialogAttrCount(Node dialogTag,boolean required,boolean optional,boolean readOnly) {
		Element e;
		NodeList nl;
		int count=0;
		if(required){
			e=getElementByTagName(dialogTag, "REQ_FIELD");
			if(e!=null){
				nl=getChildElementsByTagName(e, "ATTRIBUTE");
				count+=nl.getLength();
			}
		}
		
		if(optional){
			e=getElementByTagName(dialogTag, "OPT_FIELD");
			if(e!=null){
				nl=getChildElementsByTagName(e, "ATTRIBUTE");
				count+=nl.getLength();
			}
		}
		
		if(readOnly){
			e=getElementByTagName(dialogTag, "READ_ONLY_FIELD");
			if(e!=null){
				nl=getChildElementsByTagName(e, "ATTRIBUTE");
				count+=nl.getLength();
			}
		}
		
		return count;
	}
	/**
	 * Exact, case-sensitive NAME match; items without NAME are ignored and a null list or name
	 * gives false.
	 */
	private boolean attrInList(NodeList nl,String attName) {
		if(nl==null||attName==null) return false;
		
		Element e;
		String tmpVal;
		for(int i=0;i<nl.getLength();i++){
			e=getElementByTagName(nl.item(i), "NAME");
			if(e==null) continue;
			
			tmpVal=getElementValue(e, true);
			if(tmpVal!=null&&tmpVal.equals(attName)) return true;
		}
		
		return false;
	}

	/**
	 * Converts a field list element into a JSON array of 11-slot entries: name, type, label,
	 * height, length, sort order, span, inherit, default value, custom context, expanded. A null
	 * or empty element gives an empty array, which the role writers rely on when a role has no
	 * list.
	 */
	private JSONArray GetFieldAttributeData(Node fAttrTag, String rootTag){

		JSONArray tmp=new JSONArray();
		if(fAttrTag==null||(!fAttrTag.hasChildNodes())) return tmp;

		Node nameNode;
		Node typeNode;
		Node labelNode;
		Node heightNode;
		Node lengthNode;
		Node sortNode;
		Node spanNode;
		Node inheritNode;
		Node optionNode;
		int attIndex=0;
		
		Node fldNode=GetFirstObjectNodeByName(fAttrTag.getFirstChild(), "ATTRIBUTE", rootTag);
		while(fldNode!=null){
			
			JSONArray fldArr=null;

			JSONArray attrArr=new JSONArray();
			// Lenient: an entry missing children, NAME or TYPE is logged and left out rather than
			// failing the dialog.
			if(!fldNode.hasChildNodes()){
				log.warn("A process ATTRIBUTE is malformed");
			}
			else{
				nameNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "NAME", "ATTRIBUTE");
				if(nameNode==null){
					log.warn("A process ATTRIBUTE/NAME is missing");
				}
				else{
					attrArr.add(GetAttributeNodeValue(nameNode));
					typeNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "TYPE", "ATTRIBUTE");
					if(typeNode==null){
						log.warn("ATTRIBUTE:TYPE is Invalid");
					}else{
						attrArr.add(GetAttributeNodeValue(typeNode));
						
						
						labelNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "LABEL", "ATTRIBUTE");
						attrArr.add(labelNode==null?"":getElementValue(labelNode));
						
						heightNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "HEIGHT", "ATTRIBUTE");
						// Height and length stay strings, defaulting to 4 and 40.
						attrArr.add(heightNode==null?"4":GetAttributeNodeValue(heightNode));
						
						lengthNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "LENGTH","ATTRIBUTE");
						attrArr.add(lengthNode==null?"40":GetAttributeNodeValue(lengthNode));
						
						sortNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "SORT_ORDER","ATTRIBUTE");
						if(sortNode==null){
							attrArr.add(Integer.valueOf(-1));
						}
						else{
							// A non-numeric SORT_ORDER such as abc becomes -1, the same as an
							// absent one.
							try{
								int ss=Integer.parseInt(GetAttributeNodeValue(sortNode));
								attrArr.add(Integer.valueOf(ss));
							}catch(Exception e){
								attrArr.add(Integer.valueOf(-1));
							}
								
						}

						spanNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "SPAN_COLUMN","ATTRIBUTE");
						if(spanNode==null){
							attrArr.add(Boolean.valueOf(false));
						}
						else{
							// Booleans here are real JSON booleans; SPAN_COLUMN is true only for
							// true in any case, and parseBoolean gives the same rule for
							// INHERIT_VALUE and EXPANDED.
							if(GetAttributeNodeValue(spanNode).compareToIgnoreCase("true")==0){
								attrArr.add(Boolean.valueOf(true));
							}
							else{
								attrArr.add(Boolean.valueOf(false));
							}
						}
						
						inheritNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "INHERIT_VALUE","ATTRIBUTE");
						attrArr.add(Boolean.valueOf(inheritNode==null?false:Boolean.parseBoolean(GetAttributeNodeValue(inheritNode))));
						
						optionNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "DEFAULT_VALUE","ATTRIBUTE");
						attrArr.add(optionNode==null?"":GetAttributeNodeValue(optionNode));
						
						optionNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "CUSTOM_CONTEXT_DATA","ATTRIBUTE");
						attrArr.add(optionNode==null?"":GetAttributeNodeValue(optionNode));
						
						optionNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "EXPANDED","ATTRIBUTE");
						attrArr.add(Boolean.valueOf(optionNode==null?false:Boolean.parseBoolean(GetAttributeNodeValue(optionNode))));

						
						tmp.add(attrArr);
						
					}
				}
			}
			fldNode=GetNextObjectNodeByName(fldNode,"ATTRIBUTE");
			attIndex++;
		}
			
		return tmp;

	}
	
	/**
	 * Writes a two-slot base template array: [0] the template file and [1] attributes per row.
	 * Non-multi writes at [processID]; multi writes at [3][processID][index] for lifecycles.
	 * Example: BASE_SHOW holding base_show.html without ATTRIBUTES_PER_ROW yields
	 * base_show_by_column.html and 1.
	 */
	private String GetBaseTemplateData(int processID, Node CRPTag, String tagName, boolean isMulti, int index) {
		
		StringBuilder sb = new StringBuilder(128);
		sb.append("CR_PROCESS_DATA");
		sb.append(".");
		sb.append("CR_PROCESS");
		sb.append(isMulti ? "[3][" + processID + "][" + index + "] = new Array(); // BASE_TEMPLATE" : "[" + processID
		        + "] = new Array(); // BASE_TEMPLATE");
		sb.append(PTUtility.Line_Separator);

		// The element is searched among CRPTag's children, which is the process node or a
		// lifecycle node depending on the caller.
		Node node = GetFirstObjectNodeByName(CRPTag.getFirstChild(), tagName, "CR_PROCESS");
		
		// Two per row unless the remapping below, the query rule or ATTRIBUTES_PER_ROW changes it.
		String atsPerRow= String.valueOf(2);		
		String node_value = null;
		
		if (node != null){
			
			node_value = getElementValue(node);	
			
			// With no element value the NAME child is tried; only the process-level call falls
			// back to the type's default template when that is empty too.
			if (node_value== null){
				node_value= GetAttributeNodeValue(GetFirstAttributeNodeByName(node.getFirstChild(), "NAME", "CR_PROCESS"));
				
				if(isMulti== false && node_value== null){
					
					node_value= getDefaultBaseTemplateByTemplateType(tagName);					
				}
			}
			// row-based templates are replaced by their column layouts with one attribute per row
			else if(node_value.equals("base_show.html")){
				
				node_value= "base_show_by_column.html";
				atsPerRow= "1";
			}
			else if(node_value.equals("base_submit.html")){
				
				node_value= "base_submit_by_column.html";
				atsPerRow= "1";
			}
			else if(node_value.equals("base_transition.html")){
				
				node_value= "base_transition_by_column.html";
				atsPerRow= "1";
			}
			else if(node_value.equals("base_copy.html")){
				
				node_value= "base_copy_by_column.html";
				atsPerRow= "1";
			}
			
		}

		sb.append("CR_PROCESS_DATA");
		sb.append(".");
		sb.append("CR_PROCESS");
		sb.append(isMulti ? "[3][" + processID + "][" + index + "][0] = " : "[" + processID + "][0] = ");
		sb.append(StringUtils.valueToJSString(node_value == null ? null : node_value));
		sb.append("; //" + tagName);
		sb.append(PTUtility.Line_Separator);

		sb.append("CR_PROCESS_DATA");
		sb.append(".");
		sb.append("CR_PROCESS");
		sb.append(isMulti ? "[3][" + processID + "][" + index + "][1] = " : "[" + processID + "][1] = ");
		node = node == null ? null : GetFirstObjectNodeByName(node.getFirstChild(), "ATTRIBUTES_PER_ROW", "CR_PROCESS");
		
		// Query templates default to one attribute per row; an explicit ATTRIBUTES_PER_ROW still
		// wins.
		if(tagName.equals("BASE_QUERY")){
			atsPerRow= "1";
		}		
			
		sb.append(StringUtils.valueToJSString(node == null ? atsPerRow : GetAttributeNodeValue(node)));
		sb.append("; //ATTRIBUTES_PER_ROW");
		sb.append(PTUtility.Line_Separator);

		return sb.toString();
	}

	/**
	 * Maps a template tag to its default file; any other tag throws IllegalArgumentException,
	 * which GetTableData's catch turns into a parse failure.
	 */
	private static String getDefaultBaseTemplateByTemplateType(String tagName) {
		
		if (tagName.equals("BASE_SHOW")){
			
			return "base_show_by_column.html";
		}
		else if(tagName.equals("BASE_SUBMIT")){
			
			return "base_submit_by_column.html";
		}
		else if(tagName.equals("BASE_COPY")){
			
			return "base_copy_by_column.html";
		}
		else if(tagName.equals("BASE_TRANSITION")){
			
			return "base_transition_by_column.html";
		}
		else if(tagName.equals("BASE_QUERY")){
			
			return "base_query.html";
		} else{
			throw new IllegalArgumentException("Invalid template tag: " + tagName);
		}
	}
	
	private String GetCRPFieldAttributeData(int processID, Node fAttrTag, String rootTag, PTError error) {
		// Writes each ATTRIBUTE of a process field list as statements at
		// CR_PROCESS[processID][k][0..10]. Strict: a childless entry or one without NAME or TYPE
		// fails the list with error set.
		try {
			Node nameNode, typeNode, labelNode, heightNode, lengthNode, sortNode, spanNode, inheritNode, contextNode, expandedNode, optionNode;

			StringBuilder sb = new StringBuilder(128);
			if (!fAttrTag.hasChildNodes())
				return sb.toString();

			Node fldNode = GetFirstObjectNodeByName(fAttrTag.getFirstChild(), "ATTRIBUTE", rootTag);
			int attIndex = 0;
			while (fldNode != null) {
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "] = new Array(); //" + "ATTRIBUTE");
				sb.append(PTUtility.Line_Separator);

				if (!fldNode.hasChildNodes()) {
					log.info("ATTRIBUTE is Invalid");
					error.setGeneralError("ATTRIBUTE is Invalid");
					return null;
				}

				nameNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "NAME", "ATTRIBUTE");
				if (nameNode == null) {
					log.info("ATTRIBUTE:NAME is Invalid");
					error.setGeneralError("ATTRIBUTE:NAME is Invalid");
					return null;
				}

				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][0] = ");
				sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(nameNode)));
				sb.append("; //NAME");
				sb.append(PTUtility.Line_Separator);

				typeNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "TYPE", "ATTRIBUTE");
				if (typeNode == null) {
					log.info("ATTRIBUTE:TYPE is Invalid");
					error.setGeneralError("ATTRIBUTE:TYPE is Invalid");
					return null;
				}

				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][1] = ");
				sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(typeNode)));
				sb.append("; //TYPE");
				sb.append(PTUtility.Line_Separator);

				labelNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "LABEL", "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][2] = ");
				sb.append(StringUtils.valueToJSString(labelNode == null ? null : getElementValue(labelNode)));
				sb.append("; //LABEL");
				sb.append(PTUtility.Line_Separator);

				heightNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "HEIGHT", "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][3] = ");
				sb.append(StringUtils.valueToJSString(heightNode == null ? "4"
				        : GetAttributeNodeValue(heightNode)));
				sb.append("; //HEIGHT");
				sb.append(PTUtility.Line_Separator);

				lengthNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "LENGTH", "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][4] = ");
				sb.append(StringUtils.valueToJSString(lengthNode == null ? "40"
				        : GetAttributeNodeValue(lengthNode)));
				sb.append("; //LENGTH");
				sb.append(PTUtility.Line_Separator);

				sortNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "SORT_ORDER", "ATTRIBUTE");
				if (sortNode == null) {
					sb.append("CR_PROCESS_DATA");
					sb.append(".");
					sb.append("CR_PROCESS");
					sb.append("[" + processID + "][" + attIndex + "][5] = ");
					sb.append("-1");
					sb.append("; //SORT_ORDER");
					sb.append(PTUtility.Line_Separator);
				} else {
					sb.append("CR_PROCESS_DATA");
					sb.append(".");
					sb.append("CR_PROCESS");
					sb.append("[" + processID + "][" + attIndex + "][5] = ");
					try {
						// The raw text is emitted only after it parses as an int, so 12 is written
						// as 12 and x as -1.
						Integer.parseInt(GetAttributeNodeValue(sortNode));
						sb.append(GetAttributeNodeValue(sortNode));
					} catch (Exception e) {
						sb.append("-1");
					}
					sb.append("; //SORT_ORDER");
					sb.append(PTUtility.Line_Separator);
				}

				spanNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "SPAN_COLUMN", "ATTRIBUTE");
				if (spanNode == null) {
					sb.append("CR_PROCESS_DATA");
					sb.append(".");
					sb.append("CR_PROCESS");
					sb.append("[" + processID + "][" + attIndex + "][6] = ");
					sb.append("false");
					sb.append("; //SPAN_COLUMN");
					sb.append(PTUtility.Line_Separator);
				} else {
					sb.append("CR_PROCESS_DATA");
					sb.append(".");
					sb.append("CR_PROCESS");
					sb.append("[" + processID + "][" + attIndex + "][6] = ");
					if (GetAttributeNodeValue(spanNode).compareToIgnoreCase("true") != 0) {
						sb.append("false");
					} else {
						sb.append("true");
					}
					sb.append("; //SPAN_COLUMN");
					sb.append(PTUtility.Line_Separator);
				}

				inheritNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "INHERIT_VALUE",
				        "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][7] = ");
				// INHERIT_VALUE and EXPANDED are copied raw and default to false.
				sb.append(inheritNode == null ? "false" : GetAttributeNodeValue(inheritNode));
				sb.append("; //INHERIT_VALUE");
				sb.append(PTUtility.Line_Separator);

				optionNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "DEFAULT_VALUE",
				        "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][8] = ");
				sb.append(StringUtils.valueToJSString(optionNode == null ? null : GetAttributeNodeValue(optionNode)));
				sb.append("; //DEFAULT_VALUE");
				sb.append(PTUtility.Line_Separator);

				contextNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "CUSTOM_CONTEXT_DATA",
				        "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][9] = ");
				sb.append(StringUtils.valueToJSString(contextNode == null ? null : GetAttributeNodeValue(contextNode)));
				sb.append("; //CUSTOM_CONTEXT_DATA");
				sb.append(PTUtility.Line_Separator);

				expandedNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "EXPANDED", "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][10] = ");
				sb.append(expandedNode == null ? "false" : GetAttributeNodeValue(expandedNode));
				sb.append("; //EXPANDED");
				sb.append(PTUtility.Line_Separator);

				fldNode = GetNextObjectNodeByName(fldNode, "ATTRIBUTE");
				attIndex++;
			}

			return sb.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}
	


    private String GetCRPFieldAttributeData(int state_num,
            int field_num,
            Node pNode,
            String sObjName,
            PTError pError) {
        // Per-role variant writing entries at CR_PROCESS[29][state_num][field_num][k];
        // GetTableData passes the role index as state_num and 0, 1 or 2 as field_num.
        try {
            String sNodeValue = null;
            String sAttributeName = null;

            StringBuilder buf = new StringBuilder(128);
            if (!pNode.hasChildNodes()) {
                return buf.toString();
            }

            Node pAttributeNode = this.GetFirstObjectNodeByName(pNode.getFirstChild(), "ATTRIBUTE", sObjName);
            for (int iAttributeCount = 0; null != pAttributeNode; iAttributeCount++) {
                buf.append("CR_PROCESS_DATA");
                buf.append(".");
                buf.append("CR_PROCESS");
                buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "] = new Array(); //");
                buf.append("ATTRIBUTE");
                buf.append(PTUtility.Line_Separator);

                if (!pAttributeNode.hasChildNodes()) {
                    sNodeValue = "ATTRIBUTE" + " is Invalid";
                    log.info(sNodeValue);
                    pError.setGeneralError(sNodeValue);
                    return null;
                } else {
                    sAttributeName = "NAME";
                    Node pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (null == pInfoNode) {
                        sNodeValue = "ATTRIBUTE" + ":" + sAttributeName + " is Invalid";
                        log.info(sNodeValue);
                        pError.setGeneralError(sNodeValue);
                        return null;
                    }
                    sNodeValue = this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][0] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "TYPE";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (null == pInfoNode) {
                        sNodeValue = "ATTRIBUTE" + ":" + sAttributeName + " is Invalid";
                        log.info(sNodeValue);
                        pError.setGeneralError(sNodeValue);
                        return null;
                    }
                    sNodeValue = this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][1] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "LABEL";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? null : this.getElementValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][2] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "HEIGHT";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? "4" : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][3] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "LENGTH";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? "40" : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][4] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "SORT_ORDER";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (pInfoNode == null) { // ADD default id this attribute was omitted in config file
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][5] = ");
                        buf.append("-1");
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    } else {
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][5] = ");
                        try {
                            Integer.parseInt(this.GetAttributeNodeValue(pInfoNode));
                            buf.append(this.GetAttributeNodeValue(pInfoNode));
                        } catch (Exception ex) {
                            buf.append("-1");
                        }
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    }

                    sAttributeName = "SPAN_COLUMN";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (pInfoNode == null) { // ADD default id this attribute was omitted in config file
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][6] = ");
                        buf.append("false");
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    } else {
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][6] = ");
                        if (!this.GetAttributeNodeValue(pInfoNode).equalsIgnoreCase("true")) {
                            buf.append("false");
                        } else {
                            buf.append("true");
                        }
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    }

                    sAttributeName = "INHERIT_VALUE";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][7] = ");
                    buf.append((pInfoNode == null) ? "false" : this.GetAttributeNodeValue(pInfoNode));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "DEFAULT_VALUE";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? null : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][8] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "CUSTOM_CONTEXT_DATA";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? null : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][9] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);


                    sAttributeName = "EXPANDED";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][10] = ");
                    buf.append((pInfoNode == null) ? "false" : this.GetAttributeNodeValue(pInfoNode));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);
                }
                pAttributeNode = this.GetNextObjectNodeByName(pAttributeNode, "ATTRIBUTE");
            }

            return buf.toString();
        } catch (Exception ex) {
            log.info("XML File cannot be Parsed");
            pError.setGeneralError("XML File cannot be Parsed");
            return null;
        }
    }

    private String GetLCFieldAttributeData(int state_num,
            int field_num,
            Node pNode,
            String sObjName,
            PTError pError) {
        // Lifecycle-wide variant writing at [3][state_num][field_num][k]; callers pass the
        // lifecycle index and slot 10, 11 or 12.
        try {
            String sNodeValue = null;
            String sAttributeName = null;

            StringBuilder buf = new StringBuilder(128);
            if (!pNode.hasChildNodes()) {
                return buf.toString();
            }

            Node pAttributeNode = this.GetFirstObjectNodeByName(pNode.getFirstChild(), "ATTRIBUTE", sObjName);
            for (int iAttributeCount = 0; null != pAttributeNode; iAttributeCount++) {
                buf.append("CR_PROCESS_DATA");
                buf.append(".");
                buf.append("CR_PROCESS");
                buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "] = new Array(); //");
                buf.append("ATTRIBUTE");
                buf.append(PTUtility.Line_Separator);

                if (!pAttributeNode.hasChildNodes()) {
                    sNodeValue = "ATTRIBUTE" + " is Invalid";
                    log.info(sNodeValue);
                    pError.setGeneralError(sNodeValue);
                    return null;
                } else {
                    sAttributeName = "NAME";
                    Node pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (null == pInfoNode) {
                        sNodeValue = "ATTRIBUTE" + ":" + sAttributeName + " is Invalid";
                        log.info(sNodeValue);
                        pError.setGeneralError(sNodeValue);
                        return null;
                    }
                    sNodeValue = this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][0] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "TYPE";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (null == pInfoNode) {
                        sNodeValue = "ATTRIBUTE" + ":" + sAttributeName + " is Invalid";
                        log.info(sNodeValue);
                        pError.setGeneralError(sNodeValue);
                        return null;
                    }
                    sNodeValue = this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][1] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "LABEL";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? null : this.getElementValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][2] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "HEIGHT";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? "4" : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][3] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "LENGTH";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? "40" : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][4] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "SORT_ORDER";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (pInfoNode == null) { // ADD default id this attribute was omitted in config file
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][5] = ");
                        buf.append("-1");
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    } else {
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][5] = ");
                        try {
                            Integer.parseInt(this.GetAttributeNodeValue(pInfoNode));
                            buf.append(this.GetAttributeNodeValue(pInfoNode));
                        } catch (Exception ex) {
                            buf.append("-1");
                        }
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    }

                    sAttributeName = "SPAN_COLUMN";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (pInfoNode == null) { // ADD default id this attribute was omitted in config file
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][6] = ");
                        buf.append("false");
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    } else {
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][6] = ");
                        if (!this.GetAttributeNodeValue(pInfoNode).equalsIgnoreCase("true")) {
                            buf.append("false");
                        } else {
                            buf.append("true");
                        }
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    }

                    sAttributeName = "INHERIT_VALUE";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][7] = ");
                    buf.append((pInfoNode == null) ? "false" : this.GetAttributeNodeValue(pInfoNode));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "DEFAULT_VALUE";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? null : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][8] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "CUSTOM_CONTEXT_DATA";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? null : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][9] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);


                    sAttributeName = "EXPANDED";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][10] = ");
                    buf.append((pInfoNode == null) ? "false" : this.GetAttributeNodeValue(pInfoNode));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);
                }
                pAttributeNode = this.GetNextObjectNodeByName(pAttributeNode, "ATTRIBUTE");
            }

            return buf.toString();
        } catch (Exception ex) {
            log.info("XML File cannot be Parsed");
            pError.setGeneralError("XML File cannot be Parsed");
            return null;
        }
    }


	/** ==================================================================================================================
	 * 								Methods
	=======================================================================================================================*/	

	/****************************************************************************
	 * 	FUNC:	Process Element Field
	 *  
	 * 	DESC:	Retrieve Attribute values specified by the REQ_FIELD, 
	 * 			OPT_FIELD, and READ_ONLY_FIELD
	 * 
	 * 	RTRN:	String containing script to execute
	 * 
	****************************************************************************/
	private String GetLCFieldAttributeData(int i, int x1, int y1 ,Node crNode, String name, PTError error)
	{		
		// Role-dialog variant writing at [3][i][22][x1][y1][count]; callers pass lifecycle i, role
		// index x1 and list slot y1 of 0, 1 or 2, under the same strict rules as the other
		// statement writers.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			int count = 0;

			StringBuilder strBuf = new StringBuilder(128);

			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}

			// Get the ATTRIBUTE element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), "ATTRIBUTE", name);
			while(null != attribute)
			{
				// Create the array for this ATTRIBUTE
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					 Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + 
					 Integer.toString(y1) + "][" + Integer.toString(count) + "]" + " = new Array(); //" + "ATTRIBUTE");
				strBuf.append(PTUtility.Line_Separator);
				// There has to be a value in the ATTRIBUTE Element
				if(!attribute.hasChildNodes())
				{
					log.info("ATTRIBUTE is Invalid");
					error.setGeneralError("ATTRIBUTE is Invalid");
					return null;
				}
	
				// get the NAME attribute
				Node nameNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "NAME", "ATTRIBUTE");
				if(null == nameNode)
				{
					log.info("ATTRIBUTE:NAME is Invalid");
					error.setGeneralError("ATTRIBUTE:NAME is Invalid");
					return null;
				}
					
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(0) + "]" + " = " );
				strBuf.append(StringUtils.valueToJSString(GetAttributeNodeValue(nameNode)));
				strBuf.append("; //NAME");
				strBuf.append(PTUtility.Line_Separator);
				
				// get the TYPE attribute
				Node typeNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "TYPE", "ATTRIBUTE");
				if(null == typeNode)
				{
					log.info("ATTRIBUTE:TYPE is Invalid");
					error.setGeneralError("ATTRIBUTE:TYPE is Invalid");
					return null;
				}
	
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(1) + "]" + " = " );
				strBuf.append(StringUtils.valueToJSString(GetAttributeNodeValue(typeNode)));
				strBuf.append("; //TYPE");
				strBuf.append(PTUtility.Line_Separator);
					
				// get the LABEL attribute
				Node labelNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "LABEL", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(2) + "]" + " = " );
				strBuf.append(StringUtils.valueToJSString(labelNode == null ? null : getElementValue(labelNode)));
				strBuf.append("; //LABEL");
				strBuf.append(PTUtility.Line_Separator);
				
				// get the HEIGHT attribute, or use a default of '4' if not specified
				Node heightNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "HEIGHT", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(3) + "]" + " = " );
				strBuf.append(StringUtils.valueToJSString(heightNode == null ? "4" : GetAttributeNodeValue(heightNode)));
				strBuf.append("; //HEIGHT");
				strBuf.append(PTUtility.Line_Separator);
				
				// get the LENGTH attribute, or use a default of '40' if not specified
				Node lengthNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "LENGTH", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(4) + "]" + " = " );
				strBuf.append(StringUtils.valueToJSString(lengthNode == null ? "40" : GetAttributeNodeValue(lengthNode)));
				strBuf.append("; //LENGTH");
				strBuf.append(PTUtility.Line_Separator);

				// get the SORT_ORDER attribute
				Node soNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "SORT_ORDER", "ATTRIBUTE");
				if(null == soNode)
				{
					strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
							Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
							"][" + Integer.toString(count) + "][" + Integer.toString(5) + "]" + " = " );
					strBuf.append("-1");
					strBuf.append("; //SORT_ORDER");
					strBuf.append(PTUtility.Line_Separator);
				}
				else
				{
					strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(5) + "]" + " = " );
					try
					{
						Integer.parseInt(GetAttributeNodeValue(soNode));
						strBuf.append(GetAttributeNodeValue(soNode));
					}
					catch(Exception e)
					{
						strBuf.append("-1");
					}
					strBuf.append("; //SORT_ORDER");
					strBuf.append(PTUtility.Line_Separator);
				}

				// get the SPAN_COLUMN attribute
				Node scNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "SPAN_COLUMN", "ATTRIBUTE");
				if(null == scNode)
				{
					strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
							Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
							"][" + Integer.toString(count) + "][" + Integer.toString(6) + "]" + " = " );
					strBuf.append("false");
					strBuf.append("; //SPAN_COLUMN");
					strBuf.append(PTUtility.Line_Separator);
				}
				else
				{
					strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
							Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
							"][" + Integer.toString(count) + "][" + Integer.toString(6) + "]" + " = " );
					if(GetAttributeNodeValue(scNode).compareToIgnoreCase("true") == 0)
						strBuf.append("true");
					else
						strBuf.append("false");
					strBuf.append("; //SPAN_COLUMN");
					strBuf.append(PTUtility.Line_Separator);
				}
					
				// get the INHERIT_VALUE attribute
				Node ivNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "INHERIT_VALUE", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(7) + "]" + " = " );
				strBuf.append((null == ivNode) ? "false" : GetAttributeNodeValue(ivNode));
				strBuf.append("; //INHERIT_VALUE");
				strBuf.append(PTUtility.Line_Separator);
				
				// get the DEFAULT_VALUE attribute
				Node dvNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "DEFAULT_VALUE", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(8) + "]" + " = " );
				strBuf.append(StringUtils.valueToJSString(dvNode == null ? null : GetAttributeNodeValue(dvNode)));
				strBuf.append("; //DEFAULT_VALUE");
				strBuf.append(PTUtility.Line_Separator);
				
				// get the CUSTOM_CONTEXT_DATA attribute
				Node ccdNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(9) + "]" + " = " );
				strBuf.append(StringUtils.valueToJSString(ccdNode == null ? null : GetAttributeNodeValue(ccdNode)));
				strBuf.append("; //CUSTOM_CONTEXT_DATA");
				strBuf.append(PTUtility.Line_Separator);
				
				// get the EXPANDED attribute
				Node noNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "EXPANDED", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(10) + "]" + " = " );
				strBuf.append((null == noNode) ? "false" : GetAttributeNodeValue(noNode));
				strBuf.append("; //EXPANDED");
				strBuf.append(PTUtility.Line_Separator);
						
				attribute = GetNextObjectNodeByName(attribute, "ATTRIBUTE");
					
				count++;
			}
			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");			
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
		
	}

	/****************************************************************************
	* 	FUNC:	Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the REQ_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetReqAttributeData(int i, int x1, int y1, int z1, Node crNode, PTError error)
	{
		// Path is [3][i][y1][x1][z1]: state callers pass (lc, s, 4, 10) giving [3][lc][4][s][10],
		// transition callers (lc, t, 5, 7). When crNode has no REQ_FIELD child nothing is written
		// for the slot.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			StringBuilder strBuf = new StringBuilder(128);
			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the REQ_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), "REQ_FIELD", "TRANSITION");
			if(null != attribute)
			{
				strBuf.append("//REQ_FIELD");
				strBuf.append(PTUtility.Line_Separator);
				strBuf.append("CR_PROCESS_DATA.CR_PROCESS[3][" + Integer.toString(i) + "][" +
						Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
						Integer.toString(z1) + "] = ");

				strBuf.append(GetFieldAttributeData(attribute,"REQ_FIELD").serialize());

				strBuf.append(";");
				strBuf.append(PTUtility.Line_Separator);
			}

			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/****************************************************************************
	* 	FUNC:	Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the REQ_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetReqAttributeData(int i, int x1, int y1, int z1, Node crNode, String parentPrefix, int j,
			int z2, PTError error)
	{
		// Writes [3][i][y1][x1][z2][j][z1]; (0, 2, 4, 0, Dev, 1, 14) gives [3][0][4][2][14][1][0].
		// The Dev_REQ_FIELD list is always assigned, as an empty JSON array when absent.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			StringBuilder strBuf = new StringBuilder(128);
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" + Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z2) + "][" + Integer.toString(j) + "][" + Integer.toString(z1)
					+ "] = new Array(); //" + parentPrefix + "_" + "REQ_FIELD");
			strBuf.append(PTUtility.Line_Separator);

			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the <prefix>_REQ_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), parentPrefix + "_" + "REQ_FIELD", "TRANSITION");
			strBuf.append("// " + parentPrefix + "_" + "REQ_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" +
					Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z2) + "][" + Integer.toString(j) + "][" +
					Integer.toString(z1) + "] = ");
			strBuf.append(GetFieldAttributeData(attribute,
					parentPrefix + "_" + "REQ_FIELD").serialize());
			strBuf.append(";");
			strBuf.append(PTUtility.Line_Separator);

			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.error("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}


	/****************************************************************************
	 * 	FUNC:	Process Element Field
	 *  
	 * 	DESC:	Retrieve Attribute values specified by the OPT_FIELD
	 * 
	 * 	RTRN:	String containing script to execute
	 * 
	****************************************************************************/
	private String GetOptAttributeData(int i, int x1, int y1, int z1, Node crNode, PTError error)
	{		
		// Declares the slot as an empty array, then replaces it with the OPT_FIELD JSON list when
		// that child is present.
		try
		{
			String sAttributeData = null;
			Node attribute = null;

			StringBuilder strBuf = new StringBuilder(128);

			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" + Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z1) + "] = new Array(); //" + "OPT_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the OPT_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), "OPT_FIELD", "TRANSITION");
			if(null != attribute)
			{
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
						Integer.toString(i) + "][" +
						Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
						Integer.toString(z1) + "] = ");

				strBuf.append(GetFieldAttributeData(attribute,"OPT_FIELD").serialize());

				strBuf.append(";");
				strBuf.append(PTUtility.Line_Separator);
			}

			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");			
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/****************************************************************************
	 * 	FUNC:	Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the OPT_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetOptAttributeData(int i, int x1, int y1, int z1, Node crNode, String parentPrefix, int j,
			int z2, PTError error)
	{
		// Declares the role slot as an empty array, then assigns the <role>_OPT_FIELD list, which
		// is empty when absent.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			StringBuilder strBuf = new StringBuilder(128);
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" + Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z2) + "][" + Integer.toString(j) + "][" + Integer.toString(z1)
					+ "] = new Array(); //" + parentPrefix + "_" + "OPT_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the <prefix>_OPT_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), parentPrefix + "_" + "OPT_FIELD", "TRANSITION");
			strBuf.append("// " + parentPrefix + "_" + "OPT_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" +
					Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z2) + "][" + Integer.toString(j) + "][" +
					Integer.toString(z1) + "] = ");

			strBuf.append(GetFieldAttributeData(attribute,
					parentPrefix + "_" + "OPT_FIELD").serialize());
			strBuf.append(";");
			strBuf.append(PTUtility.Line_Separator);

			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/****************************************************************************
	 * 	FUNC:	Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the READ_ONLY_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetROAttributeData(int i, int x1, int y1 ,int z1, Node crNode, PTError error)
	{		
		// Declares the slot as an empty array, then replaces it with the READ_ONLY_FIELD list when
		// present.
		try
		{
			String sAttributeData = null;
			Node attribute = null;

			StringBuilder strBuf = new StringBuilder(128);

			// Create the READ_ONLY_FIELD attribute array
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" + Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z1) + "] = new Array(); //" + "READ_ONLY_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the READ_ONLY_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), "READ_ONLY_FIELD", "TRANSITION");
			if(null != attribute)
			{
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
						Integer.toString(i) + "][" +
						Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
						Integer.toString(z1) + "] = ");

				strBuf.append(GetFieldAttributeData(attribute,"READ_ONLY_FIELD").serialize());

				strBuf.append(";");
				strBuf.append(PTUtility.Line_Separator);
			}

			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/****************************************************************************
	 * 	FUNC:	Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the READ_ONLY_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetROAttributeData(int i, int x1, int y1, int z1, Node crNode, String parentPrefix, int j,
			int z2, PTError error)
	{
		// No empty-array declaration precedes this assignment, which always runs and writes an
		// empty list when <role>_READ_ONLY_FIELD is absent.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			StringBuilder strBuf = new StringBuilder(128);
			// Get the <prefix>_READ_ONLY_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), parentPrefix + "_" + "READ_ONLY_FIELD", "TRANSITION");
			strBuf.append("// " + parentPrefix + "_" + "READ_ONLY_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" +
					Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z2) + "][" + Integer.toString(j) + "][" +
					Integer.toString(z1) + "] = ");

			strBuf.append(GetFieldAttributeData(attribute,
					parentPrefix + "_" + "READ_ONLY_FIELD").serialize());
			strBuf.append(";");
			strBuf.append(PTUtility.Line_Separator);

			sAttributeData = strBuf.toString();
			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/****************************************************************************
	 * 	FUNC:	CR Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the REQ_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetCRPReqAttributeData(Node crNode, PTError error)
	{
		// Declares CR_PROCESS[14] and fills it from CR_PROCESS_REQ_FIELD statement by statement.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			StringBuilder strBuf = new StringBuilder(128);
			// Initialize the CR_PROCESS_REQ_FIELD attribute
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[14]" + " = " +
					"new Array(); //" + "CR_PROCESS_REQ_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the CR_PROCESS_REQ_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), "CR_PROCESS_REQ_FIELD", "CR_PROCESS");
			if(null != attribute)
			{
				// get the REQ_FIELD attribute
				String ntvScript = GetCRPFieldAttributeData(14, attribute, "CR_PROCESS_REQ_FIELD", error);
				if(ntvScript == null || error.isFatalError())
				{
					log.info("CR_PROCESS:REQ_FIELD is Invalid");
					error.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid");
					return null;
				}
				strBuf.append(ntvScript);
			}
			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");			
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/****************************************************************************
	 * 	FUNC:	CR Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the REQ_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetCRPReqAttributeData(Node crNode, String parentPrefix, int z1, PTError error)
	{
		// Declares [29][z1][0] and fills it from <role>_CR_PROCESS_REQ_FIELD.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			StringBuilder strBuf = new StringBuilder(128);
			// Initialize the CR_PROCESS_REQ_FIELD attribute
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[29][" +
					Integer.toString(z1) + "][0] = new Array(); //" + parentPrefix + "_" +
					"CR_PROCESS_REQ_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the <prefix>_CR_PROCESS_REQ_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), parentPrefix +
					"_" + "CR_PROCESS_REQ_FIELD", "CR_PROCESS");
			if(null != attribute)
			{
				// get the REQ_FIELD attribute
				String ntvScript = GetCRPFieldAttributeData(z1, 0, attribute,
					parentPrefix + "_" + "CR_PROCESS_REQ_FIELD", error);
				if(ntvScript == null || error.isFatalError())
				{
					log.info("CR_PROCESS:REQ_FIELD is Invalid for Role: " + parentPrefix);
					error.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid for Role: " + parentPrefix);
					return null;
				}
				strBuf.append(ntvScript);
			}
			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}


	/**
	 * Declares CR_PROCESS[15] and fills it from CR_PROCESS_OPT_FIELD.
	 */
	private String GetCRPOptAttributeData(Node processEl, PTError error) {

		try {

			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[15] = new Array(); //");
			sbOError.append("CR_PROCESS_OPT_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!processEl.hasChildNodes())
				return sbOError.toString();

			Node optNodeEl = GetFirstObjectNodeByName(processEl
					.getFirstChild(), "CR_PROCESS_OPT_FIELD", "CR_PROCESS");

			if (optNodeEl != null) {

				value = GetCRPFieldAttributeData(15, optNodeEl,
						"CR_PROCESS_OPT_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("CR_PROCESS:OPT_FIELD is Invalid");
					error.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid");
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Declares [29][index][1] and fills it from <role>_CR_PROCESS_OPT_FIELD.
	 */
	private String GetCRPOptAttributeData(Node processEl, String role, int index,
			PTError error) {

		try {

			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[29][" + index
					+ "][1] = new Array(); //");
			sbOError.append(role);
			sbOError.append("_");
			sbOError.append("CR_PROCESS_OPT_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!processEl.hasChildNodes())
				return sbOError.toString();

			Node optNodeEl = GetFirstObjectNodeByName(processEl
					.getFirstChild(), role + "_"
					+ "CR_PROCESS_OPT_FIELD", "CR_PROCESS");

			if (optNodeEl != null) {

				value = GetCRPFieldAttributeData(index,
						1, optNodeEl, role + "_"
								+ "CR_PROCESS_OPT_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("CR_PROCESS:OPT_FIELD is Invalid for Role: " + role);
					error.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid for Role: "
							+ role);
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Declares CR_PROCESS[16] and fills it from CR_PROCESS_READ_ONLY_FIELD.
	 */
	private String GetCRPROAttributeData(Node processEl, PTError error) {

		try {
			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[16] = new Array(); //");
			sbOError.append("CR_PROCESS_READ_ONLY_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!processEl.hasChildNodes())
				return sbOError.toString();

			Node ROFieldEl = GetFirstObjectNodeByName(processEl
					.getFirstChild(), "CR_PROCESS_READ_ONLY_FIELD",
					"CR_PROCESS");

			if (ROFieldEl != null) {

				value = GetCRPFieldAttributeData(16,
						ROFieldEl, "CR_PROCESS_READ_ONLY_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("CR_PROCESS:RO_FIELD is Invalid");
					error.setGeneralError("CR_PROCESS:RO_FIELD is Invalid");
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Declares [29][index][2] and fills it from <role>_CR_PROCESS_READ_ONLY_FIELD.
	 */
	private String GetCRPROAttributeData(Node processEl, String role, int index,
			PTError error) {

		try {
			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[29][" + index
					+ "][2] = new Array(); //");
			sbOError.append(role);
			sbOError.append("_");
			sbOError.append("CR_PROCESS_READ_ONLY_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!processEl.hasChildNodes())
				return sbOError.toString();

			Node ROFieldEl = GetFirstObjectNodeByName(processEl
					.getFirstChild(), role + "_"
					+ "CR_PROCESS_READ_ONLY_FIELD",
					"CR_PROCESS");

			if (ROFieldEl != null) {

				value = GetCRPFieldAttributeData(index,
						2, ROFieldEl, role
								+ "_" + "CR_PROCESS_READ_ONLY_FIELD",
						error);

				if (value == null || error.isFatalError()) {
					log.info("CR_PROCESS:RO_FIELD is Invalid for Role: " + role);
					error.setGeneralError("CR_PROCESS:RO_FIELD is Invalid for Role: "
							+ role);
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	
	/**
	 * Declares [3][index][10] and fills it from LIFE_CYCLE_REQ_FIELD.
	 */
	private String GetLCReqAttributeData(int index, Node lcEl, PTError error) {

		try {

			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[3][" + index
					+ "][10] = new Array(); //");
			sbOError.append("LIFE_CYCLE_REQ_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!lcEl.hasChildNodes())
				return sbOError.toString();

			Node ROFieldEl = GetFirstObjectNodeByName(lcEl.getFirstChild(),
					"LIFE_CYCLE_REQ_FIELD", "LIFE_CYCLE");

			if (ROFieldEl != null) {

				value = GetLCFieldAttributeData(index,
						10, ROFieldEl,
						"LIFE_CYCLE_REQ_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("LIFE_CYCLE:REQ_FIELD is Invalid");
					error.setGeneralError("LIFE_CYCLE:REQ_FIELD is Invalid");
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Declares [3][index][22][roleIndex][0] and fills it from <role>_LIFE_CYCLE_REQ_FIELD.
	 */
	private String GetLCReqAttributeData(int index, Node lcEl, String role,
			int roleIndex, PTError error) {

		try {

			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[3][" + index
					+ "][22][" + roleIndex
					+ "][0] = new Array(); //");
			sbOError.append(role);
			sbOError.append("_");
			sbOError.append("LIFE_CYCLE_REQ_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!lcEl.hasChildNodes())
				return sbOError.toString();

			Node ROFieldEl = GetFirstObjectNodeByName(lcEl.getFirstChild(),
					role + "_" + "LIFE_CYCLE_REQ_FIELD",
					"LIFE_CYCLE");

			if (ROFieldEl != null) {

				value = GetLCFieldAttributeData(index, roleIndex,
						0, ROFieldEl, role + "_"
								+ "LIFE_CYCLE_REQ_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("LIFE_CYCLE:REQ_FIELD is Invalid for Role: "
							+ role);
					error
							.setGeneralError("LIFE_CYCLE:REQ_FIELD is Invalid for Role: "
									+ role);
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}


	/**
	 * Declares [3][index][11] and fills it from LIFE_CYCLE_OPT_FIELD.
	 */
	private String GetLCOptAttributeData(int index, Node lcEl, PTError error) {

		try {
			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[3][" + index
					+ "][11] = new Array(); //");
			sbOError.append("LIFE_CYCLE_OPT_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!lcEl.hasChildNodes())
				return sbOError.toString();

			Node OptNodeEl = GetFirstObjectNodeByName(lcEl
					.getFirstChild(), "LIFE_CYCLE_OPT_FIELD",
					"LIFE_CYCLE");

			if (OptNodeEl != null) {

				value = GetLCFieldAttributeData(index,
						11, OptNodeEl,
						"LIFE_CYCLE_OPT_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("LIFE_CYCLE:OPT_FIELD is Invalid");
					error.setGeneralError("LIFE_CYCLE:OPT_FIELD is Invalid");
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Declares [3][index][22][roleIndex][1] from <role>_LIFE_CYCLE_OPT_FIELD.
	 */
	private String GetLCOptAttributeData(int index, Node lcEl, String role,
			int roleIndex, PTError error) {

		try {

			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[3][" + index
					+ "][22][" + roleIndex
					+ "][1] = new Array(); //");
			sbOError.append(role);
			sbOError.append("_");
			sbOError.append("LIFE_CYCLE_OPT_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!lcEl.hasChildNodes())
				return sbOError.toString();

			Node OptFieldEl = GetFirstObjectNodeByName(lcEl.getFirstChild(),
					role + "_" + "LIFE_CYCLE_OPT_FIELD",
					"LIFE_CYCLE");

			if (OptFieldEl != null) {

				value = GetLCFieldAttributeData(index, roleIndex,
						1, OptFieldEl, role + "_"
								+ "LIFE_CYCLE_OPT_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("LIFE_CYCLE:OPT_FIELD is Invalid for Role: " + role);
					error.setGeneralError("LIFE_CYCLE:OPT_FIELD is Invalid for Role: "
							+ role);
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Declares [3][index][12] and fills it from LIFE_CYCLE_READ_ONLY_FIELD.
	 */
	private String GetLCROAttributeData(int index, Node lcEl, PTError error) {

		try {
			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[3][" + index
					+ "][12] = new Array(); //");
			sbOError.append("LIFE_CYCLE_READ_ONLY_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!lcEl.hasChildNodes())
				return sbOError.toString();

			Node ROFieldEl = GetFirstObjectNodeByName(lcEl
					.getFirstChild(), "LIFE_CYCLE_READ_ONLY_FIELD",
					"LIFE_CYCLE");

			if (ROFieldEl != null) {

				value = GetLCFieldAttributeData(index,
						12, ROFieldEl,
						"LIFE_CYCLE_READ_ONLY_FIELD", error);

				if (value == null || error.isFatalError()) {
					log.info("LIFE_CYCLE:RO_FIELD is Invalid");
					error.setGeneralError("LIFE_CYCLE:RO_FIELD is Invalid");
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Declares [3][index][22][roleIndex][2] from <role>_LIFE_CYCLE_READ_ONLY_FIELD.
	 */
	private String GetLCROAttributeData(int index, Node lcEl, String role,
			int roleIndex, PTError error) {

		try {
			String value = null;

			StringBuilder sbOError = new StringBuilder(128);

			sbOError.append("CR_PROCESS_DATA");
			sbOError.append(".");
			sbOError.append("CR_PROCESS");
			sbOError.append("[3][" + index
					+ "][22][" + roleIndex
					+ "][2] = new Array(); //");
			sbOError.append(role);
			sbOError.append("_");
			sbOError.append("LIFE_CYCLE_READ_ONLY_FIELD");
			sbOError.append(PTUtility.Line_Separator);

			if (!lcEl.hasChildNodes())
				return sbOError.toString();

			Node ROFieldEl = GetFirstObjectNodeByName(lcEl.getFirstChild(),
					role + "_" + "LIFE_CYCLE_READ_ONLY_FIELD",
					"LIFE_CYCLE");

			if (ROFieldEl != null) {

				value = GetLCFieldAttributeData(index, roleIndex,
						2, ROFieldEl, role
								+ "_" + "LIFE_CYCLE_READ_ONLY_FIELD",
						error);

				if (value == null || error.isFatalError()) {
					log.info("LIFE_CYCLE:RO_FIELD is Invalid for Role: " + role);
					error.setGeneralError("LIFE_CYCLE:RO_FIELD is Invalid for Role: "
							+ role);
					return null;
				}

				sbOError.append(value);
			}

			return sbOError.toString();

		} catch (Exception ex) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}
}
