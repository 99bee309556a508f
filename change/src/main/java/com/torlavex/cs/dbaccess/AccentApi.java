package com.torlavex.cs.dbaccess;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.internal.objectapi.JrfcConverter;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.CVArray;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormData;
import com.torlavex.cs.accent.AccOpenFile;
import com.torlavex.cs.accent.AccOpenFileArray;
import com.torlavex.cs.accent.AccSnapshot;
import com.torlavex.cs.accent.AccSnapshotArr;
import com.torlavex.cs.accent.AccSnapshotArrayResult;
import com.torlavex.cs.accent.AccentBridge;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.accent.AccentException;
import com.torlavex.cs.accent.AccentResult;
import com.torlavex.cs.accent.AccentVoidResult;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.CmSessionTable;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.sync.SyncEvent;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.JApiCSReturn;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class contains the logic of passing functions with Accent to PT.
 */
@Version("%full_filespec: AccentApi.java,33:java:W#1 %")
public class AccentApi {

	/**
	 * Diagnostic output goes through the class logger; failed Accent calls are logged here at
	 * error or debug level.
	 */
	private static final Logger log = Logger.getLogger(AccentApi.class);

	private static final String ACCENT_MODULE_NAME = "cs_cmds";
	/**
	 * Envelope calls succeed only when the Accent code equals this value; the chunked file read
	 * treats any code above it as the end of the data.
	 */
	private static final int ACCENT_SUCCESS_CODE = 0;

	/**
	 * Fills formData with task details from CM, throwing a ChangeRuntimeException if the call
	 * fails or its reply cannot be read back.
	 */
	public void showTask(UserInfo userInfo, FormData formData) {
		AccentEnvelope envelope = PTUtility.getTaskProcessSecurity()
				.convertFormDataToAccentEnvelope(formData);

		// Every envelope call sends the same four arguments in this order: user, project security
		// mode, debug flag (1 when debug is on, otherwise 0) and the envelope input built above.
		envelope.setAccentArguments(new RFC_Argument[] { new Acc_String(
				userInfo.getUser()), new Acc_String(
				ChangeApi.getProjectSecurityModeString()), new Acc_Integer(
				PTUtility.getDebug() ? 1 : 0), new Acc_String(envelope
				.getAccentInput()) });
		envelope.setAccentModule(ACCENT_MODULE_NAME);
		envelope.setAccentFunction("CSapi_get_task_info");

		sendAccentEnvelope(userInfo, envelope);

		if (envelope.getAccentCode() != ACCENT_SUCCESS_CODE) {
			throw new ChangeRuntimeException(PTUtility.getSystemData()
					.getResourceString("java0257"));
		}

		// Copies the reply back into the same formData that supplied the request, so formData is
		// both input and output.
		if (!PTUtility.getTaskProcessSecurity().GetData(envelope, formData, -1)) {
			throw new ChangeRuntimeException(PTUtility.getSystemData()
					.getResourceString("java0278"));
		}
	}

	/**
	 * Same flow as showTask but for objects; a non-success code is also logged with the Accent
	 * return value.
	 */
	void showObject(UserInfo userInfo, FormData ef) {
		AccentEnvelope envelope = PTUtility.getObjectProcessSecurity()
				.convertFormDataToAccentEnvelope(ef);

		envelope.setAccentArguments(new RFC_Argument[] { new Acc_String(
				userInfo.getUser()), new Acc_String(
				ChangeApi.getProjectSecurityModeString()), new Acc_Integer(
				PTUtility.getDebug() ? 1 : 0), new Acc_String(envelope
				.getAccentInput()) });
		envelope.setAccentModule(ACCENT_MODULE_NAME);
		envelope.setAccentFunction("CSapi_get_object_info");

		sendAccentEnvelope(userInfo, envelope);

		if (envelope.getAccentCode() != ACCENT_SUCCESS_CODE) {
			log.error("Failed to show object, accent return value: "
					+ envelope.getAccentReturn());
			throw new ChangeRuntimeException(PTUtility.getSystemData()
					.getResourceString("java0300"));
		}

		if (!PTUtility.getObjectProcessSecurity().GetData(envelope, ef, -1)) {
			throw new ChangeRuntimeException(PTUtility.getSystemData()
					.getResourceString("java0278"));
		}

	}
	
	/**
	 * Downloads an object's source into the server temp directory and returns the generated file
	 * name, which is relative to that directory.
	 */
	String getObjectSource(UserInfo userInfo, String cvid) {
		AccentEnvelope envelope = new AccentEnvelope();

		String localFileName = DbUtils.GetRandomFileName("OBJECTSOURCE_");

		// The request is a single object block holding the cvid and the local file name.
		envelope.writeBObjectTagLine();
		envelope.setName("cvid");
		envelope.setValue(cvid);
		envelope.writeLine();

		envelope.setName("source");
		envelope.setValue(localFileName);
		envelope.writeLine();

		envelope.writeEObjectTagLine();

		envelope.setAccentArguments(new RFC_Argument[] { new Acc_String(
				userInfo.getUser()), new Acc_String(
				ChangeApi.getProjectSecurityModeString()), new Acc_Integer(
				PTUtility.getDebug() ? 1 : 0), new Acc_String(envelope
				.getAccentInput()) });
		envelope.setAccentModule(ACCENT_MODULE_NAME);
		envelope.setAccentFunction("CSapi_get_info_object");

		// The session is reserved once here so that the request and every following chunk read run
		// on the same session.
		CmSession cmSession = userInfo.reserveMySession();

		try {
			sendAccentEnvelope(cmSession, envelope);

			if (envelope.getAccentCode() != ACCENT_SUCCESS_CODE) {
				log.error("Failed to show start object download sequence, accent return value: "
						+ envelope.getAccentReturn());
				throw new ChangeRuntimeException(PTUtility.getSystemData()
						.getResourceString("java0300"));
			}

			// The file handle returned by the open call is passed to the chunked read on the same
			// reserved session.
			getTempFileFromCm(cmSession, userInfo, envelope.getAccentFile(),
					localFileName);
		} finally {
			// Freed in finally, so the session is released on both success and failure.
			userInfo.freeMySession();
		}
		return localFileName;
	}

	/*
	 * Reads the remote file in chunks into the local temp directory until CM
	 * reports a positive return code.
	 */
	private void getTempFileFromCm(CmSession session, UserInfo userInfo,
			int accentFile, String fileName) {
		// One envelope with unchanged arguments is resent for every chunk; each reply carries the
		// next chunk in its binary payload.
		AccentEnvelope envelope = new AccentEnvelope();
		envelope.setAccentArguments(new RFC_Argument[] {
				new Acc_String(userInfo.getUser()),
				new Acc_String(ChangeApi.getProjectSecurityModeString()),
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
				new Acc_Integer(accentFile), new Acc_String(fileName) });

		envelope.setAccentModule(ACCENT_MODULE_NAME);
		envelope.setAccentFunction("CSapi_read_file_bin");

		DataOutputStream fos = null;

		try {
			// The temp dir is concatenated directly with the file name, so it must already end
			// with a path separator.
			fos = new DataOutputStream(new FileOutputStream(PTUtility
					.getTempDir()
					+ fileName));

			for (;;) {
				sendAccentEnvelope(session, envelope);
				// A code of zero or below means a chunk arrived and is appended; only a positive
				// code ends the loop.
				if (envelope.getAccentCode() > 0)
					return;
				log.debug("Read size: " + envelope.getAccentBinary().length);
				fos.write(envelope.getAccentBinary(), 0, envelope
						.getAccentBinary().length);
			}
		} catch (Exception e) {
			// Errors are logged and rethrown, so the caller does not receive the file name of a
			// download that stopped part way.
			log.info(e.getMessage(), e);
			throw new ChangeRuntimeException(e);
		} finally {
			IoUtils.closeQuietly(fos);
		}

	}

	/**
	 * Function to add an orphan task to a cluster.
	 */
	public void addGhostTaskToCr(UserInfo userInfo, ClusterTask task,
			String reason) {
		// This assert is checked only when assertions are enabled; the cluster ID is passed on to
		// CM either way.
		assert task.clusterId() != null : "missing cluster ID of task";

		// The last argument is the user's display name from the LDAP cache, while the first is the
		// login name.
		callAccent(userInfo, ACCENT_MODULE_NAME, 
						    "CSapi_add_ghost_task_to_cr", 
						    new RFC_Argument[] { new Acc_String(userInfo.getUser()),
							new Acc_String(ChangeApi.getProjectSecurityModeString()),
							new Acc_String(task.taskId()),
							new Acc_String(task.clusterId()),
							new Acc_String(reason),
							new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) },
						AccentVoidResult.RFC_TYPE);
	}

	/**
	 * Function to remove an orphan task from a cluster.
	 */
	public void removeGhostTaskFromCr(UserInfo userInfo, ClusterTask task,
			String reason) {
		assert task.clusterId() != null : "missing cluster ID of task";

		callAccent(userInfo, ACCENT_MODULE_NAME, 
				 		    "CSapi_remove_ghost_task_from_cr", 
				 		    new RFC_Argument[] { new Acc_String(userInfo.getUser()),
										new Acc_String(ChangeApi.getProjectSecurityModeString()),
										new Acc_String(task.taskId()),
										new Acc_String(task.clusterId()),
										new Acc_String(reason),
										new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) },
				 		    AccentVoidResult.RFC_TYPE);
	}

	/**
	 * Sets a change database's GUID.
	 * 
	 * @param userInfo
	 *            session owner
	 * @param guid
	 *            the GUID to set
	 * @throws SessionException
	 */
	public void setDatabaseGuid(UserInfo userInfo, String guid)
			throws SessionException {
		callAccent(userInfo, ACCENT_MODULE_NAME, "CSapi_set_database_guid",
				new RFC_Argument[] { new Acc_String(userInfo.getUser()),
						new Acc_String(ChangeApi.getProjectSecurityModeString()),
						JrfcConverter.asAccString(guid) }, AccentVoidResult.RFC_TYPE);
	}

	/**
	 * Gets a change database's GUID.
	 * 
	 * @param userInfo
	 *            session owner
	 * @return The Database Guid, or null if none is set
	 * @throws SessionException
	 */
	public String getDatabaseGuid(UserInfo userInfo) throws SessionException {
		// The reply carries a status and a message; the message holds the GUID on success and the
		// error text otherwise.
		JApiCSReturn jacsr = callAccent(userInfo, ACCENT_MODULE_NAME,
				"CSapi_get_database_guid", new RFC_Argument[] {
						new Acc_String(userInfo.getUser()),
						new Acc_String(
								ChangeApi.getProjectSecurityModeString()) },
				JApiCSReturn.RFC_TYPE);
		if (jacsr.ret_status.getValue() != 0) {
			throw new ChangeRuntimeException(jacsr.ret_msg.getValue());
		}
		// An empty GUID string from CM is reported as null.
		return jacsr.ret_msg.getValue().equals("") ? null : jacsr.ret_msg
				.getValue();
	}

	/**
	 * Store snapshots on CM.
	 * 
	 * @param userInfo
	 * 
	 * @param snapshots
	 *            List of snapshots.
	 */
	public void saveSnapshots(UserInfo userInfo, List<Snapshot> snapshots) {
		callAccent(userInfo, ACCENT_MODULE_NAME,
				"CSapi_save_snapshots", new RFC_Argument[] {
						new Acc_String(userInfo.getUser()),
						new Acc_String(ChangeApi.getProjectSecurityModeString()),
						AccSnapshotArr.fromJava(snapshots) },
				AccentVoidResult.RFC_TYPE);
	}

	/**
	 * Load snapshots from CM matching on a list of events.
	 * 
	 * @param userInfo
	 * @param events
	 *            The list of events to match on
	 * @param attributes
	 *            List of attributes (used to identify them in the record)
	 */
	public List<Snapshot> loadSnapshots(UserInfo userInfo,
			List<SyncEvent> events, List<String> attributes) {
		// CRIDs are collected in event order so results can be matched to events by position.
		List<String> crids = new ArrayList<String>(events.size());
		for (SyncEvent event : events)
			crids.add(event.getCrid());
		AccSnapshot[] accSnapshots = loadAccSnapshots(userInfo, crids,
				attributes);
		List<Snapshot> javaSnapshots = Generic.arrayList(accSnapshots.length);
		Iterator<SyncEvent> i = events.iterator();
		// Pairs by index: the k-th snapshot is given the event ID and CRID of the k-th event, so
		// CM must return one snapshot per CRID in request order.
		for (int k = 0; k < accSnapshots.length; ++k) {
			AccSnapshot accSnapshot = accSnapshots[k];
			SyncEvent event = i.next();
			javaSnapshots.add(accSnapshot.toJava(event.getEventId(), event
					.getCrid()));
		}
		return javaSnapshots;
	}

	/**
	 * Load the current snapshot of a change request.
	 * 
	 * @param userInfo
	 * @param crid
	 *            internal ID of the change request
	 * @param attributes
	 *            list of attributes
	 * @return A snapshot of the change request
	 */
	public Snapshot loadImmediateSnapshot(UserInfo userInfo, String crid,
			List<String> attributes) {
		// Only one CRID is requested, so element 0 is its snapshot; -1 is used as the event ID
		// because no sync event is involved.
		return loadAccSnapshots(userInfo, Collections.singletonList(crid), attributes)[0]
				.toJava(-1L, crid);
	}

	/*
	 * Helper method for loading Accent snapshots from CM.
	 */
	private AccSnapshot[] loadAccSnapshots(UserInfo userInfo,
			List<String> crids, List<String> attributes) {
		AccSnapshotArrayResult result = callAccent(userInfo, ACCENT_MODULE_NAME,
				"CSapi_load_snapshots", new RFC_Argument[] {
						new Acc_String(userInfo.getUser()),
						new Acc_String(
								ChangeApi.getProjectSecurityModeString()),
						new Acc_StringArray(crids.toArray(new String[crids.size()])),
						new Acc_StringArray(attributes.toArray(new String[attributes.size()])) },
				AccSnapshotArrayResult.RFC_TYPE);
		// Errors reported inside the result become an AccentException, separate from the
		// SessionException used for connection failures.
		if (result.hasError())
			throw new AccentException(result.getError());
		return result.getSnapshots();
	}

	/**
	 * Execute accent command in the user's reserved session.
	 * 
	 * @param userInfo
	 * @param module
	 *            accent module name.
	 * @param function
	 *            accent function name.
	 * @param arguments
	 *            accent function arguments.
	 * @param returnType
	 *            accent function return type.
	 * @return accent function return instance.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Acc_Object> T callAccent(UserInfo userInfo,
			String module, String function, RFC_Argument[] arguments,
			RFCType<T> returnType) throws SessionException {
		// Reserves and frees the user's session around one command, so callers must not hold the
		// session expecting it to stay the same across calls.
		CmSession session = userInfo.reserveMySession();
		try {
			return session.executeCommand(module, function, arguments,
					returnType);
		} catch (IOException e) {
			// An I/O failure removes the broken session from the table and rebalances the pool
			// before the session is freed in finally.
			final CmSessionTable sessionTable = PTUtility.getSessionTable();
			sessionTable.killSession(session);
			sessionTable.BalanceSessionPool();
			log.debug("Accent call failed: " + module + ":" + function, e);
			throw new SessionException(e);
		} finally {
			userInfo.freeMySession();
		}
	}

	/**
	 * Sends an Accent message as an AccentEnvelope. <strong>Only</strong> use
	 * this if functionality is not provided for by convenience methods of
	 * {@link AccentBridge}.
	 * 
	 * @param userInfo
	 *            the session owner
	 * @param msg
	 *            the Accent message to send
	 * @throws SessionException
	 */
	private void sendAccentEnvelope(UserInfo userInfo, AccentEnvelope msg)
			throws SessionException {
		// Unlike callAccent, a failure here kills the session but does not rebalance the pool.
		CmSession cmSession = userInfo.reserveMySession();
		try {
			cmSession.ExecuteCommand(msg);
		} catch (IOException e) {
			PTUtility.getSessionTable().killSession(cmSession);
			throw new SessionException(e);
		} finally {
			userInfo.freeMySession();
		}
	}

	/**
	 * This version of sendAccentEnvelope() uses a session which the user has
	 * reserved and does not free the session. Used to send multiple Accent
	 * messages during one session.
	 * 
	 * 
	 * @param session
	 *            A reserved CmSession
	 * @param msg
	 *            the CM Message
	 */
	private void sendAccentEnvelope(CmSession session, AccentEnvelope msg) {
		// The caller owns the reservation; this method never frees the session, even on failure.
		try {
			session.ExecuteCommand(msg);
		} catch (IOException e) {
			PTUtility.getSessionTable().killSession(session);
			throw new SessionException(e);
		}
	}

	/**
	 * Get the next CR number from CM
	 */
	public int getNextCrNumber(UserInfo userInfo) {
		// This call sends no arguments, not even the user or security mode.
		Acc_Integer crNumber = callAccent(userInfo, ACCENT_MODULE_NAME,
				"CSapi_get_next_cr_number", RFC_Argument.NO_ARGUMENTS,
				Acc_Integer.getRfcType());
		return crNumber.getValue();
	}

	/**
	 * Copy the files from the UI's "temp" directory.
	 * 
	 * @param userInfo
	 *            session owner.
	 * @param session
	 *            still reserved CMSession that has already created a temporary
	 *            directory.
	 * @param tempDir
	 *            temporary directory to transfer from.
	 * @param destDir
	 *            Destination directory.
	 */
	@SuppressWarnings({ "deprecation" })
	public void copyFilesFromUiTempDir(UserInfo userInfo, CmSession session,
			String tempDir, File destDir) throws IOException {

		PTError error = new PTError();
		ChangeApi changeApi = new ChangeApi(error);

		// Runs on the caller's session without reserving or freeing it, because the file handles
		// returned here are used for the copies below.
		@SuppressWarnings("unchecked")
		AccOpenFileArray tempFiles = session
				.executeCommand(ACCENT_MODULE_NAME, "CSapi_open_files",
						new RFC_Argument[] { new Acc_String(userInfo.getUser()),
								new Acc_String(
										ChangeApi
												.getProjectSecurityModeString()),
								new Acc_String(tempDir) },
						AccentResult.RFC_TYPE_OPEN_FILE_ARRAY)
				.getWrappedValue();

		for (AccOpenFile tempFile : tempFiles.getElements()) {
			File destFile = new File(destDir, tempFile.getName());

			// Stops at the first failed copy; files already copied stay in destDir.
			if (!changeApi.copyFileFromUi(session, userInfo,
					tempFile.getHandle(), destFile, true)) {
				throw new ChangeRuntimeException(PTUtility.getStringProvider()
						.getResourceString("couldNotCopyFromUiToX",
								destFile.getPath()));
			}
		}
	}

	/**
	 * Delete an entry in the UI temp directory.
	 * 
	 * @param userInfo
	 *            session owner.
	 * @param uiTempSubDir
	 *            entry below the UI's temp directory.
	 */
	public void deleteUiTempFile(UserInfo userInfo, String uiTempSubDir) {
		AccentBridge.callVoid(userInfo, ACCENT_MODULE_NAME, "CSapi_delete_temp_file",
						new RFC_Argument[] { new Acc_String(userInfo.getUser()),
								new Acc_String(ChangeApi.getProjectSecurityModeString()),
								new Acc_String(uiTempSubDir) });
	}

	public boolean pathIsThere(UserInfo userInfo, String filePathOnUi) {
		return AccentBridge.callBoolean(userInfo, 
						ACCENT_MODULE_NAME, "CSapi_path_is_there",
						new RFC_Argument[] { new Acc_String(userInfo.getUser()),
								new Acc_String(ChangeApi.getProjectSecurityModeString()),
								new Acc_String(filePathOnUi) });
	}

	/**
	 * Convert a list of CVs into a list of CRIDs.
	 * 
	 * @param userInfo
	 *            session owner.
	 * @param cvs
	 */
	public List<String> getCrids(UserInfo userInfo, List<CV> cvs) {
		final CV[] cvArray = cvs.toArray(new CV[cvs.size()]);
		return AccentBridge.callStringArray(userInfo, ACCENT_MODULE_NAME,
				"CSapi_get_crids", new RFC_Argument[] {
						new Acc_String(userInfo.getUser()),
						new Acc_String(
								ChangeApi.getProjectSecurityModeString()),
						new CVArray(cvArray) });
	}

	/**
	 * Copies the files of a directory (one level only) to the UI's temp
	 * directory, preserving the directory name.
	 * 
	 * @param userInfo
	 *            session owner.
	 * @param directory
	 *            the local directory whose files are copied.
	 */
	public void copyDirToUiTemp(UserInfo userInfo, File directory) {

		assert directory.isDirectory();

		// Subdirectories are rejected by the filter: with assertions enabled they fail the assert,
		// otherwise they are skipped.
		File[] files = directory.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				final boolean isDir = pathname.isDirectory();
				assert !isDir : "We can only copy one level of files to the UI";
				return !isDir;
			}
		});

		// listFiles returns null when the path is not a readable directory.
		if (files == null) {
			throw new ChangeRuntimeException("Could not copy missing directory '"
					+ directory.getPath() + "'.");
		}

		PTError error = new PTError();
		ChangeApi changeApi = new ChangeApi(error);
		// One session is reserved for all opens and copies and freed in finally.
		CmSession session = userInfo.reserveMySession();

		try {
			for (File file : files) {
				// The local directory name is kept as the first path element on the UI side, for
				// example "logs/a.txt".
				final String targetFileName = directory.getName() + "/" + file.getName();
				final int openFile = changeApi.openTempFileOnUi(session,
						userInfo, targetFileName, true);

				changeApi.copyFileToUi(session, userInfo, openFile, file, true);
			}
		} catch (CcmApiException e) {
			throw new ChangeRuntimeException(e);
		} finally {
			userInfo.freeMySession();
		}
	}

	/**
	 * Service-like accessor for getting the TCP address of a database's object
	 * registrar.
	 * 
	 * @param changeDatabase
	 *            the database in question
	 * @return the TCP address
	 */
	public String getObjectRegistrarAddress(String changeDatabase) {
		ChangeApi changeApi = new ChangeApi(new PTError());
		// Runs as the database admin user of the given database, not as a calling user.
		UserInfo dbAdmin = changeApi.activateDatabaseAdminUser(changeDatabase);
		return AccentBridge.callString(dbAdmin, "cs_cmds", "CSApi_get_object_registrar_address",
				RFC_Argument.NO_ARGUMENTS);
	}

	/**
	 * Service-like accessor for getting the physical path of a database's
	 * engine.
	 * 
	 * @param changeDatabase
	 *            the database in question
	 * @return the physical path
	 */
	public String getEngineDatabasePath(String changeDatabase) {
		ChangeApi changeApi = new ChangeApi(new PTError());
		UserInfo dbAdmin = changeApi.activateDatabaseAdminUser(changeDatabase);
		return AccentBridge.callString(dbAdmin, "cs_cmds", "CSApi_get_engine_db_path",
				RFC_Argument.NO_ARGUMENTS);
	}

	/**
	 * Gets the times the specified attributes of the given CR were most
	 * recently modified.
	 * 
	 * @param userInfo
	 *            current user
	 * @param crid
	 *            ID of the CR
	 * @param attributes
	 *            list of relevant attribute names
	 * @return map with entries in form <attr, mtime>
	 */
	public Map<String, Date> getCRAttributesModifyTimes(UserInfo userInfo,
			String crid, List<String> attributes) {
		// Unlike the other cs_cmds calls, no project security mode argument is sent.
		return AccentBridge.callStringDateTable(userInfo, ACCENT_MODULE_NAME,
				"CSapi_get_cr_attribute_modify_times", new RFC_Argument[] {
						new Acc_String(userInfo.getUser()), new Acc_String(crid),
						JrfcConverter.asAccStringArray(attributes) });
	}

}
