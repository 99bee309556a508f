/*
 * Keeps one process definition installed as a fixed-name file inside a given directory, and holds
 * the parsed copy in memory. installProcess copies a source file onto that path after dropping the
 * loaded copy. loadProcess then parses the file through the injected ProcessLoader, and getProcess
 * returns the result or throws. Installing does not load, so callers must call loadProcess after
 * installProcess before getProcess succeeds. The public methods that read or change currentProcess
 * are synchronized on the instance.
 */
package com.torlavex.cs.lifecycle;

import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class ProcessServiceImpl implements ProcessService {
	public static final String SCCS_ID = "@(#) %full_filespec: ProcessServiceImpl.java,14:java:W#1 %";

	private static final Logger log = Logger.getLogger(ProcessServiceImpl.class);

	static final String CURRENT_PROCESS_NAME = "cr_process.xml";
	private CrProcess currentProcess;
	private final File currentProcessDir;
	private final ProcessLoader loader;

	public ProcessServiceImpl(File currentProcessDir, ProcessLoader loader) {
		// The directory is checked or created before any field is set, so a bad path fails
		// construction with IllegalArgumentException; mkdir creates only the last directory, so a
		// missing parent also fails.
		createDirIfMissing(currentProcessDir);
		this.currentProcessDir = currentProcessDir;
		if (loader == null)
			throw new NullPointerException("loader was null");
		this.loader = loader;
	}

	private static void createDirIfMissing(File dir) {
		if (dir.exists()) {
			if (!dir.isDirectory())
				throw new IllegalArgumentException(dir + " is not a directory");
		} else if (!dir.mkdir())
			throw new IllegalArgumentException("unable to create process dir "
					+ dir);
	}

	public synchronized void installProcess(File source) throws IOException {
		// Clearing the loaded process first means getProcess throws until loadProcess parses the
		// newly copied file.
		unloadProcess();
		File processFile = buildCurrentProcessFilePath();

		processFile.createNewFile();
		IoUtils.copyFile(source, processFile);
	}

	public synchronized void uninstallCurrentProcess() {
		unloadProcess();
		buildCurrentProcessFilePath().delete(); // if this fails - silently ignore
						   		  // process is effectively uninstalled
	}

	public synchronized boolean loadProcess() throws IOException {
		File processFile = buildCurrentProcessFilePath();
		// With nothing installed this returns false and leaves currentProcess as it was.
		if (!processFile.exists())
			return false;
		FileInputStream stream = new FileInputStream(processFile);
		try {
			// If the loader throws, the exception propagates and the previously loaded process
			// stays in place; the finally block closes the stream either way.
			currentProcess = loader.loadProcess(stream);
			log.debug("loaded CR process: " + processFile.getName());
			return true;
		} finally {
			IoUtils.closeQuietly(stream);
		}
	}

	public synchronized void unloadProcess() {
		if (currentProcess != null) {
			log.debug("unloaded CR process");
		}
		currentProcess = null;
	}

	public synchronized CrProcess getProcess() {
		if (currentProcess != null)
			return currentProcess;
		// The message text is looked up under the resource key noLoadedProcess.
		throw new NoInstalledProcessException(PTUtility.getStringProvider()
				.getResourceString("noLoadedProcess"));
	}

	public synchronized boolean isProcessLoaded() {
		return currentProcess != null;
	}

	private File buildCurrentProcessFilePath() {
		return new File(currentProcessDir, CURRENT_PROCESS_NAME);
	}

	// returns null if no process file is installed
	File getCurrentProcessFile() {
		File processFile = buildCurrentProcessFilePath();
		return processFile.exists() ? processFile : null;
	}

	public synchronized void reloadCfgAttributes(
			Collection<AttributeEntry> attributeEntries) {
		// Reloading with no process loaded is a no-op rather than an error.
		if (currentProcess == null) {
			// Do nothing if no process is loaded.
			return;
		}
		// The four string properties are captured first because the CrProcessImpl constructor does
		// not take them, so they must be set again on the new instance.
		String readSecurityAttribute = currentProcess.getReadSecurityAttribute();
		String processName = currentProcess.getProcessName();
		String processId = currentProcess.getProcessId();
		String crTypeAttribute = currentProcess.getCRTypeAttribute();
		
		// Builds a fresh process that keeps the privilege, attribute definitions, lifecycles and
		// web roles but uses the supplied attribute entries.
		currentProcess = new CrProcessImpl(currentProcess.getAdminPrivilege(),
				currentProcess.getAttributeDefs(), attributeEntries,
				currentProcess.getLifecycles(), currentProcess.getWebRoles());
		currentProcess.setReadSecurityAttribute(readSecurityAttribute);
		currentProcess.setProcessName(processName);
		currentProcess.setProcessId(processId);
		currentProcess.setCRTypeAttribute(crTypeAttribute);
	}
}
