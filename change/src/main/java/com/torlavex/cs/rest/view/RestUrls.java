package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.uri.URLTokenizer;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.RestCr;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * REST URLs for use in links between resources.
 */
@Version("%full_filespec: RestUrls.java,30.1.1:java:W#1 %")
public class RestUrls
{
	/** Relative path to the root of the OSLC Change services. */
	public static final String OSLC_PATH = "/oslc";
	
	/** Relative path to the rootservices catalog. */
	public static final String ROOT_SERVICES_PATH = "/rootservices";

	/** Suffix used to identify Change Request resource types. */
	public static final String CHANGE_REQUEST_SUFFIX = "change_request";
	
	/** Suffix used to identify Change Request query results shape types. */
	public static final String CHANGE_REQUEST_QUERY_RESULTS_SUFFIX =
			"change_request_query_results";
	
	/** Prefix used to identify Submit Operation resources. */
	public static final String SUBMIT_TO_PREFIX = "submit_to_";
	
	/** Offset to the database list. */
	private static final String DB_PATH = OSLC_PATH + "/db/";
	
	/**
	 * Look up the GUID of a database.
	 * @param alias Database alias.
	 * @return The GUID for the database.
	 */
	private static String guidForDatabase(String alias)
	{
		// Every URL carries the database GUID, not the alias. A missing GUID becomes a
		// ChangeRuntimeException, which the catalog writers catch so they can skip that database.
		String guid = ServiceLocator.databaseInfoProvider().getDatabaseGuid(alias);
		if (guid != null) {
			return guid;
		}
		throw new ChangeRuntimeException(
				PTUtility.getStringProvider().getResourceString("noGuidForDatabaseX", alias));
	}

	/**
	 * Generate the url to a shape of change request.
	 * @param db Database alias.
	 * @param role Role name.
	 * @param state State name.
	 * @return A url to a shape of the state.
	 */
	public static URI forShapeOfSubmitToState(String db, String role, String state)
	{
		// The state is encoded before the prefix is added, so the literal prefix stays as written.
		// For example, state "In Work" gives the segment "submit_to_In%20Work".
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH,
								 encode(guidForDatabase(db)), "role", encode(role), "shape",
								 SUBMIT_TO_PREFIX + encode(state));
	}

	/**
	 * Generate the url to a shape of change request query results.
	 * @param db Database alias.
	 * @param role Role name.
	 * @return A url to the shape of the query results search.
	 */
	public static URI forShapeOfChangeRequestQueryResults(String db, String role)
	{
		// Same role path as the change request shape; only the last segment differs.
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH,
				 encode(guidForDatabase(db)), "role", encode(role), "shape",
				 CHANGE_REQUEST_QUERY_RESULTS_SUFFIX);
	}

	/**
	 * Generate the url to a shape of change request.
	 * @param db Database alias.
	 * @param role Role name.
	 * @return A url to a shape of the change request.
	 */
	public static URI forShapeOfChangeRequest(String db, String role)
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH,
								 encode(guidForDatabase(db)), "role", encode(role), "shape",
								 CHANGE_REQUEST_SUFFIX);
	}

	/**
	 * Generate the url to the OSLC Change Rest API roots.
	 * @return A url to /oslc
	 */
	public static URI forRestRoot()
	{
		// This is the single /oslc root, independent of any database or role.
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), OSLC_PATH);
	}
	
	/**
	 * Generate the url to root services.
	 * @return A url to /rootservices
	 */
	public static URI forRootServices()
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), ROOT_SERVICES_PATH);
	}

	/**
	 * Generate the url to root services.
	 * @return A url to /rootservices?rcm.nestedCatalogs=false
	 */
	public static URI forFlatRootServices()
	{
		// The query string is passed inside the path argument, so it is not encoded here.
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), ROOT_SERVICES_PATH + "?rcm.nestedCatalogs=false");
	}

	/**
	 * Generate the url to the database root.
	 * @return A url to /oslc/db/
	 */
	public static URI forDatabaseRoot()
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH);
	}

	/**
	 * Generate a url to start a request token process.
	 * @return A url to get a request token
	 */
	public static URI forOAuthRequestToken()
	{
		// The OAuth endpoints sit directly under the base URL, not under /oslc.
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), "get_request_token.do");
	}

	/**
	 * Generate a url to start authorization dialog.
	 * @return A url to authorize a request token
	 */
	public static URI forOAuthAuthorization()
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), "authorize_token.do");
	}
	
	/**
	 * Generate a url to convert request token to access token.
	 * @return A url to get an access token
	 */
	public static URI forOAuthAccessToken()
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), "get_access_token.do");
	}
	
	/**
	 * Generate a url to get a provisional OAuth token.
	 * @return A url to get a provisional OAuth token
	 */
	public static URI forProvisionalConsumerKey()
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), "provisional_consumer_key.do");
	}

	/**
	 * Generate the url to a database.
	 * @param db A database alias.
	 * @return A url to /oslc/db/&lt;db&gt;
	 */
	public static URI forDatabase(String db)
	{
		// This throws ChangeRuntimeException when the alias has no GUID.
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(db)));
	}

	/**
	 * Generate the url to a database role.
	 * @param db Database alias.
	 * @param role Role name.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;
	 */
	public static URI forRole(String db, String role)
	{
		// Every method below that takes db and role builds on this prefix:
		// /oslc/db/<guid>/role/<role>.
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(db)),
								 "role", encode(role));
	}

	/**
	 * Generate the url to a database role dialog catalog.
	 * @param user User information
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/dialog/select
	 */
	public static URI forSelectDialog(UserInfo user)
	{
		// Uses the user's context database and current role.
		return forSelectDialog(user.getContextDatabase(), user.getRole());
	}
	
	/**
	 * Generate the url to a database role dialog catalog.
	 * @param db Database alias.
	 * @param role Role name.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/dialog/select
	 */
	public static URI forSelectDialog(String db, String role)
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(db)), "role", encode(role),
				 "dialog", "select");
	}

	/**
	 * Generate the url for the top query folder in the role.
	 * @param db Database alias.
	 * @param role Role name.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/queries
	 */
	public static URI forTopQueryFolder(String db, String role)
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(db)),
					 "role", encode(role), "queries");
	}
	
	/**
	 * Generate the url for the top report folder in the role.
	 * @param db Database alias.
	 * @param role Role name.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/reports
	 */
	public static URI forTopReportFolder(String db, String role)
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(db)),
				 "role", encode(role), "reports");
	}
	
	/**
	 * Generate the url to a query or folder.
	 * @param user User information
	 * @param pathName The name of the query or folder in folder +folder/query
	 * format.
	 * @return A url to /oslc/db/db/role/role/queries/pathName
	 */
	public static URI forQueryOrFolder(UserInfo user, String... pathName)
	{
		// Only the five fixed segments below come before the caller's names.
		List<String> path = Generic.arrayList(7 + pathName.length);
		
		path.add(DB_PATH);
		path.add(encode(guidForDatabase(user.getContextDatabase())));
		path.add("role");
		path.add(encode(user.getRole()));
		path.add("queries");
		
		// Null or empty names are skipped, so no empty segments appear. Each name is encoded on
		// its own, so a "/" inside a name becomes %2F instead of a new level. For example,
		// ("Shared", "My Query") ends in /queries/Shared/My%20Query.
		for (String name : pathName) {
			if (!PTUtility.isNullOrEmpty(name)) {
				path.add(encode(name));
			}
		}
		
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), path.toArray(new String[path.size()]));
	}
	
	/**
	 * Generate the url to a report or folder.
	 * @param user User information
	 * @param pathName The name of the report or folder in folder +folder/report
	 * format.
	 * @return A url to /oslc/db/db/role/role/reports/pathName
	 */
	public static URI forReportOrFolder(UserInfo user, String... pathName)
	{
		// This mirrors forQueryOrFolder but ends under "reports".
		List<String> path = Generic.arrayList(7 + pathName.length);
		
		path.add(DB_PATH);
		path.add(encode(guidForDatabase(user.getContextDatabase())));
		path.add("role");
		path.add(encode(user.getRole()));
		path.add("reports");
		
		// Null or empty names are dropped, and each name is encoded as a single segment.
		for (String name : pathName) {
			if (!PTUtility.isNullOrEmpty(name)) {
				path.add(encode(name));
			}
		}
		
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), path.toArray(new String[path.size()]));
	}

	/**
	 * Generate the url to change.xsd.
	 * @param user User name.
	 * @param db Database alias.
	 * @param role Role name.
	 * @return A url to /oslc/schema/change.xsd
	 */
	public static URI forChangeSchema(String user, String db, String role)
	{
		URI base = PTUtility.joinUrl(PTUtility.getBaseUrl(), OSLC_PATH, "schema", "change.xsd");
		// The parameters are appended after joinUrl so they are not treated as path segments. Each
		// value is encoded; for example, user "a b" gives user=a%20b.
		String params = "?user=" + encode(user) + '&' + "database" + '=' + encode(db) +
				'&' + "role" + '=' + encode(role); 
		return URI.create(base.toString() + params);
	}

	/**
	 * Generate the url to oslc.xsd.
	 * @param user User name.
	 * @param db Database alias.
	 * @param role Role name.
	 * @return A url to /oslc/schema/oslc.xsd
	 */
	public static URI forOslcSchema(String user, String db, String role)
	{
		URI base = PTUtility.joinUrl(PTUtility.getBaseUrl(), OSLC_PATH, "schema", "oslc.xsd");
		// This builds the same three parameters, in the same order, as forChangeSchema.
		String params = "?user=" + encode(user) + '&' + "database" + '=' + encode(db) +
				'&' + "role" + '=' + encode(role); 
		return URI.create(base.toString() + params);
	}
	
	/**
	 * Generate the url to rdf.xsd.
	 * @return A url to rdf.xsd
	 */
	public static URI forRdfSchema()
	{
		// The rdf and dc schemas resolve against getTrapeze rather than the base URL.
		return PTUtility.joinUrl(PTUtility.getTrapeze(), "rdf.xsd");
	}
	
	/**
	 * Generate the url to dc.xsd.
	 * @return A url to dc.xsd
	 */
	public static URI forDcSchema()
	{
		return PTUtility.joinUrl(PTUtility.getTrapeze(), "dc.xsd");
	}
	
	/**
	 * Generate the url to the CR query URL.
	 * @param user User information.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/cr
	 */
	public static URI forCrQuery(UserInfo user)
	{
		return forCrQuery(user.getContextDatabase(), user.getRole());
	}
	
	/**
	 * Generate the url to the CR query URL.
	 * @param db Database alias.
	 * @param role Role name.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/cr
	 */
	public static URI forCrQuery(String db, String role)
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(db)), 
								 "role", encode(role), "cr");
	}
	
	/**
	 * Generate the url to a Change Request creation factory.
	 * @param db Database alias.
	 * @param role Role name.
	 * @param createState createState name.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/submit/&lt;createState&gt;
	 */
	public static URI forCreationFactory(String db, String role, String createState)
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(db)),
								 "role", encode(role), "submit", encode(createState));
	}

	/**
	 * Generate the url to a CR resource.
	 * @param user User information.
	 * @param crid Local CRID.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/cr/&lt;crid&gt;
	 */
	public static URI forCr(UserInfo user, String crid)
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH,
								 encode(guidForDatabase(user.getContextDatabase())), "role", encode(user.getRole()),
								 "cr", encode(crid));
	}

	/**
	 * Generate the url to a CR small hover.
	 * @param user User information.
	 * @param crid Local CRID.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/cr/&lt;crid&gt;?hover&amp;token
	 */
	public static String forSmallCrHover(UserInfo user, String crid)
	{
		// This returns a String rather than a URI, because the hover query is concatenated onto
		// the path that forCr builds.
		return forCr(user, crid).toString() + "?hover=small&token=" + user.getToken();
	}
	
	/**
	 * Generate the url to a CR large hover.
	 * @param user User information.
	 * @param crid Local CRID.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/cr/&lt;crid&gt;?hover&amp;token
	 */
	public static String forLargeCrHover(UserInfo user, String crid)
	{
		return forCr(user, crid).toString() + "?hover=large&token=" + user.getToken();
	}
	
	/**
	 * Generate a url to a person resource.
	 * @param user User information.
	 * @param personName Full person name
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/person/&lt;name&gt;
	 */
	public static URI forPerson(UserInfo user, String personName)
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH,
				encode(guidForDatabase(user.getContextDatabase())), "role", encode(user.getRole()), "person", encode(personName));
	}
	
	/**
	 * Generate a url to a submit state dialog.
	 * @param user User information.
	 * @param disposition Submit state name as encoded in shape.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/dialog/&lt;disposition&gt;
	 */
	public static URI forSubmitDialog(UserInfo user, String disposition)
	{
		return forSubmitDialog(user.getContextDatabase(), user.getRole(), disposition);
	}
	
	/**
	 * Generate a url to a submit state dialog.
	 * @param db Database alias.
	 * @param role Role name.
	 * @param disposition Submit state name as encoded in shape.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/dialog/&lt;disposition&gt;
	 */
	public static URI forSubmitDialog(String db, String role, String disposition)
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(db)), 
								 "role", encode(role), "dialog", encode(disposition));
	}
	
	/**
	 * Generate the url to a collection item resource.
	 * @param user User information.
	 * @param crid Local CRID.
	 * @param collref Collection item reference.
	 * @return A url to /oslc/db/&lt;db&gt;/role/&lt;role&gt;/cr/&lt;crid&gt;/collref/&lt;collref&gt;
	 */
	public static URI forCollRef(UserInfo user, String crid, String collref)
	{
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH, encode(guidForDatabase(user.getContextDatabase())), "role", 
		          encode(user.getRole()), "cr", encode(crid), "collref", encode(collref));
	}

	/**
	 * Encode a value for a URI path.
	 * @param value Value to encode
	 * @return Encoding of the value.
	 */
	public static String encode(String value)
	{
		try {
			// URLEncoder does form encoding, where a space becomes "+". Replacing "+" with "%20"
			// makes the result valid in a path segment. A literal "+" in the input is already
			// "%2B", so only spaces change: "a b+c" gives "a%20b%2Bc".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this branch only turns the checked exception
			// into an unchecked one.
			throw new IllegalArgumentException("Java runtime does not support UTF-8.");
		}
	}
	
	/**
	 * Decode a value for a URI path.
	 * @param value Value to decode
	 * @return Decoded value.
	 */
	public static String decode(String value)
	{
		try {
			// URLDecoder also turns "+" into a space. decode(encode(x)) therefore returns x, but a
			// raw "+" in a path decodes to a space.
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Java runtime does not support UTF-8.");
		}
	}

	/**
	 * Create RestUrls which embed all query parameters of the given rest call and page parameters
	 * provided in the given Page.
	 *
	 * @param call The current rest call
	 * @param crPage The current page of change requests
	 * @param pageSizeParam Name of the page size parameter
	 * @return Previous and next page urls; an entry is null if there is no such page
	 */
	@SuppressWarnings("unchecked")
	public static String[] forPreviousNextPages(RestCall call, Page<RestCr> crPage,
												String pageSizeParam)
	{
		// Both entries stay null when there is neither a previous nor a next page. The early
		// return then skips reading the request.
		String[] toReturn = new String[2];
		if (crPage.next() == null && crPage.previous() == null) {
			return toReturn;
		}

		// Backslashes are the only characters rewritten; the rest of the base URI is used as
		// given.
		StringBuilder baseRequestURI = new StringBuilder(call.getBaseRequestURI().replace("\\",
																						  "%5C"));
		// taken from original query request
		UrlParams params = new UrlParams();
		// Every original parameter is carried forward except page number and page size, which each
		// link replaces. getParameter returns only the first value of a repeated parameter. Values
		// are encoded again by UrlParams.
		List<String> parameterNames = Collections.list(call.getServletRequest().getParameterNames());
		for (String name : parameterNames) {
			if (! name.equals("change.pageNumber") && ! name.equals(pageSizeParam)) {
				params.add(name, call.getServletRequest().getParameter(name));
			}
		}

		// previous page
		UrlParams prevParams = new UrlParams(params);
		if (crPage.previous() != null) {
			prevParams.add(pageSizeParam, crPage.previous().pageSize());
			prevParams.add("change.pageNumber", crPage.previous().pageNumber());
			toReturn[0] = baseRequestURI + "?" + prevParams.toString();
		}

		// next page
		if (crPage.next() != null) {
			// This changes params in place. It must stay after the previous-page copy is taken.
			params.add(pageSizeParam, crPage.next().pageSize());
			params.add("change.pageNumber", crPage.next().pageNumber());
			toReturn[1] = baseRequestURI + "?" + params.toString();
		}

		return toReturn;
	}

	/**
	 * Extract the change request ID from a request URL.
	 * @param url URL from request
	 * @return CRID corresponding to the resource.
	 * @throws RestException for invalid paths
	 */
	public static String extractLocalCrid(URI url)
			throws RestException
	{
		// The raw path keeps the percent-escapes, so the CRID is decoded exactly once, below.
		URLTokenizer toker = new URLTokenizer(url.getRawPath());
		while (toker.hasMoreTokens()) {
			// The first "cr" token that has a following token is used. A path ending in "cr" falls
			// through to the 400.
			if (toker.nextToken().equals("cr") && toker.hasMoreTokens()) {
				return decode(toker.nextToken());
			}
		}
		throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
				PTUtility.getStringProvider().getResourceString("missingCrInUrl"));
	}

	/**
	 * Extract the person name from a request path.
	 * @param path Path for request
	 * @return Decoded name of the person
	 * @throws RestException for invalid paths
	 */
	public static String extractPersonName(String path)
			throws RestException
	{
		// The path is tokenised as given, and the name after the first "person" token is decoded
		// once.
		URLTokenizer toker = new URLTokenizer(path);
		while (toker.hasMoreTokens()) {
			if (toker.nextToken().equals("person") && toker.hasMoreTokens()) {
				return decode(toker.nextToken());
			}
		}
		throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
				PTUtility.getStringProvider().getResourceString("missingPersonName"));
	}

	/**
	 * Generate the URI to a discussion
	 * @param user User info
	 * @param cridid CRID
	 * @param name discussion name
	 * @return Discussion URI
	 */
	public static URI forDiscussion(UserInfo user, String cridid, String name)
	{
		// Discussions nest under the CR path, and every variable segment is encoded.
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH,
								 encode(guidForDatabase(user.getContextDatabase())), "role",
								 encode(user.getRole()), "cr", encode(cridid),
								 "discussion", encode(name));
	}

	/**
	 * Generate the URI to a discussion comment
	 * @param user User info
	 * @param cridid CRID
	 * @param name discussion name
	 * @param recid comment record ID
	 * @return comment URI
	 */
	public static URI forComment(UserInfo user, String cridid, String name, String recid)
	{
		// Comments nest one level below their discussion:
		// .../cr/<crid>/discussion/<name>/comment/<recid>.
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH,
								 encode(guidForDatabase(user.getContextDatabase())), "role",
								 encode(user.getRole()), "cr", encode(cridid), "discussion",
								 encode(name), "comment", encode(recid));
	}

	/**
	 * Generate the URI to the whoami resource
	 * @param db database alias
	 * @param role name
	 * @return URI
	 */
	public static URI forWhoami(String db, String role)
	{
		// The whoami resource is scoped to a database and role like the other links.
		return PTUtility.joinUrl(PTUtility.getBaseUrl(), DB_PATH,
								 encode(guidForDatabase(db)), "role", encode(role), "whoami");
	}
}
