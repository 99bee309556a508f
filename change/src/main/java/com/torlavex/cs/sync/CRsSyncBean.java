/*
 * Holds one database's sync figures: the name, remaining CR count and last sync time given to the
 * constructor, plus a sync status that can be changed later.
 */
package com.torlavex.cs.sync;

public class CRsSyncBean {

	public static enum SyncStatus { SYNCED, UNSYNCED }
	
	private final String databaseName;

	private final long remainingCrs;

	private final String lastSyncTime;

	/**
	 * The constructor does not set this, so it stays null until setSyncStatus is called.
	 */
	private SyncStatus syncStatus;
	
	public CRsSyncBean(String dbName, long remainingCrs, String lastSyncTime) {
		this.databaseName = dbName;
		this.remainingCrs = remainingCrs;
		this.lastSyncTime = lastSyncTime;
	}

	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public long getRemainingUpdates() {
		return remainingCrs;
	}

	public String getUpToDateTime() {
		return lastSyncTime;
	}
	
}
