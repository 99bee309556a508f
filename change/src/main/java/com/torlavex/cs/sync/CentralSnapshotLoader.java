/*
 * Loads snapshots for sync events from the central CR database. It activates a database-admin user
 * there, asks the Accent API for snapshots of the events with the sync service's non-built-in
 * extra attributes, and keys each result by its event. Any failure is rethrown as SyncException.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: CentralSnapshotLoader.java,15:java:W#1 %")
public class CentralSnapshotLoader implements SnapshotLoader {
	private static final Logger log = Logger.getLogger(CentralSnapshotLoader.class);

	@Override
	public Map<SyncEvent, Snapshot> loadSnapshots(Collection<SyncEvent> events) throws SyncException {
		try {
			// Set the context to a CM API call.
			String centralCrDbName = PTUtility.getSystemData().getCentralCrDatabase();
			UserInfo cu = ApiUtils.activateUser(new CcmApi().activateDatabaseAdmin(centralCrDbName));

			// Copied to a list so that the request and the pairing below walk the events in the
			// same order.
			List<SyncEvent> eventsList = Generic.arrayList(events);

			List<Snapshot> snapshots = ServiceLocator.accentApi().loadSnapshots(cu, eventsList,
					ServiceLocator.syncService().getNonBuiltInExtraAttributes());

			Map<SyncEvent, Snapshot> snapshotMap = new HashMap<SyncEvent, Snapshot>(eventsList.size());
			Iterator<SyncEvent> it = eventsList.iterator();
			// Pairing is by position: the first snapshot goes to the first event, and so on. If
			// fewer snapshots come back, the trailing events get no entry.
			for (Snapshot snapshot: snapshots) {
				snapshotMap.put(it.next(), snapshot);
			}

			if (log.isTraceEnabled() && !events.isEmpty()) {
				log.trace("Loading " + events.size() + " snapshots from " + events.iterator().next().getEventId());
			}

			return snapshotMap;
	   } catch (Exception e) {
		   throw new SyncException(e);
	   }			
	}	
}
