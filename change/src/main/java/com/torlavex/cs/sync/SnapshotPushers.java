/*
 * Keeps one background push task per database in the cluster other than the central one, each
 * tracked in workers by database name. refresh() re-reads the database list and cancels tasks
 * whose database is no longer listed, offline or incompatible. It then starts tasks for databases
 * that have none, or whose task has finished. The lock guards both workers and the started flag,
 * so refresh() does nothing before start() or after stop(). forCentralServer() makes database
 * online/offline events and remote configuration changes trigger a full refresh().
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.internal.services.RemoteServerListener;
import com.torlavex.cs.internal.services.RemoteServerPinger;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.session.DatabaseListener;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.session.SessionPool;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Version("%full_filespec: SnapshotPushers.java,4:java:W#1 %")
public class SnapshotPushers {
	private static final Logger log = Logger.getLogger(SnapshotPushers.class);

	private final String centralDb;
	private final DatabaseInfoProvider dbInfo;

	/**
	 * A cached pool grows to one thread per running push task; stop() interrupts them all through
	 * shutdownNow().
	 */
	private final ExecutorService threads = Executors.newCachedThreadPool(new NamedThreadFactory("Snapshot pusher"));
	private final File nextIdsDir;

	private final SyncService syncService;

	private final Object lock = new Object();

	/**
	 * Read and changed only while holding lock, by refresh() and stopStaleWorkers().
	 */
	private final Map<String, Future<?>> workers = Generic.hashMap();

	/**
	 * Guarded by lock; refresh() returns early while this is false.
	 */
	private boolean started;

	SnapshotPushers(String centralDb, DatabaseInfoProvider dbInfo, File nextIdsDir, SyncService syncService) {
		this.dbInfo = dbInfo;
		this.centralDb = centralDb;
		this.nextIdsDir = nextIdsDir;
		this.syncService = syncService;
	}

	public static SnapshotPushers forCentralServer(String centralDbName,
	                                               DatabaseInfoProvider provider,
	                                               File nextIdsDir,
	                                               SessionPool pool,
	                                               RemoteServerPinger pinger,
	                                               SyncService service) {
		final SnapshotPushers pushers = new SnapshotPushers(centralDbName, provider, nextIdsDir, service);

		// The listeners ignore which database changed; any event causes a full refresh() of every
		// database.
		pool.addDatabaseListener(new DatabaseListener() {
			@Override
			public void databaseOnline(String databaseName) {
				pushers.refresh();
			}

			@Override
			public void databaseOffline(String databaseName) {
				pushers.refresh();
			}
		});

		pinger.addListener(new RemoteServerListener() {
			@Override
			public void remoteConfigurationDidChange() {
				pushers.refresh();
			}
		});

		return pushers;
	}

	public void start() {
		log.info("Starting threads to sync CRs.");

		synchronized (lock) {
			started = true;
		}

		// Runs after started is set, so this first pass actually starts workers.
		refresh();
	}

	public void refresh() {
		final List<DatabaseEntry> all;

		try {
			// Fetched before taking the lock; on failure the method returns and every current
			// worker keeps running unchanged.
			all = dbInfo.getAllDatabases();
		} catch (Exception e) {
			log.warn("Could not get the list of databases for this cluster to start CR syncing. " +
					"Will try again later. " + e.getMessage());
			log.debug(e.getMessage(), e);
			return;
		}

		// An empty list still goes on, so stopStaleWorkers() cancels every existing worker.
		if (all.isEmpty()) {
			log.info("No task databases are available yet.");
		}

		synchronized (lock) {
			// Checked under the same lock that stop() uses to clear the flag, so a refresh either
			// completes its submissions first or sees started as false.
			if (!started) return;

			log.debug("Checking which databases should be pushed to.");

			stopStaleWorkers(all);

			for (DatabaseEntry db : all) {
				String name = db.getName();

				if (name.equals(centralDb)) continue; // no need to sync with ourselves

				Future<?> worker = workers.get(name);

				// A missing worker or a finished one (completed, failed or cancelled) is replaced
				// by a new task, but only if the database passes isOnlineAndCompatible().
				if (worker == null || worker.isDone()) {
					if (isOnlineAndCompatible(db)) {
						try {
							worker = threads.submit(SnapshotPusher.continueFromSavedId(name, nextIdsDir, syncService));
							workers.put(name, worker);
						} catch (IOException e) {
							log.warn("Failed to starting syncing CRs to database '" + name + "'. " +
									"Will try again later. " + e.getMessage());
							continue;
						}
					}
				} else {
					if (!isOnlineAndCompatible(db)) {
						log.info("Database '" + name + "' is no longer online.");
						// cancel(true) interrupts the running task; removing the entry lets a
						// later refresh() start a new one.
						worker.cancel(true);
						workers.remove(name);
					}
					log.debug("Already pushing ghost CRs for '" + name + "'.");
				}
			}
		}
	}

	/** Must be called from within synchronized block on lock. */
	private void stopStaleWorkers(List<DatabaseEntry> all) {
		assert (Thread.holdsLock(lock));

		// Copies the worker keys, then removes every listed name, so only databases no longer
		// listed remain; e.g. workers {A,B} and list {A,C} cancel B only.
		Set<String> activeDbs = Generic.hashSet(workers.keySet());
		for (DatabaseEntry db : all) {
			if (db.getName().equals(centralDb)) continue; // never sync with ourselves, so never in active list
			activeDbs.remove(db.getName());
		}

		for (String oldName : activeDbs) {
			if (oldName.equals(centralDb)) continue; // never sync with ourselves, so never in active list
			Future<?> oldWorker = workers.remove(oldName);
			assert (oldWorker != null) : "tried to remove pusher for unknown database";
			log.info("Database '" + oldName + "' is no longer known to this central server.");
			oldWorker.cancel(true);
		}
	}

	/**
	 * An online local database always qualifies. A remote one needs a known URL, a release level
	 * of at least v5_2_0_2 and an available server; a ChangeRuntimeException counts as not
	 * compatible, so the next refresh() tries again.
	 */
	private boolean isOnlineAndCompatible(DatabaseEntry db) {
		if (!db.isOnline()) return false;

		String name = db.getName();

		if (!dbInfo.isDatabaseLocal(name)) {
			String remoteUrl = dbInfo.getRemoteServerUrlFromDatabaseName(name);
			if (remoteUrl == null) return false;

			try {
				RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServer(remoteUrl);
				// older remote servers start CR syncing themselves
				if (remoteServer.getReleaseLevel() < ServiceUtils.v5_2_0_2) {
					log.debug("Database '" + name + "' is on an older release. " +
							"Its remote server will initiate CR syncing.");
					return false;
				}
				if (remoteServer.isAvailable()) {
					return true;
				}
				log.debug("Database '" + name + "' is not currently available. CRs will not be synced with it yet.");
				return false;
			} catch (ChangeRuntimeException e) {
				log.warn("Could not determine the release level of remote server at '" + remoteUrl +
						"'. Delaying CR syncing for this database.");
				return false;
			}
		}

		return true;
	}

	public void stop() {
		synchronized (lock) {
			started = false;
		}
		// Clears started first so concurrent refresh() calls stop submitting, then interrupts
		// tasks and waits up to 30 seconds for them to end.
		threads.shutdownNow();
		try {
			if (threads.awaitTermination(30, TimeUnit.SECONDS)) {
				log.info("Stopped threads that were updating ghost CRs.");
			} else {
				log.warn("Could not stop all threads that were updating ghost CRs.");
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing the interruption.
			Thread.currentThread().interrupt();
		}
	}
}
