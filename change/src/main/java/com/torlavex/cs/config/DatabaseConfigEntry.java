package com.torlavex.cs.config;

import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.util.ServiceLocator;

//Data structure to keep track of the various database entries
public class DatabaseConfigEntry
{
	/**
	 * Plain mutable holder; the setters validate nothing. For example, minSessions larger than
	 * maxSessions is accepted.
	 */
	private String name;
	private String alias;
	private String description;
	private String uid;
	private int sessionRatio;
	private int minSessions;
	private int maxSessions;
	private boolean enabled;
	private String databaseGuid;
	
	/*
	 * (non Javadoc)
	 * @return String representing the database alias.
	 */
	public String getAlias() {
		return alias;		
	}
	
	/*
	 * (non Javadoc)
	 * Setter for the field alias of the object, this relates to
	 * the database alias.
	 */
	public void setAlias(String alias) {
		this.alias = alias;		
	}
	
	/**
	 * Get the database description.
	 * @return String representing the database description.
	 */
	public String getDescription() {
		return description;	    
	}
	
	/**
	 * Set the config entry description. This string is the description
	 * of any particular database.
	 */
	public void setDescription(String description) {
		this.description = description;	    
	}
	
	/* Determine if the database is enabled.
	 */
	public boolean isEnabled() {
		return enabled;	    
	}
	/*
	 * Set an indicator of the enabled state of the database.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;	    
	}
	
	/*
	 * Return the maximum amount of sessions that should be
	 * used for this database.
	 */
	public int getMaxSessions() {
		return maxSessions;	    
	}
	/*
	 * Set the maximum quantity of sessions that can be used for this database.
	 */
	public void setMaxSessions(int maxSessions) {
		this.maxSessions = maxSessions;		
	}
	
	/*
	 * Get the minimum number of sessions that should be created for this
	 * database
	 */
	public int getMinSessions() {
		return minSessions;
    }
	
	/*
	 * Set the minimum number of sessions that have to be created for this 
	 * database
	 */
	public void setMinSessions(int minSessions) {
		this.minSessions = minSessions;	    
	}
	
	/*
	 *Return the database name.
	 */
	public String getName() {
		return name;	    
	}
	/*
	 *Set the database name.
	 */
	public void setName(String name) {
		this.name = name;	    
	}
	
	/*
	 *Return the session ratio for this database
	 */
	public int getSessionRatio() {
		return sessionRatio;	    
	}
	/*
	 *Set the session ratio for this database.
	 */
	public void setSessionRatio(int sessionRatio) {
		this.sessionRatio = sessionRatio;
	}
	
	/*
	 * get the uid of this particular database
	 */
	public String getUid() {
		return uid;	    
	}
	/*
	 * Set the uid of this particular database.
	 */
	public void setUid(String uid) {
		this.uid = uid;	    
	}
	
	
	/**
	 * Returns true if the database has encountered a local error that would
	 * make the retrieval of information incorrect, otherwise false.
	 */
	public boolean isInvalid() {
		// Only local databases are checked. A remote database, or a local one with no recorded
		// error, counts as valid.
		boolean invalid = false;
		// The name is the key for both the locality check and the error lookup, so it must be set
		// before any status method is called. Each call looks the error up again, so results can
		// change between calls.
		if ( ServiceLocator.databaseInfoProvider().isDatabaseLocal(name) ){
			DatabaseError databaseError = ErrorUtils.getDatabaseError(name);
			if (databaseError != null) {
				invalid = databaseError.isInvalid();
			}
		} 
		return invalid;
	}
	
	/**
	 * Returns a string if the database has encountered a local error that 
	 * would make the retrieval of information incorrect.
	 * @return String The error encountered for the database defaulting to
	 * ENABLED.
	 */
	public String getStatus() {
		// Stays ENABLED unless a local database has a recorded error, whose status then replaces
		// it.
		String status = ErrorConstants.ErrorStatus.ENABLED.toString();
		if ( ServiceLocator.databaseInfoProvider().isDatabaseLocal(name) ){
			DatabaseError databaseError = ErrorUtils.getDatabaseError(name);
			if (databaseError != null) {
				status = databaseError.getStatus();
			}
		} 
	    return status;
	}
	
	/**
	 * Returns a string if the database has encountered a local error that 
	 * would make the retrieval of information incorrect.
	 * @return String The error encountered for the database defaulting to
	 * ENABLED.
	 */
	public String getLocalizedStatus() {
		// Same rule as getStatus, using the localized text.
		String localizedStatus = ErrorConstants.ErrorStatus.ENABLED.getLocalizedStatus();
		if ( ServiceLocator.databaseInfoProvider().isDatabaseLocal(name) ){
			DatabaseError databaseError = ErrorUtils.getDatabaseError(name);
			if (databaseError != null) {
				localizedStatus = databaseError.getLocalizedStatus();
			}
		} 
	    return localizedStatus;
	}
	
	/**
	 * Returns the database GUID where available.
	 */
	public String getDatabaseGuid() {
		return databaseGuid;
	}
	
	/**
	 * Sets the database GUID value for the current database config entry.
	 * @param databaseGuid The database GUID value to set. Can be null.
	 */
	public void setDatabaseGuid(String databaseGuid) {
		this.databaseGuid = databaseGuid;
	}
	
}
