/*
 * Serves GET requests for saved queries or reports. A collection request lists three scope
 * folders: personal, shared and system. A resource path is split into a scope and a name. The name
 * is then either sent as a folder listing or run as a query, and the resulting page of change
 * requests goes out through the registry's resource writer. Subclasses look up entries, build
 * folder members and URLs, and supply the title. The handlerType field chooses which set of root
 * folder names FolderMgr is asked for. When looking up an entry throws ChangeRuntimeException, the
 * name is treated as a folder.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.team.oslc.cm.sample.rest.CrContentHandlerRegistry;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.QueryEntry;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.rest.AtomSchemaWriter;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.PageInfo;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestFolderMember;
import com.torlavex.cs.rest.RestQueryUtil;
import com.torlavex.cs.rest.view.XmlFolderWriter;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringProvider;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.webservices.QueryLookup;
import com.torlavex.cs.webservices.types.QueryType;

import java.io.IOException;
import java.net.URI;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for handlers that render saved queries or reports and their
 * folders.
 * 
 * @version % QueryFolderHandler.java,1:java:W#1 %
 */
@Version ("% QueryFolderHandler.java,1:java:W#1 %")
public abstract class AbstractQueryHandler extends MultiAuthHandler {

	// Writes the folder listings sent both by doGetCollection and by sendFolder.
	private final XmlFolderWriter folderWriter = new XmlFolderWriter();

	// Runs the saved query text in sendQueryResults.
	private final RestApi1 restApi;

	private final QueryLookup queryLookup;

	// Supplies the one process used both for the report attribute lookup and for running the
	// query.
	private final ProcessService processService;

	// Answers requests that carry metadata=schema, before any path parsing.
	private final AtomSchemaWriter atomSchema;

	// Compared with "queries" in constructQueryOrReportInfo. Any other value selects the report
	// root folders.
	private final String handlerType;

	/**
	 * Create a new query or report handler.
	 * 
	 * @param handler
	 *            the parent handler
	 * @param restApi
	 * @param queryLookup
	 * @param atomSchema
	 * @param processService
	 * @param handlerType
	 *            the name of this type of handler: "reports" or "queries".
	 */
	AbstractQueryHandler (final RestUriHandler handler,
			final RestApi1 restApi, final QueryLookup queryLookup,
			final AtomSchemaWriter atomSchema,
			final ProcessService processService, final String handlerType) {
		setParentHandler (handler);
		this.restApi = restApi;
		this.queryLookup = queryLookup;
		this.atomSchema = atomSchema;
		this.processService = processService;
		this.handlerType = handlerType;
	}

	/**
	 * @return the queryLookup
	 */
	protected QueryLookup getQueryLookup () {
		return queryLookup;
	}

	// GET is the only method allowed, which matches the two doGet overrides below.
	public RestCall.HttpMethod[] getAllowedMethodsCollection () {
		return new RestCall.HttpMethod[] { RestCall.HttpMethod.GET };
	}

	public RestCall.HttpMethod[] getAllowedMethodsResource () {
		return new RestCall.HttpMethod[] { RestCall.HttpMethod.GET };
	}

	@Override
	public void doGetCollection (final RestCall call) throws Exception {
		final UserInfo user = getUserInfo (call);
		final StringProvider res = PTUtility.getStringProvider ();

		// Three fixed entries, one per scope. Their URL segments are the strings that getType
		// parses back, and each label gets a trailing "/".
		final List<RestFolderMember> folderList = Generic
				.arrayList (new RestFolderMember[] {
						RestFolderMember.forFolder (getQueryOrReportUrl (user, "personal"), res //$NON-NLS-1$
								.getResourceString ("lbl01148") + "/"), //$NON-NLS-1$//$NON-NLS-2$ 
						RestFolderMember.forFolder (getQueryOrReportUrl (user, "shared"), res //$NON-NLS-1$
								.getResourceString ("lbl00079") + "/"), //$NON-NLS-1$//$NON-NLS-2$ 
						RestFolderMember.forFolder (getQueryOrReportUrl (user, "system"), res //$NON-NLS-1$
								.getResourceString ("lbl01149") + "/") }); //$NON-NLS-1$ //$NON-NLS-2$

		this.folderWriter.sendFolder (call, getTitle (), folderList);
	}

	// Used with a split limit, so slashes after the second split are kept inside the last segment.
	private static final Pattern SLASH = Pattern.compile ("/");//$NON-NLS-1$

	// Splits into at most three pieces and drops empty ones. For example, "/shared/a/b" splits
	// into "", "shared" and "a/b", which leaves "shared" and "a/b". "/system/" leaves only
	// "system".
	private static String[] splitQueryPath (final String path) {
		final String[] segs = SLASH.split (path, 3);
		final List<String> nonNullSegs = Generic.<String> arrayList (3);
		for (final String seg : segs)
			if (!PTUtility.isNullOrEmpty (seg)) {
				nonNullSegs.add (seg);
			}

		return nonNullSegs.toArray (new String[nonNullSegs.size ()]);
	}

	@Override
	public void doGetResource (final RestCall call, final String resourceId)
			throws Exception {
		final UserInfo user = getUserInfo (call);
		// A schema request returns here and never reaches the query path handling.
		if ("schema".equals (call.getServletRequest ().getParameter ("metadata"))) { //$NON-NLS-1$ //$NON-NLS-2$
			call.getServletResponse ().setContentType ("application/xml"); //$NON-NLS-1$
			this.atomSchema.sendAtomSchema (call, user);

			return;
		}

		final String pathInfo = call.getBaseURLForHandler (this) + "/" + getUri () + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		final String requestedUrl = call.getServletRequest ().getPathInfo ();
		// The remaining path is the tail that getUniqueTail returns for the handler's own prefix
		// and the request path info.
		final String path = StringUtils
				.getUniqueTail (pathInfo, requestedUrl);

		final String[] segs = splitQueryPath (path);
		final String scopeStr = segs.length == 0 ? "" : segs[0]; //$NON-NLS-1$
		// An empty path has no scope, so it is answered with 404.
		if (scopeStr.isEmpty ()) {
			throw new RestException (HttpServletResponse.SC_NOT_FOUND);
		}
		// An unrecognised scope string falls back to personal.
		final QueryType scope = getType (scopeStr);
		// A scope on its own means the root folder of that scope.
		if (segs.length == 1) {
			// Get top-level folder.
			sendFolder (call, scope, null);
			return;
		}

		final String queryName;
		// With three segments the middle one is skipped. For example, "shared/Team/Q" looks up "Q"
		// in the shared scope.
		if (segs.length == 2) {
			queryName = segs[1];
		} else if (segs.length > 2) {
			queryName = segs[2];
		} else {
			throw new RestException (HttpServletResponse.SC_NOT_FOUND);
		}

		final CrProcess actualProcess = this.processService.getProcess ();

		final QueryEntry query;
		try {
			// Subclasses are expected to throw ChangeRuntimeException for a name that is not a
			// query. The catch below depends on that to fall back to a folder listing.
			query = getQueryEntry (user, scope, queryName);
		} catch (final ChangeRuntimeException e) {
			getLogger ().debug (
					"Could not get query. May be a folder: " + e.getMessage ()); //$NON-NLS-1$
			// Could not get query. Assume it is a folder.
			sendFolder (call, scope, queryName);
			return;
		}

		getLogger ().debug ("Getting saved query/report: " + query.getName ()); //$NON-NLS-1$
		// In this class the result is null, so the query runs with the properties taken from the
		// request.
		final Map<String, Map> reportAttributes = getReportAttributes (user,
				scope, queryName, actualProcess);
		sendQueryResults (call, query, reportAttributes, actualProcess);
	}

	/**
	 * For subclasses that support more report attributes than normal queries.
	 * 
	 * @param user
	 * @param scope
	 * @param queryName
	 * @param process
	 * @return A map containing the attributes supported by a report, but not by
	 *         a query.
	 */
	protected Map<String, Map> getReportAttributes (final UserInfo user,
			final QueryType scope, final String queryName,
			final CrProcess process) {
		// Returning null makes sendQueryResults always use the request's property parameters.
		return null;
	}

	private void sendQueryResults (final RestCall call,
			final QueryEntry query, final Map<String, Map> reportAttributes,
			final CrProcess process) throws RestException, IOException {
		final HttpServletRequest req = call.getServletRequest ();
		// The page size comes from oslc_cm.pageSize and the page number from change.pageNumber.
		final PageInfo pageInfo = PageInfo.fromStrings (req
				.getParameter ("oslc_cm.pageSize"), req.getParameter ("change.pageNumber")); //$NON-NLS-1$ //$NON-NLS-2$
		final String text = query.getQueryString ();
		final Map properties;
		// An explicit oslc_cm.properties or fields parameter overrides the report attributes.
		// Request properties are also used when there are no report attributes.
		if (req.getParameter ("oslc_cm.properties") != null //$NON-NLS-1$
				|| req.getParameter ("fields") != null || //$NON-NLS-1$
				reportAttributes == null) {
			properties = RestQueryUtil.getPropertiesParam (req, process);
		} else {
			properties = reportAttributes;
		}

		final Page page = this.restApi.queryCrsWithSynergyQuery (
				getUserInfo (call), text, properties, pageInfo,
				RestQueryUtil.getModifiedSinceParam (req), process);
		// The registry picks the writer for this particular call, and that writer sends the page.
		CrContentHandlerRegistry.getInstance ().getResourceWriter (call)
				.sendChangeRequests (call, page);
	}

	protected abstract QueryEntry getQueryEntry (final UserInfo user,
			final QueryType scope, final String queryName);

	protected abstract List<FolderMember> getAllQueryOrReportDefs (
			UserInfo user, QueryType type);

	// Called once for each entry in a folder. folderName is the requested folder name, or null for
	// the scope root.
	protected abstract RestFolderMember constructQueryOrReportMember (
			UserInfo user, String handlerType, String folderName,
			String queryName);

	// Called once for each subfolder found under the requested folder.
	protected abstract RestFolderMember constructQueryOrReportFolder (
			UserInfo user, String handlerType, String folderName);

	// doGetCollection passes a single scope segment.
	protected abstract URI getQueryOrReportUrl (final UserInfo user,
			final String... paths);

	protected abstract String getTitle ();

	// A null queryName means the scope's root folder.
	private void sendFolder (final RestCall call, final QueryType scope,
			String queryName) throws RestException, IOException {
		final UserInfo user = getUserInfo (call);

		final List<RestFolderMember> folderList = Generic.arrayList ();

		try {
			final FolderMgr mgr = FolderMgr.getInstance (user);
			List<String> subFolders;

			final Map<String, String> repositories = constructQueryOrReportInfo (scope);
			if (repositories == null) {
				// Thrown so that the catch below turns a scope without folder information into
				// 404.
				throw new Exception ();
			}

			// Retrieve sub-folders from the folder. If no queryName, then from
			// the root folder.
			subFolders = mgr.getAllSubFoldersForRootFolder (
					Integer.parseInt (repositories.get ("folderType")), queryName == null ? repositories.get ("rootFolder") : queryName); //$NON-NLS-1$ //$NON-NLS-2$

			// Retrieve all queries or reports defs from this folder
			final List<String> allQueryOrReportDefs = mgr.getFolderMembers (
					Integer.parseInt (repositories.get ("folderType")), repositories.get ("rootFolder"), queryName); //$NON-NLS-1$ //$NON-NLS-2$

			// Entries are added before subfolders, but sortByName reorders the whole list
			// afterwards.
			if (!allQueryOrReportDefs.isEmpty ()) {
				// Create list of URLs to these queries or reports
				for (final String allQueryOrReportDef : allQueryOrReportDefs) {
					folderList.add (constructQueryOrReportMember (user,
							scope.getValue (), queryName, allQueryOrReportDef));
				}
			}

			// Create list of URLs to the sub-folders
			for (final String subFolder : subFolders) {
				folderList.add (constructQueryOrReportFolder (user,
						scope.getValue (), subFolder));
			}
		} catch (final Exception e) {
			// Any failure becomes 404 with the message unknownQueryOrFolderX, whose argument is
			// queryName (null at the root). Failures include a FolderMgr error or a folderType
			// that does not parse as an integer.
			throw new RestException (HttpServletResponse.SC_NOT_FOUND, PTUtility.getSystemData ()
					.getResourceString ("unknownQueryOrFolderX", queryName)); //$NON-NLS-1$
		}

		// Entries and subfolders are sorted together, so the list mixes them in label order.
		sortByName (folderList);

		if (queryName == null) {
			// A root folder listing is titled with its scope's label.
			queryName = nameForScope (scope);
		}

		this.folderWriter.sendFolder (call, queryName, folderList);
	}

	/**
	 * Generate a map of the queries or reports root folders and the folder type
	 * of {@link FolderMgr}. There are 3 possible values of the scope argument:
	 * personal, shared and system.
	 * 
	 * @param scope
	 * @return the map, or null for an unknown scope
	 */
	private Map<String, String> constructQueryOrReportInfo (
			final QueryType scope) {

		// Maps personal to folderType "1", shared to "2" and system to "3". For example,
		// handlerType "reports" with shared gives CRREPORTSHARED and folderType "2".
		Map<String, String> pair = null;

		if (scope == QueryType.personal) {
			pair = new HashMap<String, String> (2);
			pair.put ("rootFolder", "queries".equals (this.handlerType) ? "CRQUERYUSERDEFINED" //$NON-NLS-1$ //$NON-NLS-2$
					: "CRREPORTUSERDEFINED"); //$NON-NLS-1$
			pair.put ("folderType", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (scope == QueryType.shared) {
			pair = new HashMap<String, String> (2);
			pair.put ("rootFolder", "queries".equals (this.handlerType) ? "CRQUERYSHARED" //$NON-NLS-1$ //$NON-NLS-2$
					: "CRREPORTSHARED"); //$NON-NLS-1$
			pair.put ("folderType", "2"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (scope == QueryType.system) {
			pair = new HashMap<String, String> (2);
			pair.put ("rootFolder", "queries".equals (this.handlerType) ? "CRQUERYPREDEFINED" //$NON-NLS-1$ //$NON-NLS-2$
					: "CRREPORTPREDEFINED"); //$NON-NLS-1$
			pair.put ("folderType", "3"); //$NON-NLS-1$ //$NON-NLS-2$ 
		}

		return (pair);
	}

	// Every scope other than system and shared gets the lbl01148 label, the same key
	// doGetCollection uses for personal.
	private static String nameForScope (final QueryType scope) {
		if (scope.equals (QueryType.system)) {
			return PTUtility.getStringProvider ().getResourceString ("lbl01149"); //$NON-NLS-1$
		} else if (scope.equals (QueryType.shared)) {
			return PTUtility.getStringProvider ().getResourceString ("lbl00079"); //$NON-NLS-1$
		} else {
			return PTUtility.getStringProvider ().getResourceString ("lbl01148"); //$NON-NLS-1$
		}
	}

	private static void sortByName (final List<RestFolderMember> folderList) {
		// Uses the collator for the default locale, so the order depends on the server's locale.
		final Collator collator = Collator.getInstance ();

		Collections.sort (folderList, new Comparator<RestFolderMember> () {

			@Override
			public int compare (final RestFolderMember o1,
					final RestFolderMember o2) {
				return collator.compare (o1.label (), o2.label ());
			}
		});
	}

	// A null or unrecognised value returns personal. For example, "personal" and "xyz" both give
	// personal.
	private static QueryType getType (final String type) {

		if (type != null) {
			if ("shared".equals (type)) { //$NON-NLS-1$
				return QueryType.shared;
			} else if ("system".equals (type)) { //$NON-NLS-1$
				return QueryType.system;
			}
		}
		return QueryType.personal;
	}
}
