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

/**
 * Besides reading process documents, an instance serves as a stateful comparator for DOM nodes and
 * holds the custom-to-base web type table.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator{

	private static final Logger log = 
			Logger.getLogger(CrProcessMgr.class);
	
	private Hashtable webTypeTable = null;
	private Map<String, Node> sourceAttrTable = null;
	// TAG CONSTANTS

	public static final String CONSIDER_ALL_ROLES = "_$___CONSIDER_ALL_ROLES___$_";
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
    public static final String TAG_PRE_TRIGGER = "PRE_TRIGGER";
    public static final String TAG_POST_TRIGGER = "POST_TRIGGER";
    public static final String TAG_PRE_RELATION_TRIGGER_TYPE = "PRE_RELATION_TRIGGER_TYPE";
    public static final String TAG_POST_RELATION_TRIGGER_TYPE = "POST_RELATION_TRIGGER_TYPE";
    public static final String TAG_POST_MODIFY_ONLY_TRIGGER = "POST_MODIFY_ONLY_TRIGGER";
    public static final String TAG_POST_GENERAL_TRIGGER = "POST_GENERAL_TRIGGER";
    public static final String TAG_POST_MODIFY_ONLY_GENERAL_TRIGGER = "POST_MODIFY_ONLY_GENERAL_TRIGGER";

    public static final String CREATE_ONLY = "CREATE_ONLY";
    public static final String DELETE_ONLY = "DELETE_ONLY";
    public static final String CREATE_AND_DELETE = "BOTH";
    
    public static final String TAG_ICON = "ICON";
    public static final String TAG_ENABLED_IN_BROWSE_QUERIES = "ENABLED_IN_BROWSE_QUERIES";
    public static final String TAG_CCM_ROLES = "CCM_ROLES";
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
    public static final String TAG_VERSION = "VERSION";
    public static final String TAG_ASSOCIATE_TASK = "ASSOCIATE_TASK";
    public static final String TAG_DISASSOCIATE_TASK = "DISASSOCIATE_TASK";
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
    public static final String TAG_CR_TYPE_ATTR = "CR_TYPE_ATTRIBUTE";
    public static final String TAG_READ_SECURITY_ATTR = "READ_SECURITY_ATTRIBUTE";
    public static final String TAG_DIALOGLESS_TRANSITIONS_USE_SHOW_DIALOG = "DIALOGLESS_TRANSITIONS_USE_SHOW_DIALOG";
    public static final String TAG_PRIMARY_TRANSITION = "PRIMARY_TRANSITION";
    public static final String TAG_REQUIRE_DIALOG = "REQUIRE_DIALOG";
    public static final String TAG_EQUALITY = "EQUALITY";
    public static final String TAG_INTEGRATION_ROLE = "INTEGRATION_ROLE";
    public static final String TAG_INTEGRATION_ACTIVE = "INTEGRATION_ACTIVE";
    public static final String TAG_ASSIGNED_QUERY = "ASSIGNED_QUERY";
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

	public static final String TAG_STATE_PREDICATE = "STATE_PREDICATE";
	public static final String TAG_STATE_PREDICATES = "STATE_PREDICATES";

	// Fields for sorting
	
	public static final int ATTR_COMPARE = 0;
	public static final int STATE_COMPARE = 1;
	public static final int ROLE_SEC_COMPARE = 2;
	public static final int ATTR_SEC_COMPARE = 3;
	 
	public final static int ATTRIBUTES_PER_ROW_DEFAULT = 2;
	public final static int COLUMN_COUNT_PER_ATTRIBUTE_DEFAULT = 2;

	/**
	 * Comma-separated list used when a process defines no state predicates.
	 */
	public final static String OSLC_STATE_PREDICATE_DEFAULT = "oslc_cm:closed,oslc_cm:inprogress,oslc_cm:fixed,oslc_cm:approved,oslc_cm:reviewed,oslc_cm:verified";

	//
	// Defines the type of compare (attr, state, role security or attr security)
	//
	public int CompareType = 0;
	
	//
	// Compares two nodes by the attribute selected through CompareType.
	//
	public int compare(Object o1, Object o2)
	{
		String s1 = null;
		String s2 = null;
		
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
				s1 = getNodeAttribute((Node)o1, TAG_ALIAS, TAG_ATTRIBUTE);
				s2 = getNodeAttribute((Node)o2, TAG_ALIAS, TAG_ATTRIBUTE);
				
				break;
			}
		}
		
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
	 * After this call getBaseWebTypeTable returns null until the table is rebuilt.
	 */
	public void clearBaseWebType()
	{
        if(webTypeTable!=null)
            webTypeTable.clear();
        webTypeTable = null;
		return;
	}
	
	public Hashtable getBaseWebTypeTable()
	{
		return webTypeTable;
	}
	public Node[] getSecurityAttributes(Node attrSecurityNode,String attrAlis)
	{
		
		return nodeListToArray(getChildElementsByTagName(attrSecurityNode,TAG_ATTRIBUTE));
		
	}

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
	 * Returns null when the document has no CR_PROCESS element, but an empty array when only the
	 * CUSTOM_WEB_TYPES section is absent. This lets callers tell a broken document from one
	 * without custom types.
	 */
	public Node[] getCustomWebTypes(Document doc)
	{
		Node crProcessNode = GetFirstObjectNodeByName(doc.getFirstChild(), TAG_TABLE, "SKIP");
		if(crProcessNode == null)
		{
			log.info(TAG_TABLE + " is Invalid");
			return null;
		}
		
		Node customWebTypesNode = GetFirstObjectNodeByName(crProcessNode.getFirstChild(), 
				TAG_CUSTOM_WEB_TYPES,
				TAG_TABLE);
		if(customWebTypesNode == null)
			return new Node[0];
		
		return nodeListToArray(getChildElementsByTagName(customWebTypesNode, TAG_CUSTOM_WEB_TYPE));
	}
	
	/**
	 * Rebuilds the map from custom web type NAME to BASE_WEB_TYPE. The table is left empty, not
	 * null, when the document has no CR_PROCESS element. Entries missing either value are skipped.
	 * A repeated name keeps its last base type, because put overwrites.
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
		Node tableNode = GetFirstObjectNodeByName(cfNode.getFirstChild(), TAG_CUSTOM_WEB_TYPES, TAG_TABLE);
		if(tableNode != null)
		    wtNode = GetFirstObjectNodeByName(tableNode.getFirstChild(), TAG_CUSTOM_WEB_TYPE, TAG_CUSTOM_WEB_TYPES);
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
	 * Names without a mapping are returned unchanged, so a built-in type maps to itself. Only one
	 * level is resolved: if A maps to B and B maps to C, A yields B.
	 */
	public String getBaseWebType(String webType)
	{
	     if(webTypeTable.containsKey(webType))
          return (String)webTypeTable.get(webType);
	     else
	       return webType;
	}

	
    public String getNewCRProcess()
    {
        return PackageInstaller.ReadFile(PTUtility.getCRProcessDir() + "new_cr_process.xml", false); 
    }

    /**
     * Returns one OPTION element per process file, using the file name as the text. The result is
     * an empty string when the directory holds no files.
     */
    public static String getProcessFilesAsOptions() throws IOException
    {
        File theDir = new File(PTUtility.getCRProcessDir());
        
        // "the directory" exists, but is may not be a directory - or it can be unreadable so...

        String[] dirContents = theDir.list();
        // File.list returns null when the path is not a readable directory, so that case is turned
        // into an IOException with a localized message.
        if(dirContents == null)
        {
            throw new IOException(PTUtility.getSystemData().getResourceString("processDirNotFound", PTUtility.getCRProcessDir()));
        }
        // Sorting is case-insensitive, so "b.xml" comes before "C.xml" in the option list.
        Arrays.sort(dirContents, String.CASE_INSENSITIVE_ORDER);

        StringBuilder output = new StringBuilder();
        
        for (String fname : dirContents) 
        {
            // Only regular files are offered. new_cr_process.xml is left out because it is the
            // template read by getNewCRProcess.
            if (new File(PTUtility.getCRProcessDir() + fname).isFile())
            	if (!(fname.equals("new_cr_process.xml")))
            		output.append("<OPTION>" + fname + "</OPTION>");
        }        
        
        return output.toString();
    }

	/**
	 * Lists base templates as OPTION elements whose value is the file name. A null pType is
	 * treated as "" and lists every file. An unlistable directory yields an empty string.
	 */
	public String GetCRBaseTemplates(String pType,PTError error)
	{
	    if (pType == null) pType = "";
        try
        {
            StringBuilder output = new StringBuilder(128);
            File dir;
            String[] children;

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
                    File aFile = new File(PTUtility.getBaseTemplatesDir() + fname);

                    // if pType is specified, skip any files that don't contain the pType substring
                    boolean fileOK = true;
                    // The filter is a case-insensitive substring match, so pType "show" keeps
                    // "Base_SHOW_x.html".
                    if (!pType.equals("") && ( fname.toLowerCase().indexOf(pType.toLowerCase()) < 0 ) )
                        fileOK = false;

                    try
                    {
                        if (aFile.isFile() && fileOK)
                        {
                        	String displayName = fname;
                        	// Each type has one default template. It keeps its file name as the
                        	// value but gets a display name from the
                        	// "defaultBaseTemplateIndicator" resource. The query default has no
                        	// "_by_column" suffix.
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
                            output.append("<OPTION VALUE='" +
                                fname + "'>" + displayName + "</OPTION>");
                        }
                    }
                    catch (Exception e){
                        // A failure on one file is logged, and the remaining files are still
                        // listed.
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
	 * Loads a process file named relative to the process directory, upgrades older process
	 * documents in memory, and returns the table data. Warnings gathered during the upgrade are
	 * passed on to GetTableData. Every failure returns null and sets perror.
	 */
	public String GetCRProcessData(String strFile,PTError perror)
	{
		try
		{
			File processFile = new File(PTUtility.getCRProcessDir() + strFile);
			// Names that resolve outside the process directory are rejected before any file is
			// read. The method then returns null with a general error set.
			if(!isInsideDir(new File(PTUtility.getCRProcessDir()), processFile))
			{
				log.info("Invalid process file name: " + strFile);
				perror.setGeneralError("Invalid process file name");
				return null;
			}
			Document doc = LoadXMLDocument(processFile, perror);
			
    	    // upgrade old processes
            ProcessUpgradeWarnings warnings = new ProcessUpgradeWarnings();
            ProcessUpgrader upgrader = new ProcessUpgrader(warnings);
            upgrader.upgradeProcess(doc);
            
			if(doc == null)
			{
				log.info("XML Document is Invalid");
				perror.setGeneralError("XML Document is Invalid");
				return null;
			}
			
			Node crProcessNode = GetFirstObjectNodeByName(doc.getFirstChild(), TAG_TABLE, "SKIP");
			if(crProcessNode == null)
			{
				log.info(TAG_TABLE + " is Invalid");
				perror.setGeneralError(TAG_TABLE + " is Invalid");
				return null;
			}
			    
			// The result is discarded when GetTableData returns null, and also when it returned
			// text but recorded a fatal error.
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
			// Any exception ends up here, including a failed canonical path lookup, and is
			// reported as a parse failure with a null result.
			log.info("XML File cannot be Parsed");
			perror.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Both paths are made canonical first, so ".." segments and symbolic links are resolved before
	 * the prefix test. A name like "../other.xml" resolves outside the directory and is rejected.
	 * The directory itself also fails the test, because its canonical path has no trailing
	 * separator.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator is needed so that a sibling that only shares the prefix does not
		// match. For example, with base "/proc", the path "/process2/a.xml" starts with "/proc"
		// but not with "/proc/".
		if(!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

}
