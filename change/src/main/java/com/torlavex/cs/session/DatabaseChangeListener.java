/*
 * Turns database mode changes into stopping and restarting databases. Each instance registers a
 * change listener with a shared DatabaseUtilsImpl, and every change event runs
 * checkModeToManageSessions. That method stops each local database that has newly entered single
 * user mode, then restarts each recorded database that has returned to multi-user mode. The static
 * set of recorded names is shared across calls and ties the two passes together.
 * IsDatabaseInSingleUserMode starts PeriodicDBEventPoller, and checkModeToManageSessions tells it
 * to stop once no recorded database remains.
 */
package com.torlavex.cs.session;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.router.DatabaseMode;
import com.torlavex.cm.jrfc.router.DatabaseUtils;
import com.torlavex.cm.jrfc.router.DatabaseUtilsImpl;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class DatabaseChangeListener {

	private static final DatabaseUtils databaseUtils = new DatabaseUtilsImpl();
	/**
	 * Names of databases already stopped for single user mode; it lasts across events so that each
	 * database is stopped once per entry into that mode.
	 */
	private static Set<String> dbsInSingleUesrMode = new HashSet<String>();
	static final Logger log = Logger.getLogger(DatabaseChangeListener.class);

	/**
	 * Each construction adds one more listener to the shared DatabaseUtils, so two instances mean
	 * two scans per change event.
	 */
	public DatabaseChangeListener() {
		databaseUtils.addDatabaseChangeListener(new DBChangeListner());
	}

	private static class DBChangeListner implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			checkModeToManageSessions();
		}
	}

	public static void checkModeToManageSessions() {
		// iterate through each database and find out if it is into single user mode
		// if it is newly into single user mode log the error and stop the database
		// for each database known to be in single user mode, restart it once it is back into multi-user mode.

		List<String> allDatabases = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
		for (String dbName : allDatabases) {
			try {
				// The contains check skips databases already recorded, so the error is logged and
				// the stop is issued only on the first event that sees the mode.
				if (DatabaseMode.SINGLE_USER_MODE.equals(databaseUtils.getDatabaseMode(dbName))
						&& !dbsInSingleUesrMode.contains(dbName)) {
					dbsInSingleUesrMode.add(dbName);
					DatabaseError databaseError = new DatabaseError(PTUtility.getSystemData()
							.getDatabaseAlias(dbName), ErrorConstants.ErrorCode.DB_SINGLE_USER_MODE,
							new String[] { dbName }, dbName, ServerUtils.getServerName());
					ErrorUtils.logComponentError(databaseError);
					// The stop carries the same error code and parameters as the logged
					// DatabaseError, so both report the same reason.
					new CcmApi().stopDatabase(dbName, true,
							ErrorConstants.ErrorCode.valueOf(databaseError.getErrorCode()), databaseError
									.getErrorParameters());
					log.error(databaseError.getErrorMessage());
				}
			}
			catch (UnknownDatabaseException e) {
				log.error("The database is not known: "+dbName);
			}
			catch (CcmIOException e) {
				log.error("Failed to read database mode for "+dbName);
			}
		}
		// An explicit iterator is needed so entries can be removed while looping; if the mode read
		// fails, the entry stays and is checked again on the next event.
		for (Iterator<String> it = dbsInSingleUesrMode.iterator(); it.hasNext();) {
			String dbName = it.next();
			try {
				if (DatabaseMode.MULTI_USER_MODE.equals(databaseUtils.getDatabaseMode(dbName))) {
					// The entry is removed before the restart, so a restart that throws
					// CcmApiException is only logged and is not retried later.
					it.remove();
					new CcmApi().restartDatabase(dbName);
				}
			}
			catch (CcmIOException e) {
				log.error("Failed to read database mode for "+dbName);
			}
			catch (CcmApiException e) {
				log.error("Failed to enable the database "+dbName);
			}
		}
		// An empty set means nothing is left to watch for a return to multi-user mode.
		if(dbsInSingleUesrMode.isEmpty()){
			PeriodicDBEventPoller.getInstance().setStopState(true);
		}
	}

	public static boolean IsDatabaseInSingleUserMode(String dbName) {
		List<String> allDatabases = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
		for (String dbname : allDatabases) {
			try {
				// The mode is read before the names are compared, so each listed database's mode
				// is read until the match is found.
				if (DatabaseMode.SINGLE_USER_MODE.equals(databaseUtils.getDatabaseMode(dbname))
						&& dbName.equals(dbname)) {
					PeriodicDBEventPoller periodicDBEventPoller = PeriodicDBEventPoller.getInstance();
					if (!periodicDBEventPoller.isAlive()) {
						PeriodicDBEventPoller.getInstance().setStopState(false);
						periodicDBEventPoller.start();
					}
					return true;
				}
			}
			catch (UnknownDatabaseException e) {
				log.error("The database is not known: "+dbName);
			}
			catch (CcmIOException e) {
				log.error("Failed to read database mode for "+dbName);
			}
		}
		// Also reached when dbName is not a local database or its mode could not be read.
		return false;
	}

}
