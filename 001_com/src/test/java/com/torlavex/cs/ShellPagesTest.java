package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.servlet.PTweb;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.lang.reflect.Method;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HTML client's shell in the app started in Jetty on a free port: the Struts actions of the login,
 * the frame set and the first-run set-up, their JSPs with the project's tags, and PTweb's templates.
 */
public class ShellPagesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static RunningApp app;

	@BeforeClass
	public static void startTheApp() throws Exception {
		app = new RunningApp(tmp);
		app.awaitPrivilegesOf("alice");
	}

	@AfterClass
	public static void stopTheApp() throws Exception {
		app.stop();
	}

	/** A stale token sends FormLoader to the systemFailure JSP, which says so and links to the login. */
	@Test
	public void staleTokenRendersTheSystemFailurePage() throws Exception {
		final HttpURLConnection con = get("/formLoader.do?token=stale&formName=statusLineMessage");
		final String page = RunningApp.body(con);
		assertEquals(page, 200, con.getResponseCode());
		assertTrue(page, page.contains("<div id=\"confirmMessage\" class=\"errorMessage\">"
				+ PTUtility.getSystemData().getResourceString("tokenObsolete") + "</div>"));
		assertTrue(page, page.contains("<a href=\"/change/user\" target=\"_top\">"
				+ PTUtility.getSystemData().getResourceString("loginAgain") + "</a>"));
	}

	/** PTweb's errors go through the BlockStatus template: the message and a failed action status. */
	@Test
	public void ptwebErrorsGoThroughTheBlockStatusTemplate() throws Exception {
		final String page = ptweb("loadWorkspaceErrorTemplate", params(userToken()), "No such form", "User", new PTError());
		assertTrue(page, page.contains("var action_status = false;"));
		assertTrue(page, page.contains("<div id=\"statusMessage\">No such form</div>"));
	}

	/** A token of alice's, taken as far as the licence check (CcmApi.activateUser, which login calls before it). */
	private static String userToken() throws Exception {
		return new CcmApi().activateUser("alice", "/ccmdb/change", null, "User");
	}

	/** What PTweb holds once the token is checked: the token's user, role and database, and the flags. */
	private static RequestParameters params(String token, String... flags) throws Exception {
		final UserInfo user = new CcmApi().GetActiveUserInfo(token);
		final RequestParameters parms = new RequestParameters();
		parms.addParameter("token", token);
		parms.addParameter("user", user.getUser());
		parms.addParameter("role", user.getRole());
		parms.addParameter("database", user.getDatabase());
		for (int i = 0; i < flags.length; i += 2)
			parms.addParameter(flags[i], flags[i + 1]);
		return parms;
	}

	/** Runs PTweb's handler for a flag, as PerformAction does after RequestParameters has checked the token. */
	private static String ptweb(String handler, Object... args) throws Exception {
		for (Method m : PTweb.class.getDeclaredMethods())
			if (m.getName().equals(handler) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return (String) m.invoke(new PTweb(), args);
			}
		throw new NoSuchMethodException(handler);
	}

	private static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL(app.base + path).openConnection();
	}
}
