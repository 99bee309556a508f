package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: SyncEventSlice.java,14:java:W#1 %")
class SyncEventSlice implements Closeable {
	private static final Logger log = Logger.getLogger(SyncEventSlice.class);

	private final IdRange range;

	private final SyncEvent[] eventCache;

	private final SyncEventFile file;

	/** writer used to append new events to the event file. */
	private final SyncEventWriter eventWriter;

	/**
	 * Events outside the range throw IndexOutOfBoundsException. For a repeated ID the last one in
	 * the list wins. The writer opens last, so new events append after the existing contents.
	 */
	SyncEventSlice(IdRange range,
	              SyncEventFile file,
	              List<SyncEvent> events) throws IOException {
		this.range = range;
		this.file = file;

		// populate the cache for faster future lookups
		eventCache = new SyncEvent[range.size()];
		for(SyncEvent event : events) {
			eventCache[indexForId(event.getEventId())] = event;
		}

		eventWriter = file.openWriter();
	}

	/**
	 * Returns null for an empty or purged slot; an out-of-range ID throws.
	 */
	public SyncEvent getEvent(long id) {
		return eventCache[indexForId(id)];
	}

	/**
	 * Gets the events within the given ID range, skipping empty slots.
	 * 
	 * @return a non-null list of SyncEvents
	 */
	public List<SyncEvent> getEvents(long firstEventId, long lastEventId) {
		if (lastEventId < firstEventId) {
			throw new IllegalStateException("Invalid event range: " + firstEventId + " > " + lastEventId);
		}
		int firstIndex = indexForId(firstEventId);
		int lastIndex = indexForId(lastEventId);

		List<SyncEvent> list = Generic.arrayList();
		for (int i = firstIndex; i <= lastIndex; ++i) {
			SyncEvent event = eventCache[i];
			if (event != null) {
				list.add(event);
			}
		}

		return list;
	}

	private List<SyncEvent> getNonPurgedEvents() {
		List<SyncEvent> events = new ArrayList<SyncEvent>();
		for (int i = 0; i < eventCache.length; ++i) {
			SyncEvent event = eventCache[i];
			if (event != null) {
				events.add(event);
			}
		}
		return events;
	}

	/**
	 * After closing the writer, the file is rewritten with only the surviving events, then
	 * gzipped. An I/O failure leaves the appended file as it was.
	 */
	public void close() {
		IoUtils.closeQuietly(eventWriter);

		/*
		 * Overwrite the event file to compact it and eliminate redundant
		 * sync events: all but the most recent event for a given CR are
		 * purged before the remaining events are written back and the
		 * file is compressed.
		 */
		try {
			purgeAllRedundantEvents();
			List<SyncEvent> events = getNonPurgedEvents();
			file.overwrite(events);

			file.compress();
		} catch (IOException e) {
			log.warn("Could not optimize sync event file '" + this.file + "'. " +
					e.getMessage());
		}
	}

	/**
	 * The purge is needed because the appended file can hold several events for one CR.
	 */
	public static SyncEventSlice load(IdRange range, File idDir) throws IOException {
		SyncEventFile eventFile = SyncEventFile.forRange(range, idDir);
		SyncEventSlice slice = new SyncEventSlice(range, eventFile, eventFile.readAll());
		slice.purgeAllRedundantEvents();
		return slice;
	}

	private void verifyInRange(long eventId) {
		if (!range.includes(eventId)) {
			throw new IndexOutOfBoundsException("ID " + eventId + " not in " + this);
		}
	}

	/**
	 * Finds index into {@link #eventCache} for event with the given ID.
	 * 
	 * @param eventId event ID must be in range
	 * @return  the index corresponding to the given event id
	 * @throws IndexOutOfBoundsException eventId is not in range
	 */
	private int indexForId(long eventId) {
		verifyInRange(eventId);
		long index = eventId - range.firstId();
		// Holds because the array is sized by range.size(), an int.
		assert (index == (int) index);
		return (int) index;
	}

	/**
	 * The event is written to the file before the cache, so a failed write leaves the cache
	 * untouched.
	 */
	public void putEvent(SyncEvent event) throws IOException {
		if (eventWriter.isClosed()) {
			throw new IllegalStateException(this + " is closed");
		}

		int index = indexForId(event.getEventId());

		eventWriter.writeEvent(event);
		eventCache[index] = event;
		purgeLastEventFromCache(event.getCrid(), index); // this event supersedes the previous one for the CR
	}

	public void putEvents(List<SyncEvent> events) throws IOException {
		if (eventWriter.isClosed()) {
			throw new IllegalStateException(this + " is closed");
		}

		eventWriter.writeAllEvents(events);

		{ // purge before adding new events to avoid purging them
			Set<String> crids = Generic.hashSet(events.size());
			for (SyncEvent event : events) {
				crids.add(event.getCrid());
			}
			purgeEventsFromCache(crids);
		}

		for (SyncEvent event : events) {
			int index = indexForId(event.getEventId());
			eventCache[index] = event;
		}
	}

	private void purgeEventsFromCache(Set<String> crids) {
		for (int i = 0; i < eventCache.length; ++i) {
			SyncEvent event = eventCache[i];
			if (event != null && crids.contains(event.getCrid())) {
				eventCache[i] = null;
			}
		}
	}

	/**
	 * Removes from memory cache the last event for the specified CRID
	 * that lies before the given index, if one exists.
	 */
	private void purgeLastEventFromCache(String crid, int indexOfNewest) {
		// Scanning backwards, the first match is the latest earlier event. One stop suffices
		// because the cache already holds at most one per CRID.
		for (int i = indexOfNewest -1; i >= 0; --i) {
			SyncEvent event = eventCache[i];
			if (event != null && crid.equals(event.getCrid())) {
				// last matching entry found
				eventCache[i] = null;
				return; // this is the only entry to purge
			}
		}
	}

	/**
	 * Removes from memory cache all but the last SyncEvent for any CRID.
	 * I.e., if a single CRID event appeared more than once, only the latest
	 * event survives, all others are purged.
	 */
	void purgeAllRedundantEvents() {
		Set<String> crids = new HashSet<String>();

		for (int i = eventCache.length - 1; i >= 0; --i) {
			SyncEvent event = eventCache[i];
			if (event != null) {
				String crid = event.getCrid();

				if (crids.contains(crid)) {
					// a more recent entry for crid was already seen, purge this one
					eventCache[i] = null;
				} else {
					crids.add(crid); // add to set of CRIDs seen before
				}
			}
		}
	}

	@Override public String toString() {
		return "event slice for " + range;
	}
}
