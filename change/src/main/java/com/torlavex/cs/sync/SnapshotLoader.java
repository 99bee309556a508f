package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;

import java.util.Collection;
import java.util.Map;

/** 
 * Loads a snapshot for each CR referenced by a {@link SyncEvent}.
 */
@Version("@(#) %full_filespec: SnapshotLoader.java,5:java:W#1 %")
public interface SnapshotLoader
{
	/**
	 * Load a snapshot for the CR in each event. Some CRs might have been 
	 * deleted since the events started referencing them. It's OK if there is no
	 * snapshot for some of these CRs. This can only mean these CRs have been
	 * deleted.
	 * 
	 * @param events Events that identify the CRs to load.
	 * @return A map of loaded snapshots, each keyed on its corresponding event. 
	 * 	There must be one snapshot per event, or the event's CR must have been
	 * 	deleted.
	 */
	public Map<SyncEvent, Snapshot> loadSnapshots( Collection<SyncEvent> events )
		throws SyncException;
}
