/*
 * Starts the web app in Jetty once for the class through the RunningApp rule and adds
 * ShellPagesTest's forwarding servlet, which renders the named JSP with the request attributes put
 * in ShellPagesTest.attributes. The first test opens each admin entry path with a user's token and
 * expects the licence refusal text on every page. The second saves a role through
 * ManageRolesHelper's private updateRoles by reflection, then renders the global privileges and
 * roles pages and checks the roles and admin privileges they list.
 */
package com.torlavex.cs;

import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.servlet.ServletHolder;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.dynamicroles.Role;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.PTUtility;

/**
 * The administration entry points in the app started in Jetty on a free port, tried up to the licence
 * check: PTAdminAction, WsUpdate and the project security actions answer the licence stand-in's refusal.
 */
public class AdminEntryTest {
	@ClassRule
	public static RunningApp app = new RunningApp();

	@BeforeClass
	public static void startTheApp() throws Exception {
		app.context.addServlet(new ServletHolder(new ShellPagesTest.Forward()), "/test-forward");
	}

	@Test
	public void adminEntryPointsAnswerTheLicenceRefusal() throws Exception {
		// The token is URL-encoded once and appended to each path, whose query already ends with
		// token=.
		String token = URLEncoder.encode(new CcmApi().activateUser("alice", "/ccmdb/change", null, "User"), "UTF-8");
		// The expected text comes from the app's own resources, so the check follows the app's
		// wording.
		String refusal = PTUtility.getSystemData().getResourceString("licenseNotFound");
		for (String path : new String[] {"/PTAdminAction?ACTION_FLAG=view_server_status&role=Admin&token=",
				"/WsUpdate?ACTION_FLAG=package_form&role=Admin&token=", "/PTweb?ACTION_FLAG=admin_form&TEMPLATE_FLAG=AdminAccess&role=Admin&token=",
				"/viewProjectsAction.do?token=", "/manageRolesAction.do?token=", "/manageGlobalPrivileges.do?token="}) {
			HttpURLConnection con = (HttpURLConnection) new URL(app.base + path + token).openConnection();
			String page = RunningApp.body(con);
			assertTrue(path + ": " + page, page.contains(refusal));
		}
	}

	/**
	 * Behind the licence check of ManageRolesAction and ManageGlobalPrivileges, their pages show the roles of the
	 * directory (the tag getRolesList, after ManageRolesAjax's work saved one) and the process's privileges (the
	 * tag privilegeInfo) beside what the actions put in the request.
	 */
	@Test
	public void projectSecurityPagesShowRolesAndPrivileges() throws Exception {
		String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		// The helper class, its constructor and updateRoles are found by name and opened with
		// setAccessible, so they need not be visible from this package.
		Class<?> helperClass = Class.forName("com.torlavex.cs.dynamicroles.ManageRolesHelper");
		Constructor<?> constructor = helperClass.getDeclaredConstructor();
		constructor.setAccessible(true);
		Method updateRoles = helperClass.getDeclaredMethod("updateRoles", UserInfo.class, List.class);
		updateRoles.setAccessible(true);
		updateRoles.invoke(constructor.newInstance(), new CcmApi().GetActiveUserInfo(admin),
				Arrays.asList(new Role("Auditor", Arrays.asList("ChangeUser"))));
		String processAdmin = ServiceLocator.processService().getProcess().getAdminPrivilege();
		String homePageAdmin = PTUtility.getSystemData().getAdminConfiguredPrivileges().get(0);

		// An empty JSON list makes the page write "var assignments = [];", which is asserted
		// below.
		ShellPagesTest.attributes.put("userGlobalPrivilegesJson", "[]");
		String page = RunningApp.body((HttpURLConnection) new URL(app.base + "/test-forward?jsp=admin_framework/manage_global_privileges.jsp&token="
				+ URLEncoder.encode(admin, "UTF-8")).openConnection());
		// Clearing right after the request keeps these attributes out of the next forwarded page.
		ShellPagesTest.attributes.clear();
		assertTrue(page, page.contains("var assignments = [];"));
		assertTrue(page, page.contains("<option value=\"Auditor\">Auditor</option>"));
		assertTrue(page, page.contains("<option value=\"" + processAdmin + "\">") && page.contains("<option value=\"" + homePageAdmin + "\">"));

		ShellPagesTest.attributes.put("roles", Arrays.asList(new Role("Auditor", Arrays.asList("ChangeUser"))));
		page = RunningApp.body((HttpURLConnection) new URL(app.base + "/test-forward?jsp=admin_framework/manage_roles.jsp&token="
				+ URLEncoder.encode(admin, "UTF-8")).openConnection());
		ShellPagesTest.attributes.clear();
		assertTrue(page, page.contains("<tr><td>Auditor</td><td>[ChangeUser]</td></tr>"));
		// The process admin's row is checked only up to its first list element, which is empty.
		assertTrue(page, page.contains("<tr><td>" + processAdmin + "</td><td>[, "));
		assertTrue(page, page.contains("<tr><td>" + homePageAdmin + "</td><td>["
				+ PTUtility.getSystemData().getResourceString("adminPrivilegeGroupName") + "]</td></tr>"));
	}
}
