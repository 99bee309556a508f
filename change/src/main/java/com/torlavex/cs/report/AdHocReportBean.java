/*
 * Holds a report's name, folder and config type, and orders reports by folder, then by name, both
 * ignoring case, placing reports with no folder after those with one.
 */
package com.torlavex.cs.report;

/**
 * Bean used by the Report Folder AdHoc upgrade.
 */
public class AdHocReportBean implements Comparable<AdHocReportBean>
{
    private String name;
    private String folder;
    private int configType;

    public AdHocReportBean(String n, String f, int t) 
    {
        name = n;
        folder = f;
        configType = t;
    }
    
    public String getName() { return name; }
    public String getFolder() { return folder; }  
    public int getConfigType() { return configType; }

    public int compareTo(AdHocReportBean ad) 
    {
        int reult = 1;

        if (folder == null && ad.folder != null)
        {
            reult = 1;  
        }
        else if (folder != null && ad.folder == null)
        {
            reult = -1;
        }
        else
        {
            int temp = 0;
            if (folder == null && ad.folder == null)
            {
                temp = 0;
            }
            else
            {
                temp = folder.compareToIgnoreCase(ad.folder);
            }
            
            // Example: folders "Dev" and "dev" compare as equal, so names "Alpha" and "beta"
            // decide and give a negative result; two null folders also fall through to this name
            // comparison.
            reult = ( temp == 0 ? name.compareToIgnoreCase(ad.name) : temp );
        }
        
        return reult;
    }
}
