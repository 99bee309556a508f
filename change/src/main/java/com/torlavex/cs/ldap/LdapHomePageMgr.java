package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePageAssignment;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.HomePagesFactory;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.user.UserInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Per user home page management.
 * 
 */
@Version(value = "%full_filespec: LdapHomePageMgr.java,4:java:W#1 %")
public class LdapHomePageMgr {
	private static final Logger LOG = Logger.getLogger(LdapHomePageMgr.class);

	/**
	 * Retrieve the Last Modified time.
	 * Use this to determine if the Server Cache is up to date.
	 * 
	 * @return Long.MIN_VALUE if this function fails to return a value.
	 * @throws DuplicateUserException 
	 * @throws NamingException 
	 */
	public static long getLdapHomePageTimeStamp(String userName) throws DuplicateUserException, NamingException, TdsChangeException {
		// The timestamp is specified in milliseconds.
		long timeStamp=Long.MIN_VALUE;
		// Only the timestamp is requested, so freshness checks do not have to fetch the page XML.
		String[] attributes = new String[] {"scHomePageTimeStamp"};
		
		Map objectAttribtes = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(userName), 
                "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",attributes);
		
		// A missing or unparsable value gives Long.MIN_VALUE. Lookup errors from TDSService above
		// propagate to the caller.
		try {
			if (objectAttribtes.containsKey("scHomePageTimeStamp")){
				timeStamp=Long.parseLong((String)objectAttribtes.get("scHomePageTimeStamp"));
			}
		} catch (Exception ignored){}
		
		return timeStamp;
	}
	/**
	 * Retrieve the users home page settings from LDAP.
	 * 
	 * @return null if this function fails to return page settings.
	 * @throws DuplicateUserException 
	 * @throws NamingException 
	 */
	public static HomePages getLdapHomePages(String userName) throws DuplicateUserException, NamingException, TdsChangeException {
		HomePages homePages = null;
		String[] attributes = new String[] {"scHomePage","scHomePageTimeStamp"};
		Map objectAttribtes = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(userName), 
                "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",attributes);
		
		// Both attributes must be present, so page XML without a timestamp gives null. Parse
		// failures are logged and also give null.
		try {
			if (!objectAttribtes.containsKey("scHomePage")){
				// No home pages defined in LDAP
				return null;
			}

			String homePagesXml=(String) objectAttribtes.get("scHomePage");
			
			long timeStamp=Long.MIN_VALUE;
			if (!objectAttribtes.containsKey("scHomePageTimeStamp")){
				// No TS defined
				return null;
			}

			// The timestamp is specified in milliseconds.
			timeStamp=Long.parseLong((String)objectAttribtes.get("scHomePageTimeStamp"));
			
			// Use a HomePagesFactory to generate a valid set of HomePage/HomePages entries.
			homePages = new HomePagesFactory(homePagesXml, timeStamp).getHomePages();
		} catch (Exception e){
			LOG.error("Failed to parse users home page xml. " + e);
			homePages = null;
		}

		return homePages;
	}
	
	// Adds the admin assigned home pages to the user's own home pages.
	// A user defined home page with the same name takes precedence over the admin assigned one.
	public static HomePages mergeUserWithAdminDefined(HomePages inHomePages, UserInfo userInfo) {
		HomePageAssignment homePageAssignmentForUser=LdapHomePageAssignmentMgr.getUsersHomePageAssignments(userInfo);
		// If the user has no assignment, the input is returned untouched, including a null input.
		if (homePageAssignmentForUser==null) return inHomePages;

		HomePages newPages = new HomePages();
		if (inHomePages==null){
			// With no user pages the result carries Long.MIN_VALUE, which is older than any stored
			// timestamp.
			newPages.setTimeStamp(Long.MIN_VALUE);
		} else {
			newPages.setTimeStamp(inHomePages.getTimeStamp());
		}
		// The admin default is recorded even when none of the admin pages below can be resolved.
		newPages.setAdminDefaultHomePage(homePageAssignmentForUser.getDefaultHomePage());
		
		// Names of the home pages the administrator assigned to this user.
		List homepageAssignedToUser=homePageAssignmentForUser.getHomePages();

		// Retrieve the all user defined home pages from the Server Cache to do lookups.
		// The Admin override is used so that all administrator home pages assigned to this user can be populated correctly.
		HomePages allAvailableHomePages=LdapCacheService.getHomePages(userInfo,true,true);
		
		List newPageList=null;
		
		if (inHomePages==null){
			newPageList=new ArrayList();
		} else {
			newPageList=inHomePages.getHomePages();
			// The user's default is copied only when it was explicitly set, so an unset user
			// default is not carried over.
			if (inHomePages.hasDefaultHomePageBeenSet()){
				newPages.setDefaultHomePage(inHomePages.getDefaultHomePage());
			}
		}
		
		// Example: the user has "A" and the admin assigns "A" and "B". The user's "A" is kept, and
		// the admin "B" is appended after the user's pages.
		for (int i=0; i<homepageAssignedToUser.size(); i++){
			String assignedToUsersHomePageName=(String)homepageAssignedToUser.get(i);
			boolean overrideEntryFound=false;
			for (int newPageCnt=0;newPageCnt<newPageList.size();newPageCnt++){
				if (assignedToUsersHomePageName.equals(((HomePage)newPageList.get(newPageCnt)).getName())){
					// Name match to self defined home page; Use the user defined record
					overrideEntryFound=true;
					break;
				}
			}
			try {
				// If the cache returned nothing, no admin pages are added, but the admin default
				// set above remains.
				if (!overrideEntryFound && allAvailableHomePages!=null){
					// No user defined record; add the admin assigned page
					newPageList.add(allAvailableHomePages.getHomePage(assignedToUsersHomePageName));
				}
			} catch (UnknownHomePageException e) {
				// An assigned name that is no longer in the cache is skipped. The message is
				// written only when debug logging is enabled.
				if (LOG.isDebugEnabled()) LOG.error("User '"+userInfo.getUser()+"' has an invalid admin home page '"+assignedToUsersHomePageName+"' assigned. This page no longer exists.");
			}
		}

		newPages.setHomePages(newPageList);
		return newPages;
	}
	


	/**
	 * Commit the users home pages to LDAP.
	 * Stores homePagesXML unconditionally.
	 * 
     * @param userName the user whose home pages are stored
     * @param homePagesXML home pages xml configuration
     */
    public static  boolean setLdapHomePages(String userName, String homePagesXML){
    	String filter = LdapHomePageMgr.getSynergyPersonExtFilter(userName);
    	
    	boolean success=false;
    	try {
    		// Ensure that the Ext record has been created.
    		if (!TDSService.doesObjectExist(filter, "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com")){
    			TDSService.createSynergyPersonExtEntry(userName);
    		}
    		
    		Hashtable attributes = new Hashtable();
    		attributes.put("scHomePage", homePagesXML);
    		// The timestamp is written in the same update as the XML, so getLdapHomePageTimeStamp
    		// changes on every save. Failures return false rather than throwing.
    		attributes.put("scHomePageTimeStamp", String.valueOf(System.currentTimeMillis()));

    		success = TDSService.setObjectAttribtes(filter, "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", attributes);
    		if (!success) LOG.info("Failed to update LDAP with users home page for user: "+userName);
    	} catch (Exception e){
    		LOG.error("Failed to save home pages in LDAP.", e);
    	}
    	
    	return success;
    }
    
	private static String getSynergyPersonExtFilter(String userName){
		// Matches the per-user entry named after the user with an "Ext" suffix, e.g. "user1" gives
		// "(cn=user1Ext)".
		return "(cn=" + userName + "Ext)";
	}
}
