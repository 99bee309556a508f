package com.torlavex.cs.session;

import com.torlavex.cm.annotations.Version;

/**
 * Classes implementing this interface are notified about database events like
 * database coming back online or going offline.
 * 
 * @see DatabaseBroadcaster
 */
@Version("@(#) %full_filespec: DatabaseListener.java,1:java:W#2 %")
public interface DatabaseListener {
	/**
	 * Invoked when the database is brought online.
	 * 
	 * @param database the database path.
	 */
	void databaseOnline(String database);
	
	/**
	 * Invoked when the database is taken offline.
	 * 
	 * @param database the database path.
	 */
	void databaseOffline(String database);
}
