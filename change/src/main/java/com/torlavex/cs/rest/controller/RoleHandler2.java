/*
 * Answers GET requests on role URIs by building OSLC resources and handing them to the writer that
 * ContentHandlerRegistry picks for the call. A collection request finds the current database among
 * those the caller is authorized for and sends a ListOfRolesCatalog of that entry's web roles; a
 * database not in the list ends in 404. A resource request builds a RoleProvider for the role,
 * titled with the role name and the database label, and sends it. Both paths filter the written
 * properties with the OSLC property filter read from the call.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

/**
 * Handles REST GET requests relative to a role URI (database-role combination).
 */
@Version("%full_filespec: RoleHandler2.java,4:java:W#1 %")
public class RoleHandler2 extends DelegatedUriHandler<RoleHandler>
{
    public RoleHandler2(RoleHandler handler)
    {
        super(handler);
    }

    /**
     * Returns a list of roles for a given database.
     */
    @Override
    public void doGetCollection(RestCall call)
        throws Exception
    {
        // The user name is fetched before the scan because the catalog built on a match is
        // constructed with it.
        String usrName = getMainHandler().getAuthorizedUsername(call);
        // Get current database and list of authorized databases
        String databaseName = DatabaseHandler.findDatabase(call, getMainHandler());
        Collection<DatabaseAndRole> authDbs = getMainHandler().getAuthorizedDatabases(call);
        for (DatabaseAndRole dbr : authDbs)
        {
            // Exact, case-sensitive comparison; the first matching entry supplies the web roles
            // list.
            if (dbr.getDatabaseName().equals(databaseName))
            {
                // Have a match
                ListOfRolesCatalog roleCat = new ListOfRolesCatalog(usrName, databaseName,
                    dbr.getWebRolesList(), PTUtility.getStringProvider().getResourceString("roleCatalogTitle"));
                // The filter read from the call limits which properties of the catalog the writer
                // emits.
                PropertyFilter props = RestUtils.getOslcProperties(call);
                ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call, roleCat, props);
                return;
            }
        }
        // Database is unknown
        throw new RestException(HttpServletResponse.SC_NOT_FOUND, PTUtility.getStringProvider().getResourceString(
            "loginUnknownDatabaseX", databaseName));
    }

    /**
     * Returns a service description for a given role.
     */
    @Override
    public void doGetResource(RestCall call, String roleName)
        throws Exception
    {
        String userName = getMainHandler().getAuthorizedUsername(call);
        String dbName = DatabaseHandler.findDatabase(call, getMainHandler());
        // The title uses the database's label, looked up by the internal name dbName, rather than
        // dbName itself.
        String dbLabel = ServiceLocator.databaseInfoProvider().getDatabase(dbName).getLabel();
        RoleProvider provider = new RoleProvider(userName, dbName, roleName, PTUtility.getStringProvider().
            getResourceString("servicesForRoleXInDatabaseX", roleName, dbLabel));
        PropertyFilter props = RestUtils.getOslcProperties(call);
        // The writer comes from the registry per call, so the same provider object is rendered by
        // whichever writer the registry returns for this request.
        ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call, provider, props);
    }
}
