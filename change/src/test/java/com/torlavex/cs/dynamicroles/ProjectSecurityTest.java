/*
 * Drives the project-security actions and helpers in-process against the environment
 * AdminJobsTestAccess starts once for the class. Each test activates the database admin through
 * CcmApi and works as that user. Actions run through executeForUser with Java proxies for the
 * servlet request and response. One map serves as both parameters and attributes, so an action's
 * results are read back from the map the test passed in, and a StringWriter captures any written
 * body. Private helpers are reached by reflection, and because all tests share stored data, counts
 * and orders are checked relative to what is already there.
 */
package com.torlavex.cs.dynamicroles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.action.DynaActionFormClass;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.servlet.AdminJobsTestAccess;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

/**
 * Project security behind the licence check, on the directory stand-in: the manage roles page saves a
 * role (ManageRolesAjax's work), SaveProjectAction saves a project that gives it to a member, and
 * ViewProjectsAction reads the project back with its role.
 */
public class ProjectSecurityTest {

	@BeforeClass
	public static void start() throws Exception {
		// Started once for the whole class, so every test sees whatever earlier tests saved until
		// stop tears it down after the last one.
		AdminJobsTestAccess.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		AdminJobsTestAccess.stop();
	}

	@Test
	public void projectWithARoleIsSavedAndReadBack() throws Exception {
		CcmApi ccm = new CcmApi();
		// The token is turned into the UserInfo that executeForUser and the helpers take as the
		// acting user.
		UserInfo admin = ccm.GetActiveUserInfo(ccm.activateDatabaseAdmin("/ccmdb/change"));

		// Saved first, so the role that the project JSON below assigns to bob, and that
		// roleNamesJson lists later, is already stored.
		new ManageRolesHelper().updateRoles(admin, Arrays.asList(new Role("Reviewer", Arrays.asList("ChangeUser"))));

		Map<String, Object> request = new HashMap<String, Object>();
		// The project arrives as one JSON request parameter: admins, editors, rules whose orRules
		// hold attribute name/value pairs, and roles with members. Each carries a guid, and
		// ProjectAction later loads the project by its guid.
		request.put("project", "{\"name\": \"Apollo\", \"guid\": \"g-apollo\", \"admins\": [\"alice\"], \"editors\": [],"
				+ " \"rules\": [{\"guid\": \"g-rule\", \"orRules\": [{\"name\": \"severity\", \"value\": \"Major\", \"guid\": \"g-attr\"}]}],"
				+ " \"roles\": [{\"role\": \"Reviewer\", \"members\": [\"bob\"], \"guid\": \"g-role\"}]}");
		StringWriter saved = new StringWriter();
		// The answer is read from the written body, which must contain "success":true; this
		// mapping has no forwards.
		new SaveProjectAction().executeForUser(admin, new ActionMapping(), null, request(request), response(saved));
		assertTrue(saved.toString(), saved.toString().contains("\"success\":true"));

		Map<String, Object> view = new HashMap<String, Object>();
		ActionMapping mapping = new ActionMapping();
		// Both view actions are expected to return the forward named success; the path only
		// completes the ActionForward.
		mapping.addForwardConfig(new ActionForward("success", "/view_projects.jsp", false));
		ActionForward next = new ViewProjectsAction().executeForUser(admin, mapping, null, request(view), response(new StringWriter()));
		assertEquals("success", next.getName());
		// The produced JSON is compact, so the match expects name and guid next to each other with
		// no spaces, unlike the spaced JSON that was posted.
		assertTrue((String) view.get("projectsJson"), ((String) view.get("projectsJson")).contains("\"name\":\"Apollo\",\"guid\":\"g-apollo\""));
		assertTrue((String) view.get("roleNamesJson"), ((String) view.get("roleNamesJson")).contains("Reviewer"));

		// the project page (ProjectAction) reads it back with its role and member
		Map<String, Object> page = new HashMap<String, Object>();
		// The guid is read as a parameter, and the loaded Project comes back as the attribute
		// "project", both through this one map.
		page.put("guid", "g-apollo");
		assertEquals("success", new ProjectAction().executeForUser(admin, mapping, null, request(page), response(new StringWriter())).getName());
		// The attribute is a Project object, not JSON, so the name, admins, role members and rule
		// value can be checked through its getters.
		Project project = (Project) page.get("project");
		assertEquals("Apollo", project.getName());
		assertEquals(Arrays.asList("alice"), project.getAdmins());
		assertEquals(1, project.getRoles().size());
		assertEquals("Reviewer", project.getRoles().get(0).getRoleName());
		assertEquals(Arrays.asList("bob"), project.getRoles().get(0).getMembers());
		assertEquals("Major", project.getRules().get(0).getRuleAttributes().get(0).getValue());
	}

	/** ModifyProjectsConfigAction turns project security on (its DynaActionForm as struts-config declares it), ConfigProjectsAction shows it on. */
	@Test
	public void projectSecurityIsSwitchedOn() throws Exception {
		CcmApi ccm = new CcmApi();
		UserInfo admin = ccm.GetActiveUserInfo(ccm.activateDatabaseAdmin("/ccmdb/change"));
		// Builds the form by hand with the four String properties that struts-config declares for
		// modifyProjectsConfigForm; form.set accepts only the names declared here.
		FormBeanConfig bean = new FormBeanConfig();
		bean.setName("modifyProjectsConfigForm");
		bean.setType(DynaActionForm.class.getName());
		for (String property : new String[] {"token", "origStatusValue", "currentStatusValue", "crDbList"})
			bean.addFormPropertyConfig(new FormPropertyConfig(property, "java.lang.String", ""));
		DynaActionForm form = (DynaActionForm) DynaActionFormClass.createDynaActionFormClass(bean).newInstance();
		// An original value of false and a current value of true describe switching the setting
		// on.
		form.set("origStatusValue", "false");
		form.set("currentStatusValue", "true");
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("success", "/config_projects.jsp", false));

		Map<String, Object> page = new HashMap<String, Object>();
		assertEquals("success", new ModifyProjectsConfigAction().executeForUser(admin, mapping, form, request(page), response(new StringWriter())).getName());
		// The expected message is looked up through SystemData, so the check holds whatever text
		// the resource strings give it.
		assertEquals(PTUtility.getSystemData().getResourceString("configSettingSaved"), page.get("message"));
		assertEquals(Boolean.FALSE, page.get("isError"));
		// The setting lives in the shared SystemData, so it stays on for tests that run later in
		// this class.
		assertTrue(PTUtility.getSystemData().isProjectSecurityEnabled());

		Map<String, Object> config = new HashMap<String, Object>();
		new ConfigProjectsAction().executeForUser(admin, mapping, null, request(config), response(new StringWriter()));
		assertEquals(Boolean.TRUE, config.get("isProjectSecurityEnabled"));
	}

	/**
	 * ManageGlobalPrivsAjax's work after the licence check: a user's and a group's global privileges are added;
	 * saved again, the user's are modified and the group sent with none is deleted.
	 */
	@Test
	public void globalPrivilegesAreSavedModifiedAndDeleted() throws Exception {
		CcmApi ccm = new CcmApi();
		UserInfo admin = ccm.GetActiveUserInfo(ccm.activateDatabaseAdmin("/ccmdb/change"));
		LdapDynamicPrivilegesMgr directory = new LdapDynamicPrivilegesMgr();
		// Holds whatever assignments the initial data or earlier tests left, so the counts below
		// are measured against its size.
		List<GlobalRolesAndPrivilegesAssignment> before = directory.getAllUserGlobalPrivileges();
		// The method is private; reflection with setAccessible calls it directly instead of
		// through the Ajax entry point.
		Method update = ManageGlobalPrivsAjax.class.getDeclaredMethod("updateGlobalPrivileges", UserInfo.class, List.class);
		update.setAccessible(true);

		// The method receives the whole desired list rather than a change set; before plus two new
		// entries adds exactly those two.
		List<GlobalRolesAndPrivilegesAssignment> sent = new ArrayList<GlobalRolesAndPrivilegesAssignment>(before);
		sent.add(new GlobalRolesAndPrivilegesAssignment("carol", Arrays.asList("report_builder"), false));
		sent.add(new GlobalRolesAndPrivilegesAssignment("qa", Arrays.asList("build_mgr"), true));
		update.invoke(new ManageGlobalPrivsAjax(), admin, sent);
		assertEquals(before.size() + 2, directory.getAllUserGlobalPrivileges().size());
		assertEquals(Arrays.asList("build_mgr"), assignment("qa").getPrivileges());
		assertTrue(assignment("qa").isForGroup());

		// Starting again from before, carol's privileges are replaced with two, and qa, sent with
		// an empty list, is removed, so the count becomes before + 1.
		sent = new ArrayList<GlobalRolesAndPrivilegesAssignment>(before);
		sent.add(new GlobalRolesAndPrivilegesAssignment("carol", Arrays.asList("report_builder", "build_mgr"), false));
		sent.add(new GlobalRolesAndPrivilegesAssignment("qa", Collections.<String>emptyList(), true));
		update.invoke(new ManageGlobalPrivsAjax(), admin, sent);
		assertEquals(before.size() + 1, directory.getAllUserGlobalPrivileges().size());
		// A removal shows as assignment returning null, because no stored entry has that name any
		// more.
		assertEquals(null, assignment("qa"));
		// Compared as sets because the order of stored privileges is not fixed by this test.
		assertEquals(new java.util.HashSet<String>(Arrays.asList("report_builder", "build_mgr")),
				new java.util.HashSet<String>(assignment("carol").getPrivileges()));

		// a group whose name holds a comma is saved under that name
		sent = new ArrayList<GlobalRolesAndPrivilegesAssignment>(directory.getAllUserGlobalPrivileges());
		// This call starts from the stored list, so carol keeps what was saved and only the new
		// group is added.
		sent.add(new GlobalRolesAndPrivilegesAssignment("QA, Berlin", Arrays.asList("build_mgr"), true));
		update.invoke(new ManageGlobalPrivsAjax(), admin, sent);
		assertEquals(Arrays.asList("build_mgr"), assignment("QA, Berlin").getPrivileges());
	}

	/**
	 * Reads the stored assignments afresh on each call, so it reflects the latest update, and
	 * returns null when no name matches exactly.
	 */
	private static GlobalRolesAndPrivilegesAssignment assignment(String name) throws Exception {
		for (GlobalRolesAndPrivilegesAssignment one : new LdapDynamicPrivilegesMgr().getAllUserGlobalPrivileges())
			if (one.getName().equals(name))
				return one;
		return null;
	}

	/** SaveReadSecurityAjax's work (UserMgr) stores a user's read security value in the directory and in his session. */
	@Test
	public void readSecurityValueIsSaved() throws Exception {
		CcmApi ccm = new CcmApi();
		UserInfo admin = ccm.GetActiveUserInfo(ccm.activateDatabaseAdmin("/ccmdb/change"));
		// bob is activated so that he has a live session whose UserInfo is expected to pick up the
		// new value.
		UserInfo bob = ccm.GetActiveUserInfo(ccm.activateUser("bob", "/ccmdb/change", null, "User"));
		// The update reaches both the cached directory value and bob's active session, which the
		// next two asserts check in turn.
		new com.torlavex.cs.user.UserMgr().updateUsersReadSecurityValues(admin, Arrays.asList(new NameValueBean("bob", "secret")));
		assertEquals("secret", LdapCacheService.getReadSecurityValue("bob"));
		assertEquals("secret", bob.getReadSecurityValue());
	}

	/** ProjectsSecurityReportsAjax's work after the licence check: every project by name, and those a wildcard matches. */
	@Test
	public void projectsReportListsAndQueriesProjects() throws Exception {
		CcmApi ccm = new CcmApi();
		UserInfo admin = ccm.GetActiveUserInfo(ccm.activateDatabaseAdmin("/ccmdb/change"));
		// Vega[2] holds square brackets, which the name search below must take as literal
		// characters.
		for (String name : new String[] {"Vega", "Gemini", "Vega[2]"}) {
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("project", "{\"name\": \"" + name + "\", \"guid\": \"g-" + name + "\", \"admins\": [\"alice\"], \"editors\": [], \"roles\": [],"
					+ " \"rules\": [{\"guid\": \"r-" + name + "\", \"orRules\": [{\"name\": \"severity\", \"value\": \"Minor\", \"guid\": \"a-" + name + "\"}]}]}");
			StringWriter saved = new StringWriter();
			new SaveProjectAction().executeForUser(admin, new ActionMapping(), null, request(request), response(saved));
			assertTrue(saved.toString(), saved.toString().contains("\"success\":true"));
		}
		Method all = ProjectsSecurityReportsAjax.class.getDeclaredMethod("allProjects");
		all.setAccessible(true);
		List<String> names = new ArrayList<String>();
		for (Project project : (List<Project>) all.invoke(new ProjectsSecurityReportsAjax()))
			names.add(project.getName());
		// The projects were saved Vega first, then Gemini, yet Gemini must be listed before Vega,
		// so allProjects orders by name and not by save order.
		assertTrue(names.toString(), names.indexOf("Gemini") >= 0 && names.indexOf("Gemini") < names.indexOf("Vega"));

		Method named = ProjectsSecurityReportsAjax.class.getDeclaredMethod("projectsNamed", String.class);
		named.setAccessible(true);
		// GEM* matches Gemini despite the different case, and only one stored project begins with
		// those letters.
		List<Project> found = (List<Project>) named.invoke(new ProjectsSecurityReportsAjax(), "GEM*");
		assertEquals(1, found.size());
		assertEquals("Gemini", found.get(0).getName());
		// VEGA[2] finds one project, not both Vega and Vega[2], so the brackets are not read as a
		// character class.
		found = (List<Project>) named.invoke(new ProjectsSecurityReportsAjax(), "VEGA[2]");
		assertEquals(1, found.size());
	}

	/** A request with these parameters, whose attributes land in the same map. */
	private static HttpServletRequest request(final Map<String, Object> values) {
		// Answers by method name only: setAttribute stores into the map, getParameter and
		// getAttribute read from it, and every other call returns null. A proxied method with a
		// primitive return type would therefore throw when the null is unboxed.
		return (HttpServletRequest) Proxy.newProxyInstance(ProjectSecurityTest.class.getClassLoader(),
				new Class[] {HttpServletRequest.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("setAttribute"))
							values.put((String) args[0], args[1]);
						if (method.getName().equals("getParameter") || method.getName().equals("getAttribute"))
							return values.get(args[0]);
						return null;
					}
				});
	}

	private static HttpServletResponse response(final StringWriter body) {
		// Only getWriter is answered, each time with a new autoflushing PrintWriter over the same
		// body; every other response call returns null.
		return (HttpServletResponse) Proxy.newProxyInstance(ProjectSecurityTest.class.getClassLoader(),
				new Class[] {HttpServletResponse.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getWriter") ? new PrintWriter(body, true) : null;
					}
				});
	}
}
