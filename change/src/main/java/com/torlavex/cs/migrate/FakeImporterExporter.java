/*
 * Implements both the import and export roles by pausing for a fixed time and then returning fixed
 * results; no database or file is read or written. Every pause that is interrupted ends early and
 * sets the thread's interrupt flag again instead of throwing.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: FakeImporterExporter.java,8:java:W#1 %")
public class FakeImporterExporter extends Importer implements Exporter {
	
	private final static Logger log = Logger.getLogger(FakeImporterExporter.class);

	@Override
	public File exportCrs(UserInfo exportingUser, String sourceDb,
			List<Integer> cvIdsToExport, String packageName, String centralDbid) {
		
		// A 250 ms pause; if interrupted, the flag is restored so code further up can still see
		// it.
		try { Thread.sleep(250); } catch (InterruptedException help) { Thread.currentThread().interrupt(); }
		
		// This path is never created or checked for existence.
		return new File("/fake/path");
	}

	@Override
	public List<Integer> getExportCandidates(UserInfo requestingUser, String sourceDb) {
		
		try {
			log.warn("Faking query for CRs to migrate");
			TimeUnit.MILLISECONDS.sleep(1000);
		} catch (InterruptedException oh_well) {
			Thread.currentThread().interrupt();			
		}
		
		// Just make up some fake CVIDs.
		List<Integer> result = Generic.arrayList();
		// Yields the hundred IDs 0 through 99, in ascending order.
		for (int i = 0; i < 100; ++i)
			result.add(i);
		
		return result;
	}
	
	/**
	 * Pretends to import CRs into the central database.
	 */
	@Override
	public void importCrs(UserInfo importingUser, File exportFile) {
			log.warn("Faking CR import into central");
			try {
				Thread.sleep(750);
			} catch (InterruptedException help) {
				Thread.currentThread().interrupt();
			}
	}

	@Override
	public void finishExport(UserInfo exportingUser, String sourceDb) {
		log.warn("Faking CR export for " + sourceDb);			
	}
}
