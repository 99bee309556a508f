/*
 * Version 1 delegate for the "db" resource, writing its responses through the XML catalog and role
 * writers it is given. The collection lists every authorized database. A single resource first
 * resolves the GUID to a name, then returns the role catalog for the matching authorized database.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.rest.view.XmlDatabaseCatalogWriter;
import com.torlavex.cs.rest.view.XmlRoleCatalogWriter;
import com.torlavex.cs.util.PTUtility;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: DatabaseHandler1.java,1:java:W#1 %")
public class DatabaseHandler1 extends DelegatedUriHandler<DatabaseHandler> {

	private final XmlDatabaseCatalogWriter databaseCatalog;

	private final XmlRoleCatalogWriter roleCatalog;

	public DatabaseHandler1(DatabaseHandler mainHandler, XmlDatabaseCatalogWriter databaseCatalog,
			XmlRoleCatalogWriter roleCatalog) {
		super(mainHandler);
		this.databaseCatalog = databaseCatalog;
		this.roleCatalog = roleCatalog;
	}

	@Override
	public void doGetCollection(RestCall call) throws Exception {
		List<DatabaseAndRole> dbRoles = getMainHandler().getAuthorizedDatabases(call);
		String nestedCatalogs = call.getServletRequest().getParameter("rcm.nestedCatalogs");
		// Only the value "false", in any case, selects OSLC syntax. A missing parameter or a value
		// such as "true" or "no" leaves it off, so nested catalogs are the default.
		boolean oslcSyntax = "false".equalsIgnoreCase(nestedCatalogs);
		databaseCatalog.sendResponse(call, dbRoles, oslcSyntax);
	}

	@Override
	public void doGetResource(RestCall call, String id) throws Exception {
		// The GUID is resolved first, so an unknown GUID gives 404 noDatabaseForGuidX before
		// authorization is checked.
		String databaseName = DatabaseHandler.databaseForGuid(id);
		
		List<DatabaseAndRole> dbRoles = getMainHandler().getAuthorizedDatabases(call);
		// Names are compared exactly and the first match is written. A database that exists but is
		// not authorized for the caller ends in the 404 below.
		for (DatabaseAndRole dbRole : dbRoles) {
			if (dbRole.getDatabaseName().equals(databaseName)) {
				roleCatalog.sendResponse(call, dbRole);
				return;
			}
		}
		throw new RestException(HttpServletResponse.SC_NOT_FOUND, PTUtility.getStringProvider().getResourceString("loginUnknownDatabaseX", databaseName));
	}
}
