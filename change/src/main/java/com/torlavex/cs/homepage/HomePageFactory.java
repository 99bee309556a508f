package com.torlavex.cs.homepage;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.config.RelationProperties;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.ReportUtils;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Factory class that takes in a home page JSON object and converts it to a
 * HomePage bean, copying the necessary configuration entries so that the
 * home page has its own independent config file.
 * <p>
 * @see HomePage
 */
public final class HomePageFactory {

    /** private constructor so no instances are created */
    private HomePageFactory() {}

    /**
     * Convert a client JSONObject representing a home page to a HomePage bean
     * copying all of the necessary configuration entries from the correct
     * source to the destination config file so that the home page is safe
     * from potential report definition changes.
     *
     * @param userInfo            user attempting to create home page
     * @param homePageJson        JSONObject
     * @param sourceHomePageName  source home page name if any
     * @return HomePage converted from JSONObject
     * @throws MissingConfigEntryException if any of the source elements are
     *                                     missing from the configuration file
     * @throws UnknownHomePageException    if sourceHomePageName is invalid
     */
    public static HomePage convertToHomePage(UserInfo userInfo,
                                             JSONObject homePageJson,
                                             String sourceHomePageName)
                                               throws MissingConfigEntryException,
                                                      UnknownHomePageException
    {
        // Builds the page bean plus a fresh ConfigFile that holds copies of every entry its
        // reports need, so later edits to the source definitions do not reach the page. Any
        // missing entry aborts the whole conversion with an exception, and no page is returned.
        HomePage homePage = new HomePage();
        homePage.setName((String) homePageJson.get("name"));
        homePage.setPageLayout((String) homePageJson.get("pageLayout"));
        // Boolean.valueOf(String) is true only for "true" in any case, so a missing or other value
        // gives false.
        homePage.setSpecifiedColumnWidths(Boolean.valueOf((String)homePageJson.get("specifyColumnWidths")));

        // The JSON must carry databaseName as a string. The value "false" binds the page to the
        // user's context database, and any other value stores an empty name.
        if(((String) homePageJson.get("databaseName")).equals("false"))
            homePage.setDatabaseName(userInfo.getContextDatabase());
        else
            homePage.setDatabaseName("");

        // Widths are parsed only when specified. Both keys must then hold integer strings, or
        // parseInt throws NumberFormatException.
        if(homePage.getSpecifiedColumnWidths()) {
            homePage.setFirstColumnWidth(Integer.valueOf(Integer.parseInt((String)homePageJson.get("firstColWidth"))));
            homePage.setSecondColumnWidth(Integer.valueOf(Integer.parseInt((String)homePageJson.get("secondColWidth"))));
        }
        homePage.setAdminDefined(Boolean.valueOf((String) homePageJson.get("adminDefined")));

        List homePageReports = new ArrayList();
        // All drop areas share one destination file, so each name made unique below is checked
        // against the entries already copied for this page.
        ConfigFile destConfig = new ConfigFile();
        // Drop areas are read in order as drop1 to drop4, and the first missing one ends the scan;
        // drop3 is ignored when drop2 is absent.
        for(int i = 1; i <= 4; i++) {
            // retrieve the next drop area
            JSONArray dropArea =
                    (JSONArray) homePageJson.get("drop" + i);

            // stop the loop when we reach a drop area that is not in the JSONObject
            if(dropArea == null)
                break;

            // gather the name and config type of each report in this drop area.
            // we also need the sort position represented by their index in the
            // JSON array.
            for(int j=0; j < dropArea.size(); j++) {
                // retrieve report information from JSONArray
                JSONObject report = (JSONObject) dropArea.get(j);

                // name of the drop area containing the report
                String dropAreaName = "drop" + i;

                // the name as it appears in the JSON object
                String originalReportName = (String) report.get("name");

                // unique report name if it is already being used
                String uniqueReportName = ReportUtils.generateUniqueReportName(originalReportName,destConfig);

                // config type of the report is needed when copying the report.
                Integer configType = Integer.parseInt((String) report.get("configType"));

                // The bean keeps the unique name, which the relation report also gets in
                // destConfig, while the source lookup still uses the original name. The sort
                // position is the index within this drop area, starting at 0.
                HomePageReport homePageReport =
                        new HomePageReport(uniqueReportName,
                                           dropAreaName,
                                           configType.intValue(),
                                           j);

                // add it to the list of homePageReports
                homePageReports.add(homePageReport);

                // copy all the necessary config file entries
                copyNecessaryConfigEntries(userInfo,
                                           destConfig,
                                           originalReportName,
                                           uniqueReportName,
                                           homePageReport.getConfigType(),
                                           sourceHomePageName);
            }
        }

        // set the privately typed home page reports member
        homePage.setHomePageReports(homePageReports);

        // new config file with relevant relation report definitions
        homePage.setConfigFile(destConfig);

        return homePage;
    }

    /**
     * Copy the necessary ConfigEntry objects from the source config file to the
     * destination config file so that the HomePage is safe from any later
     * report definition changes.
     * <p>
     * Note: The necessary copying of report configuration entries is done in the
     * following order, throwing immediately if any of them are missing:
     * <ul>
     *    <li>Report Relationships (first, second, third, etc.)</li>
     *    <li>Relation Report Entry</li>
     *    <li>Query Entry</li>
     * </ul>
     *
     * @param userInfo              user attempting to create home page
     * @param destConfig            config -- modified by this method
     * @param reportName            name of the report (relevant to the source config file)
     * @param uniqueReportName      unique destination or home page report name
     * @param configType            configuration type of the config entry to get
     * @param sourceHomePageName    source home page name if any
     * @throws MissingConfigEntryException if any configuration entries are missing up to and
     *                                     including the first missing entry
     * @throws UnknownHomePageException    if sourceHomePageName is invalid
     */
    private static void copyNecessaryConfigEntries(UserInfo userInfo,
                                                   ConfigFile destConfig,
                                                   String reportName,
                                                   String uniqueReportName,
                                                   int configType,
                                                   String sourceHomePageName)
                                                     throws MissingConfigEntryException,
                                                            UnknownHomePageException
    {
        // The GetReportCfg calls below share this one error holder.
        PTError aError = new PTError();
        ConfigFile sourceConfig = null;
        // Types 4 and 5 read the entry from an existing home page's own config file, private or
        // admin. For these, sourceHomePageName must name such a page, or getHomePage throws
        // UnknownHomePageException. Every other type is looked up in the system report
        // configuration.
        if(configType == 4) {
            // if the config type is ad hoc home page get it from the user's private pages
            sourceConfig = LdapCacheService.getHomePages(userInfo, false, true).getHomePage(sourceHomePageName).getConfigFile();
        } else if(configType == 5) {
            // if the config type is admin home page get it from the admin pages
            sourceConfig = LdapCacheService.getHomePages(userInfo, true, true).getHomePage(sourceHomePageName).getConfigFile();
        } else {
            // otherwise get it from the system report configuration
            sourceConfig = PTUtility.getSystemData().GetReportCfg(reportName,userInfo.getToken(),configType,aError);
        }

        // Was not able to retrieve the configFile for this report nor was an
        // exception thrown
        if(sourceConfig == null) {
            String msg = PTUtility.getSystemData().getResourceString("missingReportEntryX",reportName);
            throw new MissingConfigEntryException(msg);
        }

        // Report entry cannot be null
        ConfigEntry reportEntry = sourceConfig.GetRelReportEntry(reportName);
        if(reportEntry == null) {
            String msg = PTUtility.getSystemData().getResourceString("missingReportEntryX",reportName);
            throw new MissingConfigEntryException(msg);
        }

        // Query entry cannot be null
        String queryName = reportEntry.GetQuery();
        // The source file, the report entry and the query entry are all checked before anything is
        // written to destConfig.
        ConfigEntry queryEntry = sourceConfig.GetQueryEntry(queryName);
        if(queryEntry == null) {
            String msg = PTUtility.getSystemData().getResourceString("missingQueryEntryX",reportEntry.GetQuery());
            throw new MissingConfigEntryException(msg);
        }

        /* Adhoc report code section */
        int rIndex = 0;
        int relationshipType = 0;
        ConfigEntry relEntry = null;
        Vector relDataList = null;
        int count = 0;

        ReportMgr reportMgr = new ReportMgr();
        ConfigEntry firstSubreportEntry = null;
        boolean isAdhocRelationReport = false;
        ConfigFile adhocConfig = null;
        String adhocXmlContent = null;

        // prepare data for adhoc reports
        if(ReportMgr.isAdhocRelationReport(reportEntry)) {

            // Ad hoc relation reports keep their relations in XML. A temporary cfg named
            // <user>_<milliseconds> is created so that the relation entry, and any subreports
            // defined only there, can be read back.
            isAdhocRelationReport = true;

            // temporary report name built from the user and the current time
            String tempReportName = userInfo.getUser() + "_" + (new Date()).getTime();

            // create the cfg file
            reportMgr.createCfg(reportEntry.getAdhocRelRptXmlContent(), tempReportName, true, new PTError());

            // calculate the relEntry
            relEntry = PTUtility.getSystemData()
                    .GetRelReportItem(tempReportName, userInfo.getToken(), new PTError());

            // set the csm config xml as the definition
            adhocXmlContent = reportEntry.getAdhocRelRptXmlContent();

            // This file is loaded with type 3 and is used only as a fallback when a subreport is
            // not found in sourceConfig.
            adhocConfig = PTUtility.getSystemData()
                        .GetReportCfg(tempReportName, userInfo.getToken(), 3, aError);
        } else {
            // Other reports read their relations straight from the report entry.
            relEntry = reportEntry;
        }

        // Renamed relation definitions are written into this list, which becomes the new report's
        // relation data at NewRelReport.
        relDataList = relEntry.CopyReportData();
        // Relation indexes are walked from 0 until the relation type is 0 or negative.
        while((relationshipType = relEntry.GetRelationType(rIndex)) > 0) {
            switch(relationshipType) {
            case 17:
                // Type 17 resolves among problem entries, 18 among task entries and 19 among
                // object entries. Each tries sourceConfig first and the ad hoc file second.
                firstSubreportEntry = sourceConfig.GetProblemEntry(relEntry.GetRelationDef(rIndex));

                if(firstSubreportEntry == null) {
                    if(isAdhocRelationReport) {

                        // check if the adhoc config file has the associated subreport entry
                        firstSubreportEntry = adhocConfig.GetProblemEntry(relEntry.GetRelationDef(rIndex));
                    }
                }
               break;
            case 18:
                firstSubreportEntry = sourceConfig.GetTaskEntry(relEntry.GetRelationDef(rIndex));

                if(firstSubreportEntry == null) {
                    if(isAdhocRelationReport) {

                        // check if the adhoc config file has the associated subreport entry
                        firstSubreportEntry = adhocConfig.GetTaskEntry(relEntry.GetRelationDef(rIndex));
                    }
                }
                break;
            case 19:
                firstSubreportEntry = sourceConfig.GetObjectEntry(relEntry.GetRelationDef(rIndex));

                if(firstSubreportEntry == null) {
                    if(isAdhocRelationReport) {

                        // check if the adhoc config file has the associated subreport entry
                        firstSubreportEntry = adhocConfig.GetObjectEntry(relEntry.GetRelationDef(rIndex));
                    }
                }
                break;
            default:
                rIndex++;
                continue;
            }

            // In all cases if the first subreport is missing
            if(firstSubreportEntry == null) {
                // Subreports copied for earlier relations of this report stay in destConfig. The
                // exception also ends convertToHomePage, so that file is never attached to a page.
                String msg =
                        PTUtility.getSystemData()
                        .getResourceString("missingSubreportEntryForReportX",reportName);
                throw new MissingConfigEntryException(msg);
            }

            String destReportName = firstSubreportEntry.GetName();
            boolean modifyDestName = false;

            // Two reports on one page may share a subreport. The copy is renamed until no entry of
            // the same name and type is left, so neither report overwrites the other's copy.
            while(destConfig.GetSubreportEntry(destReportName,relationshipType) != null) {
                destReportName = DbUtils.GetRandomFileName(destReportName);
                modifyDestName = true;
            }

            // The relation data is rewritten only after a rename, and only for an index the list
            // holds, so the report points at its own copy.
            if(modifyDestName && rIndex < relDataList.size()) {
                // set the new relation definition
                RelationProperties relProp = (RelationProperties) relDataList.get(rIndex);
                relProp.SetRelationDef(destReportName);

                // The stored ad hoc XML must name the renamed subreport as well.
                if(isAdhocRelationReport) {

                    // Update the adhoc report configuration.
                    adhocXmlContent = reportMgr.setDefinition(adhocXmlContent, rIndex, destReportName);
                }
            }

            // Need to switch the template name for new behaviour.
            String mainTemplate = substituteMainTemplate(firstSubreportEntry.GetMainTemplate());

            Vector params = new Vector();
            params.add(null);
            params.add(null);
            params.add(null);
            params.add(null);

            destConfig.NewSubreport(relationshipType,
                                     destReportName,
                                     params,
                                     firstSubreportEntry,
                                     mainTemplate);

            // The index advances after a subreport has been copied; other types are skipped above.
            rIndex++;
        }

        // Copy the query entry
        // 1. rename the query
        String destQueryName = ReportUtils.generateUniqueQueryName(queryName,destConfig);

        // 2. create the relation report by copying from the report entry
        if(relDataList == null)
            relDataList = reportEntry.GetReportData();

        // The query was renamed against destConfig, and the relation report refers to it by that
        // new name before the query itself is written. The report is stored under
        // uniqueReportName, the name kept in HomePageReport and later passed to GetRelReportEntry
        // when the page runs. A report without an increment size gets 0, as ReportEntry gives it.
        destConfig.NewRelReport(uniqueReportName,
                                destQueryName,
                                reportEntry.GetDescription(),
                                relDataList,
                                reportEntry.getIncremental(),
                                reportEntry.getIncrementSize().length() == 0 ? 0 : Integer.parseInt(reportEntry.getIncrementSize()),
                                reportEntry,
                                adhocXmlContent);

        // 3. finally copy the query
        destConfig.NewQuery(destQueryName,
                            queryEntry.GetQryString(),
                            queryEntry.GetQryTemplate(),
                            queryEntry.GetDescription(),
                            "",
                            queryEntry.GetPromptingQueryXml(),
                            queryEntry.getDatabases());
    }

    /**
     * Adhoc reports have required that the main template be switched in the
     * report configuration.
     * <p>
     * @param anEntryTemplate main template of the subreport entry
     * @return String the substituted template, or the given one if no substitution applies
     */
    private static String substituteMainTemplate(String anEntryTemplate) {
        // Only exact matches of these four templates are switched to their ad hoc JSP, and any
        // other template is returned unchanged. A null template throws NullPointerException.
        if(anEntryTemplate.equals("user_framework/column_rpt.html"))
            return "user_framework/column_ad_hoc_format.jsp";
        else if(anEntryTemplate.equals("user_framework/common_rpt.html"))
            return "user_framework/block_ad_hoc_format.jsp";
        else if(anEntryTemplate.equals("task_framework/column_task_rpt.html"))
            return "task_framework/task_column_ad_hoc_format.jsp";
        else if(anEntryTemplate.equals("task_framework/common_task_rpt.html"))
            return "task_framework/task_block_ad_hoc_format.jsp";
        return anEntryTemplate;
    }
}
