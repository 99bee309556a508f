package com.torlavex.cs.search;

import java.util.Date;

/** 
 * Holds info about the search database, i.e. when was it built, 
 * how much time was spent on querying the database
 * 
 */
public class SearchDatabaseInfo {
	private long crQueryTime;
	private long taskQueryTime;
	private long indexCompleteTime;
	
	/**
	 * Default constructor.
	 */
	
	SearchDatabaseInfo() {
		crQueryTime = 0;
		taskQueryTime = 0;
		indexCompleteTime = 0; // 0 represents the milliseconds timed at January 1, 1970 GMT
	}
	
	/**
	 * Constructor with timer values.
	 */
	
	SearchDatabaseInfo(long crQueryTime, long taskQueryTime, long indexCompleteTime) {
		this.crQueryTime = crQueryTime;
		this.taskQueryTime = taskQueryTime;
		this.indexCompleteTime = indexCompleteTime;
	}
	
	/**
	 * Copy constructor.
	 */
	
	SearchDatabaseInfo(SearchDatabaseInfo copy) {
		// Copies through the getters, so a subclass that overrides them decides what gets copied.
		this.crQueryTime = copy.getCrQueryTime();
		this.taskQueryTime = copy.getTaskQueryTime();
		this.indexCompleteTime = copy.getIndexCompleteTime();
	}
	
	public long getCrQueryTime() {
		return crQueryTime;
	}
	
	public void setCrQueryTime(long crQueryTime) {
		this.crQueryTime = crQueryTime;
	}
	
	/**
	 * Get the time in milliseconds at which the index was last completed or modified. 
	 */
	
	public long getIndexCompleteTime() {
		return indexCompleteTime;
	}
	
	/**
	 * Get the time when the index was last completed or modified as a Date.
	 */
	
	public Date getIndexCompleteDate() {
		// Returns a new Date on each call. A value of 0, as set by the default constructor, gives
		// the epoch.
		return new Date(indexCompleteTime);
	}
	
	/**
	 * Set the time in milliseconds at which the index was last completed or modified. 
	 */
	
	public void setIndexCompleteTime(long indexCompleteTime) {
		this.indexCompleteTime = indexCompleteTime;
	}
	
	public long getTaskQueryTime() {
		return taskQueryTime;
	}
	
	public void setTaskQueryTime(long taskQueryTime) {
		this.taskQueryTime = taskQueryTime;
	}
	
	/**
	 * Determines if one SearchDatabaseInfo object equals another
	 * according to their timer values.
	 */
	
	public boolean equals(Object other) {
		// instanceof is false for null, so equals(null) returns false. A subclass instance
		// compares equal when the three values match.
		if (!(other instanceof SearchDatabaseInfo)) {
			return false;
		}
		
		SearchDatabaseInfo o = (SearchDatabaseInfo)other;
		
		// All three values must match exactly. Two objects built with the default constructor are
		// always equal.
		return crQueryTime == o.crQueryTime && 
			   taskQueryTime == o.taskQueryTime && 
			   indexCompleteTime == o.indexCompleteTime;
	}
}
