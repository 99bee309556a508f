package com.torlavex.cs.session;

import com.torlavex.cm.annotations.Version;

/**
 * Classes implementing this interface broadcast event about the state of the database:
 * <ul>
 * <li>the database is back online </li>
 * <li>the database went offline </li>
 * </ul>
 * 
 * <p> Listeners should implement the {@link DatabaseListener} interface.
 * 
 * @see DatabaseListener
 */
@Version("@(#) %full_filespec: DatabaseBroadcaster.java,4:java:W#1 %")

public interface DatabaseBroadcaster {
	/**
	 * Add a listener for this brodcaster.
	 * 
	 * @param listener the listener to add
	 */
	public void addDatabaseListener(DatabaseListener listener);
	
	/**
	 * Remove a listener from this broadcaster.
	 * 
	 * @param listener the listener to remove
	 */
	public void removeDatabaseListener(DatabaseListener listener);
}
