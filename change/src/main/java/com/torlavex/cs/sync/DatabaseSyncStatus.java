/*
 * Immutable record of one database's sync state: its path, display label, the CRs still to sync
 * and the last sync time in epoch milliseconds, with a one-line summary from toString.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;

import java.text.SimpleDateFormat;
import java.util.Date;

@Version("@(#) %full_filespec: DatabaseSyncStatus.java,2:java:W#1 %")
public class DatabaseSyncStatus {

	private final String databasePath;
	
	private final String databaseLabel;

	private final long remainingCrs;

	private final long lastSyncTimeMillis;

	public DatabaseSyncStatus(String databasePath, String databaseLabel, long remainingCrs, 
			long lastSyncTimeMillis) {
		
		this.databasePath = databasePath;
		this.databaseLabel = databaseLabel;
		this.remainingCrs = remainingCrs;
		this.lastSyncTimeMillis = lastSyncTimeMillis;
	}

	public String getDatabasePath() {
		return this.databasePath;
	}
	
	public String getDatabaseLabel() {
		return this.databaseLabel;
	}

	public long getRemainingUpdates() {
		return this.remainingCrs;
	}

	public long getLastUpToDateTime() {
		return lastSyncTimeMillis;
	}
	
	@Override
	public String toString() {
		// Only the time of day is shown, in the default time zone; for a label db1 with 3 CRs the
		// result reads like "db1: 3 CRs remaining; 14:05:09".
		final String lastSyncTimeString = new SimpleDateFormat("HH:mm:ss").format(new Date(this.lastSyncTimeMillis));
		return this.databaseLabel + ": " + this.remainingCrs + " CRs remaining; " + lastSyncTimeString;
	}
	
}
