/*
 * Exports change requests from a database through sessions managed by ExportSessions. The expected
 * order is: getExportCandidates lists CR ids, exportCrs has the command write a package and
 * returns it as a local File, and finishExport stops that database's session. A returned path is
 * used directly when it exists on this machine. Otherwise the package is copied into a fresh local
 * temp directory, and the UI temp file is removed afterwards.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.utils.CVArray;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.accent.AccentResult;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

@Version("@(#) %full_filespec: LocalExporter.java,9:java:W#2 %")
public class LocalExporter implements Exporter {

  /**
   * The session registry is shared with the caller; the session for a database is stopped by
   * finishExport, or early when copying a package fails.
   */
  final ExportSessions sessions;

  public LocalExporter(ExportSessions sessions) {
    this.sessions = sessions;
  }

  // ---------------------------------------------------------------------------
  // exports
  // ---------------------------------------------------------------------------

  @Override
  public List<Integer> getExportCandidates(UserInfo user, String database) {
    // The command receives the current user name and the project security mode, and returns a CV
    // array.
    RFC_Argument[] args = new RFC_Argument[] { new Acc_String(user.getUser()), new Acc_String(ChangeApi.getProjectSecurityModeString()) };

    AccentResult result = sessions.startAndCall(database, "cs_cmds", "CSapi_get_migrate_candidates", args, AccentResult.RFC_TYPE_CV_ARRAY);

    // The cast relies on RFC_TYPE_CV_ARRAY having been requested in the call above.
    CVArray cvs = (CVArray) result.getWrappedValue();
    return cvsToIntegers(cvs);
  }

  /**
   * Keeps the command's order, one id per CV.
   */
  private static List<Integer> cvsToIntegers(CVArray cvs) {
    List<Integer> result = Generic.arrayList(cvs.getValue().length);

    for (CV cv : cvs.getValue())
      result.add(cv.getCvid());

    return result;
  }

  /**
   * The inverse of cvsToIntegers; the array has the same length and order as the list.
   */
  private static CVArray integersToCvs(List<Integer> ids) {
    CV[] cvs = new CV[ids.size()];

    int i = 0;
    for (Integer id : ids)
      cvs[i++] = new CV(id);

    return new CVArray(cvs);
  }

  /** Exports the DCM file, and copies it to a local temp directory. */
  @Override
  public File exportCrs(UserInfo user, String database, List<Integer> ids, String packageName, String centralDbid) {
    // check for Admin role to migrate
    if (!"Admin".equals(user.getRole()))
      throw new IllegalArgumentException("Operation requires Admin Admin role.");

    // The argument order is fixed: two constant strings, the CV array of ids, the package name,
    // and the central database id.
    RFC_Argument[] args = new RFC_Argument[] { new Acc_String("%CS_ADMIN%"), new Acc_String("standard_cs"), integersToCvs(ids), new Acc_String(packageName),
        new Acc_String(centralDbid) };

    AccentResult result = sessions.startAndCall(database, "cs_cmds", "CSapi_migrate_export", args, AccentResult.RFC_TYPE_STRING);
    String path = ((Acc_String) result.getWrappedValue()).getValue();

    // An empty path from the command means none of the given CRs needs migrating, which the caller
    // sees as EmptyPackageException.
    if (path.isEmpty())
      throw new EmptyPackageException("This batch of CRs doesn't need to be migrated.");

    // A path that exists locally is returned as is, and no temp cleanup is done.
    File packageOrPath = new File(path);
    if (packageOrPath.exists())
      return packageOrPath;

    // package might be on a remote machine; copy it locally
    try {
      return copyPackage(user, database, path);
    }
    finally {
      // Deletes the UI temp file by its bare name, for example "/tmp/ui/pkg" gives "pkg", whether
      // or not the copy succeeded.
      ServiceLocator.accentApi().deleteUiTempFile(user, FilenameUtils.getName(path));
    }
  }

  /**
   * Copies into a newly created temp directory and returns that directory. The successful flag
   * ensures the directory is deleted on any failure, including runtime exceptions that the catch
   * block does not handle.
   */
  private File copyPackage(UserInfo user, String database, String path) {
    boolean successful = false;

    File tempPath = newTempPackageDir();
    try {
      CmSession session = sessions.getSession(database);

      try {
        ServiceLocator.accentApi().copyFilesFromUiTempDir(user, session, path, tempPath);
        successful = true;

        return tempPath;
      }
      catch (IOException ex) {
        // On an IOException, the database's session is stopped before the error is rethrown as
        // ChangeRuntimeException.
        sessions.stop(database);
        throw new ChangeRuntimeException(ex);
      }
    }
    finally {
      if (!successful)
        FileUtils.deleteQuietly(tempPath);
    }
  }

  @Override
  public void finishExport(UserInfo user, String database) {
    sessions.stop(database);
  }

  private static File newTempPackageDir() {
    // Uses a random name with the "cr_migrate_" prefix under the application temp directory, then
    // creates the directory and any missing parents.
    File result = new File(PTUtility.getTempDir(), DbUtils.GetRandomFileName("cr_migrate_"));
    result.mkdirs();
    return result;
  }
}
