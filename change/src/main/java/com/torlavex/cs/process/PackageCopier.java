/*
 * Installs and uninstalls the files of a package kept under changeHome/WEB-INF/packages/pkgId into
 * the web application, keeping a per-backup copy of each file it overwrites. handleKnownDirs walks
 * each known package directory with a FileTrio that pairs a file's in-use, in-package and backup
 * locations, and applies a FileAction to every plain file. Each handled file is recorded, so if a
 * later step throws an IOException the recorded files are reversed with the opposite action before
 * the exception is rethrown. The returned summary says whether a copied class or jar needs a
 * server restart, and .jar.master files also refresh the jar derived from them.
 */
package com.torlavex.cs.process;

import com.ibm.cs.patch.JarPatcher;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Handles installing and updating files from packages.
 */

@Version("%full_filespec: PackageCopier.java,20:java:W#1 %")
class PackageCopier
{
	private final static Logger log = Logger.getLogger(PackageCopier.class);

	private final File changeHome;
	private final File ccmHome;
	private final File packagesDir;
	/**
	 * Keys are top-level directory names inside a package and values the directories under
	 * changeHome they map to, as handleKnownDirs uses them.
	 */
	private final Map<String, String> knownDirs;

	/**
	 * @param changeHome Change web app home
	 * @param ccmHome CCM_HOME on the server
	 * @param knownDirs Directories we're specifically looking for and where they map to on the server.
	 */
	PackageCopier(File changeHome, File ccmHome, Map<String, String> knownDirs)
	{
		this.changeHome = changeHome;
		this.ccmHome = ccmHome;
		this.packagesDir = new File(changeHome, "WEB-INF" + "/" + "packages");
		this.knownDirs = Generic.hashMap(knownDirs);
	}

	PackageCopier(File changeHome)
	{
		// Uses CCM_HOME from PTUtility and the default KNOWN_DIRS mapping.
		this(changeHome, new File(PTUtility.getCcmHome()), KNOWN_DIRS);
	}


	/**
	 * Maps trapeze/help to itself, trapeze/servlet to WEB-INF/classes, lib to WEB-INF/lib and
	 * WEB-INF to itself.
	 */
	private final static Map<String, String> KNOWN_DIRS = Generic.hashMap(new String[] { "trapeze/help", "trapeze/help",
			"trapeze/servlet", "WEB-INF/classes", "lib", "WEB-INF/lib", "WEB-INF", "WEB-INF", });



	/**
	 * Installs the package, then refreshes the web application's ccmjava.jar master copy from
	 * CCM_HOME.
	 */
	public PackageCopySummary installKnownDirsAndCcmJavaJar(String pkgId, String backupId)
			throws IOException
	{
		return handleKnownDirs(pkgId, backupId, FileAction.INSTALL, true);
	}




	public PackageCopySummary installKnownDirs(String pkgId, String backupId) throws IOException
	{
		return handleKnownDirs(pkgId, backupId, FileAction.INSTALL, false);
	}


	public PackageCopySummary uninstallKnownDirs(String pkgId, String backupId) throws IOException
	{
		// Uninstall restores from backupId, so a missing backup directory is reported before any
		// file is touched.
		File packageDir = new File(packagesDir, pkgId);
		File backupDir = new File(packageDir, backupId);
		if (!backupDir.exists())
			throw new IOException(PTUtility.getStringProvider().getResourceString(
					"couldNotInstallPackageXMissingBackupX", pkgId, backupId));
		else
			return handleKnownDirs(pkgId, backupId, FileAction.UNINSTALL, false);
	}

	/**
	 * Copies CCM_HOME/lib/ccmjava.jar over WEB-INF/lib/ccmjava.jar.master only when their contents
	 * differ, refreshes the derived jar and flags a restart; a missing CCM_HOME jar is only
	 * logged.
	 */
	private void updateCcmJavaJar(PackageCopySummary summary) throws IOException
	{
		File targetJar = new File(ccmHome, "lib" + "/" + "ccmjava.jar");
		File sourceJar = new File(changeHome, "WEB-INF" + "/" + "lib" + "/" + "ccmjava.jar.master");
		if (!targetJar.exists())
		{
			log.warn("The expected file '"
					+ targetJar
					+ "' was not found. Change may be using the wrong CCM_HOME, or Synergy may not be installed properly.");
			return;
		}
		// If identical, then nothing to do
		if (FileUtils.contentEquals(targetJar, sourceJar))
			return;

		log.info("Getting new version of '" + targetJar + "'. Changes will take affect after restart.");

		FileUtils.copyFile(targetJar, sourceJar);
		updateNormalJarFromMaster(sourceJar);
		summary.setServerNeedsRestart(true);

	}

	/**
	 * Synchronized so installs and uninstalls through one copier do not interleave. completed
	 * gathers files across all known directories, so a failure in a later directory, or in
	 * updateCcmJavaJar, also reverses files handled in earlier ones.
	 */
	private synchronized PackageCopySummary handleKnownDirs(String pkgId, String backupId, FileAction action, boolean withCcmJavaJar) throws IOException
	{
		PackageCopySummary summary = new PackageCopySummary();
		List<FileTrio> completed = Generic.arrayList(128);
		try
		{
			for (String topLevelDirInPkg : knownDirs.keySet())
			{
				FileTrio trio = newTopLevelDirTrio(pkgId, topLevelDirInPkg, knownDirs.get(topLevelDirInPkg), backupId);

				handleDir(trio, action, summary, completed);
			}
			if (withCcmJavaJar)
			{
				updateCcmJavaJar(summary);
			}

			return summary;
		}
		catch (IOException e)
		{
			rollback(completed, action);
			throw e;
		}
	}

	/**
	 * For pkgId p1, lib mapped to WEB-INF/lib and backupId b1 the trio is changeHome/WEB-INF/lib
	 * in use, packages/p1/lib in the package and packages/p1/b1/WEB-INF/lib as backup, so backups
	 * mirror the server layout. The package directory must exist.
	 */
	private FileTrio newTopLevelDirTrio(String pkgId, String topLevelDirInPkg, String targetDirOnServer,
			String backupId) throws IOException
	{
		File packageDir = new File(packagesDir, pkgId);
		if (!packageDir.exists())
			throw new IOException(PTUtility.getStringProvider().getResourceString("packageXDoesNotExist", pkgId));

		return new FileTrio(new File(changeHome, targetDirOnServer), new File(packageDir, topLevelDirInPkg),
				new File(packageDir, backupId + "/" + targetDirOnServer));
	}

	private void handleDir(FileTrio trio, final FileAction fileAction, PackageCopySummary summary, List<FileTrio> completedFiles)
			throws IOException
	{

		// Refuses to write into the packages directory itself, which holds the package sources and
		// their backups.
		if (trio.inUse.equals(packagesDir))
		{
			throw new IOException(PTUtility.getStringProvider().getResourceString("cannnotModifyPackageDirX",
					trio.inPackage.getAbsoluteFile()));
		}
		// list() returns null when the package lacks this directory, so an absent known directory
		// is simply skipped.
		String[] childNames = trio.inPackage.list();
		if (childNames == null)
		{
			return;
		}
		for (String name : childNames)
		{
			FileTrio child = trio.childTrio(name);
			if (child.inPackage.isDirectory())
			{
				// Subdirectories under a WEB-INF target are not entered, so that mapping covers
				// only files directly in WEB-INF; lib and classes are reached through their own
				// mappings.
				if (!"WEB-INF".equals(trio.inUse.getName()))
				{
					handleDir(child, fileAction, summary, completedFiles);
				}
			}
			else
			{
				fileAction.handleFile(child);
				// Recorded only after handleFile succeeds, because a file that fails has already
				// been cleaned up inside INSTALL.
				completedFiles.add(child);
				if (requiresRestart(child.inPackage))
					summary.setServerNeedsRestart(true);
			}
		}
	}

	/**
	 * Reverses each completed file with the opposite action; a RuntimeException on one file is
	 * logged and the remaining files are still processed.
	 */
	private static void rollback(List<FileTrio> completedFiles, FileAction fileAction)
	{
		for (FileTrio completedFile : completedFiles)
		{
			try
			{
				fileAction.rollback(completedFile);
			}
			catch (RuntimeException e)
			{
				log.error("Failed to rollback '" + completedFile.inUse + "'.");
			}
		}
	}


	private enum FileAction
	{
		INSTALL
		{
			@Override
			void handleFile(FileTrio fileTrio) throws IOException
			{
				// An existing in-use file is moved to the backup location, replacing any older
				// backup, so uninstall or rollback can restore it.
				boolean backupForConflicts = fileTrio.inUse.exists();
				if (backupForConflicts)
				{
					// delete existing backup file and backup current runtime
					// file
					FileUtils.deleteQuietly(fileTrio.inBackup);
					FileUtils.moveFile(fileTrio.inUse, fileTrio.inBackup);
					PackageInstaller.appendStatusLog("Successfully Backed Up Run Area File(move): "
									+ PTUtility.Line_Separator + "     " + fileTrio.inUse + PTUtility.Line_Separator
									+ " --> " + PTUtility.Line_Separator + "     " + fileTrio.inBackup);

				}

				try
				{
					// copy new run time from the package
					FileUtils.copyFile(fileTrio.inPackage, fileTrio.inUse, false);
					PackageInstaller.appendStatusLog("Copied File: " + PTUtility.Line_Separator + "     " + fileTrio.inPackage + PTUtility.Line_Separator + " --> " + PTUtility.Line_Separator + "     "+ fileTrio.inUse);
					updateNormalJarFromMaster(fileTrio.inUse);
				}
				catch (IOException e)
				{

					// move backup to original location
					if (backupForConflicts)
						moveFileQuietly(fileTrio.inBackup, fileTrio.inUse);
					else
						// delete the file that was new
						FileUtils.deleteQuietly(fileTrio.inUse);

					throw e;
				}

			}

			@Override
			void rollback(FileTrio completedFile)
			{
				try
				{
					// Rolling back an install means uninstalling the same file.
					UNINSTALL.handleFile(completedFile);
				}
				catch (IOException e)
				{
					log.error("Failed on restore file '" + completedFile.inUse
							+ "'. Manually replace it from the latest package backup." + ' ' + e.getMessage());
				}
			}
		},
		UNINSTALL
		{
			@Override
			void handleFile(FileTrio fileTrio) throws IOException
			{


				// Without a backup the in-use file is deleted; otherwise the backup is copied, not
				// moved, over it, so the backup stays available.
				if (!fileTrio.inBackup.exists())
				{
					// no backup exists, just delete runtime file
					fileTrio.inUse.delete();
				}
				else
				{
					// copy backup over existing file
					FileUtils.copyFile(fileTrio.inBackup, fileTrio.inUse, false);
					PackageInstaller.appendStatusLog("Copied File: " + PTUtility.Line_Separator + "     " + fileTrio.inBackup + PTUtility.Line_Separator + " --> " + PTUtility.Line_Separator + "     "+ fileTrio.inUse);

					updateNormalJarFromMaster(fileTrio.inUse);
				}

			}

			@Override
			void rollback(FileTrio completedFile)
			{
				try
				{
					// Rolling back an uninstall re-installs the package file, which moves the
					// restored file into the backup again.
					INSTALL.handleFile(completedFile);
				}
				catch (IOException e)
				{
					log.error("Failed to restore file '" + completedFile.inUse
							+ "'. Manually replace it from the package." + ' ' + e.getMessage());
				}
			}
		};

		abstract void handleFile(FileTrio fileTrio) throws IOException;

		abstract void rollback(FileTrio completedFile);


	}

	/**
	 * Three parallel paths for one file: where it is in use, where the package holds it and where
	 * its backup goes; childTrio extends all three by the same name.
	 */
	private static class FileTrio
	{

		@SuppressWarnings("hiding")
		private final File inUse;
		@SuppressWarnings("hiding")
		private final File inPackage;
		@SuppressWarnings("hiding")
		private final File inBackup;

		@SuppressWarnings("hiding")
		private FileTrio(File inUse, File inPackage, File inBackup)
		{
			assert inBackup != null;
			this.inUse = inUse;
			this.inPackage = inPackage;
			this.inBackup = inBackup;
		}

		public FileTrio childTrio(String file)
		{
			return new FileTrio(new File(inUse, file), new File(inPackage, file), new File(inBackup, file));
		}

		@Override
		public String toString()
		{
			return inUse.getName();
		}

	}

	@SuppressWarnings("hiding")
	private static boolean requiresRestart(File f)
	{
		String fileName = f.getName();

		// wwhelp4.jar and javainfo.jar never force a restart; other .class, .jar and .jar.master
		// files do, so foo.jar gives true and foo.txt false.
		if (fileName.equals("wwhelp4.jar") || fileName.equals("javainfo.jar"))
			return false;

		if ((fileName.endsWith(".class")) || (fileName.endsWith(".jar")) || (fileName.endsWith(".jar.master")))
			return true;

		return false;

	}

	private static void moveFileQuietly(File source, File target)
	{
		// Remove the target first so the move can succeed
		target.delete();
		try
		{
			FileUtils.moveFile(source, target);
		}
		catch (IOException e)
		{
			log.error("File to move file '" + source + "' to '" + target + "'. " + e.getMessage());
		}


	}

	private static void updateNormalJarFromMaster(File fileInUsePath)
	{
		// Only .jar.master files are handled: the master is copied to the normal file JarPatcher
		// derives from its path, and a failed copy is logged rather than thrown, so it never fails
		// the install.
		if (!fileInUsePath.getName().endsWith(".jar.master"))
		{
			return;
		}

		File normalJar = JarPatcher.asNormalFile(fileInUsePath);
		try
		{
			FileUtils.copyFile(fileInUsePath, normalJar);
		}
		catch (IOException e)
		{
			log.info("Could not update " + normalJar.getName() + " from its new master file."
					+ " It will be replaced when Rational Change is restarted.");
		}
	}

}
