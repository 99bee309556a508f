/*
 * Holds an immutable URL, label and tag. The three factory methods are the only way to build one,
 * and each fixes the tag to "folder", "query" or "report".
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;

import java.net.URI;

@Version("%full_filespec: RestFolderMember.java,2:java:W#1 %")
public class RestFolderMember {

  private final URI url;
  private final String label;
  private final String tag;
  
  /**
   * Kept private so the tag can only take the three values the factories pass.
   */
  private RestFolderMember(URI url, String label, String tag) {
    this.url = url;
    this.label = label;
    this.tag = tag;
  }
  
  public static RestFolderMember forFolder(URI url, String label) {
    return new RestFolderMember(url, label, "folder");
  }
  
  public static RestFolderMember forQuery(URI url, String label) {
    return new RestFolderMember(url, label, "query");
  }
  
  public static RestFolderMember forReport(URI url, String label) {
    return new RestFolderMember(url, label, "report");
  }
  
  public String tag() {
    return tag;
  }

  public URI url() {
    return url;
  }
  
  public String label() {
    return label;
  }

}
