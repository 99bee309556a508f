package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.util.PTUtility;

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

	private static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL(app.base + path).openConnection();
	}
}
