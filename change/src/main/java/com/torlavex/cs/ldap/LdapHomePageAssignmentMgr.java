package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.homepage.HomePageAssignment;
import com.torlavex.cs.homepage.HomePageAssignments;
import com.torlavex.cs.user.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Admin defined home page assignments. 
 * The assignments are stored in the LDAP Ext record of the "_SYSTEM_PREFERENCES" entry.
 * 
 */
@Version(value = "%full_filespec: LdapHomePageAssignmentMgr.java,5:java:W#1 %")
public class LdapHomePageAssignmentMgr {
	private static final Logger LOG = Logger.getLogger(LdapHomePageAssignmentMgr.class);

	/**
	 * Retrieve the Last Modified time.
	 * Use this to determine if the Server Cache is up to date.
	 * 
	 * @return Long.MIN_VALUE if this function fails to return a value.
	 * @throws DuplicateUserException 
	 * @throws NamingException 
	 */
	public static long getLdapHomePageAssignmentsTimeStamp() throws DuplicateUserException, NamingException, TdsChangeException {
		// The timestamp is specified in milliseconds.
		long timeStamp=Long.MIN_VALUE;
		String[] attributes = new String[] {"scHomePageAssignmentsTimeStamp"};
		Map objectAttribtes = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(), 
                "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",attributes);
		
		// Lookup errors from TDSService above propagate to the caller. Only a missing or
		// non-numeric value falls back to Long.MIN_VALUE, which orders before every real
		// millisecond timestamp.
		try {
			if (objectAttribtes.containsKey("scHomePageAssignmentsTimeStamp")){
				timeStamp=Long.parseLong((String)objectAttribtes.get("scHomePageAssignmentsTimeStamp"));
			}
		} catch (Exception ignored){}
		
		return timeStamp;
	}
	/**
	 * Retrieve the users home page assignments from LDAP.
	 * 
	 * @return null if this function fails to return page assignments.
	 * @throws DuplicateUserException 
	 * @throws NamingException 
	 */
	public static HomePageAssignments getLdapHomePageAssignments() throws DuplicateUserException, NamingException, TdsChangeException {
		String[] attributes = new String[] {"scHomePageAssignments","scHomePageAssignmentsTimeStamp"};
		Map objectAttribtes = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(), 
                "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",attributes);
		
		// Any parse failure of the timestamp or the XML is logged and returns null. Directory
		// lookup errors above are not caught here.
		try {
			HomePageAssignments homePageAssignments = null;
			
			if (!objectAttribtes.containsKey("scHomePageAssignments")){
				// No home pages defined in LDAP
				return null;
			}
			String homePagesXml=(String) objectAttribtes.get("scHomePageAssignments");
			
			long timeStamp=0;
			// Both attributes are required. XML without a timestamp returns null, the same as
			// missing XML.
			if (!objectAttribtes.containsKey("scHomePageAssignmentsTimeStamp")){
				// No TS defined
				return null;
			}

			// The timestamp is specified in milliseconds.
			timeStamp=Long.parseLong((String)objectAttribtes.get("scHomePageAssignmentsTimeStamp"));

			homePageAssignments = new HomePageAssignments(homePagesXml, timeStamp);
			
			return homePageAssignments;
		} catch (Exception e){
			LOG.error("Failed to parse users home page assignment xml. " + e);
		}

		return null;
	}

    /**
     * Writes the whole assignment XML to the shared "_SYSTEM_PREFERENCES" entry. Returns false
     * instead of throwing when the update is refused or any exception occurs.
     */
    public static  boolean setLdapHomePageAssignments(String homePageAssignmentXML){
    	String filter = LdapHomePageAssignmentMgr.getSynergyPersonExtFilter();
    	
    	boolean success=false;
    	try {
			// Ensure that the Ext record has been created.
			if (!TDSService.doesObjectExist(filter, "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com")){
				TDSService.createSynergyPersonExtEntry("_SYSTEM_PREFERENCES");
			}
			
    		Hashtable attributes = new Hashtable();
    		attributes.put("scHomePageAssignments", homePageAssignmentXML);
    		// The timestamp is written in the same update as the XML, so the value read by
    		// getLdapHomePageAssignmentsTimeStamp changes whenever the assignments do.
    		attributes.put("scHomePageAssignmentsTimeStamp", String.valueOf(System.currentTimeMillis()));

    		success = TDSService.setObjectAttribtes(filter, "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", attributes);
    		if (!success) {
    			LOG.info("Failed to update LDAP with home page assignments for: _SYSTEM_PREFERENCES");
    		}
    	} catch (Exception e){
    		LOG.error("Failed to save home page assignments in LDAP.", e);
    	}
    	
    	return success;
    }
    
    // Because multiple clients can update home page assignments they are merged with the current set
    // of assignments.
	public static HomePageAssignments mergeAssignmentsWithCurrent(HomePageAssignments newAssignments) {
		HomePageAssignments existing=LdapCacheService.getHomePageAssignments(false, false);
		// With no current set there is nothing to merge with, and the new set is returned
		// unchanged.
		if (existing==null) return newAssignments;
		
		// Merge group and user home page assignments
		List mergedUserAssignments = mergeAssignments(existing.getUserAssignments(), newAssignments.getUserAssignments());
		List mergedGroupAssignments = mergeAssignments(existing.getGroupAssignments(), newAssignments.getGroupAssignments());
		
		// The existing timestamp is kept because the merge itself does not restamp.
		// setLdapHomePageAssignments writes the current time on save.
		return new HomePageAssignments(mergedUserAssignments, mergedGroupAssignments, existing.getTimeStamp());
	}

	// Based on the users group + individual permissions determine which home pages are assigned.
	// Null is returned if no assigned home pages can be located. 
	public static HomePageAssignment getUsersHomePageAssignments(UserInfo user){
		// Precedence: an exact user-name entry wins outright, then the union of all matching group
		// entries, then "{Everyone Else}".
		HomePageAssignments allPageAssignments = LdapCacheService.getHomePageAssignments(true, false);
		
		if (allPageAssignments==null) return null;

		HomePageAssignment usersPageAssignment = null;
		HomePageAssignment everyoneElsePageAssignment = null;
		List allUserAssignments = allPageAssignments.getUserAssignments();
		for (int i=0; i<allUserAssignments.size(); i++){
			HomePageAssignment pageAssignment = (HomePageAssignment) allUserAssignments.get(i);
			if (pageAssignment.getName().equals(user.getUser())) {
				// Exact match for this users page assignments
				usersPageAssignment=new HomePageAssignment(pageAssignment);
				// Stopping at the user's own entry means any "{Everyone Else}" entry after it is
				// never read. That has no effect, because the user entry is returned.
				break;
			} else if (pageAssignment.getName().equals("{Everyone Else}")){
				// Exact match for the admin "Everyone Else" page Assignment
				// This entry is only used if nothing is found for our user or any of the user's groups.
				everyoneElsePageAssignment=new HomePageAssignment(pageAssignment);
				// If there are several "{Everyone Else}" entries, the last one read before a user
				// match is kept.
				continue;
			}
		}
		
		if (usersPageAssignment==null){
			// Exact match for a user Group assignment. Merge all groups the user is a member of.
			List mergedPages = new ArrayList();
			String defaultHomePage = "";
			List allGroupAssignments = allPageAssignments.getGroupAssignments();
			List users_groups = user.getGroups();
			for (int i=0; i<allGroupAssignments.size(); i++){
				HomePageAssignment pageAssignment = (HomePageAssignment) allGroupAssignments.get(i);
				if (users_groups.contains(pageAssignment.getName())) {
					List listOfPages = pageAssignment.getHomePages();
					for (int pageCnt=0;pageCnt<listOfPages.size();pageCnt++){
						// A page listed by several of the user's groups is added only once.
						if (!mergedPages.contains(listOfPages.get(pageCnt))) mergedPages.add(listOfPages.get(pageCnt));
					}
					// Grab the first non-empty default we encounter.
					if (defaultHomePage.length()==0)
						defaultHomePage = pageAssignment.getDefaultHomePage();
				}
			}
			
			// Groups that match but list no pages fall through to "{Everyone Else}".
			if (mergedPages.size()>0){
				// Example: pages "beta", "Alpha" and "Gamma" from two groups become "Alpha",
				// "beta", "Gamma". If every matching group has an empty default, defaultHomePage
				// stays "".
				Collections.sort(mergedPages, String.CASE_INSENSITIVE_ORDER);
				usersPageAssignment = new HomePageAssignment(user.getUser(), defaultHomePage, mergedPages);
			}
		}
		
		if (usersPageAssignment==null){
			if (everyoneElsePageAssignment==null){
				// No admin preference has been applied.
				return null;
			} else {
				return everyoneElsePageAssignment;
			}
		} else {
			return usersPageAssignment;
		}
	}

	/**
	 * Edits currentSet in place and returns it. A new entry replaces the first current entry with
	 * the same name, at the same position. If the new entry has no pages, the current entry is
	 * dropped instead. Names not already present are appended, even when they have no pages.
	 */
	private static List<HomePageAssignment> mergeAssignments(List<HomePageAssignment> currentSet, List<HomePageAssignment> newSet) {
		for (int i=0; i<newSet.size(); i++){
			boolean replaced=false;
			HomePageAssignment aNewAssignment = newSet.get(i);
			for (int j=0; j<currentSet.size(); j++){
				if (currentSet.get(j).getName().equals(aNewAssignment.getName())){
					// replace the existing assignment
					currentSet.remove(j);
					// There could be no new assignments if an administrator "permissioned off" the page for access
					if (aNewAssignment.getHomePages().size()>0){
						currentSet.add(j, new HomePageAssignment(aNewAssignment));
					}
					replaced=true;
					break;
				}
			}
			if (!replaced){
				// Add the new assignment
				currentSet.add(aNewAssignment);
			}
		}
		
		return currentSet;
	}
    
	/**
	 * Filter for the Ext entry of "_SYSTEM_PREFERENCES". It must keep naming the entry that
	 * setLdapHomePageAssignments creates.
	 */
	private static String getSynergyPersonExtFilter(){
		return "(cn=_SYSTEM_PREFERENCESExt)";
	}
}
