/*
 * Resolves query and report definitions for a user from configuration files. locateQuery or
 * locateReport first turns a QueryType into a numeric scope and a data listbox name. getConfigFile
 * then picks the system, shared or personal config for that scope, and getQueryOrReportEntries
 * walks that listbox's list for the user's role. The public methods filter those entries into
 * QueryDefinition or ReportDefinition objects and attach each one's readable parent folder. Lookup
 * failures surface as the unchecked ChangeRuntimeException.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.QueryEntry;
import com.torlavex.cs.config.ReportEntry;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.webservices.types.ArrayOfString;
import com.torlavex.cs.webservices.types.QueryDefinition;
import com.torlavex.cs.webservices.types.QueryType;
import com.torlavex.cs.webservices.types.ReportDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/** Helper class to look up query and report definitions and their folders */
@Version("%full_filespec: ReportService.javaReportHelper")
public class QueryLookup {

    /**
     * This logger is only written to when a QueryType matches none of the three known types.
     */
    private static final Logger log = Logger.getLogger(QueryLookup.class);

    /**
     * These are query listbox names; locateQuery maps system, shared and personal to the first
     * three.
     */
    public static final String USER_QUERIES = "CRQUERYUSERDEFINED";
    public static final String SHARED_QUERIES = "CRQUERYSHARED";
    public static final String SYSTEM_QUERIES = "CRQUERYPREDEFINED";
    public static final String CUSTOM_QUERIES = "CRQUERYCUSTOM";
    public static final String CM_BUILD_QUERIES = "CRCMQUERY";

    /**
     * getQueryOrReportEntries treats exactly these three names as report listboxes and resolves
     * their values as related report entries.
     */
    public static final String USER_REPORTS = "CRREPORTUSERDEFINED";
    public static final String SHARED_REPORTS = "CRREPORTSHARED";
    public static final String SYSTEM_REPORTS = "CRREPORTPREDEFINED";

    /** @return a list of QueryEntry or RelReportEntry objects depending on dataListbox */
    private static List<ConfigEntry> getQueryOrReportEntries(UserInfo userInfo, int scope, String dataListbox) {
        // Reads the listbox entry, then the list id assigned to the user's role, then each value
        // of that list. An unknown listbox yields an empty list rather than an error.
        ConfigFile cfgFile = getConfigFile(userInfo, scope);

        ConfigEntry dataListBoxEntry = cfgFile.GetDataListBoxEntry(dataListbox);
        if (dataListBoxEntry == null) {
            return Collections.emptyList();
        }
        // The list id depends on the user's role, so two users with different roles can get
        // different entries from the same listbox.
        String listID = dataListBoxEntry.GetLists(userInfo.getRole());
        ConfigEntry listEntry = cfgFile.GetListEntry(listID);
        //noinspection unchecked
        List<ConfigEntry> entries = Generic.arrayList(listEntry.GetValues().size());
        // Any listbox other than the three report names has its values resolved as query entries.
        boolean isReport = USER_REPORTS.equals(dataListbox) || SHARED_REPORTS.equals(dataListbox) || SYSTEM_REPORTS.equals(dataListbox);
        //noinspection unchecked
        for (String entry : (Vector<String>) listEntry.GetValues()) {
            // The order of the result follows the order of the list's values.
            entries.add(isReport ? cfgFile.GetRelReportEntry(entry) : cfgFile.GetQueryEntry(entry));
        }
        return entries;
    }

    /** @return a QueryEntry for a given query in a given folder */
    public QueryEntry getQueryEntry(UserInfo userInfo, QueryType queryType, String queryName) {
        // This only searches the config file for the scope mapped from queryType, so a name stored
        // under another scope is not found. A missing name throws with the localized
        // "queryXDoesNotExist" message instead of returning null.
        QueryLocation loc = locateQuery(queryType);
        ConfigEntry qryEntry = getConfigFile(userInfo, loc.scope).GetQueryEntry(queryName);
        if (qryEntry == null) {
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("queryXDoesNotExist", queryName));
        }
        return new QueryEntry(qryEntry);
    }

    /** @return a ReportEntry for a given report in a given folder */
    public ReportEntry getReportEntry(UserInfo userInfo, QueryType queryType, String queryName) {
        // This follows the same scope rule as getQueryEntry but uses the report mapping. The
        // config file is kept in a local because ReportEntry also needs it.
        QueryLocation loc = locateReport(queryType);
        ConfigFile configFile = getConfigFile(userInfo, loc.scope);
        ConfigEntry repEntry = configFile.GetRelReportEntry(queryName);
        if (repEntry == null) {
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("reportXDoesNotExist", queryName));
        }
        return new ReportEntry(repEntry, configFile);
    }

    /**
     * Immutable pair of a scope number, as understood by getConfigFile, and a listbox name. The
     * constructor is private, so only QueryLookup creates these.
     */
    static class QueryLocation {
        public final int scope;
        public final String dataListbox;

        private QueryLocation(int scope, String dataListbox) {
            this.scope = scope;
            this.dataListbox = dataListbox;
        }
    }

    // Scopes: 3 = system, 2 = shared, 1 = personal
    static QueryLocation locateQuery(QueryType queryType) {
        QueryLocation loc;
        if (queryType == QueryType.system) {
            loc = new QueryLocation(3, SYSTEM_QUERIES);
        } else if (queryType == QueryType.shared) {
            loc = new QueryLocation(2, SHARED_QUERIES);
        } else if (queryType == QueryType.personal) {
            loc = new QueryLocation(1, USER_QUERIES);
        } else {
            log.warn("Unknown query type '" + queryType.getValue() + "'. Assuming personal.");
            loc = new QueryLocation(1, USER_QUERIES);
        }
        return loc;
    }

    /**
     * Same mapping and personal fallback as locateQuery, but for report listboxes; unlike
     * locateQuery it is an instance method.
     */
    QueryLocation locateReport(QueryType queryType) {
        QueryLocation loc;
        if (queryType == QueryType.system) {
            loc = new QueryLocation(3, SYSTEM_REPORTS);
        } else if (queryType == QueryType.shared) {
            loc = new QueryLocation(2, SHARED_REPORTS);
        } else if (queryType == QueryType.personal) {
            loc = new QueryLocation(1, USER_REPORTS);
        } else {
            log.warn("Unknown report type '" + queryType.getValue() + "'. Assuming personal.");
            loc = new QueryLocation(1, USER_REPORTS);
        }
        return loc;
    }

    /**
     * Keeps only plain queries: those with a name, a non-empty query string and no prompting XML.
     * Each kept query gets its parent folder looked up.
     */
    public List<QueryDefinition> getSimpleQueryDefs(UserInfo userInfo, QueryType queryType) {
        QueryLocation loc = locateQuery(queryType);
        List<QueryDefinition> queries = Generic.arrayList();
        for (ConfigEntry entry : getQueryOrReportEntries(userInfo, loc.scope, loc.dataListbox)) {
            String qryTemplate = entry.GetQryTemplate();
            // A template counts unless it is empty, null or the marker NotEditableQuery.
            boolean templated = !PTUtility.isNullOrEmpty(qryTemplate) && !"NotEditableQuery".equals(qryTemplate);
            // Templated queries are skipped only for types other than personal and shared. For
            // example, a system query with template "X" is dropped, while one marked
            // NotEditableQuery is kept.
            if (!QueryType.personal.equals(queryType) && !QueryType.shared.equals(queryType) && templated) {
                continue;
            }
            String queryName = entry.GetName();
            QueryDefinition qDef = new QueryDefinition();
            String qryString = entry.GetQryString();
            // This compares against "" directly, so a null prompting XML counts as present and
            // excludes the query, unlike the isNullOrEmpty check in getSimpleReportDefs.
            boolean gotPromptingQueryXML = !"".equals(entry.GetPromptingQueryXml());
            if (queryName != null && !PTUtility.isNullOrEmpty(qryString) && !gotPromptingQueryXML) {
                qDef.setQueryString(qryString);
                qDef.setName(queryName);
                qDef.setType(queryType);
                qDef.setFolders(getFolders(userInfo, loc, queryName));
                queries.add(qDef);
            }
        }
        return queries;
    }

    /**
     * Yields at most one folder, the parent readable by this user. A null parent gives an empty
     * array, never a null result, and FolderOperationException is rethrown unchecked.
     */
    private ArrayOfString getFolders(UserInfo userInfo, QueryLocation loc, String queryName) {
        String[] folders;
        try {
            String parentFolder = FolderMgr.getInstance(userInfo).getParentFolderWithReadSecurity(loc.scope, loc.dataListbox, queryName);
            folders = parentFolder == null ? new String[0] : new String[] { parentFolder };
            ArrayOfString arrayOfString = new ArrayOfString();
            arrayOfString.setString(folders);
            return arrayOfString;
        } catch (FolderOperationException e) {
            throw new ChangeRuntimeException(e);
        }
    }

    /**
     * Keeps a report only if its backing query resolves and has no prompting XML. System reports
     * with a non-empty template are skipped before the query is checked.
     */
    public List<ReportDefinition> getSimpleReportDefs(UserInfo userInfo, QueryType queryType) {
        QueryLocation loc = locateReport(queryType);
        List<ReportDefinition> reports = Generic.arrayList();
        for (ConfigEntry rptEntry : getQueryOrReportEntries(userInfo, loc.scope, loc.dataListbox)) {
            if (queryType == QueryType.system) {
                String rptTemplate = rptEntry.GetRptTemplate();
                if (!PTUtility.isNullOrEmpty(rptTemplate)) {
                    continue;
                }
            }
            String qname = rptEntry.GetQuery();
            try {
                // The query is looked up with the report's own queryType, so it must sit in the
                // matching query scope. The catch below also takes a ChangeRuntimeException raised
                // by getConfigFile, and that too just drops the report.
                QueryEntry queryEntry = getQueryEntry(userInfo, queryType, qname);
                String promptingXml = queryEntry.getPromptingQueryXml();
                if (!PTUtility.isNullOrEmpty(promptingXml)) {
                    continue;
                }
            } catch (ChangeRuntimeException ex) {
                // The query does not exist
                continue;
            }
            String reportName = rptEntry.GetName();
            ReportDefinition reportDefinition = new ReportDefinition();
            reportDefinition.setName(reportName);
            reportDefinition.setType(queryType);
            // Folders are looked up by report name under the report listbox, not under the query's
            // name.
            reportDefinition.setFolders(getFolders(userInfo, loc, reportName));
            reports.add(reportDefinition);
        }
        return reports;
    }

    /**
     * Scope 3 reads the system structure, 2 reads the shared config for the user's database, and 1
     * reads the personal config through the user's token. Any other scope raises AssertionError.
     */
    private static ConfigFile getConfigFile(UserInfo userInfo, int scope) {
        PTError ptError = new PTError();
        ConfigFile cfgData;

        switch (scope) {
            case 3:
                cfgData = PTUtility.getSystemData().GetPTDataStruct();
                break;
            case 2:
                cfgData = PTUtility.getSystemData().getSharedCfgForRead(userInfo.getDatabase(), ptError, false);
                break;
            case 1:
                // Only this branch passes the scope on, and here it is always 1.
                cfgData = PTUtility.getSystemData().GetCfg(userInfo.getToken(), userInfo.getDatabase(), scope, ptError, false);
                break;
            default:
                throw new AssertionError("Unexpected scope: " + scope);
        }

        // A null result or a fatal PTError both throw. Non-fatal errors recorded in ptError are
        // ignored and the file is returned.
        if (cfgData == null) {
            throw new ChangeRuntimeException("Failed to get config file for " + userInfo.getUser() + ".");
        } else if (ptError.isFatalError()) {
            throw new ChangeRuntimeException("Failed to get config file for " + userInfo.getUser() + ". " + ptError.getMessage());
        }
        return cfgData;
    }
}
