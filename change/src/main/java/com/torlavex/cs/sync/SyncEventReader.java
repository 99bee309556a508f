package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: SyncEventReader.java,5:java:W#2 %")
class SyncEventReader implements Closeable {
	private static final Logger log = Logger.getLogger(SyncEventReader.class);

	private final DataInputStream in;

	SyncEventReader(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/** Reads the next SyncEvent from the current position of the inputStream.
	 * Skips ahead looking for START tokens and drops events that are not
	 * terminated by an END token.
	 * 
	 * @return the next SyncEvent encountered in the inputStream, or null if none is left. 
	 */
	private SyncEvent readEvent() {
		SyncEvent event = null;
		while (event == null && hasMoreEvents()) {
			try {
				long id = in.readLong();
				long timestamp = in.readLong();
				String crid = in.readUTF();
				byte end = in.readByte();
				if (end == SyncEvent.END) {
					event = new SyncEvent(id, timestamp, crid);
				} else {
					continue; // skip bogus event
				}
			} catch (IOException e) {
				// skip bogus event looking for next one
				log.error("Error reading sync event", e);
			}
		}
		return event;
	}

	/**
	 * Consumes bytes up to and including the next START. Relies on available(), so it stops as
	 * soon as the stream reports nothing buffered.
	 */
	private boolean hasMoreEvents() {
		try {
			for ( ; ; ) {
				int avail = in.available();
				if (avail < 1) break;
				byte c = in.readByte();
				if (c == SyncEvent.START) return true;
			}
		} catch (IOException e) {
			log.error("Error seeking sync event", e);
		}
		return false;
	}

	/**
	 * Events come back in file order, duplicates included; an empty or missing file gives an empty
	 * list.
	 */
	List<SyncEvent> readAllEvents() {
		List<SyncEvent> events = new ArrayList<SyncEvent>();

		SyncEvent event = null;
		while ((event = readEvent()) != null) {
			events.add(event);
		}

		return events;
	}

	public void close() throws IOException {
		in.close();
	}
}
