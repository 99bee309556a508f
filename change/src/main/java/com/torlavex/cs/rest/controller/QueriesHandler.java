/*
 * Supplies the query-specific hooks for the shared logic in AbstractQueryHandler. URLs come from
 * RestUrls.forQueryOrFolder, and entries and definitions come from the QueryLookup held by the
 * base class. Folder listings are built from each definition's name and folder path. The handler
 * is registered under the "queries" URI component, which is passed to the base constructor and
 * also returned by getUri.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.QueryEntry;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.AtomSchemaWriter;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestFolderMember;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.webservices.QueryLookup;
import com.torlavex.cs.webservices.types.QueryDefinition;
import com.torlavex.cs.webservices.types.QueryType;

import java.net.URI;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Version("% QueryFolderHandler.java,1:java:W#1 %")
public class QueriesHandler extends AbstractQueryHandler
{
    QueriesHandler(RestUriHandler parentHandler, RestApi1 root, QueryLookup api, AtomSchemaWriter atomWriter,
            ProcessService processService)
    {
        super(parentHandler, root, api, atomWriter, processService, URI_COMPONENT);
    }

    @Override
    protected URI getQueryOrReportUrl(UserInfo userInfo, String... segments)
    {
        return RestUrls.forQueryOrFolder(userInfo, segments);
    }

    @Override
    protected String getTitle()
    {
        return PTUtility.getStringProvider().getResourceString("lbl00168");
    }

    @Override
    protected QueryEntry getQueryEntry(UserInfo userInfo, QueryType queryType, String queryName)
    {
        return getQueryLookup().getQueryEntry(userInfo, queryType, queryName);
    }

    @Override
    protected RestFolderMember constructQueryOrReportMember(UserInfo userInfo, String folder, String subFolder,
            String name)
    {
        // A query member's URL is built from the folder, subfolder and name segments, and its
        // display name is the bare query name.
        return RestFolderMember.forQuery(RestUrls.forQueryOrFolder(userInfo, folder, subFolder, name), name);
    }

    @Override
    protected RestFolderMember constructQueryOrReportFolder(UserInfo userInfo, String parentFolder, String name)
    {
        // Folders are labelled with a trailing slash, so a folder named Shared is listed as
        // Shared/, while its URL uses the name without the slash.
        return RestFolderMember.forFolder(RestUrls.forQueryOrFolder(userInfo, parentFolder, name), name + "/");
    }

    @Override
    protected List<FolderMember> getAllQueryOrReportDefs(UserInfo userInfo, QueryType forQueryType)
    {
        final List<QueryDefinition> queries = getQueryLookup().getSimpleQueryDefs(userInfo, forQueryType);

        // Sized to the definition count, since each definition yields exactly one member.
        final List<FolderMember> members = Generic.arrayList(queries.size());
        for (QueryDefinition query : queries)
        {
            // Each member pairs the query name with the string form of its folder path.
            members.add(new FolderMember(query.getName(), query.getFolders().getString()));
        }
        return members;
    }

    public static final String URI_COMPONENT = "queries";

    private static final Log log = LogFactory.getLog(QueriesHandler.class);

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
