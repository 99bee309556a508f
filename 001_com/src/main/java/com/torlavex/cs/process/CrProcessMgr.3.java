package com.torlavex.cs.process;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.NodeListImpl;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads role-scoped attribute groups and process-level settings from CR process XML documents, and
 * saves process files. Role names always come from getDocument(), even when the node being
 * searched belongs to another document.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator {

	private static final Logger log       = Logger.getLogger(CrProcessMgr.class);
		
    /**
     * Returns the ATTRIBUTE children of one role's read-only group under a STATE node.
     */
    public Node[] getStateROAttributes(Node state, String role)          
    {
    	String temp = null ;

    	// The all-roles sentinel only triggers the merged lookup when getDocument() is non-null;
    	// otherwise it is used as a literal role prefix.
    	if  ((getDocument() != null) &&
    		 (role != null) &&
    		 role.equals("_$___CONSIDER_ALL_ROLES___$_")) {
    		return getStateROAttributes(state) ;
    	}
		
    	// A null role selects the role-less group. For example, role "DEV" searches for
    	// "DEV_READ_ONLY_FIELD" and null searches for "READ_ONLY_FIELD".
    	if (role == null)
		{
			temp = "READ_ONLY_FIELD";
		}
		else
		{
			temp = role + "_" + "READ_ONLY_FIELD" ;
		}
	 
    	state = GetFirstObjectNodeByName(state.getFirstChild(), temp, "STATE") ;
	
    	// A missing group gives an empty array, never null.
    	if (state == null)
    		return new Node[0] ;

    	return nodeListToArray(getChildElementsByTagName(state, "ATTRIBUTE"));    
    }
    
    /**
     * Merges the read-only groups of every role plus the role-less group. Any exception is logged
     * and null is returned, so callers must handle both null and an empty array.
     */
    public Node[] getStateROAttributes(Node state)          
    {	
		// considers attributes of all roles
    	try {
    		Node rolesArr[] = getSourceRoles(getDocument());
    		int numRoles = rolesArr.length;

    		// Read-only attribute nodes of all roles go in this array.  Also
    		// read-only attribute nodes of ALL role goes in this array. 
    		Node arr2d[][] = new Node[numRoles + 1][];

    		int i = 0 ;
    		// After the loop, i equals numRoles, which the next assignment uses as the index of
    		// the last row.
    		for(;i<numRoles;i++){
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
     * Same lookup scheme as getStateROAttributes(Node, String), using the LIFE_CYCLE_REQ_FIELD
     * group under a LIFE_CYCLE node.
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
     * Merged form of the lookup above; it returns null on any exception.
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
     * Same scheme, using the LIFE_CYCLE_OPT_FIELD group.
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
     * Same scheme, using the LIFE_CYCLE_READ_ONLY_FIELD group.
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
     * Same scheme, except the group is searched among the children of the CR_PROCESS root element.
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
		// The root lookup result is dereferenced directly, so a document without CR_PROCESS throws
		// here; the merged overload turns that into null.
		dummyNode = GetFirstObjectNodeByName(GetFirstObjectNodeByName(crprocess.getFirstChild(), "CR_PROCESS", "SKIP").getFirstChild(), temp, "CR_PROCESS") ;
    
    	if (dummyNode == null)
    		return new Node[0] ;

    	return nodeListToArray(getChildElementsByTagName(dummyNode, "ATTRIBUTE"));    
	}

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
     * Expects one row per source role plus a final role-less row, with every row non-null;
     * otherwise the exception is caught and null is returned.
     */
    public Node[] getUniqueAttributes(Node arr2d[][]){
    	
    	try {    		
    		Node rolesArr[] = getSourceRoles(getDocument());
    		Node attrArr[] = getSourceAttributes(this.getDocument());

    		NodeListImpl retVal = new NodeListImpl();

    		boolean bFound;
    		// Output follows the order of the source attributes, holds each name at most once, and
    		// omits names that appear in no row.
    		int max = attrArr.length;
    		int i = 0, k;
    		int numAttrInRole;
    		Node attrNode = null;
    		for (i = 0; i < max; i++) {

    			// For each attribute
    			bFound = false;
    			// Role rows are checked before the role-less row, so a role-specific node wins
    			// over a role-less node with the same NAME.
    			for (k = 0; k <= rolesArr.length; k++) {
    				// Traverse the node list returned for this role (the last
    				// list holds the attribute nodes for all roles)
    				numAttrInRole = arr2d[k].length;
    				for (int m = 0; m < numAttrInRole; m++) {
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
     * Returns null when the document has no CR_PROCESS element.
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
        // Null means no CR_PROCESS element, and "" means the attribute is absent, so callers can
        // tell the two cases apart.
        return (rt == null ? "" : rt);
    }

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
     * Looks up one property of a named source attribute. Every failure returns "", never null.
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
    		for(;srcAttrNode != null; srcAttrNode = GetNextObjectNodeByName(srcAttrNode, "ATTRIBUTE")) {
    			// An ATTRIBUTE with no children ends the whole search with "", even when a later
    			// sibling would match.
    			if (srcAttrNode.hasChildNodes()) {
    				// The first ATTRIBUTE whose NAME matches wins. A missing NAME throws and is
    				// reported as "" by the catch below.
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
     * Unlike getPackageName, this returns "" rather than null when CR_PROCESS is missing.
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


    public boolean SaveCRProcess(String filecontents, String FileName, PTError err) 
    {
    	// In debug mode the full file content is logged.
    	if (PTUtility.getDebug()) {
    		log.info(FileName);
    		log.info(filecontents);
    	}
    	
    	// Parsing only validates the text. The original string is what gets written, not a
    	// re-serialized document.
    	Document doc = LoadXMLDocument(filecontents, err) ;

    	// err can report a fatal error even when a document was returned.
    	if ((doc == null)
    			|| (err.isFatalError()))
    	{
    		log.info("CR Process File cannot be Created");
    		err.setGeneralError("CR Process File cannot be Created") ;
    		return false;
    	}
	
		try {
			
			// The name is appended with no separator added. The containment check below rejects
			// any name that resolves outside the process directory.
			File f = new File(PTUtility.getCRProcessDir() +FileName);
			if (!isInsideDir(PTUtility.getCRProcessDir(), f)) {
				log.info("CR Process File cannot be Created");
	    		err.setGeneralError("CR Process File cannot be Created") ;
	    		return false;
			}
			// An existing file that cannot be written is refused before any write is attempted.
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
	
	private static boolean isInsideDir(String baseDir, File f) throws IOException {
		// A null or empty directory means the current working directory. Canonicalizing both paths
		// resolves ".." and symbolic links before comparing.
		File base = new File((baseDir == null || baseDir.length() == 0) ? "." : baseDir).getCanonicalFile();
		// The walk starts at the file's parent, so only strict descendants pass. For example, base
		// /srv/proc with name ../x.xml resolves to /srv/x.xml; its parents /srv and / never equal
		// the base, so the name is rejected.
		for (File p = f.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
			if (p.equals(base))
				return true;
		}
		return false;
	}

	/**
	 * Returns "3.5" when there is no VERSION attribute; otherwise it returns the value with
	 * surrounding whitespace trimmed.
	 */
	private String getVersionOfXML(Node crPro) {

		// get the version
		Node vraw = GetFirstAttributeNodeByName(crPro.getFirstChild(), "VERSION", "CR_PROCESS");
		if (vraw == null)
			return "3.5"; // default version
			
		return getElementValue(vraw).trim();
    }
}
