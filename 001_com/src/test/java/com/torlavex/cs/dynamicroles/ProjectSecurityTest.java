package com.torlavex.cs.dynamicroles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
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
		AdminJobsTestAccess.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		AdminJobsTestAccess.stop();
	}

	@Test
	public void projectWithARoleIsSavedAndReadBack() throws Exception {
		CcmApi ccm = new CcmApi();
		UserInfo admin = ccm.GetActiveUserInfo(ccm.activateDatabaseAdmin("/ccmdb/change"));

		new ManageRolesHelper().updateRoles(admin, Arrays.asList(new Role("Reviewer", Arrays.asList("ChangeUser"))));

		Map<String, Object> request = new HashMap<String, Object>();
		request.put("project", "{\"name\": \"Apollo\", \"guid\": \"g-apollo\", \"admins\": [\"alice\"], \"editors\": [],"
				+ " \"rules\": [{\"guid\": \"g-rule\", \"orRules\": [{\"name\": \"severity\", \"value\": \"Major\", \"guid\": \"g-attr\"}]}],"
				+ " \"roles\": [{\"role\": \"Reviewer\", \"members\": [\"bob\"], \"guid\": \"g-role\"}]}");
		StringWriter saved = new StringWriter();
		new SaveProjectAction().executeForUser(admin, new ActionMapping(), null, request(request), response(saved));
		assertTrue(saved.toString(), saved.toString().contains("\"success\":true"));

		Map<String, Object> view = new HashMap<String, Object>();
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("success", "/view_projects.jsp", false));
		ActionForward next = new ViewProjectsAction().executeForUser(admin, mapping, null, request(view), response(new StringWriter()));
		assertEquals("success", next.getName());
		assertTrue((String) view.get("projectsJson"), ((String) view.get("projectsJson")).contains("\"name\":\"Apollo\",\"guid\":\"g-apollo\""));
		assertTrue((String) view.get("roleNamesJson"), ((String) view.get("roleNamesJson")).contains("Reviewer"));

		// the project page (ProjectAction) reads it back with its role and member
		Map<String, Object> page = new HashMap<String, Object>();
		page.put("guid", "g-apollo");
		assertEquals("success", new ProjectAction().executeForUser(admin, mapping, null, request(page), response(new StringWriter())).getName());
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
		FormBeanConfig bean = new FormBeanConfig();
		bean.setName("modifyProjectsConfigForm");
		bean.setType(DynaActionForm.class.getName());
		for (String property : new String[] {"token", "origStatusValue", "currentStatusValue", "crDbList"})
			bean.addFormPropertyConfig(new FormPropertyConfig(property, "java.lang.String", ""));
		DynaActionForm form = (DynaActionForm) DynaActionFormClass.createDynaActionFormClass(bean).newInstance();
		form.set("origStatusValue", "false");
		form.set("currentStatusValue", "true");
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("success", "/config_projects.jsp", false));

		Map<String, Object> page = new HashMap<String, Object>();
		assertEquals("success", new ModifyProjectsConfigAction().executeForUser(admin, mapping, form, request(page), response(new StringWriter())).getName());
		assertEquals(PTUtility.getSystemData().getResourceString("configSettingSaved"), page.get("message"));
		assertEquals(Boolean.FALSE, page.get("isError"));
		assertTrue(PTUtility.getSystemData().isProjectSecurityEnabled());

		Map<String, Object> config = new HashMap<String, Object>();
		new ConfigProjectsAction().executeForUser(admin, mapping, null, request(config), response(new StringWriter()));
		assertEquals(Boolean.TRUE, config.get("isProjectSecurityEnabled"));
	}

	/** A request with these parameters, whose attributes land in the same map. */
	private static HttpServletRequest request(final Map<String, Object> values) {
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
		return (HttpServletResponse) Proxy.newProxyInstance(ProjectSecurityTest.class.getClassLoader(),
				new Class[] {HttpServletResponse.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getWriter") ? new PrintWriter(body, true) : null;
					}
				});
	}
}
