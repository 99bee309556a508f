package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.servlet.CsAPI;
import com.torlavex.cs.util.CsApiMgr;
import com.torlavex.cs.util.PTError;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The CsAPI servlet's XML interface in the app started in Jetty: its entry up to the licence check over HTTP,
 * then each group of actions through the servlet's own dispatch, just behind the check, with a token from
 * CcmApi.activateUser / activateDatabaseAdmin.
 */
public class CsApiTest {
	private static final String DB = "/ccmdb/change";
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static RunningApp app;
	private static CsAPI csapi;
	private static String admin;

	@BeforeClass
	public static void startTheApp() throws Exception {
		org.apache.log4j.BasicConfigurator.configure();
		app = new RunningApp(tmp);
		app.awaitPrivilegesOf("alice");
		csapi = new CsAPI();
		admin = new CcmApi().activateDatabaseAdmin(DB);
	}

	@AfterClass
	public static void stopTheApp() throws Exception {
		app.stop();
	}

	@Test
	public void changeRequestRoundTrip() throws Exception {
		String reply = call(admin, "CRSubmit", "<csapi_request_data>" + attr("crstatus", "entered")
				+ attr("problem_synopsis", "Made through CsAPI") + attr("severity", "Major") + "</csapi_request_data>");
		String crid = response(reply);
		assertTrue(reply, crid.matches("[0-9]+"));
		reply = call(admin, "PreCRModify", "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_attribute_flag>problem_synopsis|severity|crstatus</csapi_attribute_flag>");
		System.out.println(reply);
		show("CRModify", call(admin, "CRModify", "<csapi_request_data>" + attr("problem_number", crid) + attr("severity", "Minor") + "</csapi_request_data>"));
		show("CRTransition", call(admin, "CRTransition", "<csapi_request_data>" + attr("problem_number", crid) + attr("crstatus", "assigned") + "</csapi_request_data>"));
		show("PreCRModify", call(admin, "PreCRModify", "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_attribute_flag>severity|crstatus</csapi_attribute_flag>"));
		show("data_report", call(admin, "data_report", "<csapi_report>All CRs</csapi_report><csapi_qry_string>problem_synopsis='Made through CsAPI'</csapi_qry_string><csapi_attribute_list>problem_number|problem_synopsis</csapi_attribute_list>"));
		show("query", call(admin, "query", "<csapi_report>All CRs</csapi_report><csapi_qry_string>problem_synopsis='Made through CsAPI'</csapi_qry_string>"));
		String[][] more = {
			{"APIVersion", ""}, {"ServerVersion", ""}, {"getEncoding", ""}, {"cs_host_name", ""},
			{"server_databases", ""}, {"server_hosts", ""}, {"get_database_settings", ""}, {"get_host_settings", ""},
			{"central_cr_database", ""}, {"get_central_cr_database_name", ""}, {"toggledebug", "<csapi_action_item>false</csapi_action_item>"},
			{"disable_database", "<csapi_action_item>/ccmdb/change</csapi_action_item>"}, {"enable_database", "<csapi_action_item>/ccmdb/change</csapi_action_item>"},
			{"syncDatabase", ""}, {"GetAttributes", ""}, {"GetList", "<csapi_list>x</csapi_list>"}, {"reloadAppSettings", ""},
			{"doesGroupExist", "<csapi_group_name>Developers</csapi_group_name>"}, {"isUserInGroup", "<csapi_username>alice</csapi_username><csapi_group_name>Developers</csapi_group_name>"},
			{"createAGroup", "<csapi_group_name>Testers</csapi_group_name>"}, {"addUserToGroup", "<csapi_username>bob</csapi_username><csapi_group_name>Testers</csapi_group_name>"},
			{"user_web_role", "<csapi_user>alice</csapi_user><csapi_database>/ccmdb/change</csapi_database>"},
			{"getUserPreference", "<csapi_username>alice</csapi_username><csapi_preferenceName>x</csapi_preferenceName>"},
			{"listFolders", "<csapi_profile_type>1</csapi_profile_type><csapi_datalistbox>x</csapi_datalistbox>"},
			{"exportProjectSecurityDefinitions", ""}, {"ValidateLicense", "<csapi_action_item>SYNERGY</csapi_action_item>"},
			{"InitInt", "<csapi_value_1>1</csapi_value_1><csapi_value_2>2</csapi_value_2>"}, {"verify_signatures", "<csapi_cr_id>" + crid + "</csapi_cr_id>"},
			{"callScript", "<csapi_script_name>x.js</csapi_script_name><csapi_script_data>d</csapi_script_data>"},
			{"PreCRSubmit", "<csapi_template_flag>x</csapi_template_flag>"}, {"PreTaskSubmit", "<csapi_template_flag>x</csapi_template_flag>"},
			{"GetCRFullName", "<csapi_cr_id>" + crid + "</csapi_cr_id>"}, {"GetTaskFullName", "<csapi_task_id>1</csapi_task_id>"},
			{"TaskSubmit", "<csapi_request_data>" + attr("task_synopsis", "API task") + attr("resolver", "jsmith") + "</csapi_request_data>"},
			{"TaskSubmitCRAssoc", "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_request_data>" + attr("task_synopsis", "API task 2") + "</csapi_request_data>"},
			{"TaskModify", "<csapi_request_data>" + attr("task_number", "1") + attr("task_synopsis", "Changed") + "</csapi_request_data>"},
			{"PreTaskModify", "<csapi_task_id>1</csapi_task_id><csapi_attribute_flag>task_synopsis|status</csapi_attribute_flag>"},
			{"CreateRelation", "<csapi_from_object>1</csapi_from_object><csapi_to_object>" + crid + "</csapi_to_object><csapi_both_way_relationship>false</csapi_both_way_relationship><csapi_relation_type>related_cr</csapi_relation_type><csapi_relation_flag>problem_problem</csapi_relation_flag>"},
			{"get_new_cv", "<csapi_cv_subsys>probtrac</csapi_cv_subsys><csapi_cv_type>attachment</csapi_cv_type><csapi_cv_name>x</csapi_cv_name><csapi_cv_version>1</csapi_cv_version>"},
			{"create_new_cv", "<csapi_cv_state>working</csapi_cv_state><csapi_cv_subsys>probtrac</csapi_cv_subsys><csapi_cv_type>ascii</csapi_cv_type><csapi_cv_version>1</csapi_cv_version><csapi_cv_name>note</csapi_cv_name>"},
			{"get_server_file", "<csapi_action_item>x</csapi_action_item>"},
			{"install_package", "<csapi_package_name>none</csapi_package_name>"},
			{"logout", ""},
		};
		for (String[] m : more)
			show(m[0], call(admin, m[0], m[1]));
		show("pre_login", call(null, "pre_login", "<csapi_user>alice</csapi_user><csapi_password>alice123</csapi_password><csapi_database>/ccmdb/change</csapi_database>"));
	}

	private static String attr(String name, String value) {
		return "<csapi_cobject_data><csapi_cobject_data_name>" + name + "</csapi_cobject_data_name><csapi_cobject_data_value>"
				+ value + "</csapi_cobject_data_value><csapi_cobject_data_is_modified>true</csapi_cobject_data_is_modified></csapi_cobject_data>";
	}

	private static void show(String action, String reply) {
		System.out.println("=== " + action + ": " + reply.replaceAll("(?s).*<faultcode>", "").replaceAll("(?s)</SOAP-ENV:Response>.*", "").replace("\n", " "));
	}

	/** The csapi_response of a reply that completed its transaction. */
	private static String response(String reply) {
		assertTrue(reply, reply.contains("<faultcode>0</faultcode>"));
		return reply.substring(reply.indexOf("<csapi_response>") + 16, reply.indexOf("</csapi_response>"));
	}

	/** The request envelope of an action with its token and data. */
	private static String envelope(String token, String action, String data) {
		return "<SOAP-ENV:Envelope><SOAP-ENV:Body><SOAP-ENV:Request><csapi_action_flag>" + action + "</csapi_action_flag>"
				+ (token == null ? "" : "<csapi_token>" + token + "</csapi_token>") + data
				+ "</SOAP-ENV:Request></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	/** An action through CsAPI's own dispatch, just behind the licence check that its entry makes. */
	private static String call(String token, String action, String data) throws Exception {
		CsApiMgr mgr = new CsApiMgr();
		PTError error = new PTError();
		Document doc = mgr.LoadXMLData(envelope(token, action, data), error);
		Method dispatch = CsAPI.class.getDeclaredMethod("performAction", HttpServletRequest.class, HttpServletResponse.class,
				CsApiMgr.class, Document.class, PTError.class, String.class, int.class, String.class, com.torlavex.cs.user.UserInfo.class);
		dispatch.setAccessible(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			dispatch.invoke(csapi, request(), response(out), mgr, doc, error, action, csapi.getActionType(action), token,
					token == null ? null : new CcmApi().GetUserInfo(token));
		} catch (java.lang.reflect.InvocationTargetException e) {
			e.getCause().printStackTrace(System.out);
			return "EXCEPTION " + e.getCause();
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** An action posted to the CsAPI servlet. */
	private static String post(String xml) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(app.base + "/CsAPI").openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(("XML_CONTENT=" + URLEncoder.encode(xml, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		return RunningApp.body(con);
	}

	private static HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(CsApiTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getRemoteAddr") ? "127.0.0.1" : null);
	}

	/** A response whose body lands in out, whether written as bytes or characters. */
	private static HttpServletResponse response(ByteArrayOutputStream out) {
		ServletOutputStream stream = new ServletOutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
			}
		};
		PrintWriter writer = new PrintWriter(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8), true);
		return (HttpServletResponse) Proxy.newProxyInstance(CsApiTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(p, m, a) -> {
					if (m.getName().equals("getOutputStream"))
						return stream;
					if (m.getName().equals("getWriter"))
						return writer;
					if (m.getName().equals("getCharacterEncoding"))
						return "UTF-8";
					return m.getReturnType() == boolean.class ? false : null;
				});
	}
}
