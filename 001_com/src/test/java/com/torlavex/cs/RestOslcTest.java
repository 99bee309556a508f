package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.rest.view.RestUrls;
import com.ibm.team.oslc.cm.sample.rest.RestServletController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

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

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;
import net.oauth.client.OAuthClient;
import net.oauth.client.URLConnectionClient;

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
		app = new RunningApp(tmp);
		app.awaitPrivilegesOf("alice");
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
		System.err.println(call("GET", ROLE + "/cr?oslc_cm.query=&token=" + token, null, null, null));
	}

	@Test
	public void changeRequestThroughV1() throws Exception {
		Reply r = behind("POST", ROLE + "/cr", null, "application/x-oslc-cm-change-request+xml",
				"<?xml version=\"1.0\"?><oslc_cm:ChangeRequest xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\""
				+ " xmlns:dc=\"http://purl.org/dc/terms/\" xmlns:change=\"http://www.torlavex.com/change/\">"
				+ "<dc:title>Made through V1</dc:title><change:severity>Major</change:severity></oslc_cm:ChangeRequest>");
		System.err.println(r);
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
