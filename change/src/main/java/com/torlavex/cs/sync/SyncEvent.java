/*
 * An immutable, serializable record of one sync event: its non-negative id, a timestamp and the
 * CRID it concerns. The START and END bytes frame each record in the binary event files. Equality
 * and hashing use only the id and the CRID, so two events that differ only in timestamp are equal.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;

import java.io.Serializable;

@Version("@(#) %full_filespec: SyncEvent.java,10:java:W#1 %")
public class SyncEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	
	static final byte START = (byte) '<';
	static final byte END = (byte) '>';

	private final long id;
	private final long timestamp;
	private final String crid;

	SyncEvent(long id, long timestamp, String crid) {
		if (id < 0) {
			throw(new IllegalArgumentException("event IDs must start at zero"));
		}
		this.id = id;
		this.timestamp = timestamp;
		// Surrounding whitespace is trimmed; a null CRID stays null and is treated as equal only
		// to another null CRID.
		this.crid = (crid == null) ? crid : crid.trim();
	}

	/** Time when the event occurred. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Unique event number. */
	public long getEventId() {
		return id;
	}

	/** CRID of the CR affected by this event. */
	public String getCrid() {
		return crid;
	}

	@Override
	public String toString() {
		return "event " + id + " for " + crid + " " + timestamp;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((crid == null) ? 0 : crid.hashCode());
		// Folds the 64-bit id into an int by XORing its high and low halves.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SyncEvent other = (SyncEvent) obj;
		if (crid == null) {
			if (other.crid != null)
				return false;
		} else if (!crid.equals(other.crid))
			return false;
		if (id != other.id)
			return false;
		return true;
	}
	
}
