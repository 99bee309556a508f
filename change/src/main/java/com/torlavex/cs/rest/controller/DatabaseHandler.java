/*
 * Serves the "db" REST resource: listing the databases a caller may use (GET on the collection)
 * and listing the roles for one database (GET on a resource). Each GET is passed to one of two
 * per-version delegates, chosen per call by VersionedHandlers, and both delegates call back into
 * this handler for the authorized databases and user name. The static helpers turn a database GUID
 * taken from the request path into a database name, and other handlers can call them too.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.view.XmlDatabaseCatalogWriter;
import com.torlavex.cs.rest.view.XmlRoleCatalogWriter;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Version("%full_filespec: DatabaseHandler.java,13:java:W#1 %")
public class DatabaseHandler extends PreLoginMultiAuthHandler {

	/**
	 * Only GET is allowed on a single database, so other methods on a resource URI are rejected by
	 * the allowed-methods check.
	 */
	private static final RestCall.HttpMethod[] RESOURCE_METHODS = new RestCall.HttpMethod[] {RestCall.HttpMethod.GET};

	private static final RestCall.HttpMethod[] COLLECTION_METHODS = new RestCall.HttpMethod[] {RestCall.HttpMethod.GET};

	/**
	 * Holds the two delegates; getHandler(call) picks the one for the request's protocol version.
	 */
	private final VersionedHandlers versions;

	public DatabaseHandler(XmlDatabaseCatalogWriter databaseCatalogWriter, XmlRoleCatalogWriter roleCatalogWriter) {
		// Both delegates get this handler as their main handler, so they reach
		// getAuthorizedDatabases and getAuthorizedUsername through it.
		versions = new VersionedHandlers(
				new DatabaseHandler1(this, databaseCatalogWriter, roleCatalogWriter),
				new DatabaseHandler2(this)
				);
	}
	
	/**
	 * Logging for this class.
	 */
	private static final Log log = LogFactory.getLog(DatabaseHandler.class);

	/**
	 * URI component.
	 */
	public static final String URI_COMPONENT = "db";
	
	/**
	 * Returns false, so this handler asks for no authentication before it runs.
	 */
	@Override
	public boolean requiresAuthentication() {
		return false;
	}
	
	@Override
	public Log getLogger() {
		return log;
	}

	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	/**
	 * Fails with 400 when no DatabaseHandler in the chain carries an id, and with 404 (from
	 * databaseForGuid) when the GUID matches no database.
	 */
	public static String findDatabase(RestCall call, RestUriHandler handler) throws RestException {
		String guid = findResourceIdForClass(call, handler, DatabaseHandler.class);
		if (guid == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, PTUtility.getSystemData().getResourceString("missingDatabaseInUrl"));
		}
		return databaseForGuid(guid);
	}

	/**
	 * Returns the database name for a GUID and throws 404 noDatabaseForGuidX on a null lookup, so
	 * callers never see null.
	 */
	static String databaseForGuid(String guid) throws RestException {
		String database = ServiceLocator.databaseInfoProvider().getDatabaseForGuid(guid);
		if (database == null) {
			throw new RestException(HttpServletResponse.SC_NOT_FOUND, PTUtility.getSystemData().getResourceString("noDatabaseForGuidX", guid));
		}
		return database;
	}

	/**
	 * Walks from the given handler up through its parents and returns the first non-null resource
	 * id of a handler that is an instance of handlerClass. It returns null if no such handler
	 * exists or none has an id.
	 */
	public static String findResourceIdForClass(RestCall call, RestUriHandler handler, @SuppressWarnings("rawtypes") Class handlerClass) {
		for (RestUriHandler h = handler; h != null; h = h.getParentHandler()) {
			if (handlerClass.isInstance(h)) {
				String resourceId = call.getResourceIdForHandler(h);
				if (resourceId != null) {
					return resourceId;
				}
			}
		}
		return null;
	}
	
	@Override
	public void doGetResource(RestCall call, String id) throws Exception {
		versions.getHandler(call).doGetResource(call, id);
	}

	@Override
	public void doGetCollection(RestCall call) throws Exception {
		versions.getHandler(call).doGetCollection(call);
	}
	
	/**
	 * rcm.nestedCatalogs is read only by the version 1 collection delegate.
	 */
	public String[] getValidGetParameters() {
		return new String[] {"rcm.nestedCatalogs"};
	}
	
	@Override
	public RestCall.HttpMethod[] getAllowedMethodsCollection() {
		return COLLECTION_METHODS;
	}

	@Override
	public RestCall.HttpMethod[] getAllowedMethodsResource() {
		return RESOURCE_METHODS;
	}
}
