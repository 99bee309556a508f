package com.torlavex.cs.migrate;

import com.torlavex.cs.util.Generic;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Pending CVIDs are handed out in blocks of at most blockSize, one block at a time, and every
 * change to the list is written to the store.
 */
@SuppressWarnings("nls")
class CvidQueue {
	public static final String SCCS_ID = "@(#) %full_filespec: CvidQueue.java,3:java:W#2 %";
	
	private static final Logger log = Logger.getLogger(CvidQueue.class);
	
	private final CvidStore store;
	private final int blockSize;
	
	/** Contains the list of all pending CVIDs. */
	private List<Integer> cvids;
	
	/**
	 * Set to true when a sub-list of the pending CVIDs is checked out.
	 * No further sub-lists may be checked out while this is the case.
	 */
	private boolean blockCheckedOut = false;

	private CvidQueue(List<Integer> cvids, CvidStore store, int blockSize) {
		this.cvids = Generic.arrayList(cvids);
		this.store = store;
		this.blockSize = blockSize;
	}
	
	/** Creates a new queue from the given CVIDs and saves them to the store. */
	public static CvidQueue create(List<Integer> cvids, CvidStore store, int blockSize) {
		// A failed initial save is only logged. The queue stays usable, and the next completeBlock
		// or clear writes again.
		CvidQueue queue = new CvidQueue(cvids, store, blockSize);
		try {
			queue.save(); // Create the initial list.
		} catch (IOException e) {
			log.warn("Failed to create the initial pending CVID list. Will try again as needed.");
		}
		return queue;
	}
	
	/** Creates a new queue populated from a CvidStore. Returns null if no pending CVIDs can be found in the store. */
	public static CvidQueue resume(CvidStore store, int blockSize) {		
		// Load the existing pending CVIDs.
		try {
			List<Integer> cvids = store.read();
			// An empty store and a read failure both give null, so callers cannot tell them apart.
			return cvids.isEmpty() ? null : new CvidQueue(cvids, store, blockSize);
		} catch (IOException e) {
			return null;
		}
	}
	
	/** Returns a block of pending CVIDs. If exactly blocksize items are returned, there may be more. Null is returned when empty. */
	public CvidQueue.Block checkOutBlock() {
		// Only one block may be out. Block.checkIn or Block.complete releases it.
		if (blockCheckedOut) throw new IllegalStateException("CVID block already checked out.");
		
		int actualSize = Math.min(cvids.size(), blockSize);
		blockCheckedOut = actualSize > 0;
		// Example: 250 pending with blockSize 100, completing each block, yields blocks of 100,
		// 100 and 50, then null.
		return actualSize == 0 ? null : new Block(cvids.subList(0, actualSize));		
	}
	
	/** Checks in the block so that another may be obtained. */
	private void checkInBlock() {
		this.blockCheckedOut = false;
	}
	
	/**
	 * Completes N items and saves the updated pending CVID list to the store.
	 *  Removes the first N items from the list. Checks in the block so that
	 *  another may be obtained.
	 * @param completedCount The number of items from the pending list which are complete.
	 *  The first few items of the list will be removed.
	 */
	private void completeBlock(int completedCount) {
		// Clearing the sublist removes the oldest items and keeps the rest in order. Counts at or
		// above the size replace the list instead, since subList would throw past the end.
		if (completedCount < cvids.size())
			cvids.subList(0, completedCount).clear();
		else
			cvids = Collections.emptyList();
		
		// The flag is released before saving, so a failed save does not leave a block checked out.
		blockCheckedOut = false;
		try {
			save();
		} catch (IOException oh_well) {
			log.warn("Could not clear some pending CVIDs.");			
		}
	}
	
	/**
	 * Drops every pending CVID and releases any checked-out block. CvidFileStore handles the empty
	 * write by deleting its file.
	 */
	public void clear() {
		cvids = Collections.emptyList();
		blockCheckedOut = false;
		try {
			save();
		} catch (IOException e) {
			log.warn("Could not clear some pending CVIDs.");
		}
	}
	
	private void save() throws IOException {
		store.write(cvids);
	}
	
	public int size() {
		return cvids.size();
	}
	
	/**
	 * Represents a block of pending CVIDs which may be retrieved from or completed.
	 */
	class Block {
		private final List<Integer> cvidBlock;
		
		private Block(List<Integer> cvidBlock) {
			this.cvidBlock = Collections.unmodifiableList(Generic.arrayList(cvidBlock));
		}

		/** Checks in the block so that another may be obtained. */
		public void checkIn() {
			CvidQueue.this.checkInBlock();
		}
		
		/**
		 * Completes and removes all of this block's items from the pending list. Checks in
		 *  the block so that another may be obtained.
		 */
		public void complete() {
			// This relies on the front of the list not changing since checkout, which holds
			// because only one block can be out.
			CvidQueue.this.completeBlock(cvidBlock.size());
		}
		
		public List<Integer> getCvids() {
			return cvidBlock;
		}
	}
}
