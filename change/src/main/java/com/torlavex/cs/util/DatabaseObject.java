/*
 * Holds status for one database: its name and alias, a user list, counts set by callers, an
 * activity flag and a snapshot of its pooled CM sessions. Identity rests on the name alone, since
 * equals, hashCode and compareTo read only that field, so objects with different aliases or counts
 * are equal. The flag and session list keep their defaults, 0 and null, until setActiveStatus and
 * setSessionList are called.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.session.CmSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Class that contains the Database related information
 */

public class DatabaseObject implements Comparable<DatabaseObject>, Serializable {

	private static final long serialVersionUID = 1L;
	
	private final String database;
	private int activeStatus;
	private int cmSessionCount;
	private int activeUserCount;
	private final List<User> userList;
	private List<CmSessionObject> sessionList;
	private final String databaseAlias;

	public DatabaseObject(String databaseName, String databaseAlias, List<User> userList){
		this.database = databaseName;
		this.userList = userList;
		this.databaseAlias = databaseAlias; 
	}

	public String getDatabase() {
		return database;
	}

	public int getActiveUserCount() {
		return activeUserCount;
	}

	public void setActiveUserCount(int activeUserCount) {
		this.activeUserCount = activeUserCount;
	}

	public int getCmSessionCount() {
		return cmSessionCount;
	}

	public void setCmSessionCount(int cmSessionCount) {
		this.cmSessionCount = cmSessionCount;
	}

	/**
	 * Wraps the constructor's list in a read-only view, so later changes the caller makes to that
	 * list still show through.
	 */
	public List<User> getUserList() {
		return Collections.unmodifiableList(userList);
	}

	public void setSessionList() {		
		// Rebuilds the snapshot on each call and stores it read-only; getSessionList returns null
		// before the first call.
		this.sessionList = Collections.unmodifiableList(getSessionDetails(database)); 
	}

	public List<CmSessionObject> getSessionList() {
		return sessionList;
	}

	public int getActiveStatus() {
		return activeStatus;
	}

	public void setActiveStatus() {

		// Status is 1 unless CcmApi reports the database disabled, and it reflects only the moment
		// of this call.
		if(!new CcmApi().isDatabaseDisabled(this.database)) 
			this.activeStatus = 1;
		else
			this.activeStatus =0;
	}

	private static List<CmSessionObject> getSessionDetails(String database) {
		
		List<CmSessionObject>sessionList =new ArrayList<CmSessionObject>();
		CmSessionObject sessionInfo;
		
		// Copies each pooled session of this database into a CmSessionObject, with its creation
		// time formatted by SystemLoadUtil, in the order the pool's map yields its values.
		Collection<CmSession> cmSessions = PTUtility.getSessionTable()
									.getSessionPool().getPoolFor(database).getSessions().values();

		for(CmSession session:cmSessions){
			sessionInfo = new CmSessionObject();
			sessionInfo.setDatabase(session.getDatabase());
			sessionInfo.setCreationDate(SystemLoadUtil.formatDate(session.getCreationTime()));
			sessionInfo.setHostAddress(session.getDatabaseAddress());
			sessionInfo.setHostName(session.getHost().getHostname());
			sessionInfo.setSessionId(session.getSessionId());
			sessionList.add(sessionInfo);
		}
		
		return sessionList;	
	}
	
	@Override
	public String toString() {
		return "DatabaseName =" + this.getDatabase() + "\n " + 
			"ActiveUserCount =" + this.getActiveUserCount() + "\n " + 
			"CmSessionCount =" + this.getCmSessionCount() + "\n " + 
			"isActive =" + this.getActiveStatus();
	}

	@Override
	public boolean equals(Object o) {
		if(o==null || !o.getClass().equals(this.getClass()))
			return false;
		DatabaseObject compareTo = (DatabaseObject) o;
		return database.equals(compareTo.database);
	}

	/**
	 * Rejects null or another class with ClassCastException, as equals rejects them, then orders
	 * by the database name's natural String order.
	 */
	public int compareTo(DatabaseObject o) {
		if (o==null || !o.getClass().equals(this.getClass())) 
			throw new ClassCastException();
		return database.compareTo(o.database);
	}

	@Override
	public int hashCode() {
		return database.hashCode();
	}

	public String getDatabaseAlias() {
		return this.databaseAlias;
	}
	
	
}
