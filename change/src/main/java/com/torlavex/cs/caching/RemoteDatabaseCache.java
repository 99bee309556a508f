/*
 * Keeps the list of database entries reported by each remote server, keyed by server URL, in an
 * ehcache named databaseCache with default settings. Lookups by database name scan every server's
 * list and compare names case-insensitively, returning the first match in key order or null.
 */
package com.torlavex.cs.caching;

import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

class RemoteDatabaseCache {
	
	private final static String DATABASE_CACHE = "databaseCache"; 
	
	private final Cache cache;
	
	public RemoteDatabaseCache() {
		ServiceLocator.cacheManager().addCache(DATABASE_CACHE);
		cache = ServiceLocator.cacheManager().getCache(DATABASE_CACHE);
	}

	public List<DatabaseEntry> getRemoteServerDatabaseList(String remoteServerUrl) {
		Element element = cache.get(remoteServerUrl);
		// A miss yields an empty list, and callers always get an unmodifiable view.
		List<DatabaseEntry> temp = element != null ? (List<DatabaseEntry>) element.getValue() : Collections.emptyList();
		return Collections.unmodifiableList(temp);
	}
	
	public List<DatabaseEntry> getAllDatabases() {
		List<String> keys = cache.getKeys();
		List<DatabaseEntry> entries = new ArrayList<DatabaseEntry>();
		for (String key : keys) {
			entries.addAll(getRemoteServerDatabaseList(key));
		}
		return entries;
	}
	
	/**
	 * If two servers report the same name, the URL returned depends on the cache's key order.
	 */
	public String getRemoteServerUrlFromDatabaseName(String databaseName) {
		List<String> keys = cache.getKeys();
		for (String key : keys) {
			List<DatabaseEntry> databaseNames = getRemoteServerDatabaseList(key);
			for (DatabaseEntry data : databaseNames) {
				if (data.getName().equalsIgnoreCase(databaseName))
					return key;
			}
		}
		
		return null;
	}

	public void put(String remoteServerUrl, List<DatabaseEntry> databaseEntries) {
		cache.put(new Element(remoteServerUrl, databaseEntries));
	}

	public DatabaseEntry getDatabaseEntry(String databaseName) {
		for (String key : (List<String>) cache.getKeys()) {
			List<DatabaseEntry> entires = getRemoteServerDatabaseList(key);
			for (DatabaseEntry databaseEntry : entires) {
				if (databaseEntry.getName().equalsIgnoreCase(databaseName)) { 
					return databaseEntry;
				}
			}
		}
			
		return null;
	}

	public void removeDatabasesForRemoteServer(String remoteServerUrl) {
		cache.remove(remoteServerUrl);
	}
	
	/**
	 * Compares the cached list with a new one using DatabaseEntry equality and notifies the search
	 * manager and privilege provider for each entry that disappeared. It does not update the
	 * cache, so it must run before put; after put the cached list equals the new one and nothing
	 * would be found.
	 */
	void determineRemovedDatabases(String remoteServerUrl, List<DatabaseEntry> databaseEntries) {
		List<DatabaseEntry> databases = getRemoteServerDatabaseList(remoteServerUrl);
		
		for (DatabaseEntry currentEntry : databases) {
			if (databaseEntries.contains(currentEntry) == false) {
				
				PTUtility.getSessionTable().getSearchMgr().databaseRemoved(currentEntry.getName());
				ServiceLocator.privilegeProvider().getCmPrivilegeProvider().removeDatabase(currentEntry.getName());
			}
		}
	
	}
	
}
