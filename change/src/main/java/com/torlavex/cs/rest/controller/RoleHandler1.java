/*
 * Answers GET requests on role URIs by using the wrapped RoleHandler for lookups and two injected
 * XML writers for output. A collection request resolves the current database name, scans the
 * databases the caller is authorized for, and writes the role catalog for the entry whose name
 * matches; if none matches, it fails with 404. A resource request resolves the database and the
 * authorized user name and passes them, with the role name, to the service description writer.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.rest.view.XmlRoleCatalogWriter;
import com.torlavex.cs.rest.view.XmlServiceDescriptionWriter;
import com.torlavex.cs.util.PTUtility;

import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

/**
 * Handles REST GET requests relative to a role URI (database-role combination).
 */
@Version("%full_filespec: RoleHandler1.java,1:java:W#1 %")
public class RoleHandler1 extends DelegatedUriHandler<RoleHandler>
{
    private final XmlRoleCatalogWriter roleCatalog;
    private final XmlServiceDescriptionWriter serviceWriter;

    public RoleHandler1(RoleHandler handler, XmlRoleCatalogWriter roleCatalog, XmlServiceDescriptionWriter serviceWriter)
    {
        super(handler);
        this.roleCatalog = roleCatalog;
        this.serviceWriter = serviceWriter;
    }

    @Override
    public void doGetCollection(RestCall call)
        throws Exception
    {
        // Get current database and list of authorized databases
        String databaseName = DatabaseHandler.findDatabase(call, getMainHandler());
        // Matching below uses exact, case-sensitive String.equals, so an empty collection or a
        // name that differs only in case goes straight to the 404.
        Collection<DatabaseAndRole> authDbs = getMainHandler().getAuthorizedDatabases(call);
        for (DatabaseAndRole dbr : authDbs)
        {
            if (dbr.getDatabaseName().equals(databaseName))
            {
                // Have a match
                roleCatalog.sendResponse(call, dbr);
                // Returning here ends the scan at the first match, so any later entry for the same
                // database name is never used.
                return;
            }
        }
        // Database is unknown
        throw new RestException(HttpServletResponse.SC_NOT_FOUND, PTUtility.getStringProvider().getResourceString(
            "loginUnknownDatabaseX", databaseName));
    }

    @Override
    public void doGetResource(RestCall call, String roleName)
        throws Exception
    {
        String dbName = DatabaseHandler.findDatabase(call, getMainHandler());
        String userName = getMainHandler().getAuthorizedUsername(call);
        // The role name is passed through exactly as it came from the URI.
        serviceWriter.sendResponse(call, userName, dbName, roleName);
    }
}
