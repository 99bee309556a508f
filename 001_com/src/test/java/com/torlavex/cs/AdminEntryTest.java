package com.torlavex.cs;

import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.util.PTUtility;

/**
 * The administration entry points in the app started in Jetty on a free port, tried up to the licence
 * check: PTAdminAction, WsUpdate and the project security actions answer the licence stand-in's refusal.
 */
public class AdminEntryTest {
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

	@Test
	public void adminEntryPointsAnswerTheLicenceRefusal() throws Exception {
		String token = URLEncoder.encode(new CcmApi().activateUser("alice", "/ccmdb/change", null, "User"), "UTF-8");
		String refusal = PTUtility.getSystemData().getResourceString("licenseNotFound");
		for (String path : new String[] {"/PTAdminAction?ACTION_FLAG=view_server_status&role=Admin&token=",
				"/WsUpdate?ACTION_FLAG=package_form&role=Admin&token=", "/PTweb?ACTION_FLAG=admin_form&TEMPLATE_FLAG=AdminAccess&role=Admin&token=",
				"/viewProjectsAction.do?token=", "/manageRolesAction.do?token="}) {
			HttpURLConnection con = (HttpURLConnection) new URL(app.base + path + token).openConnection();
			String page = RunningApp.body(con);
			assertTrue(path + ": " + page, page.contains(refusal));
		}
	}
}
