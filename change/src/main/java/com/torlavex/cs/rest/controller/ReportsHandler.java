/*
 * Supplies report-specific hooks to AbstractQueryHandler, mirroring the query handler but
 * resolving through report definitions. A report's query entry is the one embedded in its report
 * entry. Its attribute set is taken from the report's first sub-report, minus the attributes the
 * process marks private. URLs for reports and folders come from RestUrls.forReportOrFolder, and
 * the handler answers to the "reports" URI component.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.QueryEntry;
import com.torlavex.cs.config.ReportingAttr;
import com.torlavex.cs.config.SubReportEntry;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.AtomSchemaWriter;
import com.torlavex.cs.rest.PropertySifter;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestFolderMember;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.webservices.QueryLookup;
import com.torlavex.cs.webservices.types.QueryType;
import com.torlavex.cs.webservices.types.ReportDefinition;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Version("%full_filespec: ReportsHandler.java,1.1.4:java:W#1 %")
public class ReportsHandler extends AbstractQueryHandler
{

    ReportsHandler(RestUriHandler parent, RestApi1 root, QueryLookup api, AtomSchemaWriter atomWriter,
            ProcessService processService)
    {
        super(parent, root, api, atomWriter, processService, URI_COMPONENT);
    }

    @Override
    protected List<FolderMember> getAllQueryOrReportDefs(UserInfo userInfo, QueryType forQueryType)
    {
        final List<ReportDefinition> reports = getQueryLookup().getSimpleReportDefs(userInfo, forQueryType);
        final List<FolderMember> members = Generic.arrayList(reports.size());
        // Each report definition becomes one folder member made of its name and its folder path
        // string, so the list length equals the number of definitions returned.
        for (ReportDefinition report : reports)
        {
            members.add(new FolderMember(report.getName(), report.getFolders().getString()));
        }
        return members;
    }

    @Override
    protected QueryEntry getQueryEntry(UserInfo userInfo, QueryType queryType, String reportName)
    {
        // The report entry is fetched by query type and name, and only its nested query entry is
        // handed back to the base class.
        return getQueryLookup().getReportEntry(userInfo, queryType, reportName).getQueryEntry();
    }

    @Override
    protected Map<String, Map> getReportAttributes(UserInfo userInfo, QueryType queryType, String reportName,
            CrProcess process)
    {
        // The SubReportEntry is where the report attributes are defined.
        final ArrayList<SubReportEntry> subReports = getQueryLookup().getReportEntry(userInfo, queryType, reportName)
                .getSubReports();
        // A report without sub-reports yields null rather than an empty map, since there is no
        // source for attribute names.
        if (subReports == null || subReports.size() < 1)
        {
            return null;
        }
        // Only the first sub-report defines the attribute set; any further sub-reports are ignored
        // here.
        final SubReportEntry subReport = subReports.get(0);
        final Map<String, Map> attributes = Generic.hashMap(subReport.getAttributes().size());
        for (ReportingAttr attr : subReport.getAttributes())
        {
            // Private attributes are left out.
            if (!PropertySifter.isPrivateAttribute(attr.getName(), process))
            {
                // Only the keys carry information, and each value is an empty map. A name seen
                // twice ends up as one key.
                attributes.put(attr.getName(), Collections.emptyMap());
            }
        }
        return attributes;
    }

    @Override
    protected URI getQueryOrReportUrl(UserInfo userInfo, String... segments)
    {
        return RestUrls.forReportOrFolder(userInfo, segments);
    }

    @Override
    protected RestFolderMember constructQueryOrReportMember(UserInfo userInfo, String folder, String subFolder,
            String name)
    {
        return RestFolderMember.forReport(RestUrls.forReportOrFolder(userInfo, folder, subFolder, name), name);
    }

    @Override
    protected String getTitle()
    {
        return PTUtility.getStringProvider().getResourceString("lbl00170");
    }

    @Override
    protected RestFolderMember constructQueryOrReportFolder(UserInfo userInfo, String parentFolder, String name)
    {
        // As with queries, folder names get a trailing slash for display while the URL segment
        // stays bare.
        return RestFolderMember.forFolder(RestUrls.forReportOrFolder(userInfo, parentFolder, name), name + "/");
    }

    private static final Log log = LogFactory.getLog(ReportsHandler.class);

    /** Just the resource/uri component */
    public static final String URI_COMPONENT = "reports";

    @Override
    public Log getLogger()
    {
        return log;
    }

    @Override
    public String getUri()
    {
        return URI_COMPONENT;
    }

}
