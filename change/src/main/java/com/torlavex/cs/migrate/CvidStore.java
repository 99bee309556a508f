package com.torlavex.cs.migrate;

import java.io.IOException;
import java.util.List;

/**
 * Interface for a store of pending CV IDs. A store always has a list of pending CVIDs,
 * but that list might be empty.
 */
interface CvidStore {
	/**
	 * read returns whatever the last write stored; an empty list means nothing is pending.
	 */
	public static final String SCCS_ID = "@(#) %full_filespec: CvidStore.java,1:java:W#2 %";
	
	/** Overwrites the current list of pending CVIDs. */
	void write(List<Integer> cvids) throws IOException;
	/** Returns the list of pending CVIDs. */
	List<Integer> read() throws IOException;
}
