/*
 * Version 2 delegate for the "db" resource. It builds OSLC service provider catalogs in memory and
 * writes them with the writer that ContentHandlerRegistry selects for the call, filtered by the
 * request's OSLC properties. The collection is one catalog that nests a roles catalog for each
 * enabled authorized database. A resource is the roles catalog of one database.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.resources.ServiceProviderCatalog;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.util.PTUtility;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: DatabaseHandler2.java,7:java:W#1 %")
public class DatabaseHandler2 extends DelegatedUriHandler<DatabaseHandler> {

	public DatabaseHandler2(DatabaseHandler mainHandler) {
		super(mainHandler);
	}

	@Override
	public void doGetCollection(RestCall call) throws Exception {
		List<DatabaseAndRole> authorizedDatabases = getMainHandler().getAuthorizedDatabases(call);
		String loginName = getMainHandler().getAuthorizedUsername(call);
		PropertyFilter propertyFilter = RestUtils.getOslcProperties(call);
		
		// The catalog is built before the writer is looked up, so a RestException thrown while
		// building it stops the request before any output is written.
		RestResource dbCat = listOfDatabasesCatalog(call, loginName, authorizedDatabases);
		ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call, dbCat, propertyFilter);
	}

	/**
	 * Databases with isEnabled false are left out of the list, and an empty authorized list gives
	 * a titled catalog with no entries.
	 */
	private RestResource listOfDatabasesCatalog(RestCall call, String loginName, List<DatabaseAndRole> authorizedDatabases) throws RestException {
		ServiceProviderCatalog dbCat = new ChangeServiceProviderCatalog(call.getBaseURLForHandler(getMainHandler()));
		dbCat.setTitle(PTUtility.getStringProvider().getResourceString("databaseCatalogTitle"));
		for (DatabaseAndRole dbAndRole : authorizedDatabases) {
			if (dbAndRole.isEnabled()) {
				// Here the database alias is passed as the title of each nested roles catalog.
				ListOfRolesCatalog roleCat = new ListOfRolesCatalog(loginName, dbAndRole.getDatabaseName(), dbAndRole.getWebRolesList(), dbAndRole.getDatabaseAlias());
				dbCat.addServiceProviderCatalog(roleCat);				
			}
		}
		return dbCat;
	}

	/**
	 * Unlike the collection, this path does not check isEnabled, so a disabled but authorized
	 * database still returns its roles.
	 */
	@Override
	public void doGetResource(RestCall call, String id) throws Exception {
		String databaseName = DatabaseHandler.databaseForGuid(id);

		List<DatabaseAndRole> authorizedDatabases = getMainHandler().getAuthorizedDatabases(call);
		String loginName = getMainHandler().getAuthorizedUsername(call);
		for (DatabaseAndRole dbRole : authorizedDatabases) {
			if (dbRole.getDatabaseName().equals(databaseName)) {
				// The title is the fixed roleCatalogTitle string, not the alias used in the
				// collection.
				ListOfRolesCatalog roleCat = new ListOfRolesCatalog(loginName, databaseName, dbRole.getWebRolesList(),
						PTUtility.getStringProvider().getResourceString("roleCatalogTitle"));
				PropertyFilter propertyFilter = RestUtils.getOslcProperties(call);
				ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call, roleCat, propertyFilter);
				return;
			}
		}
		// Reached when the GUID is valid but the database is not among the caller's authorized
		// databases.
		throw new RestException(HttpServletResponse.SC_NOT_FOUND, PTUtility.getStringProvider().getResourceString("loginUnknownDatabaseX", databaseName));
	}
}
