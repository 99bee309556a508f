/*
 * Holds one user's or group's home page assignment, meaning a name, a default home page and a list
 * of home page names; both constructors copy the list, and getUserDisplayName looks the name up in
 * the LDAP display-name cache.
 */
package com.torlavex.cs.homepage;

import com.torlavex.cs.ldap.LdapCacheService;

import java.util.ArrayList;
import java.util.List;

public class HomePageAssignment
{
	private String	   name;
	private String	   defaultHomePage;
	private List<String> homePages;
	
	public HomePageAssignment(String name, String defaultHomePage, List<String> homePages)
	{
		this.name = name;
		this.defaultHomePage = defaultHomePage;
		this.homePages = new ArrayList<String>(homePages);
	}
	
	public HomePageAssignment(HomePageAssignment assignment)
	{
		name = assignment.getName();
		defaultHomePage = assignment.getDefaultHomePage();
		List<String> lst = assignment.getHomePages();
		homePages = new ArrayList<String>(lst);
	}
	
	public String getDefaultHomePage()
	{
		return defaultHomePage;
	}
	
	public List<String> getHomePages()
	{
		// Returns the stored list itself, so a caller's changes alter this assignment.
		return homePages;
	}
	
	public String getName() { 
		return name; 
	}
	
	public String getUserDisplayName() {
		return LdapCacheService.getUserDisplayNameFromCache(name);
	}
}
