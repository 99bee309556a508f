package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.team.oslc.cm.sample.rest.RestServletController;
import com.sun.net.httpserver.HttpServer;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.oauth.OAuthFriend;
import com.torlavex.cs.oauth.OAuthFriendService;
import com.torlavex.cs.rest.consumer.OslcCmServiceByProvider;
import com.torlavex.cs.rest.consumer.OslcCmServiceProvider;
import com.torlavex.cs.rest.controller.QuickSearchAction;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.search.SearchIndexerThread;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;
import net.oauth.client.OAuthClient;
import net.oauth.client.URLConnectionClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import org.xml.sax.InputSource;

/**
 * The REST/OSLC interface, its OAuth provider and its pages in the app started in Jetty on a free port.
 * A user's REST call meets the licence check; the jobs behind it are run with a token
 * from CcmApi.activateUser, the servlet's handler for the path is called with the token's user, as
 * RestServletController.doRestCall does once MultiAuthHandler.validCredentials has passed.
 */
public class RestOslcTest {
	@ClassRule
	public static RunningApp app = new RunningApp();
	private static String token;
	/** The path of the User role's URL, under /change. */
	private static String ROLE;

	@BeforeClass
	public static void startTheApp() throws Exception {
		app.awaitPrivilegesOf("bob");
		ROLE = RestUrls.forDatabase("/ccmdb/change").getRawPath().substring("/change".length()) + "/role/User";
		token = new CcmApi().activateUser("alice", "/ccmdb/change", null, "User");
		app.context.addFilter(new FilterHolder(new BehindTheCheck()), "/oslc/*", EnumSet.of(DispatcherType.REQUEST));
	}

	/**
	 * /rootservices names the REST root and the OAuth URLs; the schema answers a user's token, not a call without credentials; a user's
	 * REST call with her password meets the licence check, which the licence stand-in refuses.
	 */
	@Test
	public void rootServicesSchemaAndTheLicenceCheck() throws Exception {
		Reply reply = call("GET", "/rootservices", null, null, null);
		assertEquals(200, reply.status);
		assertTrue(reply.body, reply.body.contains("<oslc_cm:cmServiceProviders rdf:resource=\"" + RestUrls.forRestRoot() + "\"/>")
				&& reply.body.contains("<jfs:oauthRequestTokenUrl rdf:resource=\"" + RestUrls.forOAuthRequestToken() + "\"/>")
				&& reply.body.contains("<jfs:oauthUserAuthorizationUrl rdf:resource=\"" + RestUrls.forOAuthAuthorization() + "\"/>")
				&& reply.body.contains("<jfs:oauthAccessTokenUrl rdf:resource=\"" + RestUrls.forOAuthAccessToken() + "\"/>"));

		reply = call("GET", "/oslc/schema/change.xsd?user=alice&database=%2Fccmdb%2Fchange&role=User", null, null, null);
		assertEquals(401, reply.status);
		reply = call("GET", "/oslc/schema/change.xsd?user=alice&database=%2Fccmdb%2Fchange&role=User&token=" + token, null, null, null);
		assertEquals(200, reply.status);
		assertTrue(reply.body, reply.body.contains("<element name=\"problem_synopsis\" type=\"xsd:string\">"));
		reply = call("GET", "/oslc/schema/oslc.xsd?user=alice&database=%2Fccmdb%2Fchange&role=User&token=" + token, null, null, null);
		assertTrue(reply.body, reply.body.contains("<complexType name=\"ChangeRequest\">"));

		// bob, so that alice's session stays for the other tests: with a token, then with his password
		reply = call("GET", ROLE + "/cr?oslc_cm.query=&token=" + new CcmApi().activateUser("bob", "/ccmdb/change", null, "User"), null, null, null);
		assertEquals(401, reply.status);
		final HttpURLConnection con = open("GET", ROLE + "/cr?oslc_cm.query=", null, null, null, false);
		con.setRequestProperty("Accept", "text/html");
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:bob123".getBytes(StandardCharsets.UTF_8)));
		reply = new Reply(con);
		assertEquals(401, reply.status);
		assertTrue(reply.body, reply.body.contains(PTUtility.getStringProvider().getResourceString("licenseNotFound")));
	}

	/**
	 * A change request through OSLC 1: created from XML, read back as XML, JSON and HTML (the show form,
	 * whose servlet meets the licence check), updated, transitioned, linked, found by oslc_cm.query and by a
	 * saved query, and deleted by the database admin.
	 */
	@Test
	public void changeRequestThroughV1() throws Exception {
		Reply reply = behind("POST", ROLE + "/cr", null, V1_XML, v1Cr("<dc:title>Made through V1</dc:title><change:severity>Major</change:severity>"));
		assertEquals(201, reply.status);
		final String cr = reply.location.substring(reply.location.indexOf("/oslc/"));
		final String id = cr.substring(cr.lastIndexOf('/') + 1);

		reply = behind("GET", cr, null, null, null);
		assertTrue(reply.body, reply.body.contains("<dc:title>Made through V1</dc:title>") && reply.body.contains("<change:severity>Major</change:severity>")
				&& reply.body.contains("<change:crstatus>entered</change:crstatus>"));
		reply = behindAccept(cr, "application/json");
		assertTrue(reply.body, reply.body.contains("\"dc:title\":\"Made through V1\"") && reply.body.contains("\"change:severity\":\"Major\""));
		reply = behind("GET", ROLE + "/queries/system/Entered%20CRs", null, null, null);
		assertTrue(reply.body, reply.body.contains("<id>" + url(cr) + "</id>"));
		reply = behind("GET", ROLE + "/reports/system/Entered%20CRs%20report", null, null, null);
		assertEquals(reply.body, 200, reply.status);
		assertTrue(reply.body, reply.body.contains("<id>" + url(cr) + "</id>"));
		reply = behindAccept(cr, "text/html");
		assertTrue(reply.body, reply.body.contains(PTUtility.getStringProvider().getResourceString("licenseNotFound")));

		reply = behind("PUT", cr + "?oslc_cm.properties=change:severity", null, V1_XML, v1Cr("<change:severity>Minor</change:severity>"));
		assertEquals(200, reply.status);
		assertTrue(reply.body, reply.body.contains("<change:severity>Minor</change:severity>"));
		reply = behind("PUT", cr + "?oslc_cm.properties=change:crstatus", null, V1_XML, v1Cr("<change:crstatus>assigned</change:crstatus>"));
		assertEquals(200, reply.status);
		assertEquals("assigned", new ChangeApi(new PTError()).ccmGetCRAttributeValue(token, id, "crstatus"));

		reply = behind("POST", cr + "/collref/relatedChangeRequest", null, "application/xml", "<change:relatedChangeRequest"
				+ " xmlns:change=\"" + CHANGE_NS + "\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\">"
				+ "<change:relatedChangeRequest rdf:resource=\"http://example.invalid/cr/9\" oslc_cm:label=\"Nine\"/></change:relatedChangeRequest>");
		assertEquals(201, reply.status);
		reply = behind("GET", cr + "/collref/relatedChangeRequest", null, null, null);
		assertTrue(reply.body, reply.body.contains("<change:relatedChangeRequest oslc_cm:label=\"Nine\" rdf:resource=\"http://example.invalid/cr/9\"/>"));

		reply = behind("GET", ROLE + "/cr?oslc_cm.query=" + URLEncoder.encode("dc:title=\"Made through V1\"", "UTF-8"), null, null, null);
		assertTrue(reply.body, reply.body.contains("<oslc_cm:totalCount>1</oslc_cm:totalCount>") && reply.body.contains("<id>" + url(cr) + "</id>"));

		// only a CR process admin deletes
		assertEquals(409, behind("DELETE", cr, null, null, null).status);
		final String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		assertEquals(200, new Reply(open("DELETE", cr.replace("/role/User/", "/role/Admin/") + "?token=" + admin, null, null, null, true)).status);
		assertEquals(404, behind("GET", cr, null, null, null).status);
	}

	/**
	 * A change request through OSLC 2: created through the creation factory, read back in RDF and HTML, found by
	 * oslc.where (a bad one answers 400), transitioned by a PUT of oslc_cm:status, its discussion read.
	 */
	@Test
	public void changeRequestThroughV2() throws Exception {
		Reply reply = behind("POST", ROLE + "/submit/entered", "2.0", "application/rdf+xml", v2Cr(null, "<dcterms:title>Made through V2</dcterms:title>"));
		assertEquals(201, reply.status);
		final String cr = reply.location.substring(reply.location.indexOf("/oslc/"));
		final String id = cr.substring(cr.lastIndexOf('/') + 1);

		reply = behind("GET", cr, "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<oslc_cm:ChangeRequest rdf:about=\"" + url(cr) + "\">")
				&& reply.body.contains("<dcterms:title>Made through V2</dcterms:title>") && reply.body.contains("<oslc_cm:status>entered</oslc_cm:status>"));

		final HttpURLConnection html = open("GET", cr + "?token=" + token, "2.0", null, null, true);
		html.setRequestProperty("Accept", "text/html");
		reply = new Reply(html);
		assertTrue(reply.body, reply.body.contains(PTUtility.getStringProvider().getResourceString("licenseNotFound")));

		reply = behind("GET", ROLE + "/cr?oslc.where=" + URLEncoder.encode("dcterms:title=\"Made through V2\"", "UTF-8"), "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<oslc:totalCount rdf:datatype=\"http://www.w3.org/2001/XMLSchema#integer\">1</oslc:totalCount>")
				&& reply.body.contains("<oslc_cm:ChangeRequest rdf:about=\"" + url(cr) + "\">"));
		reply = behind("GET", ROLE + "/cr?oslc.where=" + URLEncoder.encode("dcterms:title=", "UTF-8"), "2.0", null, null);
		assertEquals(400, reply.status);
		assertTrue(reply.body, reply.body.contains("<oslc:statusCode>400</oslc:statusCode>"));

		reply = behind("PUT", cr + "?oslc.properties=oslc_cm:status", "2.0", "application/rdf+xml", v2Cr(url(cr), "<oslc_cm:status>assigned</oslc_cm:status>"));
		assertEquals(200, reply.status);
		assertEquals("assigned", new ChangeApi(new PTError()).ccmGetCRAttributeValue(token, id, "crstatus"));

		// the engine writes the transition log; here the database admin writes an entry of it
		final FormData log = new FormData();
		log.addAttribute(new FormAttribute("problem_number", id, true));
		log.addAttribute(new FormAttribute("transition_log", "\u001cAssigned by alice on Thu, 17 Dec 2026 03:00:00 GMT\nTaken on.\n", true));
		new ChangeApi(new PTError()).ccmModifyProblem(new CcmApi().activateDatabaseAdmin("/ccmdb/change"), log);
		reply = behind("GET", cr + "/discussion/transition_log", "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<oslc:Comment rdf:about=\"" + url(cr) + "/discussion/transition_log/comment/0\">")
				&& reply.body.contains("<dcterms:description>Taken on.</dcterms:description>"));
		reply = behind("GET", cr + "/discussion/transition_log/comment/0", "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<dcterms:title>Assigned by alice on Thu, 17 Dec 2026 03:00:00 GMT</dcterms:title>"));
		// a later entry whose header names no user or date has no author or date of its own
		log.addAttribute(new FormAttribute("transition_log", "\u001cAssigned by alice on Thu, 17 Dec 2026 03:00:00 GMT\nTaken on.\n\u001cImported\nFrom the old tracker.\n", true));
		new ChangeApi(new PTError()).ccmModifyProblem(new CcmApi().activateDatabaseAdmin("/ccmdb/change"), log);
		reply = behind("GET", cr + "/discussion/transition_log/comment/1", "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<dcterms:title>Imported</dcterms:title>") && !reply.body.contains("alice") && !reply.body.contains("2026"));
	}

	/**
	 * Queries with their paging in both versions (an "in" list, oslc.orderBy, oslc.select), the shapes, and the
	 * role catalog and service provider that a directory user's password opens before any login.
	 */
	@Test
	public void queriesShapesAndCatalogs() throws Exception {
		for (String title : new String[] { "Q1", "Q2", "Q3" })
			assertEquals(201, behind("POST", ROLE + "/cr", null, V1_XML, v1Cr("<dc:title>" + title + "</dc:title>")).status);
		Reply reply = behind("GET", ROLE + "/cr?oslc_cm.query=" + URLEncoder.encode("dc:title in [\"Q1\",\"Q2\",\"Q3\"]", "UTF-8")
				+ "&oslc_cm.pageSize=2&oslc_cm.properties=dc:title", null, null, null);
		assertTrue(reply.body, reply.body.contains("<oslc_cm:totalCount>3</oslc_cm:totalCount>") && reply.body.contains("TotalPages=\"2\"")
				&& reply.body.contains("<link rel=\"next\"") && reply.body.split("<entry>").length == 3);
		assertEquals(201, behind("POST", ROLE + "/cr", null, V1_XML, v1Cr("<dc:title>Salt and pepper</dc:title>")).status);
		reply = behind("GET", ROLE + "/cr?oslc_cm.query=" + URLEncoder.encode("dc:title=\"Salt and pepper\"", "UTF-8"), null, null, null);
		assertTrue(reply.body, reply.body.contains("<oslc_cm:totalCount>1</oslc_cm:totalCount>"));
		assertEquals(400, behind("GET", ROLE + "/cr", null, null, null).status);
		assertEquals(415, behind("POST", ROLE + "/cr", null, "text/plain", "Q4").status);
		assertEquals(405, behind("DELETE", ROLE + "/whoami", "2.0", null, null).status);

		reply = behind("GET", ROLE + "/cr?oslc.where=" + URLEncoder.encode("dcterms:title in [\"Q1\",\"Q2\",\"Q3\"]", "UTF-8")
				+ "&oslc.pageSize=2&oslc.orderBy=-dcterms:identifier&oslc.select=dcterms:title", "2.0", null, null);
		assertTrue(reply.body, reply.body.matches("(?s).*<dcterms:title>Q3</dcterms:title>.*<dcterms:title>Q2</dcterms:title>.*")
				&& !reply.body.contains("<dcterms:title>Q1</dcterms:title>") && !reply.body.contains("<oslc_cm:status>")
				&& reply.body.contains("<oslc:nextPage rdf:resource="));
		// the results' element, as their change prefix expands it, is the type their shape describes
		final String results = reply.body.replaceFirst("(?s).*xmlns:change=\"([^\"]*)\".*", "$1") + "ChangeRequestQueryResults";
		assertTrue(reply.body, reply.body.contains("<change:ChangeRequestQueryResults "));
		reply = behind("GET", ROLE + "/shape/change_request_query_results", "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<oslc:describes rdf:resource=\"" + results + "\"/>"));

		reply = behind("GET", ROLE + "/shape/change_request", "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<oslc:name>problem_synopsis</oslc:name>")
				&& reply.body.contains("\"http://open-services.net/ns/core#shortTitle\"") && reply.body.contains("\"http://open-services.net/ns/cm#status\""));
		reply = behind("GET", ROLE + "/shape/submit_to_entered", "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<oslc:ResourceShape rdf:about=\"" + url(ROLE) + "/shape/submit_to_entered\">"));

		final String db = ROLE.substring(0, ROLE.indexOf("/role/"));
		reply = basic("GET", db + "/role", "2.0");
		assertTrue(reply.body, reply.body.contains("rdf:about=\"" + url(ROLE) + "\""));
		reply = basic("GET", ROLE, "2.0");
		assertTrue(reply.body, reply.body.contains("<oslc:creation rdf:resource=\"" + url(ROLE) + "/submit/entered\"/>")
				&& reply.body.contains("<oslc:dialog rdf:resource=\"" + url(ROLE) + "/dialog/select\"/>"));
		reply = basic("GET", ROLE, null);
		assertTrue(reply.body, reply.body.contains("<simpleQuery>") && reply.body.contains("<url>" + url(ROLE) + "/cr</url>"));
	}

	/**
	 * The pages the REST interface hands on to: a CR's hover preview (/ui_preview.do), its compact form naming
	 * the previews, the selection dialog (/quick_search_ui.do) and its search (/quick_search.do), whoami and a
	 * person from the directory.
	 */
	@Test
	public void previewDialogsAndQuickSearch() throws Exception {
		Reply reply = behind("POST", ROLE + "/cr", null, V1_XML, v1Cr("<dc:title>Previewed</dc:title><change:severity>Major</change:severity>"));
		final String cr = reply.location.substring(reply.location.indexOf("/oslc/"));
		final String id = cr.substring(cr.lastIndexOf('/') + 1);

		reply = behind("GET", cr + "?hover=small", "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<div id=\"crid\">" + id + "</div>") && reply.body.contains("<div id=\"synopsis\">Synopsis: Previewed</div>"));
		// the preview page opened with a user's token meets the licence check (bob's: a refused user is logged out)
		reply = call("GET", "/ui_preview.do?problem_number=" + id + "&token=" + new CcmApi().activateUser("bob", "/ccmdb/change", null, "User"),
				null, null, null);
		assertTrue(reply.body, reply.body.contains("<div id=\"confirmMessage\" class=\"errorMessage\">"
				+ PTUtility.getStringProvider().getResourceString("licenseNotFound")));
		final HttpURLConnection compact = open("GET", cr + "?token=" + token, "2.0", null, null, true);
		compact.setRequestProperty("Accept", "application/x-oslc-compact+xml");
		reply = new Reply(compact);
		assertTrue(reply.body, reply.body.contains("<oslc:shortTitle>" + id + "</oslc:shortTitle>")
				&& reply.body.contains("<oslc:document rdf:resource=\"" + url(cr) + "?hover=small&amp;token=" + token + "\"/>"));

		reply = behind("GET", ROLE + "/dialog/select", "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<form id=\"quickSearch\" method=\"get\" action=\"/change/quick_search.do\">")
				&& reply.body.contains("<input type=\"hidden\" name=\"token\" value=\"" + token + "\"/>"));
		reply = call("GET", "/quick_search.do?q=" + id + "&token=" + token, null, null, null);
		assertTrue(reply.body, reply.body.contains("<li id=\"cr" + id + "\">" + QuickSearchAction.formatLabel(id, "Previewed") + "</li>"));
		assertEquals(404, behind("GET", ROLE + "/dialog/nowhere", "2.0", null, null).status);
		// a prefilled submit dialog: the posted form is kept under a new dialog URL, which opens the submit form
		// (PTweb, whose licence check refuses it)
		reply = behind("POST", ROLE + "/dialog/START_HERE2entered", null, V1_XML, v1Cr("<dc:title>Prefilled</dc:title>"));
		assertEquals(201, reply.status);
		final String prefill = reply.location.substring(reply.location.lastIndexOf('/') + 1);
		assertEquals(url(ROLE) + "/dialog/" + prefill, reply.location);
		assertEquals("Prefilled", ServiceLocator.prefilledSubmits().get(prefill).getPartialForm().getAttribute("problem_synopsis").getValue());
		reply = behind("GET", ROLE + "/dialog/" + prefill, "2.0", null, null);
		assertTrue(reply.body, reply.body.contains(PTUtility.getStringProvider().getResourceString("licenseNotFound")));
		// a V1 create from JSON
		reply = behind("POST", ROLE + "/cr", null, "application/json", "{\"dc:title\":\"From JSON\",\"change:severity\":\"Minor\"}");
		assertEquals(201, reply.status);
		assertEquals("From JSON", new ChangeApi(new PTError()).ccmGetCRAttributeValue(token,
				reply.location.substring(reply.location.lastIndexOf('/') + 1), "problem_synopsis"));

		reply = behind("GET", ROLE + "/whoami", "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<foaf:nick>alice</foaf:nick>") && reply.body.contains("<foaf:mbox rdf:resource=\"mailto:alice@localhost\"/>"));
		reply = behind("GET", ROLE + "/person/bob", "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<foaf:nick>bob</foaf:nick>"));
	}

	/**
	 * The OAuth provider: a consumer gets a request token, the user allows it on the authorize page, the
	 * consumer exchanges it for an access token, and a REST call signed with it meets the licence check.
	 */
	@Test
	public void oauthTokens() throws Exception {
		// a consumer asks for a key, which waits for the admin's approval; the admin page's DWR call meets the
		// licence check, and its work behind the check approves the key into the consumers store
		Reply reply = call("POST", "/provisional_consumer_key.do", null, "application/json", "{\"name\":\"Friendly\",\"secret\":\"s3\"}");
		final String key = (String) JSONObject.parse(reply.body).get("key");
		final String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		reply = dwr("ManageOAuthConsumersAjax", "approveProvisionalConsumer", admin, key);
		assertTrue(reply.body, reply.body.contains(PTUtility.getStringProvider().getResourceString("licenseNotFound")));
		reply = call("GET", "/manageoAuth.do?token=" + new CcmApi().activateDatabaseAdmin("/ccmdb/change"), null, null, null);
		assertTrue(reply.body, reply.body.contains("<div id=\"confirmMessage\" class=\"errorMessage\">"
				+ PTUtility.getStringProvider().getResourceString("licenseNotFound")));
		assertEquals("Friendly", ServiceLocator.oAuthConsumerService().approveProvisionalConsumer(key).getDisplayName());
		final String store = FileUtils.readFileToString(new File(app.webapp, "WEB-INF/wsconfig/oauth_consumers.xml"), StandardCharsets.UTF_8);
		assertTrue(store, store.contains(key) && !store.contains(">s3<"));

		final OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, key, "s3",
				new OAuthServiceProvider(app.base + "/get_request_token.do", app.base + "/authorize_token.do", app.base + "/get_access_token.do")));
		final OAuthClient client = new OAuthClient(new URLConnectionClient());
		client.getRequestToken(accessor);
		assertNotNull(accessor.requestToken);

		reply = call("GET", "/authorize_token.do?oauth_token=" + accessor.requestToken, null, null, null);
		assertEquals(200, reply.status);
		assertTrue(reply.body, reply.body.contains("<input type=\"hidden\" name=\"oauth_token\" value=\"" + accessor.requestToken + "\"/>")
				&& reply.body.contains(PTUtility.getStringProvider().getResourceString("allowClientXOAuthAccess", "Friendly")));
		reply = call("POST", "/authorize_token.do", null, "application/x-www-form-urlencoded",
				"oauth_token=" + accessor.requestToken + "&userName=bob&password=wrong&allow=OK");
		assertTrue(reply.body, reply.body.contains(PTUtility.getStringProvider().getResourceString("authenticationFailed")));
		reply = call("POST", "/authorize_token.do", null, "application/x-www-form-urlencoded",
				"oauth_token=" + accessor.requestToken + "&userName=bob&password=bob123&allow=OK");
		assertTrue(reply.body, reply.body.contains(PTUtility.getStringProvider().getResourceString("oAuthAllowedText")));
		client.getAccessToken(accessor, "POST", null);
		assertNotNull(accessor.accessToken);

		// a denied token is gone
		final OAuthAccessor denied = new OAuthAccessor(accessor.consumer);
		client.getRequestToken(denied);
		reply = call("POST", "/authorize_token.do", null, "application/x-www-form-urlencoded", "oauth_token=" + denied.requestToken + "&deny=Cancel");
		assertTrue(reply.body, reply.body.contains(PTUtility.getStringProvider().getResourceString("oAuthDeniedText")));
		assertNull(ServiceLocator.oauthService().getAccessorForRequestToken(denied.requestToken));

		// bob's REST call signed with the access token meets the licence check
		final String url = app.base + ROLE + "/cr";
		final HttpURLConnection con = open("GET", ROLE + "/cr", null, null, null, false);
		con.setRequestProperty("Accept", "text/html");
		con.setRequestProperty("Authorization", accessor.newRequestMessage("GET", url, null).getAuthorizationHeader(null));
		reply = new Reply(con);
		assertEquals(401, reply.status);
		assertTrue(reply.body, reply.body.contains(PTUtility.getStringProvider().getResourceString("licenseNotFound")));
	}

	/**
	 * Full-text search through both versions (V2 oslc.searchTerms, V1 oslc_cm:searchTerms) finds a CR by a word of
	 * its title once the search indexer has written its index (wsconfig/search/index, at its first pass) and has
	 * taken up the CR.
	 */
	@Test
	public void searchTerms() throws Exception {
		final Reply created = behind("POST", ROLE + "/cr", null, V1_XML, v1Cr("<dc:title>Spooler stalls overnight</dc:title>"));
		final String cr = created.location.substring(created.location.indexOf("/oslc/"));
		final SearchIndexerThread indexer = PTUtility.getSessionTable().getSearchMgr();
		for (int i = 0; i < 600 && indexer.getSearchIndexInformation().getLastIndexCompleteTime() == 0; i++)
			Thread.sleep(100);
		final long first = indexer.getSearchIndexInformation().getLastIndexCompleteTime();
		indexer.UpdateIndex();
		for (int i = 0; i < 600 && indexer.getSearchIndexInformation().getLastIndexCompleteTime() == first; i++)
			Thread.sleep(100);

		Reply reply = behind("GET", ROLE + "/cr?oslc.searchTerms=" + URLEncoder.encode("\"spooler\"", "UTF-8"), "2.0", null, null);
		assertTrue(reply.body, reply.body.contains("<oslc:totalCount rdf:datatype=\"http://www.w3.org/2001/XMLSchema#integer\">1</oslc:totalCount>")
				&& reply.body.contains("<dcterms:title>Spooler stalls overnight</dcterms:title>") && reply.body.contains("<oslc:score "));
		reply = behind("GET", ROLE + "/cr?oslc_cm.query=" + URLEncoder.encode("oslc_cm:searchTerms=\"spooler\"", "UTF-8"), null, null, null);
		assertTrue(reply.body, reply.body.contains("<oslc_cm:totalCount>1</oslc_cm:totalCount>") && reply.body.contains("<id>" + url(cr) + "</id>"));
	}

	/**
	 * The link dialog's DWR calls OAuthFriendsUtilsAjax.saveLink and removeLink, and the OAuth pages, with the
	 * database admin's token in the internal role (which the licence manager's own rule lets through): a link
	 * written to a CR's related change requests and taken off again; the consumers page, the friends page and
	 * the UI preview's customizing page as their actions leave them.
	 */
	@Test
	public void linkDialogAndOAuthPages() throws Exception {
		final String internal = new CcmApi().activateUser(ServiceLocator.getLocalAdminService().getDatabaseAdmin(), "/ccmdb/change", null,
				PTUtility.LOGIN_ROLE_INTERNAL_USER);
		Reply reply = behind("POST", ROLE + "/cr", null, V1_XML, v1Cr("<dc:title>Linked from the dialog</dc:title>"));
		final String cr = reply.location.substring(reply.location.indexOf("/oslc/"));
		final String id = cr.substring(cr.lastIndexOf('/') + 1);
		reply = dwr("OAuthFriendsUtilsAjax", "saveLink", internal, id, "Eight", "http://example.invalid/cr/8");
		assertTrue(reply.body, reply.body.contains("\"http://example.invalid/cr/8\""));
		reply = behind("GET", cr + "/collref/relatedChangeRequest", null, null, null);
		assertTrue(reply.body, reply.body.contains("<change:relatedChangeRequest oslc_cm:label=\"Eight\" rdf:resource=\"http://example.invalid/cr/8\"/>"));
		reply = dwr("OAuthFriendsUtilsAjax", "removeLink", internal, "relatedChangeRequest", id, "Eight", "http://example.invalid/cr/8");
		assertTrue(reply.body, reply.body.contains("\"http://example.invalid/cr/8\""));
		reply = behind("GET", cr + "/collref/relatedChangeRequest", null, null, null);
		assertFalse(reply.body, reply.body.contains("example.invalid"));

		reply = call("GET", "/manageoAuth.do?token=" + internal, null, null, null);
		assertTrue(reply.body, reply.body.contains("<div id=\"rootServicesUrl\">" + RestUrls.forRootServices() + "</div>"));
		reply = call("GET", "/manageFriends.do?token=" + internal, null, null, null);
		assertTrue(reply.body, reply.body.contains("var friends = {") && reply.body.contains("<table id=\"friends\"></table>"));
		// the UI preview's customizing page activates the database admin, whom the licence check refuses; behind
		// it, the page as the action leaves it
		reply = call("GET", "/customize_ui_preview.do", null, null, null);
		assertTrue(reply.body, reply.body.contains("<div id=\"confirmMessage\" class=\"errorMessage\">" + PTUtility.getSystemData()
				.getResourceString("licenseNotFoundAdmin", ServiceLocator.licenseManager().getLicensePath(), ServiceLocator.licenseManager().getLicenseFile())));
		app.context.addServlet(new ServletHolder(new ShellPagesTest.Forward()), "/test-forward");
		ShellPagesTest.attributes.put("processLoaded", true);
		ShellPagesTest.attributes.put("preview", ServiceLocator.uiPreviewService().getPreviewTemplate());
		try {
			reply = call("GET", "/test-forward?jsp=customize_ui_preview.jsp&token=" + token, null, null, null);
		} finally {
			ShellPagesTest.attributes.clear();
		}
		assertTrue(reply.body, reply.body.contains("<input type=\"text\" name=\"synopsis\" value=\""
				+ ServiceLocator.uiPreviewService().getPreviewTemplate().getSynopsis() + "\"/>"));
	}

	/** A friends file that does not parse is kept: a change to the friends fails instead of writing an empty list over it. */
	@Test
	public void anUnparsedFriendsFileIsNotWrittenOver() throws Exception {
		final File file = File.createTempFile("oauth_friends", ".xml");
		FileUtils.writeStringToFile(file, "<oauth-friends><oauth-friend>", StandardCharsets.UTF_8);
		final Constructor<OAuthFriendService> service = OAuthFriendService.class.getDeclaredConstructor(File.class);
		service.setAccessible(true);
		final OAuthFriendService friends = service.newInstance(file);
		friends.reload();
		try {
			friends.removeFriendForRootServices("http://example.invalid/rootservices");
			fail("the friends file was written");
		} catch (ChangeRuntimeException e) {
			assertEquals("<oauth-friends><oauth-friend>", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
		} finally {
			file.delete();
		}
	}

	/** A DWR 2 plain call in the text batch format the pages' engine.js sends. */
	private static Reply dwr(String script, String method, String... params) throws Exception {
		final StringBuilder batch = new StringBuilder("callCount=1\npage=/change/\nhttpSessionId=\nscriptSessionId=0\n"
				+ "c0-scriptName=" + script + "\nc0-methodName=" + method + "\nc0-id=0\n");
		for (int i = 0; i < params.length; i++)
			batch.append("c0-param").append(i).append("=string:").append(params[i]).append('\n');
		batch.append("batchId=0\n");
		return call("POST", "/dwr/call/plaincall/" + script + "." + method + ".dwr", null, "text/plain", batch.toString());
	}


	/**
	 * The consumer side: a friend server (a small OSLC server on loopback) is read from its root services
	 * document; the first backlink call asks the user to authorize, the friend calls back with the request
	 * token, and then the backlink is written into the friend's CR and removed again.
	 */
	@Test
	public void backlinkOnAFriendServer() throws Exception {
		final Map<String, String> calls = new ConcurrentHashMap<>();
		final HttpServer friend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + friend.getAddress().getPort() + "/ccm";
		final String[] target = { "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:oslc_cm=\"http://open-services.net/ns/cm#\">"
				+ "<oslc_cm:ChangeRequest rdf:about=\"" + base + "/cr/7\"/></rdf:RDF>" };
		friend.createContext("/ccm/", exchange -> {
			final String path = exchange.getRequestURI().getPath().substring("/ccm".length());
			calls.put(exchange.getRequestMethod() + " " + path, String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			String reply;
			if (path.equals("/rootservices"))
				reply = "<rdf:Description xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:jfs=\"http://jazz.net/xmlns/prod/jazz/jfs/1.0/\""
						+ " xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\"><oslc_cm:cmServiceProviders rdf:resource=\"" + base + "/oslc\"/>"
						+ "<jfs:oauthRequestTokenUrl rdf:resource=\"" + base + "/request_token\"/>"
						+ "<jfs:oauthUserAuthorizationUrl rdf:resource=\"" + base + "/authorize\"/>"
						+ "<jfs:oauthAccessTokenUrl rdf:resource=\"" + base + "/access_token\"/></rdf:Description>";
			else if (path.equals("/request_token"))
				reply = "oauth_token=rt7&oauth_token_secret=rs7&oauth_callback_confirmed=true";
			else if (path.equals("/access_token"))
				reply = "oauth_token=at7&oauth_token_secret=as7";
			else if (path.equals("/oslc"))
				reply = "<oslc_disc:ServiceProviderCatalog xmlns:oslc_disc=\"http://open-services.net/xmlns/discovery/1.0/\""
						+ " xmlns:dc=\"http://purl.org/dc/terms/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><oslc_disc:entry>"
						+ "<oslc_disc:ServiceProvider><dc:title>Friend CRs</dc:title><oslc_disc:services rdf:resource=\"" + base + "/services\"/>"
						+ "</oslc_disc:ServiceProvider></oslc_disc:entry></oslc_disc:ServiceProviderCatalog>";
			else if (path.equals("/services"))
				reply = "<oslc_cm:ServiceDescriptor xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\" xmlns:dc=\"http://purl.org/dc/terms/\">"
						+ "<oslc_cm:changeRequests><oslc_cm:selectionDialog oslc_cm:hintWidth=\"600px\" oslc_cm:hintHeight=\"400px\" oslc_cm:default=\"true\">"
						+ "<dc:title>Pick a CR</dc:title><oslc_cm:url>" + base + "/select</oslc_cm:url></oslc_cm:selectionDialog><oslc_cm:creationDialog>"
						+ "<dc:title>New CR</dc:title><oslc_cm:url>" + base + "/new</oslc_cm:url></oslc_cm:creationDialog></oslc_cm:changeRequests>"
						+ "</oslc_cm:ServiceDescriptor>";
						else if (exchange.getRequestMethod().equals("PUT")) {
				final String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
				if (!namespaceWellFormed(body)) {
					exchange.sendResponseHeaders(400, -1);
					exchange.close();
					return;
				}
				target[0] = body;
				reply = "";
			} else
				reply = target[0];
			exchange.getResponseHeaders().add("Content-Type", path.endsWith("token") ? "text/plain" : "application/rdf+xml");
			exchange.getResponseHeaders().add("ETag", "\"1\"");
			final byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.equals("/cr/8") ? 403 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		friend.start();
		try {
			// ManageOAuthConsumersAjax.addFriend's work behind its licence check: the friend's OAuth URLs come
			// from its root services document
			ServiceLocator.oauthFriendService().addFriend(new OAuthFriend(base + "/rootservices", "Friend", "change", "secret"));
			assertTrue(calls.containsKey("GET /rootservices"));
			final String backlink = "?targetUri=" + URLEncoder.encode(base + "/cr/7", "UTF-8") + "&crId=2&token=" + token;
			final String link = "<oslc_cm:relatedChangeRequest rdf:ID=\"link_2\" rdf:resource=\"" + RestUrls.forCr(user(), "2") + "\"/>";

			Reply reply = call("POST", "/createBacklink.do" + backlink, null, null, null);
			assertEquals(401, reply.status);
			// alice has no access token for the friend yet: the friend is asked for a request token for her
			assertEquals(500, basic("POST", "/createBacklink.do" + backlink).status);
			assertTrue(calls.keySet().toString(), calls.containsKey("GET /request_token"));
			// the friend calls back once she has allowed it, and the token is exchanged
			reply = call("GET", "/friend_callback.do?rootservices=" + URLEncoder.encode(base + "/rootservices::" + token, "UTF-8")
					+ "&oauth_token=rt7&oauth_verifier=v7", null, null, null);
			assertEquals(200, reply.status);
			assertTrue(calls.containsKey("POST /access_token") || calls.containsKey("GET /access_token"));

			assertEquals(200, basic("POST", "/createBacklink.do" + backlink).status);
			assertTrue(target[0], target[0].contains(link));
			assertTrue(calls.get("PUT /cr/7"), calls.get("PUT /cr/7").contains("oauth_token=\"at7\""));
			assertEquals(200, basic("POST", "/removeBacklink.do" + backlink).status);
			assertFalse(target[0], target[0].contains("relatedChangeRequest"));
			// a friend that refuses its CR: the friend's status comes back
			assertEquals(403, basic("POST", "/createBacklink.do" + backlink.replace("%2Fcr%2F7", "%2Fcr%2F8")).status);

			// the link dialog's list of the friend's services (OAuthFriendsUtilsAjax.getServiceCatalogFromAProvider's
			// work behind its licence check): its catalog, found from its root services, read with alice's token
			final List<OslcCmServiceByProvider> services = new OslcCmServiceProvider("Friend", base + "/rootservices", user()).services();
			assertEquals(1, services.size());
			assertEquals("Friend CRs", services.get(0).getServiceName());
			assertEquals(base + "/services", services.get(0).getServiceUri());
			// a service of the catalog reads its dialogs as well
			services.get(0).getAService(user(), base + "/rootservices");
			assertEquals(2, services.get(0).getDialogs().size());
			// and a service's dialogs (getServicesFromAProvider's work behind its licence check), read through OAuth
			final OslcCmServiceByProvider service = new OslcCmServiceByProvider("Friend CRs", base + "/services");
			service.getAService(user(), base + "/rootservices");
			assertEquals(2, service.getDialogs().size());
			final OslcCmServiceByProvider.Dialog select = service.getDialogs().get(0);
			assertEquals("Pick a CR|" + base + "/select|true|600px|400px|true", select.getLabel() + "|" + select.getDialogUri() + "|"
					+ select.isSelection() + "|" + select.getDialogWidth() + "|" + select.getDialogHeight() + "|" + select.isDefaultDialog());
			assertEquals("New CR|" + base + "/new|false", service.getDialogs().get(1).getLabel() + "|" + service.getDialogs().get(1).getDialogUri()
					+ "|" + service.getDialogs().get(1).isSelection());
			assertTrue(calls.get("GET /services"), calls.get("GET /services").contains("oauth_token=\"at7\""));

			// the link dialog's DWR call for the friends meets the licence check (bob's token: a refused user is
			// logged out)
			reply = dwr("OAuthFriendsUtilsAjax", "getOAuthFriendsAsJson", new CcmApi().activateUser("bob", "/ccmdb/change", null, "User"));
			assertTrue(reply.body, reply.body.contains(PTUtility.getStringProvider().getResourceString("licenseNotFound")));
		} finally {
			friend.stop(0);
		}
	}

	/** Whether an RDF/XML body parses with its namespaces, as an OSLC server reads it. */
	private static boolean namespaceWellFormed(String xml) {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static Reply basic(String method, String path) throws Exception {
		return basic(method, path, null);
	}

	/** A call with alice's password, which the catalogs check before any login. */
	private static Reply basic(String method, String path, String version) throws Exception {
		final HttpURLConnection con = open(method, path, version, null, null, false);
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice123".getBytes(StandardCharsets.UTF_8)));
		return new Reply(con);
	}

	private static UserInfo user() throws Exception {
		return new CcmApi().GetActiveUserInfo(token);
	}

	private static final String V1_XML = "application/x-oslc-cm-change-request+xml";
	private static final String CHANGE_NS = "http://www.torlavex.com/change/";

	private static String v1Cr(String properties) {
		return "<?xml version=\"1.0\"?><oslc_cm:ChangeRequest xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\""
				+ " xmlns:dc=\"http://purl.org/dc/terms/\" xmlns:change=\"" + CHANGE_NS + "\">" + properties + "</oslc_cm:ChangeRequest>";
	}

	private static String v2Cr(String about, String properties) {
		return "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dcterms=\"http://purl.org/dc/terms/\""
				+ " xmlns:oslc_cm=\"http://open-services.net/ns/cm#\"><oslc_cm:ChangeRequest" + (about == null ? "" : " rdf:about=\"" + about + "\"")
				+ ">" + properties + "</oslc_cm:ChangeRequest></rdf:RDF>";
	}

	/** The URL the app writes for a path under /change. */
	private static String url(String path) {
		return PTUtility.getBaseUrl() + path;
	}

	private static Reply behindAccept(String path, String accept) throws Exception {
		final HttpURLConnection con = open("GET", path + "?token=" + token, null, null, null, true);
		con.setRequestProperty("Accept", accept);
		return new Reply(con);
	}

	/** A reply's status, Location and body. */
	private static class Reply {
		final int status;
		final String location;
		final String body;

		Reply(HttpURLConnection con) throws Exception {
			status = con.getResponseCode();
			location = con.getHeaderField("Location");
			body = RunningApp.body(con);
		}

		@Override
		public String toString() {
			return status + " " + location + "\n" + body;
		}
	}

	/** A call behind the licence check, with alice's token; version null for OSLC 1. */
	private static Reply behind(String method, String path, String version, String contentType, String body) throws Exception {
		return new Reply(open(method, path + (path.contains("?") ? "&" : "?") + "token=" + token, version, contentType, body, true));
	}

	private static Reply call(String method, String path, String version, String contentType, String body) throws Exception {
		return new Reply(open(method, path, version, contentType, body, false));
	}

	private static HttpURLConnection open(String method, String path, String version, String contentType, String body, boolean behind) throws IOException {
		final HttpURLConnection con = (HttpURLConnection) new URL(app.base + path).openConnection();
		con.setRequestMethod(method);
		if (behind)
			con.setRequestProperty("X-Behind-Check", "yes");
		con.setRequestProperty("Accept", version == null ? "application/xml" : "application/rdf+xml");
		if (version != null)
			con.setRequestProperty("OSLC-Core-Version", version);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return con;
	}

	/**
	 * What RestServletController.doRestCall runs once the licence check has let the user through: the
	 * handler for the path, called with the token's user as the request attribute that
	 * MultiAuthHandler.getUserInfo reads; errors answered as doRestCall answers them.
	 */
	public static class BehindTheCheck implements Filter {
		public void init(FilterConfig config) {
		}

		public void destroy() {
		}

		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			final HttpServletRequest request = (HttpServletRequest) req;
			if (request.getHeader("X-Behind-Check") == null) {
				chain.doFilter(req, resp);
				return;
			}
			final RestCall call = new RestCall(request, (HttpServletResponse) resp);
			Servlet servlet = app.context.getServletHandler().getServlet("oslc").getServlet();
			while (servlet instanceof ServletHolder.Wrapper)
				servlet = ((ServletHolder.Wrapper) servlet).getWrapped();
			try {
				final RestUriHandler handler = (RestUriHandler) method("computeHandlers", RestCall.class).invoke(servlet, call);
				request.setAttribute("com.ibm.rational.change.rest.userinfo", new CcmApi().GetActiveUserInfo(request.getParameter("token")));
				final String id = call.getResourceIdForHandler(handler);
				call.setRequestHandler(handler);
				final boolean resource = id != null && id.length() != 0;
				switch (request.getMethod()) {
				case "GET":
					if (resource) handler.doGetResource(call, id); else handler.doGetCollection(call);
					break;
				case "POST":
					if (resource) handler.doPostResource(call, id); else handler.doPostCollection(call);
					break;
				case "PUT":
					if (resource) handler.doPutResource(call, id); else handler.doPutCollection(call);
					break;
				case "DELETE":
					if (resource) handler.doDeleteResource(call, id); else handler.doDeleteCollection(call);
					break;
				}
			} catch (Exception e) {
				Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
				try {
					if (t instanceof RestException)
						method("sendError", RestCall.class, RestException.class).invoke(servlet, call, t);
					else
						method("sendError", RestCall.class, int.class, String.class).invoke(servlet, call,
								t instanceof IdException ? 404 : t instanceof ProcessException ? 409 : 500, t.getMessage());
				} catch (ReflectiveOperationException r) {
					throw new ServletException(r);
				}
			}
		}

		private static Method method(String name, Class<?>... types) throws NoSuchMethodException {
			final Method m = RestServletController.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m;
		}
	}
}
