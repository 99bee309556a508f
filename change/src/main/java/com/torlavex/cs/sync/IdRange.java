package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;

/**
 * Represents a sequential range of CR IDs.
 */
@Version("@(#) %full_filespec: IdRange.java,2:java:W#1 %")
class IdRange implements Comparable<IdRange> {
	private final long firstId;
	private final int size;
	
	/**
	 * 
	 * @param firstId the first ID in the range, must be 0 or more.
	 * @param size the size of the range, must be 1 or more.
	 */
	IdRange(long firstId, int size) {
		// Assertions only fire when enabled. Without them the Math.max calls below clamp the
		// values instead, e.g. firstId -5 becomes 0 and size 0 becomes 1.
		assert firstId >= 0L : "IDs must be positive";
		assert size > 0 : "ID ranges must have a size of at least one";
		
		this.firstId = Math.max(0, firstId);
		this.size = Math.max(1, size);
	}
	
	boolean includes(long id) {
		return id >= firstId() && id <= lastId();
	}
	
	int size() {
		return size;
	}
	
	public long firstId() {
		return firstId;
	}

	/**
	 * Inclusive end, e.g. firstId 10 and size 3 gives 12.
	 */
	public long lastId() {
		return firstId + size - 1;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (firstId ^ (firstId >>> 32));
		result = prime * result + size;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final IdRange other = (IdRange) obj;
		if (firstId != other.firstId) return false;
		if (size != other.size) return false;
		return true;
	}

	@Override
	public String toString() {
		return firstId() + "..." + lastId();
	}

	/**
	 * Orders by first ID, then by size. Both sizes are at least 1, so the subtraction cannot
	 * overflow.
	 */
	public int compareTo(IdRange other) {
		if (this.firstId < other.firstId) return -1;
		if (this.firstId > other.firstId) return +1;
		return this.size - other.size;
	}
}
