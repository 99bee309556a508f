package com.torlavex.cs.homepage;

import com.torlavex.cs.ldap.LdapCacheService;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to store assignment of browsable views to a user or a UG.
 */
public class BrowsableQueriesAssignment {
		
	// Name of user or UG to which views are assigned
	private String name;
	// List of browsable views to be assigned to a user or UG
	private List<String>  browsableQueries;

	public BrowsableQueriesAssignment(String name, List<String> browsableQueries) {
		
		this.name = name;
    	this.browsableQueries = new ArrayList<String>(browsableQueries);
	}
	
	public BrowsableQueriesAssignment(BrowsableQueriesAssignment toCopy) {
		
		name = toCopy.getName();
		List<String> oldList = toCopy.getBrowsableQueries();
    	browsableQueries = new ArrayList<String>(oldList);
	}
	
	public List<String> getBrowsableQueries() {
		return browsableQueries;
	}
	
	public String getName() {
		return name;
	}
	
	public String getUserDisplayName() {
		
		return LdapCacheService.getUserDisplayNameFromCache(name);
	}
}
