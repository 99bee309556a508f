/*
 * Tracks, for each remote database, the event id it last requested and the time it was last known
 * to be current, so status can be reported and callers can block until a database catches up.
 * SyncService calls updateNextEventId when a database requests events and updateLastSyncEvent when
 * events are sent to it. report and waitUntilEventId read the resulting stats. Every method of the
 * outer class synchronizes on this object, and the notifyAll in updateNextEventId is what wakes
 * threads blocked in waitUntilEventId.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;
import java.util.Map;

@Version("@(#) %full_filespec: SyncProgress.java,8:java:W#1 %")
class SyncProgress {

    /**
     * The setting is in seconds, so the default of 300 becomes 300,000 ms, the limit of each
     * single wait in waitUntilEventId.
     */
    private static final long TIMEOUT_MILLIS = ServiceLocator.syncSettings()
            .getAbsLong("wait_for_up_to_date.timeout_secs", 300) * 1000;

    /**
     * Per-database entry: eventId is the next id the database requested, and timestamp is when it
     * was last seen current, or -1 when unknown; report updates timestamp in place.
     */
    private static class Stat {
        private long timestamp;
        private long eventId;

        public Stat(long timestamp, long eventId) {
            this.timestamp = timestamp;
            this.eventId = eventId;
        }
    }

    /**
     * Last event sent to each database, used to tell whether a later request confirms that it
     * arrived.
     */
    private final Map<String, SyncEvent> oldEvents = Generic.hashMap();
    private final Map<String, Stat> stats = Generic.hashMap();

    synchronized void updateNextEventId(String databaseName, long eventId) {
        SyncEvent old = oldEvents.get(databaseName);
        Stat existing = stats.get(databaseName);
        long ts;
        // A request for an id past the last sent event means that event arrived, so the database
        // was current at least as of that event's time; the later of that time and any earlier
        // timestamp is kept. Otherwise the earlier timestamp, or -1, carries over.
        if (old != null && eventId > old.getEventId()) {
            ts = existing == null ? old.getTimestamp() : Math.max(
                    old.getTimestamp(), existing.timestamp);
        }
        else {
            ts = existing == null ? -1L : existing.timestamp;
        }
        stats.put(databaseName, new Stat(ts, eventId));
        // Wakes threads in waitUntilEventId so they recheck against the new id.
        notifyAll();
    }

    synchronized void updateLastSyncEvent(String databaseName, SyncEvent event) {
        SyncEvent old = oldEvents.put(databaseName, event);
        // An id lower than the one sent before means the ids started over, so the old stat is
        // dropped and the database reads as unknown until its next request.
        if (old != null && old.getEventId() > event.getEventId()) {
            // The remote server has been reset with a new sync log!
            stats.remove(databaseName);
        }
    }

    public synchronized List<DatabaseSyncStatus> report(long currentEventId) {
        List<DatabaseSyncStatus> statuses = Generic.arrayList();
        long now = System.currentTimeMillis();
        List<String> todo = Generic.arrayList(stats.keySet());
        List<DatabaseEntry> all = ServiceLocator.databaseInfoProvider()
                .getAllDatabases();
        for (DatabaseEntry entry : all) {
            String name = entry.getName();
            String label = entry.isOnline() ? entry.getLabel() : PTUtility
                    .getStringProvider().getResourceString(
                            "databaseXOffline", entry.getLabel());
            if (name.equals(PTUtility.getSystemData()
                    .getCentralCrDatabase())) {
                // Skip central database, which obviously does not need to sync.
                continue;
            }
            todo.remove(name);
            Stat stat = stats.get(name);
            if (stat == null) {
                // A database with no recorded request reports -1 for both events behind and
                // timestamp.
                statuses.add(new DatabaseSyncStatus(name, label, -1, -1));
                continue;
            }
            // Example: current id 1,050 and requested id 1,000 give 50 events behind; with
            // assertions off, a negative value is clamped to 0.
            long eventsBehind = currentEventId - stat.eventId;
            assert eventsBehind >= 0;
            eventsBehind = Math.max(0, eventsBehind);
            if (eventsBehind == 0) {
                // Consider it up-to-date now.
                stat.timestamp = now;
            }
            statuses.add(new DatabaseSyncStatus(name, label, eventsBehind,
                    stat.timestamp));
        }
        for (String database : todo) {
            stats.remove(database);
        }
        return statuses;
    }

    synchronized void waitUntilEventId(String databaseName, long eventId) {
        if (databaseName.equals(PTUtility.getSystemData()
                .getCentralCrDatabase())) {
            return;
        }
        // Rechecks the stat after every wakeup until it reaches the target; an interrupted thread
        // leaves the loop and gets the timeout error.
        while (!Thread.currentThread().isInterrupted()) {
            DatabaseEntry db = ServiceLocator.databaseInfoProvider()
                    .getDatabase(databaseName);
            Stat stat = stats.get(databaseName);
            // An unknown or offline database, or one with no stat yet, fails at once instead of
            // waiting.
            if (db == null || !db.isOnline() || stat == null) {
                throw ChangeRuntimeException.forResource("databaseXIsOffline",
                        databaseName);
            }
            if (stat.eventId >= eventId) {
                // Success!
                return;
            }
            try {
                long start = System.currentTimeMillis();
                this.wait(TIMEOUT_MILLIS);
                // The timeout is measured per wait, so each notifyAll starts it again; it fires
                // only when a single wait lasts the full TIMEOUT_MILLIS.
                if (System.currentTimeMillis() - start >= TIMEOUT_MILLIS) {
                    throw ChangeRuntimeException.forResource(
                            "waitForSyncTimeoutDatabaseX", databaseName);
                }
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into a timeout
                // error.
                Thread.currentThread().interrupt();
                throw ChangeRuntimeException.forResource(
                        "waitForSyncTimeoutDatabaseX", databaseName);
            }
        }
        throw ChangeRuntimeException.forResource(
                "waitForSyncTimeoutDatabaseX", databaseName);
    }
}
