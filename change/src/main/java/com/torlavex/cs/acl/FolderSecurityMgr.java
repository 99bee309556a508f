/*
 * Keeps one FolderSecurity per folder type, keyed by the enum constant's name, each backed by an
 * XML file under the ACL directory from PTUtility. reInitialize fills the map from those files.
 * getFolderSecurityForId returns a new FolderSecurity built from the stored entry. The setter and
 * the remove, rename and rule methods change the stored entry and write it back with saveToFile,
 * turning save failures into ChangeRuntimeException. The constructor leaves the map empty, so
 * reInitialize must run before the stored entries are looked up.
 */
package com.torlavex.cs.acl;

import com.ibm.json.java.JSONObject;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.PTUtility;

import java.util.Hashtable;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Provides access to FolderSecurity objects for assorted folder types in  ChangeSync 
 *
 */
public class FolderSecurityMgr 
{
	/**
	 * These names are both the map keys and the ids callers pass in. An id counts as an ACL folder
	 * type only if it matches one of them exactly, case included.
	 */
	private enum FolderTypes {
		CRREPORTSHARED 						,
		CRREPORTPREDEFINED 					,
		CRQUERYREPORTSHARED 				,
		CRQUERYREPORTPREDEFINED 			,
		CRQUERYSHARED 						,
		CRQUERYPREDEFINED 					,
		TASKREPORTPREDEFINED				,
		TASKQUERYPREDEFINED					,
		TASKQUERYREPORTPREDEFINED			,
		TASKREPORTSHARED					,
		TASKQUERYSHARED						,
		TASKQUERYREPORTSHARED				;
	}
	/**
	 * Each name is appended directly to the ACL directory string, so that string must already end
	 * with a path separator for the file to land inside it.
	 */
	private static final String 	CR_REPORT_SHARED_XML 			= "cr_shared_reports_acl.xml",
									CR_REPORT_SYSTEM_XML  			= "cr_system_reports_acl.xml", 
									CR_REPORT_FORMAT_SHARED_XML  	= "cr_shared_report_formats_acl.xml",
									CR_REPORT_FORMAT_SYSTEM_XML 	= "cr_system_report_formats_acl.xml", 
									CR_QUERY_SHARED_XML 			= "cr_shared_queries_acl.xml",
									CR_QUERY_SYSTEM_XML 			= "cr_system_queries_acl.xml", 
									TASK_REPORT_SHARED_XML			= "task_shared_reports_acl.xml",
									TASK_REPORT_SYSTEM_XML 			= "task_system_reports_acl.xml",
									TASK_REPORT_FORMAT_SHARED_XML 	= "task_shared_report_foramts_acl.xml",
									TASK_REPORT_FORMAT_SYSTEM_XML 	= "task_system_report_formats_acl.xml", 
									TASK_QUERY_SHARED_XML 			= "task_shared_queries_acl.xml", 
									TASK_QUERY_SYSTEM_XML 			= "task_system_queries_acl.xml"; 
	
	/**
	 * reInitialize replaces this map as a whole, while setFolderSecurityForId puts entries into it
	 * in place.
	 */
	private Map<String, FolderSecurity> securityMap;

	public FolderSecurityMgr()
	{
		// The capacity is sized to the number of folder types, but the map holds no entries until
		// reInitialize or setFolderSecurityForId adds them.
		securityMap = new Hashtable<String, FolderSecurity>( FolderTypes.values().length);
	}

	public void reInitialize() 
	{
		// The map is built aside and assigned at the end, so the field is switched to the complete
		// map in one assignment rather than filled entry by entry.
		Map<String, FolderSecurity> map = new Hashtable<String, FolderSecurity>(6);
		String aclDir = PTUtility.getAclDir();
		// Every shared type gets 2 and every predefined type gets 3 as the second constructor
		// argument, and setFolderSecurityForId uses the same pairing.
		map.put(FolderTypes.CRREPORTSHARED.toString(), new FolderSecurity(aclDir + CR_REPORT_SHARED_XML, 2));
		map.put(FolderTypes.CRREPORTPREDEFINED.toString(), new FolderSecurity(aclDir + CR_REPORT_SYSTEM_XML, 3));
		map.put(FolderTypes.CRQUERYREPORTSHARED.toString(), new FolderSecurity(aclDir + CR_REPORT_FORMAT_SHARED_XML, 2));
		map.put(FolderTypes.CRQUERYREPORTPREDEFINED.toString(), new FolderSecurity(aclDir + CR_REPORT_FORMAT_SYSTEM_XML, 3));
		map.put(FolderTypes.CRQUERYSHARED.toString(), new FolderSecurity(aclDir + CR_QUERY_SHARED_XML, 2));
		map.put(FolderTypes.CRQUERYPREDEFINED.toString(), new FolderSecurity(aclDir + CR_QUERY_SYSTEM_XML, 3));
		map.put(FolderTypes.TASKREPORTSHARED.toString(), new FolderSecurity(aclDir + TASK_REPORT_SHARED_XML, 2));
		map.put(FolderTypes.TASKREPORTPREDEFINED.toString(), new FolderSecurity(aclDir + TASK_REPORT_SYSTEM_XML, 3));
		map.put(FolderTypes.TASKQUERYREPORTSHARED.toString(), new FolderSecurity(aclDir + TASK_REPORT_FORMAT_SHARED_XML, 2));
		map.put(FolderTypes.TASKQUERYREPORTPREDEFINED.toString(), new FolderSecurity(aclDir + TASK_REPORT_FORMAT_SYSTEM_XML, 3));
		map.put(FolderTypes.TASKQUERYSHARED.toString(), new FolderSecurity(aclDir + TASK_QUERY_SHARED_XML, 2));
		map.put(FolderTypes.TASKQUERYPREDEFINED.toString(), new FolderSecurity(aclDir + TASK_QUERY_SYSTEM_XML, 3));
		securityMap = map;
	}
	/**
	 * Check if access control applies to the folder type in 
	 * question
	 * @param id folder id ( folder.getId() useally )
	 * @return true if acl applies
	 */
	public boolean doesSecurityApply( String id )
	{
		try
		{
			// Only whether valueOf throws matters here, and the constant is discarded. For
			// example, "CRQUERYSHARED" returns true while "crqueryshared" returns false.
			FolderTypes.valueOf( id );
		}
		catch( IllegalArgumentException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Get the folder security object
	 * @param id
	 * @return
	 */
	public FolderSecurity getFolderSecurityForId(String id)
	{
		// Unlike doesSecurityApply, this catches no exception, so an unknown id reaches the caller
		// as valueOf's IllegalArgumentException.
		return new FolderSecurity(securityMap.get(FolderTypes.valueOf(id).toString() ));
	}

	/**
	 * <p>Set the folder security for the folder of <code>id</code>
	 * based on the json object</p>
	 * 
	 * <p>The json object looks like</p>
	 * 
	 * <code><pre>
	* {  
	*	"fqdn":"root",
	* 	"name":"root",
	* 	"default":false,
	* 	"granting":true,
	* 	"permissions":{
	*     	"Dev Admin":{"read":true,"write":true}
	*  	}
	* 	"children":
	* 	[
	*    	{  
	*       	"fqdn":"group",
	*       	"name":"group",
	*       	"default":false,
	*       	"granting":true,
	*       	"permissions":{
	*           	"Dev Admin":{"read":true,"write":true}
	*        	}
	* 		}
	* 
	*    	}
	* 	]
	* }  p</pre>  </code>
	* @param id object id
	* @param object  object
	*/
	@SuppressWarnings("unchecked")
	public void setFolderSecurityForId(String id, JSONObject object)
	{
		FolderSecurity folderSec = null;
		// An unknown id throws IllegalArgumentException here, before anything is stored or
		// written.
		FolderTypes folderType = FolderTypes.valueOf(id);
		String aclDir = PTUtility.getAclDir();
		switch(folderType)
		{
		// Each case pairs the type with its file and the same 2 or 3 value that reInitialize uses,
		// then replaces the map entry before the save below.
		case CRREPORTSHARED: {
			folderSec = new FolderSecurity(aclDir + CR_REPORT_SHARED_XML, object, 2);
			securityMap.put(folderType.toString(),  folderSec);
			break;
		}
		case CRREPORTPREDEFINED: {
			folderSec = new FolderSecurity(aclDir + CR_REPORT_SYSTEM_XML, object, 3);
			securityMap.put(folderType.toString(), folderSec);
			break;
		}
		case CRQUERYREPORTSHARED: {
			folderSec = new FolderSecurity(aclDir + CR_REPORT_FORMAT_SHARED_XML, object, 2);
			securityMap.put(folderType.toString(), folderSec);
			break;
		}
		case CRQUERYREPORTPREDEFINED: {
			folderSec = new FolderSecurity(aclDir + CR_REPORT_FORMAT_SYSTEM_XML, object, 3);
			securityMap.put(folderType.toString(), folderSec);
			break;
		}
		case CRQUERYSHARED: {
			folderSec = new FolderSecurity(aclDir + CR_QUERY_SHARED_XML, object, 2);
			securityMap.put(folderType.toString(), folderSec);
			break;
		}
		case CRQUERYPREDEFINED: {
			folderSec = new FolderSecurity(aclDir + CR_QUERY_SYSTEM_XML, object, 3);
			securityMap.put(folderType.toString(), folderSec);
			break;
		}
		case TASKREPORTSHARED: {
			folderSec = new FolderSecurity(aclDir + TASK_REPORT_SHARED_XML, object, 2);
			securityMap.put(folderType.toString(), folderSec);
			break;
		}
		case TASKREPORTPREDEFINED: {
			folderSec = new FolderSecurity(aclDir + TASK_REPORT_SYSTEM_XML, object, 3);
			securityMap.put(folderType.toString(), folderSec);
			break;
		}
		case TASKQUERYREPORTSHARED: {
			folderSec = new FolderSecurity(aclDir + TASK_REPORT_FORMAT_SHARED_XML, object, 2);
			securityMap.put(folderType.toString(), folderSec);
			break;
		}
		case TASKQUERYREPORTPREDEFINED: {
			folderSec = new FolderSecurity(aclDir + TASK_REPORT_FORMAT_SYSTEM_XML, object, 3);
			securityMap.put(folderType.toString(), folderSec);
			break;
		}
		case TASKQUERYSHARED: {
			folderSec = new FolderSecurity(aclDir + TASK_QUERY_SHARED_XML, object, 2);
			securityMap.put(folderType.toString(), folderSec);
			break;
		}
		case TASKQUERYPREDEFINED: {
			folderSec = new FolderSecurity(aclDir + TASK_QUERY_SYSTEM_XML, object, 3);
			securityMap.put(folderType.toString(), folderSec);
			break;
		}
		default: {
			folderSec = new FolderSecurity( "", 3);
		}
		}
		// The map already holds the new object when the save runs, so if the write fails the
		// in-memory entry stays replaced. The checked XMLStreamException is rethrown as an
		// unchecked ChangeRuntimeException.
		try
		{
			folderSec.saveToFile();
		}
		catch (XMLStreamException e)
		{
			throw new ChangeRuntimeException( "Failed to save folder security file." , e);
		}
	}
	
	/**
	 * Ids outside the folder types return true without touching anything. Otherwise the file is
	 * rewritten only when removeFolder returns true, and a false result from removeFolder is
	 * passed straight back.
	 */
	public boolean removeFolderRule(String id, String folderName)
	{
		if( !doesSecurityApply( id ) )
			return true;
		else
		{
			FolderSecurity fS = securityMap.get(FolderTypes.valueOf(id).toString() );
			if(fS.removeFolder(folderName) )
			{
				try
				{
					fS.saveToFile();
				}
				catch (XMLStreamException e)
				{
					throw new ChangeRuntimeException( "Failed to save folder security file." , e);
				}
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Follows the same pattern as removeFolderRule: it returns true for non-ACL ids and saves only
	 * when renameFolder returns true.
	 */
	public boolean renameFolderRule(String id, String folderName, String newFolderName)
	{
		if( !doesSecurityApply( id ) )
			return true;
		else
		{
			FolderSecurity fS = securityMap.get(FolderTypes.valueOf(id).toString() );
			if(fS.renameFolder( folderName , newFolderName) )
			{
				try
				{
					fS.saveToFile();
				}
				catch (XMLStreamException e)
				{
					throw new ChangeRuntimeException( "Failed to save folder security file." , e);
				}
				return true;
			}
			return false;
		}
	}



	
	/**
	 * Follows the same pattern, with FolderSecurity.setFolderRule deciding whether a save happens.
	 * The map entry for the type must already exist, which reInitialize or setFolderSecurityForId
	 * ensures.
	 */
	public boolean setFolderRule( String id , FolderRule fR )
	{
		if( !doesSecurityApply( id ) )
			return true;
		else
		{
			FolderSecurity fS = securityMap.get(FolderTypes.valueOf(id).toString() );
			if(fS.setFolderRule(fR))
			{
				try
				{
					fS.saveToFile();
				}
				catch (XMLStreamException e)
				{
					throw new ChangeRuntimeException( "Failed to save folder security file." , e);
				}
				return true;
			}
			else
				return false;
		}
	}
}
