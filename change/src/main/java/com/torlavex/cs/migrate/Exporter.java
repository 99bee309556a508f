package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.user.UserInfo;

import java.io.File;
import java.util.List;

/** An entity with the ability to perform bulk export of change requests. */
@Version("@(#) %full_filespec: Exporter.java,2:java:W#2 %")
public interface Exporter {
	/**
	 * Exports a set of change requests for migration.
	 * @param exportingUser The user that is exporting the change requests for migration.
	 * @param sourceDb The database from which change requests will be exported.
	 * @param cvIdsToExport The list of change request IDs to export.
	 * @param packageName The name of the package the change requests are exported into.
	 * @param centralDbid The id of the central database the change requests are migrated to.
	 * @return The file containing the exported change requests.
	 */
	File exportCrs (UserInfo exportingUser, String sourceDb, List<Integer> cvIdsToExport,
		String packageName, String centralDbid);
	/**
	 * Gets a list of candidates for export.
	 * @param requestingUser The user requesting the export candidates.
	 * @param sourceDb The database to list candidates from.
	 * @return The list of CV IDs that can be migrated by the user.
	 */
	List<Integer> getExportCandidates(UserInfo requestingUser, String sourceDb);
	/**
	 * Perform any tasks required to finish the export, such as waiting for
	 * the bulk export to finish.
	 * @param exportingUser The user that initiated the export.
	 * @param sourceDb The database to be exported from.
	 */
	void finishExport(UserInfo exportingUser, String sourceDb);
	
}
