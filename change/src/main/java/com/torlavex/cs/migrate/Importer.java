/*
 * Imports a migration package by calling the "CSapi_migrate_import" command in "cs_cmds" through
 * AccentBridge, and separately runs the "CSapi_fix_all_cr_shadow_relationships" command once a
 * migrate is done. Both public methods reject any user whose role is not exactly "Admin". Before
 * importing, the package path is checked with the Accent API; if it cannot be found there, it is
 * copied into the user's UI temp area, referenced by its bare name, and deleted again afterwards.
 * Receive options come from three application settings and are sent with every import.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_TableEntry;
import com.torlavex.cm.jrfc.utils.JStrStrTbl;
import com.torlavex.cs.accent.AccentBridge;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.util.List;

@Version("@(#) %full_filespec: Importer.java,11:java:W#1 %")
public class Importer {

  /**
   * Built once when the Importer is constructed, so setting changes made later are not seen by
   * this instance.
   */
  private final JStrStrTbl dcmReceiveOptions = getDcmReceiveOptions();

  /** Imports the specified DCM package. */
  public void importCrs(UserInfo user, File packageOrPath) {
    // Records whether the package had to be copied into the UI temp area; both the path passed to
    // the command and the cleanup in the finally block depend on it.
    boolean copiedFromRemoteMachine = false;
    AccentApi accent = ServiceLocator.accentApi();
    if (!accent.pathIsThere(user, packageOrPath.getPath())) {
      accent.copyDirToUiTemp(user, packageOrPath);
      copiedFromRemoteMachine = true;
    }
    try {
      // A copied package is addressed by its file name alone, for example "/data/pkg1" becomes
      // "pkg1".
      String path = copiedFromRemoteMachine ? packageOrPath.getName() : packageOrPath.getPath();

      // The role check is inside the try block, so a temp copy made above is still deleted when
      // the user is rejected.
      if (!"Admin".equals(user.getRole()))
        throw new IllegalArgumentException("Operation requires Admin role.");

      // The command's positional arguments are two fixed strings, the package path, and the
      // receive-option table.
      RFC_Argument[] args = new RFC_Argument[] { new Acc_String("%CS_ADMIN%"), new Acc_String("standard_cs"), new Acc_String(path), dcmReceiveOptions };

      AccentBridge.callVoid(user, "cs_cmds", "CSapi_migrate_import", args);
    }
    finally {
      // Removes only a copy that this call created, whether the import succeeded or threw.
      if (copiedFromRemoteMachine)
        accent.deleteUiTempFile(user, packageOrPath.getName());
    }
  }

  /**
   * Each setting that is true adds an entry keyed by the option name with an empty value, so only
   * the presence of the key carries meaning. When all three settings are false, the table has no
   * entries.
   */
  private static JStrStrTbl getDcmReceiveOptions() {
    List<Acc_TableEntry> entries = Generic.arrayList();
    boolean ignoreVersionDelimiter = ServiceLocator.appSettings().getBoolean("migrate_ignore_version_delimiter", false);
    boolean ignoreReleaseDelimiter = ServiceLocator.appSettings().getBoolean("migrate_ignore_release_delimiter", false);
    boolean ignoreTimeSync = ServiceLocator.appSettings().getBoolean("migrate_ignore_time_sync", false);

    if (ignoreVersionDelimiter)
      entries.add(new Acc_TableEntry(new Acc_String("ignore_version_delimiter"), new Acc_String("")));
    if (ignoreReleaseDelimiter)
      entries.add(new Acc_TableEntry(new Acc_String("ignore_release_delimiter"), new Acc_String("")));
    if (ignoreTimeSync)
      entries.add(new Acc_TableEntry(new Acc_String("ignore_time_sync"), new Acc_String("")));

    JStrStrTbl result = new JStrStrTbl();
    result.setContents(entries);
    return result;
  }

  /**
   * Takes no package argument; it only runs the shadow-relationship fix command for the
   * "standard_cs" scope after an Admin role check.
   */
  public void finishMigrate(UserInfo user) {
    if (!"Admin".equals(user.getRole()))
      throw new IllegalArgumentException("Operation requires Admin role.");

    RFC_Argument[] args = new RFC_Argument[] { new Acc_String("%CS_ADMIN%"), new Acc_String("standard_cs") };

    AccentBridge.callVoid(user, "cs_cmds", "CSapi_fix_all_cr_shadow_relationships", args);
  }
}
