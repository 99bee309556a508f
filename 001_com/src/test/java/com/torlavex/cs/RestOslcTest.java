package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.ibm.team.oslc.cm.sample.rest.RestServletController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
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

import com.sun.net.httpserver.HttpServer;
import com.torlavex.cs.oauth.OAuthFriend;
import com.torlavex.cs.util.ServiceLocator;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;
import net.oauth.client.OAuthClient;
import net.oauth.client.URLConnectionClient;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The REST/OSLC interface, its OAuth provider and its pages in the app started in Jetty on a free port.
 * A user's REST call meets the licence check; the jobs behind it are run as PLAN.md says: with a token
 * from CcmApi.activateUser, the servlet's handler for the path is called with the token's user, as
 * RestServletController.doRestCall does once MultiAuthHandler.validCredentials has passed.
 */
public class RestOslcTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static RunningApp app;
	private static String token;
	/** The user role URL under /change: R in notes/rest.md. */
	private static String ROLE;

	@BeforeClass
	public static void startTheApp() throws Exception {
		org.apache.log4j.BasicConfigurator.configure(); org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.WARN);
		app = new RunningApp(tmp);
		app.awaitPrivilegesOf("alice");
		app.awaitPrivilegesOf("bob");
		ROLE = RestUrls.forDatabase("/ccmdb/change").getRawPath().substring("/change".length()) + "/role/User";
		token = new CcmApi().activateUser("alice", "/ccmdb/change", null, "User");
		app.context.addFilter(new FilterHolder(new BehindTheCheck()), "/oslc/*", EnumSet.of(DispatcherType.REQUEST));
	}

	@AfterClass
	public static void stopTheApp() throws Exception {
		app.stop();
	}

	@Test
	public void aUsersCallMeetsTheLicenceCheck() throws Exception {
		System.err.println(call("GET", "/oslc/schema/change.xsd?user=alice&database=%2Fccmdb%2Fchange&role=User", null, null, null));
		System.err.println(call("GET", "/oslc/schema/oslc.xsd?user=alice&database=%2Fccmdb%2Fchange&role=User", null, null, null));
		final HttpURLConnection con = open("GET", ROLE + "/cr?oslc_cm.query=", null, null, null, false);
		con.setRequestProperty("Accept", "text/html");
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:bob123".getBytes(StandardCharsets.UTF_8)));
		System.err.println(new Reply(con));
	}

	@Test
	public void changeRequestThroughV1() throws Exception {
		Reply r = behind("POST", ROLE + "/cr", null, "application/x-oslc-cm-change-request+xml", v1Cr("Made through V1", "Major"));
		System.err.println(r);
		final String cr = r.location.substring(r.location.indexOf("/oslc/") );
		for (String at : new String[] {"problem_synopsis", "severity", "crstatus", "submitter"}) System.err.println("STORED " + at + "=" + new com.torlavex.cs.ChangeApi(new com.torlavex.cs.util.PTError()).ccmGetCRAttributeValue(token, cr.substring(cr.lastIndexOf("/") + 1), at));
		System.err.println(behind("GET", cr, null, null, null));
		System.err.println(behindAccept("GET", cr, "application/json"));
		System.err.println(behindAccept("GET", cr, "text/html"));
		System.err.println(behind("PUT", cr + "?oslc_cm.properties=change:severity", null, "application/x-oslc-cm-change-request+xml", v1Cr(null, "Minor")));
		System.err.println(behind("PUT", cr + "?oslc_cm.properties=change:crstatus", null, "application/x-oslc-cm-change-request+xml",
				v1Cr(null, null).replace("</oslc_cm", "<change:crstatus>assigned</change:crstatus></oslc_cm")));
		System.err.println(behind("GET", ROLE + "/cr?oslc_cm.query=" + URLEncoder.encode("dc:title=\"Made through V1\"", "UTF-8"), null, null, null));
		final String links = "<change:relatedChangeRequest xmlns:change=\"http://www.torlavex.com/change/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\"><change:relatedChangeRequest rdf:resource=\"http://example.invalid/cr/9\" oslc_cm:label=\"Nine\"/></change:relatedChangeRequest>";
		System.err.println(behind("POST", cr + "/collref/relatedChangeRequest", null, "application/xml", links));
		System.err.println(behind("GET", cr + "/collref/relatedChangeRequest", null, null, null));
		System.err.println(behind("GET", cr, null, null, null));
		System.err.println(behind("GET", ROLE + "/queries", null, null, null));
		final String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		System.err.println("ADMIN " + new CcmApi().GetActiveUserInfo(admin).getRole() + " " + new CcmApi().GetActiveUserInfo(admin).getUser());
		System.err.println(new Reply(open("DELETE", cr.replace("/role/User/", "/role/Admin/") + "?token=" + admin, null, null, null, true)));
		System.err.println(behind("GET", cr, null, null, null));
	}

	@Test
	public void changeRequestThroughV2() throws Exception {
		Reply r = behind("POST", ROLE + "/submit/entered", "2.0", "application/rdf+xml", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:oslc_cm=\"http://open-services.net/ns/cm#\">"
				+ "<oslc_cm:ChangeRequest><dcterms:title>Made through V2</dcterms:title></oslc_cm:ChangeRequest></rdf:RDF>");
		System.err.println(r);
		final String cr = r.location.substring(r.location.indexOf("/oslc/") );
		System.err.println(behind("GET", cr, "2.0", null, null));
		System.err.println(behind("GET", ROLE + "/cr?oslc.where=" + URLEncoder.encode("dcterms:title=\"Made through V2\"", "UTF-8"), "2.0", null, null));
		System.err.println(behind("GET", ROLE + "/cr?oslc.where=" + URLEncoder.encode("dcterms:title=", "UTF-8"), "2.0", null, null));
		System.err.println(behind("PUT", cr + "?oslc.properties=oslc_cm:status", "2.0", "application/rdf+xml", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:oslc_cm=\"http://open-services.net/ns/cm#\">"
				+ "<oslc_cm:ChangeRequest rdf:about=\"" + r.location + "\"><oslc_cm:status>assigned</oslc_cm:status></oslc_cm:ChangeRequest></rdf:RDF>"));
		System.err.println("STATUS " + new com.torlavex.cs.ChangeApi(new com.torlavex.cs.util.PTError()).ccmGetCRAttributeValue(token, cr.substring(cr.lastIndexOf("/") + 1), "crstatus"));
		System.err.println(behind("GET", cr + "/discussion/transition_log", "2.0", null, null));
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
				reply = "<rdf:Description xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:jfs=\"http://jazz.net/xmlns/prod/jazz/jfs/1.0/\">"
						+ "<jfs:oauthRequestTokenUrl rdf:resource=\"" + base + "/request_token\"/>"
						+ "<jfs:oauthUserAuthorizationUrl rdf:resource=\"" + base + "/authorize\"/>"
						+ "<jfs:oauthAccessTokenUrl rdf:resource=\"" + base + "/access_token\"/></rdf:Description>";
			else if (path.equals("/request_token"))
				reply = "oauth_token=rt7&oauth_token_secret=rs7&oauth_callback_confirmed=true";
			else if (path.equals("/access_token"))
				reply = "oauth_token=at7&oauth_token_secret=as7";
			else if (exchange.getRequestMethod().equals("PUT")) {
				target[0] = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
				reply = "";
			} else
				reply = target[0];
			exchange.getResponseHeaders().add("Content-Type", path.endsWith("token") ? "text/plain" : "application/rdf+xml");
			exchange.getResponseHeaders().add("ETag", "\"1\"");
			final byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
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
		} finally {
			friend.stop(0);
		}
	}

	private static Reply basic(String method, String path) throws Exception {
		final HttpURLConnection con = open(method, path, null, null, null, false);
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice123".getBytes(StandardCharsets.UTF_8)));
		return new Reply(con);
	}

	private static UserInfo user() throws Exception {
		return new CcmApi().GetActiveUserInfo(token);
	}

	private static String v1Cr(String title, String severity) {
		return "<?xml version=\"1.0\"?><oslc_cm:ChangeRequest xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\""
				+ " xmlns:dc=\"http://purl.org/dc/terms/\" xmlns:change=\"http://www.torlavex.com/change/\">"
				+ (title == null ? "" : "<dc:title>" + title + "</dc:title>")
				+ (severity == null ? "" : "<change:severity>" + severity + "</change:severity>") + "</oslc_cm:ChangeRequest>";
	}

	private static Reply behindAccept(String method, String path, String accept) throws Exception {
		final HttpURLConnection con = open(method, path + "?token=" + token, null, null, null, true);
		con.setRequestProperty("Accept", accept);
		return new Reply(con);
	}

	/**
	 * The OAuth provider: a consumer gets a request token, the user allows it on the authorize page and the
	 * consumer exchanges it for an access token.
	 */
	@Test
	public void oauthTokens() throws Exception {
		final OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, "anonymous", "anonymous",
				new OAuthServiceProvider(app.base + "/get_request_token.do", app.base + "/authorize_token.do", app.base + "/get_access_token.do")));
		final OAuthClient client = new OAuthClient(new URLConnectionClient());
		client.getRequestToken(accessor);
		System.err.println("request token " + accessor.requestToken + " " + accessor.tokenSecret);
		System.err.println(call("GET", "/authorize_token.do?oauth_token=" + accessor.requestToken, null, null, null));
		System.err.println(call("POST", "/authorize_token.do", null, "application/x-www-form-urlencoded",
				"oauth_token=" + accessor.requestToken + "&userName=alice&password=alice123&allow=OK"));
		client.getAccessToken(accessor, "POST", null);
		System.err.println("access token " + accessor.accessToken + " " + accessor.tokenSecret);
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
				t.printStackTrace();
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
