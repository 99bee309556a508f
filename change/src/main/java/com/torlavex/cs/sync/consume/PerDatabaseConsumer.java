/*
 * Runs a loop that waits for snapshots from the central side starting at a persisted next ID,
 * saves them into one database through GhostCrUpdater, and moves the ID past the last snapshot
 * saved. The loop continues while the thread is not interrupted and the database has pooled
 * sessions; each failure type gets its own logging and retry handling. Interruption, the database
 * going offline, or a Throwable that is not an Exception ends the loop, after which the SavedId is
 * closed; finalize closes it again.
 */
package com.torlavex.cs.sync.consume;

import com.caucho.hessian.client.HessianRuntimeException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.internal.services.CentralNotSetException;
import com.torlavex.cs.internal.services.types.ChangeHessianProxyFactory;
import com.torlavex.cs.session.CmSessionTable;
import com.torlavex.cs.sync.ResetNextIdException;
import com.torlavex.cs.sync.SavedId;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.sync.SyncException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Uploads change requests from the central database to the specified
 * {@linkplain #PerDatabaseConsumer(String, GhostCrUpdater, SavedId) remote database}.
 */
@Version("@(#) %full_filespec: PerDatabaseConsumer.java,36:java:W#1 %")
class PerDatabaseConsumer implements Runnable {

    private static final Logger log = Logger.getLogger(PerDatabaseConsumer.class);

    private final String database;
    private final SavedId nextId;
    private final GhostCrUpdater updater;
    private final String centralUrl;

    /**
     * Create a new snapshot consumer for the <var>database</var>.
     */
    public PerDatabaseConsumer(String database, GhostCrUpdater updater, SavedId nextId) {
        this.database = database;
        this.nextId = nextId;
        this.updater = updater;
        // centralUrl stays null here; on a remote server that null is what awaitSnapshots passes
        // to connectTo.
        this.centralUrl = null;
    }

    /**
     * Create a new snapshot consumer for the <var>database</var>.
     *
     * @param database Uploads change requests to this database.
     * @param updater Ghost CR updater.
     * @param nextId Next CR to sync.
     * @param centralUrl Central server logs are read from this URL.
     */
    public PerDatabaseConsumer(String database, GhostCrUpdater updater, SavedId nextId, String centralUrl) {
        this.database = database;
        this.nextId = nextId;
        this.updater = updater;
        this.centralUrl = centralUrl;
    }

    public void run() {

        // Tracks whether the last failure was a lost or unset central server, so the outage
        // message logs once per outage and the reconnect message once on the first success after
        // it.
        boolean centralDown = false;

        log.info("Syncing CRs for '" + database + "'...");
        while (!Thread.currentThread().isInterrupted() && isOnline()) {
            try {

                awaitSnapshotsAndUpdate();

                // If we can iterate, it means the central database is available.
                if (centralDown) {
                    log.info("Reconnected '" + database + "' to central server.");
                    centralDown = false;
                }

            } catch (ResetNextIdException e) {
                log.info("The central server sync log has fewer events than expected. "
                         + "Resetting next expected event ID to " + e.getNewNextId() + ".");
                try {
                    nextId.set(e.getNewNextId());
                } catch (IOException ex) {
                    log.error("Could not save the ID of the most recently synced CR. Will retry soon... ", ex);
                }
            } catch (InterruptedException ex) {
                // Catching InterruptedException clears the flag, so it is set again before leaving
                // the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (HessianRuntimeException ex) {

                if (!centralDown) {
                    log.warn("Central server unavailable to '" + database + "'. Will try again soon...");
                }
                centralDown = true;

                // A socket timeout is treated like an empty wait and the request is reissued at
                // once; other Hessian failures wait out the retry interval first.
                if (ChangeHessianProxyFactory.isSocketTimeoutException(ex)) {
                    log.warn("Socket timed out waiting for central CRs.");
                } else {
                    sleepUntilRetry();
                }

            } catch (CentralNotSetException e) {
                if (!centralDown) {
                    log.info("Central server not set. Database '" + database + "' will connect once set.");
                }
                centralDown = true;
                sleepUntilRetry();
            } catch (Exception ex) {
                log.warn("Could not sync CRs to '" + database + "'. Will try again soon...");
                sleepUntilRetry();
            } catch (Throwable ex) {
                log.error("Stopped syncing CRs for '" + database + "' after an unexpected error.", ex);
                break;
            }
        }

        // Reached on every exit from the loop, including going offline and interruption.
        nextId.close();

        log.info("Stopped syncing CRs for '" + database + "'.");
    }

    private boolean isOnline() {
        try {
            CmSessionTable sessionTable = PTUtility.getSessionTable();
            if (sessionTable == null) {
                return false;
            } else {
                // Online means the session table exists and holds at least one pooled entry for
                // this database; a null table or any error counts as offline, which ends run.
                return sessionTable.getPoolFor(database).size() > 0;
            }
        } catch (Exception ex) {
            log.error("Could not get online status of '" + database + "'.", ex);
            return false;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        nextId.close();
    }

    private static void sleepUntilRetry() {
        try {
            // Interval in seconds from the app setting, 120 if unset. An interrupt here only sets
            // the flag again, and the while condition in run then stops the loop.
            long sleepAmountSec = ServiceLocator.appSettings().getAbsLong("central_unavailable.retry_every_secs", 120);
            TimeUnit.SECONDS.sleep(sleepAmountSec);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Query CR copies from the central server and save them to a destination
     * Change Request database.
     */
    void awaitSnapshotsAndUpdate() throws InterruptedException, SyncException {

        List<Snapshot> snapshots = awaitSnapshots();

        // An interrupt during the wait returns without saving, and an empty batch leaves the next
        // ID unchanged.
        if (Thread.currentThread().isInterrupted()) {
            return;
        } else if (snapshots.isEmpty()) {
            return;
        }

        updater.updateGhostCrs(snapshots, database);

        /* Records the next change request to sync in a system setting.
         */
        try {

            Snapshot last = snapshots.get(snapshots.size() - 1);
            // The last element is taken as the highest event, so a batch ending at event 41 stores
            // 42.
            long nextID = last.getSyncEventId() + 1;
            nextId.set(nextID);

        } catch (IOException e) {
            // The CRs are already saved but the ID is not, so the next pass fetches the same batch
            // again.
            log.error("Could not save the ID of the most recently updated CR. Will retry soon... ", e);
        }
    }

    private List<Snapshot> awaitSnapshots() throws InterruptedException, SyncException {
        ServerTypeService serverTypeService = ServiceLocator.getServerTypeService();
        // A standalone server gets IllegalStateException, which run handles as an ordinary
        // Exception: it logs and retries after the sleep.
        if (serverTypeService.isRemoteServer()) {
            return ServiceLocator
                .centralServerFactory()
                .connectTo(centralUrl)
                .awaitSnapshotsSince( nextId.get(), database);
        } else if (serverTypeService.isCentralServer()) {
            return ServiceLocator.syncService().awaitSnapshotsSince(nextId.get(), database);
        } else {
            throw new IllegalStateException("Running snapshot consumer in standalone server!");
        }
    }
}
