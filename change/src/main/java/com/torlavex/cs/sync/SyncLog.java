/*
 * Keeps an append-only log of sync event messages, each given a sequential id and stored in
 * fixed-size slices of consecutive ids under one directory. Writers call saveEvent or saveEvents,
 * which take ids from nextId, map each id to its slice with rangeForId and hand the events to
 * getSlice. Readers call getEventsSince, which walks the slices from a requested id up to the next
 * unassigned id. getSlice caches loaded slices in a map and evicts some before loading another, so
 * the cache stays within maxInMemSlices. The class does no locking of its own, and after close
 * both save methods throw.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;

/**
 * Log of sync events. The log is divided into slices of consecutive event
 * ids, and only a limited number of slices are kept in memory at a time.
 *
 */
@Version("@(#) %full_filespec: SyncLog.java,20:java:W#1 %")
class SyncLog implements Closeable {

    private static final Logger log = Logger.getLogger(SyncLog.class);

    /**
     * These settings are read once when the class loads and cast to int; forDirectory passes the
     * first two to the constructor.
     */
    private static final int SLICE_SIZE = (int) ServiceLocator.syncSettings()
            .getAbsLong("sync_log.slice_size", 25_000);

    private static final int MAX_IN_MEM_SLICES = (int) ServiceLocator
            .syncSettings().getAbsLong("sync_log.slices_in_memory", 3);

    /**
     * Caps the events returned per getEventsSince call; that method reads it directly instead of
     * getting it through the constructor, so it applies to every instance.
     */
    private static final int MAX_EVENT_THRESHOLD = (int) ServiceLocator
            .syncSettings().getAbsLong("sync_log.max_read_size", 500);

    private final File syncLogDir;
    private final int maxInMemSlices;
    private final int sliceSize;
    private final SavedId nextId;
    /**
     * Cache of loaded slices keyed by id range; getSlice adds entries and evictOldSlicesFromMemory
     * closes and removes them.
     */
    private final Map<IdRange, SyncEventSlice> slices = new HashMap<IdRange, SyncEventSlice>(
            2);

    private boolean closed = false;

    SyncLog(File syncLogDir, int maxInMemSlices, int sliceSize)
            throws IOException {
        // Fails if the path is an existing file, or if it is missing and cannot be created; an
        // existing directory is reused as it is.
        if (syncLogDir.isFile() || (!syncLogDir.exists() && !syncLogDir.mkdirs())) {
            throw new IOException(
                    "Could not create sync event log directory at '"
                            + syncLogDir.getAbsolutePath() + "'.");
        }
        this.syncLogDir = syncLogDir;
        this.maxInMemSlices = maxInMemSlices;
        this.sliceSize = sliceSize;

        File nextIdFile = new File(syncLogDir,
                "central_database.next_id");
        // Counter that hands out event ids, built over a file inside the log directory.
        nextId = new SavedId(nextIdFile);
    }

    /**
     * Logs the IOException and turns it into an Error, so callers have nothing to handle but also
     * cannot recover from a directory that cannot be created.
     */
    public static SyncLog forDirectory(File file) {
        try {
            return new SyncLog(file, MAX_IN_MEM_SLICES, SLICE_SIZE);
        }
        catch (IOException e) {
            log.fatal("Failed to created sync event log.", e);
            throw new Error("Could not create required sync log directory '"
                    + file + "'.", e);
        }
    }

    @Override
    public void close() {
        // Closes and drops every cached slice, then the id counter, and sets the flag so later
        // saves throw IllegalStateException.
        for (SyncEventSlice slice : slices.values()) {
            slice.close();
        }
        slices.clear();
        nextId.close();
        closed = true;
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException(
                    "Sync event log is already closed. No more changes can be made.");
        }
    }

    public void saveEvent(String message) throws IOException {
        checkNotClosed();
        // The id is taken before the slice is loaded, so if getSlice or putEvent throws
        // IOException the id is already consumed and the counter does not give it back.
        long id = nextId.getAndIncrement();
        SyncEvent eventEntry = new SyncEvent(id, System.currentTimeMillis(),
                message);
        getSlice(rangeForId(id)).putEvent(eventEntry);
    }

    public void saveEvents(List<String> messages) throws IOException {
        List<SyncEvent> entries = null;
        IdRange last = null;
        checkNotClosed();
        // Returning here means the final flush never runs with entries still null, and no ids are
        // consumed; the closed check runs first, so a closed log throws even for an empty list.
        if (messages.isEmpty()) {
            return;
        }
        // Each message is trimmed and given the next id, and runs of entries in the same slice are
        // batched into one putEvents call. With slice size 25,000 and next id 24,999, three
        // messages get ids 24,999, 25,000 and 25,001, so slice 0 gets one entry and slice 25,000
        // gets two.
        for (String raw : messages) {
            String message = raw.trim();
            long id = nextId.getAndIncrement();
            SyncEvent entry = new SyncEvent(id, System.currentTimeMillis(),
                    message);
            IdRange current = rangeForId(id);
            // A change of range flushes the batch built so far to the previous slice and starts a
            // new one; on the first message last is null, so nothing is flushed.
            if (!current.equals(last)) {
                if (entries != null && last != null) {
                    getSlice(last).putEvents(entries);
                }
                last = current;
                // Sized to the smaller of the whole list and one slice, because a batch never
                // spans two slices.
                entries = Generic.arrayList(Math.min(messages.size(),
                        sliceSize));
            }
            entries.add(entry);
        }
        // Flushes the last batch, which here always holds at least one entry because the list was
        // not empty.
        if (!entries.isEmpty()) {
            getSlice(last).putEvents(entries);
        }
    }

    public List<SyncEvent> getEventsSince(long requestedId) {
        List<SyncEvent> results = Generic.arrayList();
        // A requested id beyond the next unassigned id has no matching events, so the client is
        // told to restart from 0.
        if (requestedId > nextId.get()) {
            throw new ResetNextIdException(0);
        }

        // After each read, steps to the first id of the following slice. With slice size 25,000,
        // requested id 24,990 and next id 25,010, the first pass reads slice 0 from 24,990, the
        // second reads 25,000 through 25,009, and then the loop ends.
        for (long currentId = requestedId; currentId < nextId.get(); currentId = rangeForId(currentId).firstId() + sliceSize) {
            IdRange range = rangeForId(currentId);
            long min = Math.max(range.firstId(), requestedId);
            long max = Math.min(range.lastId(), nextId.get() - 1);
            try {
                List<SyncEvent> sliceEvents = getSlice(range).getEvents(min,
                        max);
                results.addAll(sliceEvents);
                // Stops reading further slices once more than MAX_EVENT_THRESHOLD events are
                // gathered; the list is trimmed to the cap below.
                if (results.size() > MAX_EVENT_THRESHOLD) {
                    break;
                }
            }
            catch (IOException e) {
                // A slice that fails to load is logged and skipped, so reading goes on with the
                // next slice and the result can have a gap in its ids.
                log.warn("Could not fully read sync events between " + range);
                log.debug("Could not load slice for range " + range, e);
            }
        }

        // Events exist past requestedId but none could be read, so the client is told to jump to
        // the next unassigned id. When requestedId equals the next id, the empty list is returned
        // instead, and SyncService waits for new events.
        if (results.size() == 0 && nextId.get() > requestedId) {
            throw new ResetNextIdException(nextId.get());
        }

        /*
         * Limit the number of events returned to the client per call.
         */
        if (results.size() >= MAX_EVENT_THRESHOLD) {
            // subList returns a view over the first MAX_EVENT_THRESHOLD events, not a copy.
            return results.subList(0, MAX_EVENT_THRESHOLD);
        }

        return results;
    }

    private void evictOldSlicesFromMemory() {
        // Removes slices until the cache holds fewer than maxInMemSlices, so after getSlice puts
        // the new one it holds at most that many. Slices leave in the map's iteration order and
        // each is closed as it is removed.
        if (slices.size() < maxInMemSlices) {
            // We are not over our limit yet.
            return;
        }

        Queue<IdRange> queue = new LinkedList<IdRange>(slices.keySet());
        while (!queue.isEmpty()) {
            IdRange eldest = queue.poll();
            SyncEventSlice slice = slices.remove(eldest);
            slice.close();
            if (slices.size() < maxInMemSlices) {
                return;
            }
        }
    }

    /**
     * Returns the id the next saved event will receive.
     */
    public long peekNextId() {
        return nextId.get();
    }

    private SyncEventSlice getSlice(IdRange syncLogEntryKey) throws IOException {
        SyncEventSlice slice = slices.get(syncLogEntryKey);
        if (slice != null) {
            return slice;
        }
        // Evicting before the load means adding the new slice never pushes the cache past its
        // limit.
        evictOldSlicesFromMemory();
        slice = SyncEventSlice.load(syncLogEntryKey, syncLogDir);
        slices.put(syncLogEntryKey, slice);
        return slice;
    }

    private IdRange rangeForId(long id) {
        // Rounds down to the start of the slice: with slice size 25,000, id 53,217 gives 53,217 -
        // 3,217 = 50,000.
        long first = id - id % sliceSize;
        return new IdRange(first, sliceSize);
    }
}
