/*
 * Writes events in the binary framing that SyncEventReader parses. Each record is the START byte,
 * the id and timestamp as 8-byte longs, the CRID via writeUTF, and then the END byte.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

@Version("@(#) %full_filespec: SyncEventWriter.java,5:java:W#1 %")
class SyncEventWriter implements Closeable {
	final DataOutputStream out;
	public SyncEventWriter(OutputStream out) {
			this.out = new DataOutputStream(out);
	}

	void writeEvent(SyncEvent event) throws IOException {
		writeOne(event);
		// Flushes after every single event so that appended events reach the file immediately.
		out.flush();
	}

	void writeAllEvents(Collection<SyncEvent> events) throws IOException {
		for(SyncEvent event : events) {
			writeOne(event);
		}
		// A batch is flushed only once, after all of its records are written.
		out.flush();
	}

	private void writeOne(SyncEvent event) throws IOException {
		// writes a record of the following format:
		// <Eventnum:long,:Timestamp:long,:CRID:String>
		out.writeByte(SyncEvent.START);
		out.writeLong(event.getEventId());
		out.writeLong(event.getTimestamp());
		out.writeUTF(event.getCrid());
		out.writeByte(SyncEvent.END);
	}

	private boolean closed = false;
	@Override
	public void close() throws IOException {
		// The flag is set before closing the stream, so isClosed() reports true even if close
		// throws; SyncEventSlice checks it before writing.
		closed = true;
		out.close();
	}

	public boolean isClosed() {
		return closed;
	}
}
