/*
 * Models one home page with its layout, column widths, flags, database name, report list and the
 * ConfigFile that holds each report's relational report entry and query entry. removeReport and
 * updateReport find a report in the list by case-insensitive name and then change the list and the
 * matching ConfigFile entries together, so the two stay in step. The copy constructor gives the
 * copy its own ConfigFile and report objects.
 */
package com.torlavex.cs.homepage;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.report.ReportUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomePage implements Comparable<HomePage>
{	
	private String			name;
	private String			pageLayout;
	private boolean			adminDefined;
	private boolean			specifiedColumnWidths;
	private int				firstColumnWidth;
	private int				secondColumnWidth;
	/**
	 * Every report listed here needs a relational report entry of the same name in configFile, or
	 * removeReport and updateReport throw MissingConfigEntryException when they reach it.
	 */
	private List<HomePageReport>	homePageReports;
	private ConfigFile		configFile;
	private String			databaseName;
	
	public HomePage()
	{}
	
	public HomePage(HomePage homePage)
	{
		name = homePage.getName();
		pageLayout = homePage.pageLayout;
		specifiedColumnWidths = homePage.specifiedColumnWidths;
		adminDefined = homePage.adminDefined;
		firstColumnWidth = homePage.getFirstColumnWidth();
		secondColumnWidth = homePage.getSecondColumnWidth();
		// Builds a new ConfigFile from the source's delimited-string form instead of sharing the
		// source's object; the source must already have a ConfigFile.
		configFile = new ConfigFile(homePage.getConfigFile().getConfigFileType(), 
				homePage.getConfigFile().CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]"));
		homePageReports = new ArrayList<HomePageReport>();
		// Each report is copied with HomePageReport's copy constructor, keeping the source's
		// order.
		for (HomePageReport report : homePage.getHomePageReports())
			homePageReports.add(new HomePageReport(report));
		setDatabaseName(homePage.getDatabaseName());
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPageLayout()
	{
		return pageLayout;
	}

	public void setPageLayout(String pageLayout)
	{
		this.pageLayout = pageLayout;
	}

	public boolean getSpecifiedColumnWidths() 
	{
		return specifiedColumnWidths;
	}

	public void setSpecifiedColumnWidths(boolean specifiedClumnWidths) 
	{
		this.specifiedColumnWidths = specifiedClumnWidths;
	}

	public boolean getAdminDefined()
	{
		return adminDefined;
	}

	public void setAdminDefined(boolean adminDefined)
	{
		this.adminDefined = adminDefined;
	}
	
	public int getFirstColumnWidth() 
	{
		return firstColumnWidth;
	}

	public void setFirstColumnWidth(int firstColumnWidth) {
		this.firstColumnWidth = firstColumnWidth;
	}

	public int getSecondColumnWidth()
	{
		return secondColumnWidth;
	}

	public void setSecondColumnWidth(int secondColumnWidth)
	{
		this.secondColumnWidth = secondColumnWidth;
	}

	public List<HomePageReport> getHomePageReports()
	{
		return homePageReports;
	}

	public void setHomePageReports(List<HomePageReport> homePageReports)
	{
		// Sorts the caller's list in place by HomePageReport's natural order and then keeps that
		// same list, so later changes the caller makes to it show up here.
		Collections.sort(homePageReports);
		this.homePageReports = homePageReports;
	}
	
	public void setConfigFile(ConfigFile cfgFile)
	{
		configFile = cfgFile;
	}

	public ConfigFile getConfigFile()
	{
		return configFile;
	}

	@Override
	public int compareTo(HomePage in)
	{
		// Lower-cases both names before comparing, so "alpha" sorts before "Beta"; a plain
		// compareTo would put "Beta" first because uppercase letters come before lowercase ones.
		return name.toLowerCase().compareTo(in.getName().toLowerCase());
	}
	
	/**
	 * Removes the first report whose name matches ignoring case, along with its relational report
	 * entry and that entry's query entry; returns false and changes nothing when no report
	 * matches.
	 */
	public boolean removeReport(String reportName) throws MissingConfigEntryException
	{
		boolean found = false;
		int n = 0;
		while (n < homePageReports.size())
		{
			HomePageReport report = homePageReports.get(n);
			
			if (report.getName().equalsIgnoreCase(reportName))
			{
				found = true;
				ConfigEntry relReptCfgEntry = configFile.GetRelReportEntry(reportName);
				// A listed report without a config entry is an error; throwing here leaves both
				// the list and the configuration unchanged.
				if (relReptCfgEntry == null)
				{
					String s = PTUtility.getSystemData().getResourceString("missingReportEntryX", reportName);
					throw new MissingConfigEntryException(s);
				}
				
				// Remove the relational report together with its query
				configFile.DeleteQueryEntry(relReptCfgEntry.GetQuery());
				configFile.DeleteRelReportEntry(reportName);
				
				homePageReports.remove(n);
				break;
			}
			else
				n++;
		}
		
		return found;
	}
	
	/**
	 * Applies the JSON edits (originalReportName, newReportName, queryString, attributes,
	 * sortOrder) to the first report matching originalReportName ignoring case, then stores
	 * adhocRelReptXmlContent on its relational report entry. An empty newReportName or queryString
	 * keeps the current value, and true is returned whenever a report matched.
	 */
	public boolean updateReport(String input, String adhocRelReptXmlContent)
			throws MissingConfigEntryException, IOException
	{
		boolean updated = false;
		
		JSONObject inObj = JSONObject.parse(input);
		String originalReportName = (String)inObj.get("originalReportName");
		
		for (int i = 0; i < homePageReports.size(); i++)
		{
			HomePageReport report = homePageReports.get(i);
			if (report.getName().equalsIgnoreCase(originalReportName))
			{
				updated = true;

				ConfigEntry relReptCfgEntry = configFile.GetRelReportEntry(originalReportName);
				if (relReptCfgEntry == null)
				{
					String s = PTUtility.getSystemData().getResourceString("missingReportEntryX", originalReportName);
					throw new MissingConfigEntryException(s);
				}
				
				// Get the query entry
				String queryName = relReptCfgEntry.GetQuery();
				ConfigEntry queryCfgEntry = configFile.GetQueryEntry(queryName);
				
				String newReportName = (String)inObj.get("newReportName");
				if (newReportName.length() > 0)
				{
					// The name is to be changed. First, we make sure that it is unique.
					String uniqueReportName = ReportUtils.generateUniqueReportName(newReportName, configFile);
					// Report and query both get names that ReportUtils derives from newReportName
					// and configFile, so the query is renamed along with the report.
					String uniqueQueryName = ReportUtils.generateUniqueQueryName(newReportName, configFile);
					
					relReptCfgEntry.SetName(uniqueReportName);
					relReptCfgEntry.SetQuery(uniqueQueryName);

					// Re-register the report entry under its new name
					configFile.deleteRelReportEntry(originalReportName, false);
					configFile.setRelReportEntry(uniqueReportName, relReptCfgEntry);
					
					queryCfgEntry.SetName(uniqueQueryName);
					configFile.DeleteQueryEntry(queryName);
					configFile.setQueryEntry(uniqueQueryName, queryCfgEntry);
					
					HomePageReport newReport = new HomePageReport(
							uniqueReportName,
							report.getDropArea(),
							report.getConfigType(),
							report.getSortPosition());
					homePageReports.remove(i);
					// The replacement keeps the old drop area, config type and sort position and
					// goes back at the same index, so list order does not change.
					homePageReports.add(i, newReport);
				}
				
				// The Query string could be changed as well as its attributes
				// ---------- Get the query string---------------				
				String queryStr = (String)inObj.get("queryString");
				// queryCfgEntry was fetched before any rename and is the same object now stored
				// under the new key, so this change reaches the renamed query.
				if (queryStr.length() > 0)
					queryCfgEntry.SetQryString(queryStr);				
				
				// ---------- We allow the attributes and sort order to be modified
				JSONArray attrsList = (JSONArray)inObj.get("attributes");
				JSONArray sortOrderList = (JSONArray)inObj.get("sortOrder");
				// Walks the report's relations from index 0 until GetRelationType returns zero or
				// less; attributes and sortOrder are read at the same index, so both JSON arrays
				// must line up with the relations.
				for (int relIdx = 0; ;relIdx++)
				{
					int relation = relReptCfgEntry.GetRelationType(relIdx);
					if (relation <= 0)
						break;
					
					ConfigEntry relCfgEntry = null;
					// Type 17 is looked up with GetProblemEntry, 18 with GetTaskEntry and 19 with
					// GetObjectEntry; any other type leaves relCfgEntry null, and that index is
					// skipped without reading the arrays.
					switch (relation)
					{
						case 17:
							relCfgEntry = configFile.GetProblemEntry((relReptCfgEntry.GetRelationDef(relIdx)));
							break;
							
						case 18:
							relCfgEntry = configFile.GetTaskEntry((relReptCfgEntry.GetRelationDef(relIdx)));	
							break;
							
						case 19:
							relCfgEntry = configFile.GetObjectEntry((relReptCfgEntry.GetRelationDef(relIdx)));
							break;
					}
					
					if (relCfgEntry != null)
					{
						String attr = (String) attrsList.get(relIdx);
						String sortOrder = (String) sortOrderList.get(relIdx);
										
						relCfgEntry.SetAttrs(attr, PTUtility.getSystemData().GetDelimiter());
						relCfgEntry.SetSortOrderInfo("", sortOrder, PTUtility.getSystemData().GetDelimiter());
					}					
				}				
				// ---------- End of attributes and queries
				
				relReptCfgEntry.setAdhocRelRptXmlContent(adhocRelReptXmlContent);
				break;
			}
		}
		
		return updated;
	}
	
	public void setDatabaseName(String database) {
		databaseName = database;
	}
	
	public String getDatabaseName() {
		return databaseName;
	}
}
