/*
 * Turns one report's ConfigEntry into a fixed set of report settings. The constructor reads the
 * plain fields first, then turns the text limits into integers with fallbacks, then looks up the
 * report's query in the ConfigFile, and finally builds one SubReportEntry per relation. Ad hoc
 * relation reports first generate a temporary configuration entry and read their relations from
 * it. After construction the object only exposes its fields through getters.
 */
package com.torlavex.cs.config;

import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Date;

public class ReportEntry
{
    /* Class Variables */   
    private String name;
    private String template;
    private String exportForm;
    /**
     * Result limit for the report's query, taken from the report entry or else from the system
     * data; maxString below follows the same rule.
     */
    private int maxQuery;
    private int maxString;
    private String description;
    private boolean incremental;
    /**
     * Only read through getIncrementSize; it is 0 whenever the configured text is not a number,
     * whatever incremental says.
     */
    private int incrementSize;
    private String style; 
    /**
     * Holds -1 when the report sets no display order, so callers can tell "unset" apart from any
     * explicit order.
     */
    private int customDisplayOrder;
    private String imagePath;

    // Query.
    private QueryEntry queryEntry;

    // Sub-reports.
    private ArrayList<SubReportEntry> subReports;

    /* Constructor */
    public ReportEntry(ConfigEntry rptCfgEntry, ConfigFile cfgFile)
    {
        // Report data.
        this.name = rptCfgEntry.GetName();
        this.template = rptCfgEntry.GetRptTemplate();
        this.exportForm = rptCfgEntry.GetExportForm();
        this.description = rptCfgEntry.GetDescription();
        this.incremental = rptCfgEntry.getIncremental();
        this.style = rptCfgEntry.getStyle();

        // A missing or non-numeric per-report value falls back to the system-wide one. If that is
        // not numeric either, NumberFormatException escapes the constructor.
        try
        {
            // Example: a report value of "250" gives 250, while "" or "abc" throws, and the
            // system-wide max query is used instead.
            this.maxQuery = Integer.parseInt(rptCfgEntry.GetMaxQuery());
        }
        catch(NumberFormatException nfe)
        {
            SystemData sd = PTUtility.getSystemData();
            this.maxQuery = Integer.parseInt(sd.GetMaxQuery());
        }

        try
        {
            this.maxString = Integer.parseInt(rptCfgEntry.GetMaxString());
        }
        catch(NumberFormatException nfe)
        {
            SystemData sd = PTUtility.getSystemData();
            this.maxString = Integer.parseInt(sd.GetMaxString());
        }
        
        try
        {
            this.incrementSize = Integer.parseInt(rptCfgEntry.getIncrementSize());
        }
        catch(NumberFormatException nfe)
        {
            // A missing or non-numeric increment size becomes 0.
            this.incrementSize = 0;
        }
 
        // Missing or empty means -1. Non-numeric text throws NumberFormatException.
        String displayOrder = rptCfgEntry.getCustomDisplayOrder();
        // Example: "" gives -1, "4" gives 4, and "x" throws out of the constructor before the
        // query and sub-reports are built.
        if(displayOrder == null || displayOrder.length() == 0)
            this.customDisplayOrder = -1;
        else
            this.customDisplayOrder = Integer.parseInt(displayOrder);
        this.imagePath = rptCfgEntry.getImagePath();
        
        // The query is built before the sub-reports, and both run only after every scalar field is
        // set.
        buildQueryEntry(rptCfgEntry, cfgFile);

        buildSubReportEntries(rptCfgEntry, cfgFile);
    }

    private void buildQueryEntry(ConfigEntry rptCfgEntry, ConfigFile cfgFile)
    {
        String queryName = rptCfgEntry.GetQuery();

        ConfigEntry qce = cfgFile.GetQueryEntry(queryName);
        // queryEntry stays null when no query of that name exists.
        if (qce != null)
            this.queryEntry = new QueryEntry(qce);
        else
            this.queryEntry = null;
    }

    private void buildSubReportEntries(ConfigEntry rptCfgEntry, ConfigFile cfgFile)
    {
        this.subReports = new ArrayList<SubReportEntry>();
        ConfigEntry originalCce = rptCfgEntry;
        // For ad hoc relation reports, a temporary entry named with the current milliseconds is
        // generated and its relations are read instead. originalCce still passes the report's own
        // entry.
        if (ReportMgr.isAdhocRelationReport(rptCfgEntry))
        {
            // The name is built from the current time in milliseconds, and the same name is used
            // to fetch the generated entry back from the system data.
            String intermediateCfgEntryName = "HomePageReport_" + new Date().getTime();
            PTError err = new PTError();
            String rptXmlContent = rptCfgEntry.getAdhocRelRptXmlContent();
            // The last argument and the error holder are passed straight to createCfg; success is
            // judged only by whether the entry can be looked up afterwards.
            new ReportMgr().createCfg(rptXmlContent, intermediateCfgEntryName, true, err);
            
            SystemData sd = PTUtility.getSystemData();
            rptCfgEntry = sd.GetRelReportEntry(intermediateCfgEntryName);
            // createCfg records its problems in err, so the exception text carries the reason the
            // generated entry is missing.
            if (rptCfgEntry == null)
                throw new IllegalStateException("Could not create relation configuration "
                        + intermediateCfgEntryName + ": " + err);
        }
        
        int index = 0;
        // Holds the relation type at the current index, and that type is handed to the sub-report
        // together with the index.
        int rel = -1;
        // Relation indices run from 0 until GetRelationType returns 0 or less. Each one becomes a
        // sub-report.
        while((rel = rptCfgEntry.GetRelationType(index)) > 0 )
        {
            SubReportEntry subReport = new SubReportEntry(rptCfgEntry, originalCce, cfgFile, index, rel);
            subReports.add(subReport);
            index++;
        }
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getExportForm()
    {
        return this.exportForm;
    }
    
    public boolean isIncremental()
    {
        return this.incremental;
    }
    
    public int getIncrementSize()
    {
        return this.incrementSize;
    }

    public int getMaxQuery()
    {
        return this.maxQuery;
    }

    public int getMaxString()
    {
        return this.maxString;
    }

    public String getName()
    {
        return this.name;
    }

    public QueryEntry getQueryEntry()
    {
        return this.queryEntry;
    }

    public String getStyle()
    {
        return this.style;
    }

    public ArrayList<SubReportEntry> getSubReports()
    {
        // Returns the internal list itself, so a caller that changes it also changes this entry's
        // sub-reports.
        return this.subReports;
    }

    public String getTemplate()
    {
        return this.template;
    }

    public int getCustomDisplayOrder()
    {
        return this.customDisplayOrder;
    }

    public String getImagePath()
    {
        return this.imagePath;
    }
}
