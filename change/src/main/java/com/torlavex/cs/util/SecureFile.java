package com.torlavex.cs.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * Class SecureFile
 * used to secure session url file and preference data directory.
 */
public class SecureFile {
	private static Logger log = Logger.getLogger(SecureFile.class);

	private SecureFile() {
		// Prevent the creation of the class, using static methods
		// provided.
	}

	/**
	 * set file permission to secure file. On Windows, given file is only accessible
	 * by current session user and Windows services run with default local system
	 * account. On Unix, given file is only accessible by ccm_root user.
	 * 
	 * @param fileToSecure {@code String} absolute path to the file to set permission
	 */	
	public static void secure(String fileToSecure) {
		File actualfile = new File(fileToSecure);
        // Any os.name without "Windows" takes the Unix branch, including non-Unix systems.
        boolean isWindows = System.getProperty("os.name").contains("Windows");
        try {
			if (isWindows) {
				setWindowsPermission(actualfile);
			} else {
				// Mode 600 leaves read and write to the owning user alone, and this line makes
				// that owner ccm_root.
				String[] command = {"chown", "ccm_root:ccm_root", actualfile.getAbsolutePath()};
				RunCommand.run(command, "");
				String[] chmodCommand = {"chmod", "600", actualfile.getAbsolutePath()};
				RunCommand.run(chmodCommand, "");
			}
		} catch (FileNotFoundException e) {
			log.error("Cannot find the file: " + e.getMessage());
		} catch (IOException e) {
			log.error("Cannot read the file: " + e.getMessage());
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Use win file permission utility binary from %CCM_HOME%\bin along with installed user
	 * and current session user's domain and username to give self user and system user 
	 * access permissions on given file.
	 * 
	 * @param file File object representing the file for which user and System user is to be given access permissions.
	 * @throws Exception
	 */
	private static void setWindowsPermission(File file) throws Exception {
		// The config dir path must end with a separator, since the file name is appended directly.
		final String userFileName = PTUtility.getWsconfigDir() + "synergy_user.xml";
		final File userFile = new File(userFileName);
		final String curUser = XMLService.readXML(userFile.getAbsolutePath(), Arrays.asList("user-id")).get("user-id");
		// on Windows machine, installed user is stored in synergy_user.xml
		if (curUser == null) {
			throw new Exception("Could not get the installed user from "
					+ userFileName);
		}
		String cmd = "\"" + PTUtility.getBinDir() + "winfilepermission" + "\" \"" + 
		file.getAbsolutePath() + "\" /G SYSTEM:F ";
		final String userDomain = System.getenv("USERDOMAIN");
		// An absent or empty domain leaves the bare user name.
		if (userDomain != null && !userDomain.equals("")) {
			cmd += userDomain + "\\";
		}
		cmd = cmd + curUser + ":F ";
		String permit = RunCommand.run(cmd, "");
		// Unlike setPermissionToSynergyDir, a failed grant here is logged but not thrown.
		if ("ERROR_STATE".equalsIgnoreCase(permit)) {
			log.error("Failed to set permission to the session user for the file: " + file);
			log.error("You have to manually set permission to the session user for the file: " + file);
		}
	}
	
	/**
	 * Set "Full Control" permission to the logged-on user on %CCM_HOME%\log
	 * or %CCM_HOME%/log (on Unix as ccm_root) and on %CCM_HOME%\temp
	 * directories. If any operation fails, error should be logged.
	 * 
	 * @param user {@code String} username for which permission will be set for
	 * @throws IOException if setting permission fails
	 */
	public static void setPermissionToSynergyLogDirs(String user) throws IOException {
		// The log failure is held so the temp dir is still tried on Windows.
		IOException logsException = null;
		try {
			setPermissionToSynergyDir(user, "log");
		} catch (IOException e) {
			logsException = e;
		}
		if (System.getProperty("os.name").contains("Windows")) {
			try {
				setPermissionToSynergyDir(user, "temp");
			} catch (IOException e) {
				// If it failed with logs dir, transform the exception message to include both affected directories
				if (logsException == null) {
					throw e;
				} else {
					// Both dirs failed, so one combined message replaces both exceptions.
					List<String> dirs = Arrays.asList(new String[] {"%CCM_HOME%\\log", "%CCM_HOME%\\temp"});
					throw new IOException(PTUtility.getStringProvider().getResourceString("failedToSetPermissionsOnDirsX", 
							PTUtility.join(dirs, ", ")));
				}
			}
		}
		// Reached when temp succeeded or was skipped; the held log failure is raised only now.
		if (logsException != null) {
			throw logsException;
		}
	}
	
	/**
	 * A dir missing under CCM home is skipped without error; a failed command logs and throws
	 * IOException.
	 */
	public static void setPermissionToSynergyDir(String user, String dirToSetPermissionsTo) throws IOException {
		String logDir = PTUtility.getCcmHome() + PTUtility.File_Separator + dirToSetPermissionsTo;
		if (!new File(logDir).exists()) {
			// Ignore if dir does not exist
			return;
		}
		if (System.getProperty("os.name").contains("Windows")) {
			// /E edits the existing ACL instead of replacing it, so SYSTEM and the user are added
			// to current entries.
			String cmd = "cacls " + "\"" + logDir
					+ "\" /E /G SYSTEM:F ";
			final String userDomain = System.getenv("USERDOMAIN");
			if (userDomain != null && !userDomain.equals("")) {
				cmd += userDomain + "\\";
			}
			cmd = cmd + user + ":F ";
			String permit = RunCommand.run(cmd, "");
			if ("ERROR_STATE".equalsIgnoreCase(permit)) {
				log.error("Failed to set permission to the session user on %CCM_HOME%/" + dirToSetPermissionsTo + " directory.");
				log.error("You have to manually set permission to the session user on %CCM_HOME%\\" + dirToSetPermissionsTo
						+ " directory to start the sessions");
				throw new IOException(PTUtility.getStringProvider().getResourceString("failedToSetPermissionsOnDirsX", 
						dirToSetPermissionsTo));
			}
		} else {
			// 775 gives owner and group full access, others read and execute; the user argument is
			// not used here.
			String[] chmodCommand = {"chmod", "775", logDir};
			String permit = RunCommand.run(chmodCommand, "");
			if ("ERROR_STATE".equalsIgnoreCase(permit)) {
				log.error("Failed to set permission to the session user on %CCM_HOME%/" + dirToSetPermissionsTo + "directory.");
				log.error("You have to manually set permission to the session user on %CCM_HOME%/"
						+ dirToSetPermissionsTo + " directory to start the sessions");
				throw new IOException(PTUtility.getStringProvider().getResourceString("failedToSetPermissionsOnDirsX", 
						dirToSetPermissionsTo));
			}
		}
	}
}
