/*
 * Runs the central server's side of syncing: it records changed CR ids as events in a SyncLog and
 * serves them to remote servers as filtered snapshots. sync and its callers syncAll and
 * syncStaleTasks append ids and then call notifyAll on the log, which wakes threads blocked in
 * awaitSnapshotsSince. Those threads read the events, pass them to the SnapshotBuffer that runs on
 * the single service thread, and record per-database progress in SyncProgress. The SyncLog
 * instance serves as the monitor for reads, waits, wakeups and close, while progress has its own
 * lock. After stop closes the log, later saves throw.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.dbaccess.RelationshipApi;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AlphanumComparator;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.TimedWait;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: SyncService.java,51:java:W#1 %")
public class SyncService {

	private static final Logger log = Logger.getLogger(SyncService.class);

	private final static String EXTRA_ATTRIBUTES = "ghost_cr.extra_attributes";

    /**
     * One worker thread, which start uses to run the snapshot buffer.
     */
    private final ExecutorService threads = Executors
            .newSingleThreadExecutor(new NamedThreadFactory("Sync Service"));

    private final SnapshotBuffer snapshotBuffer;
    private final SyncProgress progress = new SyncProgress();
    private final SyncLog syncLog;
    private final AccentApi accent;
    /**
     * Volatile so a value cached by one thread is seen by the others; it stays null until a lookup
     * succeeds.
     */
    private volatile String cachedCentralId;

    SyncService(SyncLog syncLog, SnapshotBuffer buffer, AccentApi accent,
            String cachedCentralId) {
        this.syncLog = syncLog;
        this.snapshotBuffer = buffer;
        this.accent = accent;
        this.cachedCentralId = cachedCentralId;
    }

    public static SyncService forCentralServer(File syncLogDir) {
        return new SyncService(SyncLog.forDirectory(syncLogDir), SnapshotBuffer
                .forCentralServer(), new AccentApi(), null);
    }

    public void start() {
        log.info("Starting sync service...");
        threads.execute(snapshotBuffer);
    }

    public void stop() {
        log.info("Stopping sync service...");
        // shutdownNow interrupts the buffer's thread. Closing under the log's monitor keeps the
        // close from landing in the middle of a synchronized read in awaitSnapshotsSince or
        // reportStatus.
        threads.shutdownNow();
        synchronized (syncLog) {
            syncLog.close();
            log.info("Closed sync event log.");
        }
        log.info("Sync service has stopped.");
    }

    public void syncStaleTasks(List<String> taskNumbers) throws SyncException {
        UserInfo admin = getChangeAdmin();

        PTError error = new PTError();
        RelationshipApi relationshipApi = new RelationshipApi(admin, error);
        Set<String> changeReqs = Generic.hashSet();
        for (String taskNumber : taskNumbers) {
            FormData form = new FormData();
            form.addAttribute(new FormAttribute("problem_number"));
            // Finds the problem numbers of CRs linked to each task through the has_associated_task
            // relationship, with no limit on matches; the set removes duplicates when several
            // tasks share a CR.
            if (relationshipApi.lookupRelationship(admin.getToken(), form,
                    "has_associated_task", PTUtility.id_TASK_PROBLEM, "task_number",
                    taskNumber, Integer.MAX_VALUE)) {
            	for (Object element : Collections.list(form.enumValues())) {
            		FormItem item = (FormItem) element;
            		changeReqs.add(item.getAttribute("problem_number").getValue());
            	}
            }
        }

        // The problem numbers are passed to sync as CR ids.
        sync(Generic.arrayList(changeReqs));
    }

    UserInfo getChangeAdmin() throws SyncException {
        String centralDcmId = PTUtility.getSystemData()
                .getCentralCrDatabase();
        // Throws SyncException when the central database is offline, and otherwise activates its
        // admin user; all the queries in this class run as that user.
        if (!ServiceLocator.databaseInfoProvider().isDatabaseOnline(
                centralDcmId)) {
            throw new SyncException(PTUtility.getSystemData()
                    .getResourceString("cannotPerformSyncingForX",
                    centralDcmId));
        }
        return ApiUtils.activateUser(new CcmApi()
                .activateDatabaseAdmin(centralDcmId));
    }

    public void syncAll() throws SyncException {
        log.info("Resyncing all CRs. Finding CRs to sync. This may take a while...");
        // The set merges the ids found by query with the guessed ones, so each CR is logged once.
        Set<String> crids = Generic.hashSet();
        crids.addAll(getAllExistingCridsFast());
        crids.addAll(guessDeletedCrids());
        List<String> list = Generic.arrayList(crids);
        // Sorted in descending alphanumeric order, so higher-numbered CRs get earlier event ids.
        Collections.sort(list, Collections.reverseOrder(new AlphanumComparator()));

        log.info("Resyncing all CRs. Updating sync log with all CRs...");
        sync(list);
        log.info("Resyncing all CRs. All ghost CRs are now being updated.");
    }

    private List<String> guessDeletedCrids() throws SyncException {
        int nextId = accent.getNextCrNumber(getChangeAdmin());
        // A negative next number is treated as unavailable, and nothing is guessed.
        if (nextId < 0) {
            return Collections.emptyList();
        }
        List<String> list = Generic.arrayList(nextId);
        String centralDcmId = PTUtility.getSystemData()
                .getCentralCrDatabase();
        // Without a central database name, or without its dbid or delimiter, the still-empty list
        // is returned.
        if (centralDcmId == null) {
            return list;
        }
        DatabaseEntry entry = ServiceLocator.databaseInfoProvider()
                .getDatabase(centralDcmId);
        String sessionId = entry.getDbid();
        String delimiter = entry.getDcmDelimiter();
        if (sessionId == null || delimiter == null) {
            return list;
        }

        // Builds an id for every number below the next CR number, which also covers deleted CRs;
        // for example, next number 4 with dbid D and delimiter # gives D#1, D#2 and D#3.
        for (int i = 1; i < nextId; i++) {
            list.add(sessionId + delimiter + i);
        }

        return list;
    }

    List<String> getAllExistingCridsFast() throws SyncException {
        UserInfo admin = getChangeAdmin();
        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);
        LongRequest req = RequestTracker.instance().beginRequest(admin,
                "All CRs query");
        try {
            // Queries every problem object, and a fatal error is raised as an unchecked exception.
            JApiCSQuery query = api.ccmCRCVQuery(req, "cvtype='problem'");
            query.interrogateErrorResults(error, false);
            if (error.isFatalError()) {
                throw new ChangeRuntimeException(error.getMessage());
            }
            CV[] crs = query.ret_cvs.getValue();
            List<CV> crList = Arrays.asList(crs);
            List<String> crids = Generic.<String> arrayList(crs.length);
            // Converts the objects to ids in batches of 5,000.
            for (List<CV> slice : TDSService.slice(crList, 5_000)) {
                crids.addAll(ServiceLocator.accentApi().getCrids(admin, slice));
            }
            return crids;
        }
        catch (CcmApiException e) {
            throw new ChangeRuntimeException(e);
        }
        finally {
            // Ends the tracked request whether the query succeeded or failed.
            RequestTracker.instance().endRequest(req);
        }
    }

    public void sync(String crid) {
        sync(Collections.singletonList(crid));
    }

    public void sync(List<String> crids) {
        try {
            // Saves in batches of 10,000 ids; a batch that fails with IOException is logged, and
            // the remaining batches are still saved.
            for (List<String> slice : TDSService.slice(crids, 10_000)) {
                try {
                    syncLog.saveEvents(slice);
                }
                catch (IOException e) {
                    // The message depends on the size of the whole list, not of the batch that
                    // failed.
                    if (crids.size() == 1) {
                        log.warn("Could not notify remote servers of change to CR "
                                + crids.get(0));
                    }
                    else {
                        log.warn("Could not notify remote servers of change to "
                                + crids.size() + " CRs");
                    }
                    log.debug("Failed to save sync event", e);
                }
            }
        }
        finally {
            // Wakes threads waiting in awaitSnapshotsSince even after a failure, so they recheck
            // the log.
            synchronized (syncLog) {
                syncLog.notifyAll();
            }
        }
    }

    public void removedRemoteServer() {
        synchronized (syncLog) {
            // Wakes every thread waiting on the log, so each one repeats its read.
            syncLog.notifyAll();
        }
    }

    public List<Snapshot> awaitSnapshotsSince(long eventId, String databaseName)
            throws SyncException {
        // Records the requested id first, which also tells SyncProgress that the previous batch
        // arrived.
        progress.updateNextEventId(databaseName, eventId);
        List<Snapshot> list = Collections.emptyList();
        long timeoutMins = ServiceLocator.appSettings().getAbsLong(
                "remote_wait_timeout_mins", 5);
        // The default of 5 minutes gives 300,000 ms to wait for new events.
        long timeoutMillis = timeoutMins * 60 * 1000;
        TimedWait wait = new TimedWait(timeoutMillis);
        try {
        	List<SyncEvent> syncEvents;
        	// Reads and waits happen under the log's monitor, the same one that sync and
        	// removedRemoteServer notify; a ResetNextIdException from getEventsSince propagates to
        	// the caller.
        	synchronized (syncLog) {
        		syncEvents = syncLog.getEventsSince(eventId);
        		while (syncEvents.isEmpty()) {
        			// When waitFor returns false, the caller gets an empty list without any
        			// filtering.
        			if (!wait.waitFor(syncLog)) {
        				return Collections.emptyList();
        			}
        			syncEvents = syncLog.getEventsSince(eventId);
        		}
        	}
			SyncEvent lastEvent = syncEvents.get(syncEvents.size() - 1);
			progress.updateLastSyncEvent(databaseName, lastEvent);
			// Waits up to 600 seconds for the buffer to supply snapshots for these events.
			list = snapshotBuffer.awaitSnapshots(syncEvents, 600, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        	// On interruption the flag is restored and the still-empty list goes through the
        	// filter, so an empty list is returned.
        	Thread.currentThread().interrupt();
        }

        return filterNonCentralSnaps(list);
    }

    private String getCentralDatabaseId() {
        // A null central database name is not cached, so the next call tries again; any exception
        // during the lookup is swallowed and leaves the cache null.
        if (cachedCentralId == null) {
            try {
                String dbname = PTUtility.getSystemData().getCentralCrDatabase();
                if (dbname == null) {
                    // No central database set...
                    return null;
                }
                cachedCentralId = PTUtility.getSessionTable()
                        .getPoolFor(dbname).getDcmId();
            }
            catch (Exception e) {
            }
        }
        return cachedCentralId;
    }

    /**
     * This method assumes all snaps are in order.
     */
    private List<Snapshot> filterNonCentralSnaps(List<Snapshot> snaps) {
        if (snaps.isEmpty()) {
            // Be nice and avoid the next log
            return snaps;
        }
        String centralDbid = getCentralDatabaseId();
        if (centralDbid == null) {
            log.warn("Unable to sync some CRs. The central database DBID is not set yet.");
            return Collections.emptyList();
        }
        List<Snapshot> filtered = Generic.arrayList(snaps.size());
        for (Snapshot snap : snaps) {
            // Keeps deleted CRs that have no modifiable-in value and CRs modifiable in the central
            // database; every other snapshot is skipped.
            if ((snap.isDeleted() && PTUtility.isNullOrEmpty(snap.getModifiableIn()))
                    || centralDbid.equals(snap.getModifiableIn())) {
                filtered.add(snap);
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Skipping sync of CR " + snap.getCrid()
                            + "; only modifiable in '"
                            + snap.getModifiableIn() + "'.");
                }
            }
        }

        if (!filtered.isEmpty()) {
            // We have some CRs that we should send, so we send those.
            return filtered;
        }

        /*
         * If we get here, that means that all of the anticipated snaps do not
         * need to be sent. Therefore, we anticipate that the client next ID is
         * messed up and needs to reset.
         */

        Snapshot lastSnap = snaps.get(snaps.size() - 1);
        // Every snapshot was filtered out, so the client is moved past the last one's event id;
        // for example, a last event id of 812 resets it to 813.
        throw new ResetNextIdException(lastSnap.getSyncEventId() + 1);
    }

    public void waitUntilCurrent(String databaseName) {
        // Returns at once unless this is the central server.
        if (!ServiceLocator.getServerTypeService().isCentralServer()) {
            return;
        }
        long currentEventId;
        // The next id is read under the log's monitor, but the wait happens outside it, so log
        // readers and writers are not blocked while a database catches up.
        synchronized (syncLog) {
            currentEventId = syncLog.peekNextId();
        }
        progress.waitUntilEventId(databaseName, currentEventId);
    }

    public List<DatabaseSyncStatus> reportStatus() {
        // Takes the log's monitor and then progress's lock; waitUntilCurrent never holds both at
        // once.
        synchronized (syncLog) {
            long currentEventId = syncLog.peekNextId();
            return progress.report(currentEventId);
        }
    }

    public List<String> getExtraAttributes() {
        return ServiceLocator.syncSettings().getStrings(EXTRA_ATTRIBUTES,
                Collections.<String> emptyList());
    }

    public List<String> getNonBuiltInExtraAttributes() {
        List<String> all = getExtraAttributes();
        List<String> customs = Generic.arrayList(all.size());
        // Filters out names listed in Snapshot.BUILT_IN and keeps the configured order.
        for (String attr : all) {
            if (!Snapshot.BUILT_IN.contains(attr)) {
                customs.add(attr);
            }
        }
        return customs;
    }

    public void setExtraAttributes(Collection<String> attributes) {
        ServiceLocator.syncSettings().putStrings(EXTRA_ATTRIBUTES, attributes);
    }
}
