/*
 * Maps a type name to the path of its icon image, formed by putting the PTUtility.getPTImages()
 * prefix in front of a fixed file name. The single eagerly created instance fills its table in the
 * private constructor and afterwards only reads it. Names not in the table get the file icon.
 */
package com.torlavex.cs.util;

import java.util.HashMap;
import java.util.Map;

public class IconMapper {
  public static final String SCCS_ID = "@(#) %full_filespec: IconMapper.java-4:java:W#1 %";
  public static final String FILE_ICON = "fileIcon.gif";
  public static final String PROJECT_ICON = "projectIcon.gif";
  public static final String DIRECTORY_ICON = "directoryIcon.gif";
  public static final String TASK_ICON = "taskIcon.gif";
  public static final String MAKEFILE_ICON = "makefileIcon.gif";
  public static final String CHANGE_REQUEST_ICON = "changeRequestIcon.gif";

  private final String defaultIconPath;
  /**
   * Built during class initialization, so the image prefix is read once and stored in every path.
   */
  private final static IconMapper instance = new IconMapper();
  private final Map cvtypesToIconFiles = new HashMap(10);

  private IconMapper() {
    final String PT_IMAGES = PTUtility.getPTImages();
    cvtypesToIconFiles.put("project", PT_IMAGES + PROJECT_ICON);
    cvtypesToIconFiles.put("dir", PT_IMAGES + DIRECTORY_ICON);
    cvtypesToIconFiles.put("task", PT_IMAGES + TASK_ICON);
    cvtypesToIconFiles.put("problem", PT_IMAGES + CHANGE_REQUEST_ICON);
    cvtypesToIconFiles.put("makefile", PT_IMAGES + MAKEFILE_ICON);

    defaultIconPath = PT_IMAGES + FILE_ICON;
  }

  /**
   * Singleton access method.
   *
   * @return the singleton instance of IconMapper
   */
  public static IconMapper instance() {
    return instance;
  }

  /**
   * For example "dir" yields the prefix plus directoryIcon.gif, while null or any unmapped name
   * yields defaultIconPath.
   */
  public String getIconForForType(String typeName) {
    String icon = (String) cvtypesToIconFiles.get(typeName);
    if (null == icon)
      return defaultIconPath;
    else
      return icon;
  }
}
