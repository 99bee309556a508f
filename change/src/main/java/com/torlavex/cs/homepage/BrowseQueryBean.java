package com.torlavex.cs.homepage;

/** Simple bean used to bundle data about a browsable query
  */
public class BrowseQueryBean implements Comparable<BrowseQueryBean> {

    /** Name of the browsable query */
    private String name;

    /** The path to the query */
    private String folder;

    /** The config type of the query, private vs. global */
    private int configType;

    public BrowseQueryBean(String name, String folder, int configType) {
        this.name = name;
        this.folder = folder;
        this.configType = configType;
    }

    public String getName() {
        return name;
    }

    public String getFolder() {
        return folder;
    }

    public int getConfigType() {
        return configType;
    }

    @Override
    public int compareTo(BrowseQueryBean bqb) 
    {
      if (this.folder == null && bqb.folder != null)
        return 1;
      if (this.folder != null && bqb.folder == null)
        return -1;

      int t1 = 0;
      if (this.folder != null && bqb.folder != null)
        t1 = this.folder.compareToIgnoreCase(bqb.folder);

      if (t1 == 0)
        return this.name.compareToIgnoreCase(bqb.name);
      return t1;
    }
 }
