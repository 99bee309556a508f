/*
 * Drives the CsAPI servlet's XML actions in a running web app and checks each reply's fault code
 * and response text. A few tests post the envelope over HTTP to /CsAPI or send GETs to other
 * servlets. Most go through call, which builds the same envelope, parses it with CsApiMgr and
 * invokes CsAPI's performAction by reflection with proxy request and response objects, so the
 * reply is captured in memory. The admin token, the one app and its appended configuration file
 * are shared by the tests; helpers build request XML and expected fragments and unwrap successful
 * replies.
 */
package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import com.ibm.cs.passwordmanager.ApiPasswordManager;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.servlet.CsAPI;
import com.torlavex.cs.servlet.PTaction;
import com.torlavex.cs.servlet.PTactionBase;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CsApiMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import org.w3c.dom.Document;

/**
 * The CsAPI servlet's XML interface in the app started in Jetty: its entry over HTTP up to the licence check,
 * then each group of actions through the servlet's own dispatch just behind the check, with tokens from
 * CcmApi.activateDatabaseAdmin (Admin) and activateUser (alice, User).
 */
public class CsApiTest {
	/**
	 * Path of the one database every action and token names; it goes out as csapi_database,
	 * csapi_database_name or csapi_action_item, and server_databases must list exactly it.
	 */
	private static final String DB = "/ccmdb/change";
	/**
	 * A class rule wraps the whole class, so one app instance serves every test; its base URL,
	 * webapp directory and tmp folder are read by the tests and helpers below.
	 */
	@ClassRule
	public static RunningApp app = new RunningApp();
	/**
	 * Admin-role token made once in startTheApp and reused by most calls; each alice token is made
	 * on demand instead.
	 */
	private static String admin;

	@BeforeClass
	public static void startTheApp() throws Exception {
		// Made directly through CcmApi rather than through a login action, which over HTTP meets
		// the licence refusal checked in entryAnswersTheLicenceRefusal.
		admin = new CcmApi().activateDatabaseAdmin(DB);
	}

	/** Over HTTP the entry stops at the licence check, for a login and for a token; before it, missing data is refused. */
	@Test
	public void entryAnswersTheLicenceRefusal() throws Exception {
		// Expected reply to any login or token action over HTTP: faultcode 7 with the
		// licenseNotFound resource string, in the same two-element layout fault() builds, with a
		// newline between them.
		String refused = "<faultcode>7</faultcode>\n<faultstring>" + PTUtility.getSystemData().getResourceString("licenseNotFound") + "</faultstring>";
		// Login fields shared by each login attempt below; only the password element and the
		// csapi_encrypted flag appended after it differ between attempts.
		String login = "<csapi_user>alice</csapi_user><csapi_role>User</csapi_role><csapi_database>" + DB + "</csapi_database>";
		assertContains(post(envelope(null, "login", login + "<csapi_password>alice123</csapi_password>")), refused);
		// csapi_encrypted=true: the password is read through ApiPasswordManager
		String encrypted = new ApiPasswordManager().encrypt("alice123");
		// An encrypted correct password passes authentication and meets the same licence refusal
		// as the plain one.
		assertContains(post(envelope(null, "login", login + "<csapi_password>" + encrypted + "</csapi_password><csapi_encrypted>true</csapi_encrypted>")), refused);
		// A different value sent as encrypted fails with faultcode 2 and the authenticationFailed
		// string, so authentication is checked before the licence check is reached.
		assertContains(post(envelope(null, "login", login + "<csapi_password>YWxpY2UxMjM=</csapi_password><csapi_encrypted>true</csapi_encrypted>")),
				fault(2, PTUtility.getSystemData().getResourceString("authenticationFailed")));
		// a version query needs no token; a token's action meets the same check
		assertContains(post(envelope(null, "APIVersion", "")), "<faultcode>0</faultcode>");
		// The APIVersion above answers faultcode 0 without a token, while an action sent with an
		// alice token gets the licence refusal.
		assertContains(post(envelope(alice(), "GetAttributes", "")), refused);
		// Removing the action flag element from an otherwise valid token request leaves no action,
		// answered with faultcode 1 and the missing action data message.
		assertContains(post(envelope(alice(), "GetAttributes", "").replace("<csapi_action_flag>GetAttributes</csapi_action_flag>", "")),
				fault(1, "Missing required action data"));
		// GetAttributes without any token is refused with faultcode 1 Missing token, unlike
		// APIVersion above.
		assertContains(post(envelope(null, "GetAttributes", "")), fault(1, "Missing token"));
	}

	/** A CR made through CRSubmit, read back, modified, transitioned and deleted. */
	@Test
	public void changeRequests() throws Exception {
		// Each submitted CR is entered with severity Major, which the first read checks.
		String crid = submit("Made through CsAPI");
		// PreCRModify answers the values of the attributes named in csapi_attribute_flag, joined
		// by a vertical bar, each as a name/value pair matched with value().
		String read = ok(call(admin, "PreCRModify", "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_attribute_flag>problem_synopsis|severity|crstatus</csapi_attribute_flag>"));
		assertContains(read, value("problem_synopsis", "Made through CsAPI"), value("severity", "Major"), value("crstatus", "entered"));

		// the answer names the CR it modified, by its type abbreviation and id
		assertContains(ok(call(admin, "CRModify", data(attr("problem_number", crid) + attr("severity", "Minor")))), "Modified CR " + crid + ".");
		// Setting crstatus to assigned moves the CR along its transition; the read after it checks
		// both this move and the earlier severity change.
		ok(call(admin, "CRTransition", data(attr("problem_number", crid) + attr("crstatus", "assigned"))));
		read = ok(call(admin, "PreCRModify", "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_attribute_flag>severity|crstatus</csapi_attribute_flag>"));
		assertContains(read, value("severity", "Minor"), value("crstatus", "assigned"));
		// The full name is built from the id as probtrac/problem/problem<id>/1, so CR 12 gives
		// probtrac/problem/problem12/1.
		assertEquals("probtrac/problem/problem" + crid + "/1", ok(call(admin, "GetCRFullName", "<csapi_cr_id>" + crid + "</csapi_cr_id>")));
		// the attributes of a transition's form with the times they were last changed
		assertContains(ok(call(admin, "CRAttrWithTimeStamp", "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_template_flag>assigned2resolved</csapi_template_flag>"
				+ "<csapi_attribute_flag>severity</csapi_attribute_flag>")), "assigned2resolved:Resolve", value("severity", "Minor"));

		// CRSubmit with no csapi_request_data element is refused with faultcode 1 naming the
		// missing request data.
		assertContains(call(admin, "CRSubmit", ""), fault(1, "Missing required action data: request data"));
		// A transition from assigned straight to closed is refused with faultcode 1000; only the
		// code is checked, not the message.
		assertContains(call(admin, "CRTransition", data(attr("problem_number", crid) + attr("crstatus", "closed"))), "<faultcode>1000</faultcode>");
		// delete_cr answers the java0187 resource string; afterwards the id is unknown and
		// PreCRModify gives faultcode 4.
		assertEquals(PTUtility.getSystemData().getResourceString("java0187"), ok(call(admin, "delete_cr", "<csapi_cr_id>" + crid + "</csapi_cr_id>")));
		assertContains(call(admin, "PreCRModify", "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_attribute_flag>severity</csapi_attribute_flag>"),
				"<faultcode>4</faultcode>", "Unknown change request");
	}

	/**
	 * A CR copied through the process's COPY transition: PreCRCopy lists the values the copy inherits, the copy form
	 * shows them to a User, and its post makes the copy, related to its source as the transition's relation names;
	 * CRSubmitCRAssoc makes one as well.
	 */
	@Test
	public void copyAChangeRequest() throws Exception {
		// copy holds the COPY transition's template flag and the source CR id; it is reused by
		// PreCRCopy, by the submit form and, with the id swapped, by the unknown-CR check at the
		// end.
		String crid = submit("To be copied"), copy = "<csapi_template_flag>COPY_sub_problem2entered</csapi_template_flag><csapi_cr_id>" + crid + "</csapi_cr_id>";
		assertContains(ok(call(admin, "PreCRCopy", copy)), "<csapi_cobject_vector_transitions>COPY_sub_problem2entered:Copy</csapi_cobject_vector_transitions>",
				value("problem_synopsis", "To be copied"), value("severity", "Major"));
		// The form comes back HTML-escaped inside the XML reply; the three replaces undo &quot;,
		// &lt; and &gt; so attribute text can be matched and hidden field values extracted.
		String user = alice(), form = ok(call(user, "problem_submit_form", copy)).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
		// The copy form shows the source's synopsis as the field's initial value, so the inherited
		// value reaches the User.
		assertContains(form, "name=\"problem_synopsis\" size=\"60\" data-required=\"true\" data-readonly=\"false\" value=\"To be copied\"");
		// Builds the post the copy form would send: fixed values where given, otherwise the form's
		// own hidden field value.
		RequestParameters post = new RequestParameters();
		// The regex is DOTALL and greedy, so it takes the value of the last name="X" value="..."
		// pair in the form; if the field is absent, replaceAll leaves the whole form as the value.
		for (String[] field : new String[][] { { "token", user }, { "role", "User" }, { "ACTION_FLAG", null }, { "TEMPLATE_FLAG", null }, { "problem_number", null },
				{ "RELATION_NAME", null }, { "crstatus", null }, { "problem_synopsis", "Copied" }, { "severity", "Major" } })
			post.addParameter(field[0], field[1] != null ? field[1] : form.replaceAll("(?s).*name=\"" + field[0] + "\" value=\"([^\"]*)\".*", "$1"));
		// SubmitAction is looked up with getDeclaredMethod on PTactionBase and made accessible,
		// then run on a new PTaction with a fresh PTError, as the web client's post would be run.
		Method submit = PTactionBase.class.getDeclaredMethod("SubmitAction", RequestParameters.class, PTError.class);
		submit.setAccessible(true);
		// A status message div in the answer page marks a completed submit; the copy itself is
		// then found through its relation.
		assertContains((String) submit.invoke(new PTaction(), post, new PTError()), "<div id=\"statusMessage\">");
		// Only one sub_problem relation exists at this point, since the source CR was made earlier
		// in this test.
		List<String> copies = related(crid, "sub_problem");
		assertEquals(1, copies.size());
		assertContains(ok(call(admin, "PreCRModify", "<csapi_cr_id>" + copies.get(0) + "</csapi_cr_id><csapi_attribute_flag>problem_synopsis|crstatus</csapi_attribute_flag>")),
				value("problem_synopsis", "Copied"), value("crstatus", "entered"));
		// CRSubmitCRAssoc makes a new CR and relates it to csapi_cr_id by csapi_relation_flag in
		// one action; its answer is the new CR's id.
		String made = ok(call(admin, "CRSubmitCRAssoc", "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_relation_flag>sub_problem</csapi_relation_flag>"
				+ data(attr("crstatus", "entered") + attr("problem_synopsis", "Copied again"))));
		// containsAll rather than equality, since the source is now related to both the form-made
		// copy and this one.
		assertTrue(related(crid, "sub_problem").containsAll(Arrays.asList(copies.get(0), made)));
		// The same copy flags with the source id replaced by an id no CR here holds give faultcode
		// 4.
		assertContains(call(admin, "PreCRCopy", copy.replace(crid, "999999")), "<faultcode>4</faultcode>", "Unknown change request");
	}

	/**
	 * A report and its query defined in the configuration (with the attributes it shows), taken up by loadconfig
	 * and read back; data_report lists a CR made through the API, and finds it by a query string.
	 */
	@Test
	public void reportsAndQueries() throws Exception {
		// Appends attribute, query, problem definition and report entries to user_framework.cfg;
		// nothing in this class removes them, and the loadconfig below makes the server read them.
		Files.write(new File(app.webapp, "WEB-INF/wsconfig/user_framework.cfg").toPath(), ("[CCM_ATTRIBUTE][NAME]problem_number[/NAME][TYPE]CCM_READONLY[/TYPE][/CCM_ATTRIBUTE]\n"
				+ "[CCM_ATTRIBUTE][NAME]problem_synopsis[/NAME][TYPE]CCM_STRING[/TYPE][/CCM_ATTRIBUTE]\n[CCM_ATTRIBUTE][NAME]crstatus[/NAME][TYPE]CCM_READONLY[/TYPE][/CCM_ATTRIBUTE]\n"
				+ "[CCM_ATTRIBUTE][NAME]cvid[/NAME][TYPE]CCM_READONLY[/TYPE][/CCM_ATTRIBUTE]\n[CCM_ATTRIBUTE][NAME]modifiable_in[/NAME][TYPE]CCM_READONLY[/TYPE][/CCM_ATTRIBUTE]\n"
				+ "[CCM_ATTRIBUTE][NAME]instance[/NAME][TYPE]CCM_READONLY[/TYPE][/CCM_ATTRIBUTE]\n"
				+ "[CCM_QUERY][NAME]Entered CRs[/NAME][QRY_STRING]crstatus='entered'[/QRY_STRING][/CCM_QUERY]\n"
				+ "[CCM_PROBLEM][NAME]API CR rows[/NAME][ATTRS]problem_number|problem_synopsis|crstatus[/ATTRS][/CCM_PROBLEM]\n"
				+ "[CCM_REPORT][NAME]API CRs[/NAME][QUERY]Entered CRs[/QUERY][PROBLEM_DEF]API CR rows[/PROBLEM_DEF][EXPORT_FORMAT]XML[/EXPORT_FORMAT][/CCM_REPORT]\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// loadconfig rereads the configuration, so GetReport and GetQuery can find API CRs and
		// Entered CRs.
		assertEquals("Loaded configuration data", ok(call(admin, "loadconfig", "")));
		// GetReport echoes the report's export format, its query's name and string, and its
		// problem definition as the subreport.
		assertContains(ok(call(admin, "GetReport", "<csapi_report>API CRs</csapi_report>")), "<csapi_name>API CRs</csapi_name><csapi_export_form>XML</csapi_export_form>"
				+ "<csapi_qry_name>Entered CRs</csapi_qry_name><csapi_qry_string>crstatus='entered'</csapi_qry_string>", "<csapi_subreport_name>API CR rows</csapi_subreport_name>");
		assertEquals("<csapi_name>Entered CRs</csapi_name><csapi_qry_string>crstatus='entered'</csapi_qry_string><csapi_date_last_run></csapi_date_last_run>",
				ok(call(admin, "GetQuery", "<csapi_query>Entered CRs</csapi_query>")));
		// the report lists a CR made through the API; with a query string it finds only that CR once transitioned
		String crid = submit("Listed by a report");
		// list names the report and limits the returned columns to problem_number and
		// problem_synopsis.
		String list = "<csapi_chosen_report>API CRs</csapi_chosen_report><csapi_attribute_list>problem_number|problem_synopsis</csapi_attribute_list>";
		// Without a query string data_report runs the report's own query, crstatus='entered', so
		// the new entered CR is listed.
		assertContains(ok(call(admin, "data_report", list)), value("problem_number", crid), value("problem_synopsis", "Listed by a report"));
		ok(call(admin, "CRTransition", data(attr("problem_number", crid) + attr("crstatus", "assigned"))));
		// A query string takes the place of the report's query: after the transition only this CR
		// matches, giving a vector size of 1.
		String found = ok(call(admin, "data_report", list + "<csapi_query_string>crstatus='assigned' and problem_synopsis='Listed by a report'</csapi_query_string>"));
		assertContains(found, "<csapi_cobject_vector_size>1</csapi_cobject_vector_size>", value("problem_number", crid));
		// The report's own entered query no longer lists the transitioned CR.
		assertTrue(found, !ok(call(admin, "data_report", list)).contains("Listed by a report"));
		// the query action runs the report at once (no completion check page); its definition names no templates,
		// so it answers the report status page in place of the report
		assertContains(ok(call(admin, "query", "<csapi_chosen_report>API CRs</csapi_chosen_report><csapi_query_string>problem_synopsis='Listed by a report'</csapi_query_string>")),
				"<div id=\"reportStatus\">");
		// An unknown report name and a query action with no report name both fail with faultcode
		// 1.
		assertContains(call(admin, "data_report", "<csapi_chosen_report>None</csapi_chosen_report>"), fault(1, "Unable to find the choosen report."));
		assertContains(call(admin, "query", ""), fault(1, "Must provide a report name"));
	}

	/**
	 * The report action answers the content of a report whose definition names its templates: the report's name and
	 * count of CRs, then a row of each CR's values from the attribute template and its sub-template.
	 */
	@Test
	public void reportWithATemplate() throws Exception {
		// The main template goes into the reports directory, where MAIN_TEMPLATE names it by bare
		// file name; mkdirs creates the directory if it does not yet exist.
		File template = new File(PTUtility.getReportsDir(), "api_rows.html");
		template.getParentFile().mkdirs();
		// Each WSLET marker with a REPORT_ parameter is filled with the report's name, its CR
		// count, or the rows built from the attribute templates.
		Files.write(template.toPath(), ("<html><body><h1><!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_REPORTNAME VALUE=true --> /WSLET --></h1>\n"
				+ "<p>count <!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_COUNT VALUE=true --> /WSLET --></p>\n"
				+ "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_ATTRS VALUE=true --> /WSLET -->\n</body></html>\n").getBytes(StandardCharsets.UTF_8));
		// The problem definition gives each attribute a column index, sorts rows by problem_number
		// as an integer ascending, and names the column templates; the report exports HTML.
		Files.write(new File(app.webapp, "WEB-INF/wsconfig/user_framework.cfg").toPath(), ("[CCM_QUERY][NAME]Templated CRs[/NAME][QRY_STRING]problem_synopsis='In a templated report'[/QRY_STRING][/CCM_QUERY]\n"
				+ "[CCM_PROBLEM][NAME]Templated rows[/NAME][ATTRS]problem_number:0:|problem_synopsis:1:[/ATTRS][SORT_ORDER]problem_number:int:A[/SORT_ORDER]"
				+ "[MAIN_TEMPLATE]api_rows.html[/MAIN_TEMPLATE][ATTR_TEMPLATE]user_framework/column_attr.html[/ATTR_TEMPLATE]"
				+ "[AUTO_ATTR_TEMPLATE]user_framework/column_auto_attr.html[/AUTO_ATTR_TEMPLATE][SPAN_ATTR_TEMPLATE]user_framework/column_auto_attr.html[/SPAN_ATTR_TEMPLATE][/CCM_PROBLEM]\n"
				+ "[CCM_REPORT][NAME]Templated[/NAME][QUERY]Templated CRs[/QUERY][PROBLEM_DEF]Templated rows[/PROBLEM_DEF][EXPORT_FORMAT]HTML[/EXPORT_FORMAT][/CCM_REPORT]\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// The templated report's entries become known only after this reload.
		assertEquals("Loaded configuration data", ok(call(admin, "loadconfig", "")));
		// The synopsis is the only thing the Templated CRs query matches on, so this CR is the one
		// row.
		String crid = submit("In a templated report"), report = "<csapi_chosen_report>Templated</csapi_chosen_report>";
		// With one matching CR the answer is the main template with its markers filled: the name
		// Templated, count 1, one row of id and synopsis, then the row's newline and the
		// template's own line break.
		assertEquals("<html><body><h1>Templated</h1>\n<p>count 1</p>\n<tr><td>" + crid + "</td><td>In a templated report</td></tr>\n\n</body></html>\n",
				ok(call(admin, "report", report)));
		// the shipped Column report shows the attributes of its definition in their order, and no others
		assertContains(ok(call(admin, "report", "<csapi_chosen_report>Column</csapi_chosen_report><csapi_query_string>problem_synopsis='In a templated report'</csapi_query_string>")),
				"<tr><td>" + crid + "</td><td>In a templated report</td><td>Major</td></tr>");
		// the CR report runs it the same way; the definition is exported from the system configuration
		assertEquals(ok(call(admin, "report", report)), ok(call(admin, "problemreport", report)));
		// Equality with the report action's page shows problemreport and immediate_report produce
		// the very same output.
		assertEquals(ok(call(admin, "report", report)), ok(call(admin, "immediate_report", report)));
		// Profile type 1 reads and writes a user's own reports, while the export below uses
		// profile type 3 for the system configuration.
		String reports = report + "<csapi_datalistbox>Reports</csapi_datalistbox>", mine = reports + "<csapi_profile_type>1</csapi_profile_type>";
		String exported = ok(call(admin, "exportAReport", reports + "<csapi_profile_type>3</csapi_profile_type>"));
		// The exported reply holds the definition in configuration-file syntax inside
		// csapi_config_file, which add_user_report then takes as its input.
		assertContains(exported, "<csapi_config_file>", "[CCM_REPORT][NAME]Templated[/NAME]");
		// the definition added to a user's own reports, then deleted from them
		assertEquals(PTUtility.getSystemData().getResourceString("java0454"), ok(call(alice(), "add_user_report", mine
				+ exported.replaceAll(".*(<csapi_config_file>.*</csapi_config_file>).*", "$1"))));
		// Reading the definition back from alice's own reports shows add_user_report stored it
		// under her profile.
		assertContains(ok(call(alice(), "exportAReport", mine)), "[CCM_REPORT][NAME]Templated[/NAME]");
		assertEquals(PTUtility.getSystemData().getResourceString("java0416"), ok(call(alice(), "delete_user_report", mine)));
		// After delete_user_report her own list holds no Templated definition.
		assertTrue(!ok(call(alice(), "exportAReport", mine)).contains("Templated"));
		// a report made on it in a user's folder, exported with the folder, then moved out of it
		String user = alice(), kept = "<csapi_datalistbox>Reports</csapi_datalistbox><csapi_profile_type>1</csapi_profile_type><csapi_folder_name>Kept</csapi_folder_name>";
		ok(call(user, "addFolder", kept));
		// createReport files Mine in Kept, based on the Templated report with its own query string
		// and increment size 0.
		assertEquals(PTUtility.getSystemData().getResourceString("java0454"), ok(call(user, "createReport", kept + "<csapi_name>Mine</csapi_name><csapi_description>Entered ones</csapi_description>"
				+ "<csapi_chosen_report>Templated</csapi_chosen_report><csapi_qry_string>crstatus='entered'</csapi_qry_string><csapi_increment_size>0</csapi_increment_size>")));
		// a report without a description is kept as well
		ok(call(user, "createReport", kept + "<csapi_name>Undescribed</csapi_name><csapi_chosen_report>Templated</csapi_chosen_report>"
				+ "<csapi_qry_string>crstatus='assigned'</csapi_qry_string><csapi_increment_size>0</csapi_increment_size>"));
		// Exporting the folder yields a definition for each report in it, here Mine with its query
		// string and Undescribed.
		assertContains(ok(call(user, "exportReportsFromFolder", kept)), "[CCM_REPORT][NAME]Mine[/NAME]", "crstatus='entered'", "[CCM_REPORT][NAME]Undescribed[/NAME]");
		// The replaceAll drops the folder name element, which is last in kept, so only the list
		// and profile type remain; Mine is named as the member to move to the root.
		assertEquals("Successfully moved folder members to root folder.", ok(call(user, "moveFolderMembers", kept.replaceAll("<csapi_folder_name>.*", "")
				+ "<csapi_members_list>Mine</csapi_members_list>")));
		// Once moved, Mine is no longer part of the folder's export.
		assertTrue(!ok(call(user, "exportReportsFromFolder", kept)).contains("Mine"));
	}

	/** The PTweb forms the API serves: each needs its template flag; the templates are the HTML client's. */
	@Test
	public void htmlForms() throws Exception {
		// Each form action without csapi_template_flag is refused with faultcode 1 naming the
		// template flag.
		for (String form : new String[] { "query_form", "problem_show_form", "problem_submit_form", "task_show_form", "frameset_form" })
			assertContains(call(admin, form, ""), fault(1, "Missing required action data: template flag"));
		// An unknown template name gets faultcode 1000 rather than a missing-data fault.
		assertContains(call(admin, "query_form", "<csapi_template_flag>NoSuchTemplate</csapi_template_flag>"), "<faultcode>1000</faultcode>");
		// a template the HTML client ships, filled for the token's user
		assertContains(ok(call(admin, "frameset_form", "<csapi_template_flag>Frameset</csapi_template_flag>")), "<frameset ",
				"PTweb?ACTION_FLAG=main_buttonbar_form&amp;TEMPLATE_FLAG=MainButtonBar&amp;token=" + admin + "&amp;role=Admin");
		// Other client templates are checked only for a telling fragment: the task form's title
		// and the reports dialog's html tag.
		assertContains(ok(call(admin, "task_submit_form", "<csapi_template_flag>TaskSubmit</csapi_template_flag>")), "<title>New task</title>");
		assertContains(ok(call(admin, "report_form", "<csapi_template_flag>DialogReportsLite</csapi_template_flag>")), "<html>");
		// a CR's and a task's forms, by a template's name or by the one an attribute's value names
		String crid = submit("Shown in a form"), task = ok(call(admin, "TaskSubmit", data(attr("task_synopsis", "Shown as well") + attr("status", "registered"))));
		// ids carries both the CR and the task id, so one string serves every show form below.
		String ids = "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_task_id>" + task + "</csapi_task_id>";
		// Each entry is action:flag, split on the colon; both CR forms must offer the
		// entered-to-assigned transition link for this CR.
		for (String form : new String[] { "problem_show_form:DefaultCRShow", "problem_attr_show_form:crstatus" })
			assertContains(ok(call(admin, form.split(":")[0], "<csapi_template_flag>" + form.split(":")[1] + "</csapi_template_flag>" + ids)), "<title>Change request</title>",
					"TEMPLATE_FLAG=entered2assigned&problem_number=" + crid + "&");
		// The task forms are matched on their title and the task's synopsis.
		for (String form : new String[] { "task_show_form:TaskShow", "task_attr_show_form:status" })
			assertContains(ok(call(admin, form.split(":")[0], "<csapi_template_flag>" + form.split(":")[1] + "</csapi_template_flag>" + ids)), "<title>Task</title>",
					"Shown as well");
	}

	@Test
	public void loginAndSession() throws Exception {
		// pre_login checks the password and answers the user's roles, each followed by a comma;
		// for alice that is User only.
		assertEquals("User,", ok(call(null, "pre_login", "<csapi_user>alice</csapi_user><csapi_password>alice123</csapi_password><csapi_database>" + DB + "</csapi_database>")));
		// A wrong password gives faultcode 2, the authentication failure code.
		assertContains(call(null, "pre_login", "<csapi_user>alice</csapi_user><csapi_password>wrong</csapi_password><csapi_database>" + DB + "</csapi_database>"),
				"<faultcode>2</faultcode>");
		// The two version actions give the same answer, and neither needs a token.
		assertEquals(ok(call(null, "APIVersion", "")), ok(call(null, "ServerVersion", "")));
		// the local admin may become another user, whose login then meets the licence check
		assertContains(call(admin, "switch_user", "<csapi_username>bob</csapi_username><csapi_role_name>User</csapi_role_name><csapi_database_name>" + DB + "</csapi_database_name>"),
				"<faultcode>7</faultcode>");
		// From a User token switch_user is refused with faultcode 1000.
		assertContains(call(alice(), "switch_user", "<csapi_username>bob</csapi_username><csapi_role_name>User</csapi_role_name>"), "<faultcode>1000</faultcode>");
		// bob gets a token directly from CcmApi, so logout can be checked against the session
		// table.
		String bob = new CcmApi().activateUser("bob", DB, null, "User");
		ok(call(bob, "logout", ""));
		// After logout no active user info remains for bob in that database and role.
		assertNull(PTUtility.getSessionTable().getUserTable().getActiveUserInfo("bob", DB, null, "User"));
	}

	@Test
	public void tasks() throws Exception {
		String crid = submit("Has tasks");
		// TaskSubmit answers the new task number, which must be all digits.
		String task = ok(call(admin, "TaskSubmit", data(attr("task_synopsis", "API task") + attr("resolver", "jsmith"))));
		assertTrue(task, task.matches("[0-9]+"));
		ok(call(admin, "TaskModify", data(attr("task_number", task) + attr("task_synopsis", "Changed"))));
		assertContains(ok(call(admin, "PreTaskModify", "<csapi_task_id>" + task + "</csapi_task_id><csapi_attribute_flag>task_synopsis|resolver</csapi_attribute_flag>")),
				value("task_synopsis", "Changed"), value("resolver", "jsmith"));
		// TaskSubmitCRAssoc makes a task associated with the CR in one action; its answer ends in
		// a space and the new task number.
		String associated = ok(call(admin, "TaskSubmitCRAssoc", "<csapi_cr_id>" + crid + "</csapi_cr_id>" + data(attr("task_synopsis", "For the CR"))));
		assertTrue(associated, associated.matches(".* [0-9]+"));
		// The CR's associated tasks are read through the task service with the admin's user info,
		// asking only for task_number.
		FormData tasks = ServiceLocator.taskService().getAssociatedTasks(new CcmApi().GetActiveUserInfo(admin), crid, Arrays.asList("task_number"), new PTError());
		// The greedy ".* " drops everything up to the last space, so an answer ending in " 42"
		// leaves 42, which must equal the first associated task's number.
		assertEquals(associated.replaceAll(".* ", ""), Collections.list(tasks.<FormItem>enumValues()).get(0).getAttribute("task_number").getValue());
		// The task's full name is built like a CR's: probtrac/task/task<id>/1.
		assertEquals("probtrac/task/task" + task + "/1", ok(call(admin, "GetTaskFullName", "<csapi_task_id>" + task + "</csapi_task_id>")));
		assertEquals("Deleted Task", ok(call(admin, "delete_task", "<csapi_task_id>" + task + "</csapi_task_id>")));
		// Without a csapi_task_id delete_task fails with faultcode 1.
		assertContains(call(admin, "delete_task", ""), fault(1, "Missing required Task ID"));
	}

	@Test
	public void relations() throws Exception {
		String from = submit("Relates"), to = submit("Related");
		// A one-way problem_problem relation named related_cr, from the first CR to the second.
		String relate = "<csapi_from_object>" + from + "</csapi_from_object><csapi_to_object>" + to + "</csapi_to_object>"
				+ "<csapi_both_way_relationship>false</csapi_both_way_relationship><csapi_relation_type>problem_problem</csapi_relation_type>"
				+ "<csapi_relation_flag>related_cr</csapi_relation_flag>";
		ok(call(admin, "CreateRelation", relate));
		// related lists the CRs related_cr points to from the first CR: exactly the second one.
		assertEquals(Arrays.asList(to), related(from, "related_cr"));
		ok(call(admin, "DeleteRelation", relate));
		// DeleteRelation with the same data removes it, leaving no related CR.
		assertEquals(Collections.emptyList(), related(from, "related_cr"));
		// With an empty relation flag the same request fails with faultcode 1.
		assertContains(call(admin, "CreateRelation", relate.replace("related_cr", "")), fault(1, "Missing required relationship data"));
	}

	@Test
	public void objectsAndCvs() throws Exception {
		String cvid = attach("Has an attachment", "notes.txt", "attached through the API\n");
		// get_object streams the content itself rather than an XML reply, so it is compared with
		// call's raw output.
		assertEquals("attached through the API\n", call(admin, "get_object", "<csapi_cvid>" + cvid + "</csapi_cvid>"));
		// 25 is the character count of the body: 24 characters of text plus the newline.
		assertEquals("25", ok(call(admin, "GetAttachmentSize", "<csapi_cvid>" + cvid + "</csapi_cvid>")));
		// the object's content replaced by another body CsOBJ saved, and read back from its source
		ok(call(admin, "set_object", "<csapi_cvid>" + cvid + "</csapi_cvid><csapi_action_item>" + saved("replaced\n") + "</csapi_action_item>"
				+ "<csapi_comment>new</csapi_comment><csapi_attachment_size>9</csapi_attachment_size>"));
		// The size 9 sent with set_object is the length of replaced plus its newline;
		// get_object_source also answers the raw content.
		assertEquals("replaced\n", call(admin, "get_object_source", "<csapi_cvid>" + cvid + "</csapi_cvid>"));
		// The comment sent with set_object is stored as the object's comment attribute.
		assertContains(ok(call(admin, "PreObjectModify", "<csapi_cvid>" + cvid + "</csapi_cvid><csapi_attribute_flag>comment</csapi_attribute_flag>")), value("comment", "new"));

		// create_new_cv answers the new object's id for a working ascii object named note at
		// version 1 in probtrac.
		String cv = ok(call(admin, "create_new_cv", "<csapi_cv_state>working</csapi_cv_state><csapi_cv_subsys>probtrac</csapi_cv_subsys>"
				+ "<csapi_cv_type>ascii</csapi_cv_type><csapi_cv_version>1</csapi_cv_version><csapi_cv_name>note</csapi_cv_name>"));
		// get_cv answers text lines joined by an escaped BR tag, so &lt;BR&gt; appears literally
		// in the response.
		assertContains(ok(call(admin, "get_cv", "<csapi_cvid>" + cv + "</csapi_cvid>")), "name: note&lt;BR&gt;version: 1", "status: working");
		ok(call(admin, "delete_cv", "<csapi_cvid>" + cv + "</csapi_cvid>"));
		// After delete_cv the same query still answers faultcode 0, with a No object message
		// rather than a fault.
		assertEquals("No object " + cv, ok(call(admin, "get_cv", "<csapi_cvid>" + cv + "</csapi_cvid>")));
		assertContains(call(admin, "get_server_file", ""), fault(1, "Missing required server file name"));
		// CreateMiscObject wraps the new id in a csapi_cvid element.
		assertTrue(ok(call(admin, "CreateMiscObject", "<csapi_action_item>misc_note</csapi_action_item>")).matches("<csapi_cvid>[0-9]+</csapi_cvid>"));
		// a CV found by its name, then deleted by it
		String found = "<csapi_cv_subsys>probtrac</csapi_cv_subsys><csapi_cv_type>ascii</csapi_cv_type><csapi_cv_version>1</csapi_cv_version><csapi_cv_name>found</csapi_cv_name>";
		cv = ok(call(admin, "create_new_cv", "<csapi_cv_state>working</csapi_cv_state>" + found));
		assertEquals(cv, ok(call(admin, "get_new_cv", found)));
		ok(call(admin, "delete_new_cv", found));
		// Once deleted, the lookup by name fails with faultcode 1000.
		assertContains(call(admin, "get_new_cv", found), fault(1000, "Failed to get cv"));
	}

	/** A task transitioned, the CR and task forms of their templates, attributes of an object, and a file from the server's temp directory. */
	@Test
	public void transitionsFormsAndCvAttributes() throws Exception {
		String task = ok(call(admin, "TaskSubmit", data(attr("task_synopsis", "To transition") + attr("status", "registered"))));
		// TaskTransition moves the task from registered to task_assigned by setting status.
		ok(call(admin, "TaskTransition", data(attr("task_number", task) + attr("status", "task_assigned"))));
		assertContains(ok(call(admin, "PreTaskModify", "<csapi_task_id>" + task + "</csapi_task_id><csapi_attribute_flag>status</csapi_attribute_flag>")), value("status", "task_assigned"));
		// TaskTransition with no request data is refused like CRSubmit.
		assertContains(call(admin, "TaskTransition", ""), fault(1, "Missing required action data: request data"));
		// each form lists the attributes of its template, with the transitions it offers
		String crid = submit("Has forms"), ids = "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_task_id>" + task + "</csapi_task_id>";
		// Each row is the action, its template flag, and a fragment the reply must hold: the
		// transition it offers or a value of the CR or task.
		String[][] forms = { { "PreCRSubmit", "START_HERE2entered", "START_HERE2entered:Submit" }, { "PreCRTransition", "entered2assigned", value("instance", "probtrac") },
				{ "PreCRAttrModify", "crstatus", value("problem_synopsis", "Has forms") }, { "PreTaskSubmit", "TaskSubmit", "START_HERE2registered:Create Task" },
				{ "PreTaskModify", "TaskShow", value("task_synopsis", "To transition") }, { "PreTaskTransition", "TaskShow", value("status", "task_assigned") },
				{ "PreTaskCopy", "TaskSubmit", "COPY_associated_task2registered:Create Task" } };
		for (String[] form : forms)
			assertContains(ok(call(admin, form[0], "<csapi_template_flag>" + form[1] + "</csapi_template_flag>" + ids)), "<csapi_cobject_vector>", form[2]);
		String cv = ok(call(admin, "create_new_cv", "<csapi_cv_state>working</csapi_cv_state><csapi_cv_subsys>probtrac</csapi_cv_subsys>"
				+ "<csapi_cv_type>ascii</csapi_cv_type><csapi_cv_version>1</csapi_cv_version><csapi_cv_name>attributed</csapi_cv_name>"));
		// owners names the object whose attributes change; read queries it back through get_cv.
		String owners = "<csapi_cv_owners>" + cv + "</csapi_cv_owners>", read = "<csapi_cvid>" + cv + "</csapi_cvid>";
		ok(call(admin, "create_cv_attr", owners + "<csapi_cv_attribute><csapi_cv_name>colour</csapi_cv_name><csapi_cv_type>string</csapi_cv_type><csapi_cv_value>red</csapi_cv_value></csapi_cv_attribute>"));
		// A created attribute appears as the last line of get_cv, name: value after an escaped BR.
		assertTrue(ok(call(admin, "get_cv", read)).endsWith("&lt;BR&gt;colour: red"));
		// modify_cv_attr needs only name and value; the type given at creation stays.
		ok(call(admin, "modify_cv_attr", owners + "<csapi_cv_attribute><csapi_cv_name>colour</csapi_cv_name><csapi_cv_value>blue</csapi_cv_value></csapi_cv_attribute>"));
		assertTrue(ok(call(admin, "get_cv", read)).endsWith("&lt;BR&gt;colour: blue"));
		ok(call(admin, "delete_cv_attr", owners + "<csapi_cv_attribute><csapi_cv_name>colour</csapi_cv_name></csapi_cv_attribute>"));
		// After delete_cv_attr no line of the object names colour.
		assertTrue(!ok(call(admin, "get_cv", read)).contains("colour"));
		// a server file is streamed as it is, then removed
		File file = new File(PTUtility.getTempDir(), "api_server_file.txt");
		// The file is put in the server's temp directory, which get_server_file reads by bare
		// name.
		Files.write(file.toPath(), "from the server\n".getBytes(StandardCharsets.UTF_8));
		String item = "<csapi_action_item>" + file.getName() + "</csapi_action_item>";
		// The content comes back raw, and the file is gone afterwards.
		assertEquals("from the server\n", call(admin, "get_server_file", item));
		assertTrue(!file.exists());
		// A second request for the removed file fails with faultcode 1000 naming it.
		assertContains(call(admin, "get_server_file", item), fault(1000, "Failed to read file: " + file.getName()));
	}

	@Test
	public void configuration() throws Exception {
		// GetAttributes lists every attribute definition, task_synopsis among them.
		assertContains(ok(call(admin, "GetAttributes", "")), "<csapi_cobject_data_name>task_synopsis</csapi_cobject_data_name>");
		assertEquals("Loaded configuration data", ok(call(admin, "loadconfig", "")));
		// loadconfig from a User token is refused with faultcode 1000.
		assertContains(call(alice(), "loadconfig", ""), "<faultcode>1000</faultcode>");
		assertEquals("Reloaded app.settings...", ok(call(admin, "reloadAppSettings", "")));
		assertEquals("Performed configuration action.", ok(call(admin, "section_loadconfig", "<csapi_reload_string_table>true</csapi_reload_string_table>")));
		assertEquals("UTF-8", ok(call(admin, "getEncoding", "")));
		// Compared with the server's own configured default rather than a fixed value.
		assertEquals(PTUtility.getSystemData().GetListboxDefault(), ok(call(admin, "getListboxDefaultValue", "")));
		// An unknown list name gets faultcode 4.
		assertContains(call(admin, "GetList", "<csapi_list>none</csapi_list>"), "<faultcode>4</faultcode>");
		assertContains(ok(call(admin, "GetValueListbox", "<csapi_valuelistbox>TASK_SOURCE_ATTRIBUTES</csapi_valuelistbox>")),
				"<csapi_listbox_value>task_synopsis</csapi_listbox_value><csapi_listbox_label>Synopsis</csapi_listbox_label>");
		// an attribute defined in a configuration file of its own, then known to the server
		String note = "<csapi_cv_attribute><csapi_cobject_data_name>api_note</csapi_cobject_data_name><csapi_cobject_data_type>CCM_STRING</csapi_cobject_data_type>"
				+ "<csapi_cobject_data_label>API note</csapi_cobject_data_label></csapi_cv_attribute>";
		// SetAttributes writes the definitions to a file named by csapi_cfg_name plus .cfg and
		// loads it; the answer names api_attrs.cfg.
		assertEquals("Loaded new attributes from file: api_attrs.cfg", ok(call(admin, "SetAttributes", "<csapi_cfg_name>api_attrs</csapi_cfg_name>" + note)));
		assertContains(ok(call(admin, "GetAttributes", "")), "<csapi_cobject_data_name>api_note</csapi_cobject_data_name><csapi_cobject_data_type>CCM_STRING</csapi_cobject_data_type>"
				+ "<csapi_cobject_data_label>API note</csapi_cobject_data_label>");
		// Defining the same attribute again, even under another file name, is refused, naming the
		// duplicate.
		assertContains(call(admin, "SetAttributes", "<csapi_cfg_name>more_attrs</csapi_cfg_name>" + note), "Attribute(s) already defined: api_note.");
		// Listbox entries pair a value with a label, here a role number with its name.
		assertContains(ok(call(admin, "GetListbox", "<csapi_listbox>CCM_ROLES</csapi_listbox>")), "<csapi_listbox_value>1</csapi_listbox_value><csapi_listbox_label>developer</csapi_listbox_label>");
		assertContains(ok(call(admin, "GetDataListbox", "<csapi_datalistbox>LIFECYCLE_CR_ATTRS</csapi_datalistbox>")), "<csapi_listbox_label>REPORTABLE_ATTRIBUTES_main</csapi_listbox_label>");
	}

	@Test
	public void usersAndGroups() throws Exception {
		// These group actions answer the strings true or false.
		assertEquals("true", ok(call(admin, "doesGroupExist", "<csapi_group_name>Developers</csapi_group_name>")));
		assertEquals("true", ok(call(admin, "isUserInGroup", "<csapi_username>alice</csapi_username><csapi_group_name>Developers</csapi_group_name>")));
		assertEquals("false", ok(call(admin, "doesGroupExist", "<csapi_group_name>Testers</csapi_group_name>")));
		// Testers exists only between createAGroup and deleteAGroup below; bob's membership is
		// checked in between.
		assertEquals("true", ok(call(admin, "createAGroup", "<csapi_group_name>Testers</csapi_group_name>")));
		assertEquals("true", ok(call(admin, "addUserToGroup", "<csapi_username>bob</csapi_username><csapi_group_name>Testers</csapi_group_name>")));
		assertEquals("true", ok(call(admin, "isUserInGroup", "<csapi_username>bob</csapi_username><csapi_group_name>Testers</csapi_group_name>")));
		// user_web_role answers alice's web role in the database.
		assertEquals("User", ok(call(admin, "user_web_role", "<csapi_user>alice</csapi_user><csapi_database>" + DB + "</csapi_database>")));
		assertEquals("true", ok(call(admin, "deleteAGroup", "<csapi_group_name>Testers</csapi_group_name>")));
		assertEquals("false", ok(call(admin, "doesGroupExist", "<csapi_group_name>Testers</csapi_group_name>")));
		// a preference of a user set by the Admin and read back
		String preference = "<csapi_username>alice</csapi_username><csapi_preferenceName>user_report_link_target</csapi_preferenceName>";
		// The ADD item stores the key with its value among alice's user preferences, which
		// getUserPreference then reads back by name.
		assertEquals("Successfully added preference values.", ok(call(admin, "modify_user_preferences", "<csapi_username>alice</csapi_username><csapi_actiontype>user</csapi_actiontype>"
				+ "<csapi_action_item>ADD</csapi_action_item><csapi_keyname>user_report_link_target</csapi_keyname><csapi_keyvalue>_top</csapi_keyvalue>")));
		assertEquals("_top", ok(call(admin, "getUserPreference", preference)));
	}

	/** Users made by AddUser and AddUsers log in with their roles; AddCMRolesForUsers adds a role. */
	@Test
	public void addUsers() throws Exception {
		assertEquals("Created new user", ok(call(admin, "AddUser", "<csapi_adduser_user>carol</csapi_adduser_user><csapi_adduser_password>carol123</csapi_adduser_password>"
				+ "<csapi_adduser_role>User</csapi_adduser_role><csapi_adduser_database>" + DB + "</csapi_adduser_database>")));
		// carol logs in with the password she was given and lists User.
		assertEquals("User,", rolesOf("carol", "User,"));
		// users concatenates one csapi_new_user element per name; each password is the name plus
		// 123, the form rolesOf expects.
		String users = "";
		for (String user : new String[] { "dave", "erin" })
			users += "<csapi_new_user><csapi_adduser_user>" + user + "</csapi_adduser_user><csapi_adduser_password>" + user + "123</csapi_adduser_password>"
					+ "<csapi_adduser_role>User</csapi_adduser_role><csapi_adduser_database>" + DB + "</csapi_adduser_database></csapi_new_user>";
		// AddUsers answers name:result for each new user, joined by a vertical bar in the order
		// given.
		assertEquals("dave:true|erin:true", ok(call(admin, "AddUsers", "<csapi_new_user_count>2</csapi_new_user_count>" + users)));
		assertEquals("User,", rolesOf("erin", "User,"));
		// Adding the ccm_admin role to dave makes pre_login list Admin next to User.
		assertEquals("Successfully modified user roles", ok(call(admin, "AddCMRolesForUsers", "<csapi_mod_user_count>1</csapi_mod_user_count><csapi_mod_user>"
				+ "<csapi_moduser_user>dave</csapi_moduser_user><csapi_moduser_role>ccm_admin</csapi_moduser_role><csapi_moduser_database>" + DB + "</csapi_moduser_database></csapi_mod_user>")));
		assertContains(rolesOf("dave", "Admin,"), "Admin,", "User,");
		// AddUser with only a user name fails with faultcode 1.
		assertContains(call(admin, "AddUser", "<csapi_adduser_user>carol</csapi_adduser_user>"), fault(1, "Missing required new user data"));
	}

	/** AddUsers and AddCMRolesForUsers without their count are answered as missing data. */
	@Test
	public void addUsersWithoutACount() throws Exception {
		// Without csapi_new_user_count or csapi_mod_user_count the user elements alone are refused
		// with faultcode 1.
		assertContains(call(admin, "AddUsers", "<csapi_new_user><csapi_adduser_user>frank</csapi_adduser_user></csapi_new_user>"),
				fault(1, "Missing required action data: new user count or new users"));
		assertContains(call(admin, "AddCMRolesForUsers", "<csapi_mod_user><csapi_moduser_user>frank</csapi_moduser_user></csapi_mod_user>"),
				fault(1, "Missing required action data: mod user count or mod users"));
	}

	/** The roles pre_login lists for a user (password: name123), once the background refresh of privileges shows the expected one. */
	private static String rolesOf(String user, String expected) throws Exception {
		String roles = null;
		// At most 100 tries with 100 ms after each, about 10 seconds; the sleep sits in the
		// update, so it runs once more after the try that matched.
		for (int i = 0; i < 100 && (roles == null || !roles.contains(expected)); i++, Thread.sleep(100))
			roles = ok(call(null, "pre_login", "<csapi_user>" + user + "</csapi_user><csapi_password>" + user + "123</csapi_password><csapi_database>" + DB + "</csapi_database>"));
		// The last answer is returned even without a match, so the caller's assertion shows what
		// pre_login gave.
		return roles;
	}

	@Test
	public void serverAdministration() throws Exception {
		// The single database is listed with its path as value and its last path element as label.
		assertEquals("<csapi_listbox_value>" + DB + "</csapi_listbox_value><csapi_listbox_label>change</csapi_listbox_label>", ok(call(admin, "server_databases", "")));
		ok(call(admin, "disable_database", "<csapi_action_item>" + DB + "</csapi_action_item>"));
		// Disabling and enabling are checked through CcmApi's own flag, not through the reply.
		assertTrue(new CcmApi().isDatabaseDisabled(DB));
		ok(call(admin, "enable_database", "<csapi_action_item>" + DB + "</csapi_action_item>"));
		assertTrue(!new CcmApi().isDatabaseDisabled(DB));
		assertContains(ok(call(admin, "get_host_settings", "")), "<hostname>localhost</hostname>");
		assertEquals("<csapi_listbox_value>localhost</csapi_listbox_value><csapi_listbox_label>unix</csapi_listbox_label>", ok(call(admin, "server_hosts", "")));
		assertContains(ok(call(admin, "get_database_settings", "")), "<path>" + DB + "</path>");
		assertEquals("Refreshed users for all databases", ok(call(admin, "refresh_cm_security_and_users", "")));
		// csapi_action_item false sets the debug flag off, as the answer reports.
		assertEquals("Toggled the debug flag to OFF", ok(call(admin, "toggledebug", "<csapi_action_item>false</csapi_action_item>")));
		// clearlog answers the java0243 resource string.
		assertEquals(PTUtility.getSystemData().getResourceString("java0243"), ok(call(admin, "clearlog", "")));
		assertEquals(PTUtility.getServerName(), ok(call(admin, "cs_host_name", "")));
		// syncDatabase answers an empty response on success.
		assertEquals("", ok(call(admin, "syncDatabase", "")));
		// this server is no central one: the database may look up central CRs, and no central CR database is named
		assertEquals("<csapi_listbox_value>1</csapi_listbox_value>", ok(call(admin, "central_cr_database", "")));
		assertEquals("", ok(call(admin, "get_central_cr_database_name", "")));
		String host = "<csapi_action_item>localhost</csapi_action_item>";
		// The try/finally re-enables the host even when a check inside fails, so later tests still
		// reach it.
		try {
			assertEquals("Stopped access to Rational Change host", ok(call(admin, "disable_host", host)));
			assertContains(ok(call(admin, "get_host_settings", "")), "<enabled>false</enabled>");
		} finally {
			assertEquals("Started allowing access to Rational Change host", ok(call(admin, "enable_host", host)));
		}
		// A User token is refused the database actions with faultcode 1000.
		assertContains(call(alice(), "disable_database", "<csapi_action_item>" + DB + "</csapi_action_item>"), "<faultcode>1000</faultcode>");
	}

	/**
	 * Access to the whole server stopped and restarted: while stopped, the entry lets only enable_server and Admin
	 * logins through, and a user's action gets no engine session; the Admin's actions go on.
	 */
	@Test
	public void disableAndEnableServer() throws Exception {
		// cr reads CR 1's severity, the same request for both users.
		String user = alice(), cr = "<csapi_cr_id>1</csapi_cr_id><csapi_attribute_flag>severity</csapi_attribute_flag>";
		// The finally re-enables the server, so a failed check cannot leave later tests locked
		// out.
		try {
			assertEquals("Stopped access to Rational Change server", ok(call(admin, "disable_server", "")));
			// With the server stopped even APIVersion over HTTP is refused with faultcode 1000 and
			// the java0557 string.
			assertContains(post(envelope(null, "APIVersion", "")), "<faultcode>1000</faultcode>", PTUtility.getSystemData().getResourceString("java0557"));
			// enable_server from a user token passes the entry and meets the licence check,
			// faultcode 7.
			assertContains(post(envelope(user, "enable_server", "")), "<faultcode>7</faultcode>");
			// An Admin login is let through to authentication, so a wrong password yields
			// faultcode 2.
			assertContains(post(envelope(null, "login", "<csapi_user>admin</csapi_user><csapi_role>Admin</csapi_role><csapi_database>" + DB + "</csapi_database>"
					+ "<csapi_password>wrong</csapi_password>")), fault(2, PTUtility.getSystemData().getResourceString("authenticationFailed")));
			// Behind the entry a User's read fails with faultcode 4 while the Admin's read
			// succeeds.
			assertContains(call(user, "PreCRModify", cr), "<faultcode>4</faultcode>");
			ok(call(admin, "PreCRModify", cr));
			// Even behind the entry a User may not enable the server.
			assertContains(call(user, "enable_server", ""), "<faultcode>1000</faultcode>");
		} finally {
			assertEquals("Started allowing access to Rational Change server", ok(call(admin, "enable_server", "")));
		}
		// After enabling, the HTTP entry and the User's read both succeed again.
		ok(post(envelope(null, "APIVersion", "")));
		ok(call(user, "PreCRModify", cr));
	}

	/** The search index: indexing stopped and started again, and an index made once the indexer has found the process. */
	@Test
	public void searchIndex() throws Exception {
		assertEquals("Stopped the indexing process.", ok(call(admin, "disable_indexing", "")));
		assertEquals("Started the Indexing Process", ok(call(admin, "enable_indexing", "")));
		// A second enable is answered, not refused, with an already enabled message.
		assertEquals("Search indexing process is already enabled.", ok(call(admin, "enable_indexing", "")));
		String made = null;
		// Polls up to 200 times, 100 ms apart, about 20 seconds, until create_index reports it
		// runs; the last answer is asserted so a timeout shows it.
		for (int i = 0; i < 200 && !"Running the Create Index Process".equals(made); i++, Thread.sleep(100))
			made = ok(call(admin, "create_index", ""));
		assertEquals("Running the Create Index Process", made);
	}

	@Test
	public void packages() throws Exception {
		// a package made of the shipped process
		String made = ok(call(admin, "createProcessPackage", "<csapi_xml_file_name>change.xml</csapi_xml_file_name>"));
		// createProcessPackage answers the package name, which must be a directory under the
		// packages directory.
		assertTrue(made, new File(PTUtility.getPackagesDir(), made).isDirectory());
		// A missing package is reported inside a successful reply, ending in an escaped BR, not as
		// a fault.
		assertEquals("Package Install Failed: The package specified does not exist&lt;BR&gt;",
				ok(call(admin, "install_package", "<csapi_package_name>none</csapi_package_name>")));
		// The XML file name must end in .xml, or faultcode 1 follows.
		assertContains(call(admin, "createProcessPackage", "<csapi_xml_file_name>api.txt</csapi_xml_file_name>"), fault(1, "XML file name must end in .xml"));
		assertEquals("Package Uninstall Failed: Package does not appear to be installed.", ok(call(admin, "uninstall_package", "<csapi_package_name>none</csapi_package_name>")));
		// Package actions from a User token get faultcode 1000.
		assertContains(call(alice(), "install_package", "<csapi_package_name>none</csapi_package_name>"), "<faultcode>1000</faultcode>");
	}

	@Test
	public void folders() throws Exception {
		// at selects the admin's own Reports folders, profile type 1.
		String at = "<csapi_profile_type>1</csapi_profile_type><csapi_datalistbox>Reports</csapi_datalistbox>";
		assertEquals("Successfully created folder 'Mine'.", ok(call(admin, "addFolder", at + "<csapi_folder_name>Mine</csapi_folder_name>")));
		assertContains(ok(call(admin, "listFolders", at)), "<csapi_listbox_label>Mine</csapi_listbox_label>");
		// renameFolder's answer is not checked; the listing after it must show the new name.
		ok(call(admin, "renameFolder", at + "<csapi_folder_name>Mine</csapi_folder_name><csapi_new_folder_name>Ours</csapi_new_folder_name>"));
		assertContains(ok(call(admin, "listFolders", at)), "<csapi_listbox_label>Ours</csapi_listbox_label>");
		ok(call(admin, "deleteFolder", at + "<csapi_folder_name>Ours</csapi_folder_name>"));
		assertTrue(!ok(call(admin, "listFolders", at)).contains("Ours"));
		// The missing-name message is the missingRequiredParamX resource filled with folder name.
		assertContains(call(admin, "addFolder", at), fault(1, PTUtility.getSystemData().getResourceString("missingRequiredParamX", "folder name")));
		// who may read and write all shared report folders
		String shared = "<csapi_profile_type>2</csapi_profile_type><csapi_datalistbox>CRREPORTSHARED</csapi_datalistbox>";
		assertEquals("Successfully updated all folder rule.", ok(call(admin, "setFolderSecurityRule", shared
				+ "<csapi_folder_readers>User</csapi_folder_readers><csapi_folder_writers>Admin</csapi_folder_writers>")));
		assertEquals("<csapi_folder_rule><csapi_folder_name></csapi_folder_name><csapi_folder_readers>User</csapi_folder_readers><csapi_folder_writers>Admin</csapi_folder_writers></csapi_folder_rule>",
				ok(call(admin, "getFolderSecurityRule", shared)));
		// Reading that rule from a User token is refused with faultcode 1000.
		assertContains(call(alice(), "getFolderSecurityRule", shared), "<faultcode>1000</faultcode>");
	}

	@Test
	public void projectSecurity() throws Exception {
		String exported = ok(call(admin, "exportProjectSecurityDefinitions", ""));
		// The export answer ends with a path under /tmpdir/ and a full stop; the regex keeps the
		// name between them, so ".../tmpdir/p.xml." gives p.xml.
		String file = exported.replaceAll(".*/tmpdir/(.*)\\.$", "$1");
		assertTrue(exported, new File(PTUtility.getTempDir(), file).isFile());
		// The exported file is imported back by bare name.
		assertEquals("Successfully imported the project data.", ok(call(admin, "importProjectSecurityDefinitions", "<csapi_action_item>" + file + "</csapi_action_item>")));
		assertContains(call(alice(), "exportProjectSecurityDefinitions", ""), "<faultcode>1000</faultcode>");
	}

	@Test
	public void integration() throws Exception {
		// the licence stand-in refuses every licence
		assertEquals("false", ok(call(admin, "ValidateLicense", "<csapi_action_item>SYNERGY</csapi_action_item>")));
		// only a trusted application may ask for the database and directory, or log in by a key
		String untrusted = "<csapi_app_id>other</csapi_app_id><csapi_database>" + DB + "</csapi_database>";
		// An app id other than a trusted one gets faultcode 1000 for both lookups.
		assertContains(call(admin, "validateDbPath", untrusted), fault(1000, "Application not trusted."));
		assertContains(call(admin, "getTDSURL", untrusted), fault(1000, "Application not trusted."));
		// app_login with that app id fails authentication, faultcode 2.
		assertContains(call(null, "app_login", untrusted + "<csapi_user>alice</csapi_user><csapi_role>User</csapi_role><csapi_license_key>x</csapi_license_key>"), "<faultcode>2</faultcode>");
		// InitInt with both values answers false; without them it is missing data, faultcode 1.
		assertEquals("false", ok(call(admin, "InitInt", "<csapi_value_1>1</csapi_value_1><csapi_value_2>2</csapi_value_2>")));
		assertContains(call(admin, "InitInt", ""), fault(1, "Missing required value data"));
		assertContains(call(admin, "verify_signatures", "<csapi_cr_id>1</csapi_cr_id>"), fault(1, "Missing required electronic signature attribute name"));
		// The scripts directory may not exist yet; the script reads the userName and scriptData
		// beans and registers results and a success of 0.
		new File(PTUtility.getScriptsDir()).mkdirs();
		Files.write(new File(PTUtility.getScriptsDir(), "x.js").toPath(), ("bsf.registerBean('results', 'ran for ' + bsf.lookupBean('userName') + ' with ' + bsf.lookupBean('scriptData'));"
				+ " bsf.registerBean('success', new java.lang.Integer(0));").getBytes(StandardCharsets.UTF_8));
		// The script runs for the database admin, so userName is that account, and scriptData is
		// the csapi_script_data text d.
		assertEquals("ran for " + ServiceLocator.getLocalAdminService().getDatabaseAdmin() + " with d",
				ok(call(admin, "callScript", "<csapi_script_name>x.js</csapi_script_name><csapi_script_data>d</csapi_script_data>")));
	}

	/** The attachment of a new CR made of a body saved by CsOBJ, as create_cr_object makes it; its object id. */
	private static String attach(String synopsis, String name, String body) throws Exception {
		String crid = submit(synopsis), saved = saved(body);
		// The size sent is body.length(), a character count that equals the byte count for the
		// ASCII bodies used here.
		ok(call(admin, "create_cr_object", "<csapi_attachment_name>" + name + "</csapi_attachment_name><csapi_attachment_size>" + body.length() + "</csapi_attachment_size>"
				+ "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_relation_name>attachment</csapi_relation_name><csapi_web_type>ascii</csapi_web_type>"
				+ "<csapi_is_binary>false</csapi_is_binary><csapi_comment>notes</csapi_comment><csapi_action_item>" + saved + "</csapi_action_item>"));
		// Listed through the attachment service with the admin's user info; the new CR has exactly
		// this one attachment, and its id is the object's cvid.
		List<Attachment> attached = ServiceLocator.attachmentService().listAttachments(new CcmApi().GetActiveUserInfo(admin), crid);
		assertEquals(1, attached.size());
		assertEquals(name, attached.get(0).getName());
		return attached.get(0).getId();
	}

	/** The name of the temp file CsOBJ saves a body in. */
	private static String saved(String body) throws Exception {
		// CsOBJ takes the body unencoded, not as a form field, unlike post.
		HttpURLConnection con = (HttpURLConnection) new URL(app.base + "/CsOBJ").openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// The answer names the temp file holding the body; callers pass it as csapi_action_item to
		// create_cr_object or set_object.
		String saved = ok(RunningApp.body(con));
		assertTrue(saved, saved.startsWith("apiObject_"));
		return saved;
	}

	/** The DOORS actions read an attribute's value from a CR's attachment of DOORS XML, whole or within one configuration (OBJ_RC). */
	@Test
	public void doorsAttributes() throws Exception {
		String attr = "<DOORS_ATTR><NAME>Priority</NAME><TYPE>STRING</TYPE><VALUE>High</VALUE></DOORS_ATTR>";
		// ask requests the VALUE field of the attribute Priority and gives UTF-8 as the charset to
		// read the attachment in.
		String ask = "<csapi_attribute_flag>VALUE</csapi_attribute_flag><csapi_keyname>Priority</csapi_keyname><csapi_preferenceName>UTF-8</csapi_preferenceName>";
		String cvid = attach("Linked to DOORS", "doors.xml", "<OBJ_NAME>\n" + attr + "\n</OBJ_NAME>\n");
		// csapi_keyvalue names the element, OBJ_NAME, that encloses the attribute.
		assertEquals("High", ok(call(admin, "get_DOORS_attribute", "<csapi_cvid>" + cvid + "</csapi_cvid><csapi_keyvalue>OBJ_NAME</csapi_keyvalue>" + ask)));
		cvid = attach("Linked to a DOORS configuration", "doors_rc.xml", "<DOORS><OBJ_RC><rcID>base</rcID><body>" + attr.replace("High", "Low") + "</body></OBJ_RC></DOORS>");
		// getDoorsAttribute52 picks the OBJ_RC block whose rcID matches csapi_object_id and reads
		// inside its body element, so it finds Low, not the first file's High.
		assertEquals("Low", ok(call(admin, "getDoorsAttribute52", "<csapi_cvid>" + cvid + "</csapi_cvid><csapi_keyvalue>body</csapi_keyvalue><csapi_object_id>base</csapi_object_id>" + ask)));
		// Without csapi_keyvalue get_DOORS_attribute fails with faultcode 1.
		assertContains(call(admin, "get_DOORS_attribute", "<csapi_cvid>" + cvid + "</csapi_cvid>" + ask), fault(1, "Missing required api data"));
	}

	/** FixTdsForMigration resets the directory's version entry to 1 and drops the shared and system preferences; a User is refused. */
	@Test
	public void fixDirectoryForMigration() throws Exception {
		String[] version = { "tdsVersion" };
		String filter = "(objectClass=torlavexDirectoryVersion)", base = "ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
		TDSService.createChangeVersionEntry();
		// tdsVersion is set to 7 first so the reset to 1 is visible.
		assertTrue(TDSService.setObjectAttribtes(filter, base, Collections.singletonMap("tdsVersion", "7")));
		Hashtable<String, Object> shared = new Hashtable<String, Object>();
		shared.put("shared_query", "Mine");
		// A shared preference is stored and read back so its removal can be checked.
		TDSService.setUserPreferences("_SHARED_PREFERENCES", shared);
		assertEquals("Mine", TDSService.getUserPreferences("_SHARED_PREFERENCES").get("shared_query"));
		// From a User token the action is refused with faultcode 1000 and the Admin role message.
		assertContains(call(alice(), "FixTdsForMigration", ""), "<faultcode>1000</faultcode>", "You do not have the Admin role.");
		assertEquals("Successfully updated RDS for migration.", ok(call(admin, "FixTdsForMigration", "")));
		assertEquals("1", TDSService.getObjectAttribtes(filter, base, version).get("tdsVersion"));
		assertNull(TDSService.getUserPreferences("_SHARED_PREFERENCES").get("shared_query"));
	}

	/** A token of alice in the User role (a refused login of hers ends her earlier ones). */
	private static String alice() throws Exception {
		return new CcmApi().activateUser("alice", DB, null, "User");
	}

	/**
	 * CSInterfaceApiServlet over HTTP: its roles, the server's kind, a task associated with a CR by token, and the
	 * other flags, its logins answering the licence refusal.
	 */
	@Test
	public void interfaceServlet() throws Exception {
		// The interface servlet takes its flag and arguments in a GET query string and answers
		// CRAPI_DATA XML.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CRAPI_DATA><ROLES>Admin|User</ROLES></CRAPI_DATA>", get("/CSInterfaceApiServlet?ACTION_FLAG=get_roles"));
		assertContains(get("/CSInterfaceApiServlet?ACTION_FLAG=is_central"), "<CRAPI_DATA>false</CRAPI_DATA>");
		String crid = submit("Takes a task");
		String task = ok(call(admin, "TaskSubmit", data(attr("task_synopsis", "Associated by the interface"))));
		// with carries the URL-encoded token and the CR id; t adds the task number.
		String with = "&token=" + URLEncoder.encode(admin, "UTF-8") + "&cr=" + crid;
		assertContains(get("/CSInterfaceApiServlet?ACTION_FLAG=can_associate_task" + with), "<CRAPI_DATA>true</CRAPI_DATA>");
		String token = "&token=" + URLEncoder.encode(admin, "UTF-8");
		// associate_task answers an empty CRAPI_DATA element on success.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CRAPI_DATA/>", get("/CSInterfaceApiServlet?ACTION_FLAG=associate_task" + with + "&t=" + task));
		assertContains(get("/CSInterfaceApiServlet?ACTION_FLAG=get_tasks_for_cr" + with), "<TASK>" + task + "</TASK>");
		assertContains(get("/CSInterfaceApiServlet?ACTION_FLAG=get_crs_for_task" + token + "&t=" + task), "<CRID>" + crid + "</CRID>");
		get("/CSInterfaceApiServlet?ACTION_FLAG=disassociate_task" + with + "&t=" + task);
		assertContains(get("/CSInterfaceApiServlet?ACTION_FLAG=get_tasks_for_cr" + with), "<TASKS/>");
		assertContains(get("/CSInterfaceApiServlet?ACTION_FLAG=get_attributes" + with + "&a=problem_synopsis"), "<STRING_VALUE>Takes a task</STRING_VALUE>");
		// A token of none is rejected with the invalid_token error.
		assertContains(get("/CSInterfaceApiServlet?ACTION_FLAG=associate_task&token=none&cr=" + crid), "<ERROR TYPE=\"invalid_token\">");
		String db = "&database=" + URLEncoder.encode(DB, "UTF-8");
		// the logins meet the licence check; the other flags answer with a token
		String licence = "<ERROR TYPE=\"license_error\">" + PTUtility.getSystemData().getResourceString("licenseNotFound") + "</ERROR>";
		// Each row is the query after ACTION_FLAG= and a fragment its answer must hold.
		String[][] answers = {
				{ "login_user&user=alice&role=User&generic_data=alice123" + db, licence },
				{ "get_token&user=alice&role=User&router_token=x&id=y" + db, licence },
				{ "authenticate_token&user=" + ServiceLocator.getLocalAdminService().getDatabaseAdmin() + db + token, "<ERROR TYPE=\"license_error\">" },
				{ "get_home_url" + token, "/change/framesetLoader.do?frameName=panelAndDialog&amp;temp_token=" },
				{ "getCcmProperties" + token + db, "<CCM_HOME>" + PTUtility.getCcmHome() + "</CCM_HOME>" },
				{ "sleep&secs=0" + token, "<CRAPI_DATA>slept for 0 secs</CRAPI_DATA>" },
				{ "get_assigned_to_me_query" + token, "<ASSIGNED_TO_ME_QUERY>crstatus='assigned' and resolver='%user'</ASSIGNED_TO_ME_QUERY>" },
				{ "query&q=" + URLEncoder.encode("problem_synopsis='Takes a task'", "UTF-8") + "&a=problem_synopsis" + token, "<CRID>" + crid + "</CRID>" },
				{ "get_simple_attribute_defs" + token, "<NAME>problem_synopsis</NAME>" },
				{ "get_bulk_attributes&cvid=1000&a=problem_synopsis" + token, "<STRING_VALUE>Sample change request</STRING_VALUE>" } };
		for (String[] answer : answers)
			assertContains(get("/CSInterfaceApiServlet?ACTION_FLAG=" + answer[0]), answer[1]);
	}

	/**
	 * PTExternalAction files a CR without a token through RemoteSubmit into the mail file the configuration names
	 * (with the attributes it must know); CsAPI's process_email_submissions has the engine make the CR of it.
	 */
	@Test
	public void externalSubmit() throws Exception {
		// mail is a new empty file; MAIL_FILE sends submissions to it and SEND_MAIL False is set
		// alongside.
		File mail = app.tmp.newFile("submissions");
		Files.write(new File(app.webapp, "WEB-INF/wsconfig/user_framework.cfg").toPath(), ("[CCM_SYSTEM][MAIL_FILE]" + mail + "[/MAIL_FILE][SEND_MAIL]False[/SEND_MAIL][/CCM_SYSTEM]\n"
				+ "[CCM_ATTRIBUTE][NAME]problem_synopsis[/NAME][TYPE]CCM_STRING[/TYPE][/CCM_ATTRIBUTE]\n[CCM_ATTRIBUTE][NAME]crstatus[/NAME][TYPE]CCM_READONLY[/TYPE][/CCM_ATTRIBUTE]\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		assertEquals("Loaded configuration data", ok(call(admin, "loadconfig", "")));
		// No token is sent; the database and the CR attributes are plain UTF-8-encoded parameters.
		String page = get("/PTExternalAction?ACTION_FLAG=tokenless_submit_problem&database=" + URLEncoder.encode(DB, "UTF-8")
				+ "&crstatus=entered&problem_synopsis=" + URLEncoder.encode("Sent from outside", "UTF-8"));
		assertContains(page, "<div id=\"statusMessage\">" + PTUtility.getSystemData().getResourceString("java0237") + "</div>");
		// The mail file holds the submission as lines of ! followed by name:value, under a fixed
		// subject.
		assertContains(new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8), "Subject:EMail_Submission", "!crstatus:entered", "!problem_synopsis:Sent from outside");
		// the engine, told where the mail file is, makes the CR when the API has it process the submissions
		FormData info = new FormData();
		// ccmSetSystemInfo tells the engine the same mail file path with the admin token; on
		// failure error's message explains the false result.
		info.addAttribute(new FormAttribute("mail_file", mail.getPath(), false));
		PTError error = new PTError();
		assertTrue(error.getMessage(), new ChangeApi(error).ccmSetSystemInfo(admin, info));
		// The trimmed answer is Submitted CRs followed by the id; the greedy ".* " keeps the part
		// after the last space.
		String made = ok(call(admin, "process_email_submissions", "")).trim();
		assertTrue(made, made.matches("Submitted CRs [0-9]+"));
		String crid = made.replaceAll(".* ", "");
		assertContains(ok(call(admin, "PreCRModify", "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_attribute_flag>problem_synopsis|crstatus</csapi_attribute_flag>")),
				value("problem_synopsis", "Sent from outside"), value("crstatus", "entered"));
		// Processing empties the mail file, so the second submission below is the only one it
		// holds.
		assertEquals(0, mail.length());
		// a synopsis beyond ASCII is filed in UTF-8, and so reaches the CR as the user wrote it
		String synopsis = "Gr\u00fc\u00dfe von au\u00dfen";
		page = get("/PTExternalAction?ACTION_FLAG=tokenless_submit_problem&database=" + URLEncoder.encode(DB, "UTF-8")
				+ "&crstatus=entered&problem_synopsis=" + URLEncoder.encode(synopsis, "UTF-8"));
		assertContains(page, "<div id=\"statusMessage\">" + PTUtility.getSystemData().getResourceString("java0237") + "</div>");
		assertContains(new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8), "!problem_synopsis:" + synopsis);
		made = ok(call(admin, "process_email_submissions", "")).trim();
		assertTrue(made, made.matches("Submitted CRs [0-9]+"));
		crid = made.replaceAll(".* ", "");
		assertContains(ok(call(admin, "PreCRModify", "<csapi_cr_id>" + crid + "</csapi_cr_id><csapi_attribute_flag>problem_synopsis</csapi_attribute_flag>")),
				value("problem_synopsis", synopsis));
	}

	private static String get(String path) throws Exception {
		// Body of a GET to the app's base URL plus the given path and query, read by
		// RunningApp.body.
		return RunningApp.body((HttpURLConnection) new URL(app.base + path).openConnection());
	}

	private static String submit(String synopsis) throws Exception {
		// Every test CR is entered with severity Major and the given synopsis; CRSubmit's answer
		// is just the id.
		String crid = ok(call(admin, "CRSubmit", data(attr("crstatus", "entered") + attr("problem_synopsis", synopsis) + attr("severity", "Major"))));
		assertTrue(crid, crid.matches("[0-9]+"));
		return crid;
	}

	/** The CRs related to the given one by the relation, as the CR page lists them. */
	private static List<String> related(String crid, String relation) throws Exception {
		// found asks for problem_number only; the lookup adds one item per related CR.
		FormData found = new FormData();
		found.addAttribute(new FormAttribute("problem_number"));
		PTError error = new PTError();
		// The admin's token and user info are both passed; a false result fails the test.
		assertTrue(new RelationApi(error).lookupProblemToProblemRelationship(admin, new CcmApi().GetActiveUserInfo(admin), found, relation, crid, 0));
		List<String> ids = new ArrayList<String>();
		for (FormItem item : Collections.list(found.<FormItem>enumValues()))
			ids.add(item.getAttribute("problem_number").getValue());
		return ids;
	}

	private static String data(String attrs) {
		// Wraps the attribute elements as the request data CRSubmit, CRModify, TaskSubmit and the
		// transitions read.
		return "<csapi_request_data>" + attrs + "</csapi_request_data>";
	}

	private static String attr(String name, String value) {
		// Wraps one name and value in csapi_cobject_data, flagged modified.
		return "<csapi_cobject_data><csapi_cobject_data_name>" + name + "</csapi_cobject_data_name><csapi_cobject_data_value>"
				+ value + "</csapi_cobject_data_value><csapi_cobject_data_is_modified>true</csapi_cobject_data_is_modified></csapi_cobject_data>";
	}

	private static String value(String name, String value) {
		// The name/value pair as replies list it, without the modified flag, so it matches inside
		// a reply's data block.
		return "<csapi_cobject_data_name>" + name + "</csapi_cobject_data_name><csapi_cobject_data_value>" + value + "</csapi_cobject_data_value>";
	}

	private static String fault(int code, String message) {
		// Same layout as the replies, with a newline between code and string: fault(1, "Missing
		// token") gives the faultcode 1 element, a line break, then the faultstring.
		return "<faultcode>" + code + "</faultcode>\n<faultstring>" + message + "</faultstring>";
	}

	private static void assertContains(String reply, String... parts) {
		for (String part : parts)
			assertTrue(reply, reply.contains(part));
	}

	/** The csapi_response of a reply that completed its transaction. */
	private static String ok(String reply) {
		// A nonzero fault code fails here with the whole reply as the message.
		assertContains(reply, "<faultcode>0</faultcode>");
		// 16 is the length of <csapi_response>, so the substring starts just after the opening
		// tag; for <csapi_response>42</csapi_response> it gives 42. A reply lacking the element
		// makes indexOf give -1 and substring throw.
		return reply.substring(reply.indexOf("<csapi_response>") + 16, reply.indexOf("</csapi_response>"));
	}

	/** The request envelope of an action with its token and data. */
	private static String envelope(String token, String action, String data) {
		// The token element is left out when token is null, as for pre_login, APIVersion or a
		// missing-token check.
		return "<SOAP-ENV:Envelope><SOAP-ENV:Body><SOAP-ENV:Request><csapi_action_flag>" + action + "</csapi_action_flag>"
				+ (token == null ? "" : "<csapi_token>" + token + "</csapi_token>") + data
				+ "</SOAP-ENV:Request></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	/**
	 * An action through CsAPI's own dispatch, just behind the licence check of its entry (PerformAction), which
	 * hands on the parsed request and the token's user; an exception is answered as doPost answers it.
	 */
	private static String call(String token, String action, String data) throws Exception {
		// A fresh manager, error holder and servlet for each call; LoadXMLData parses the same
		// envelope post sends, without the form encoding.
		CsApiMgr mgr = new CsApiMgr();
		PTError error = new PTError();
		Document doc = mgr.LoadXMLData(envelope(token, action, data), error);
		CsAPI csapi = new CsAPI();
		// performAction is found by its exact nine parameter types; a change in its signature
		// makes getDeclaredMethod throw NoSuchMethodException.
		Method dispatch = CsAPI.class.getDeclaredMethod("performAction", HttpServletRequest.class, HttpServletResponse.class,
				CsApiMgr.class, Document.class, PTError.class, String.class, int.class, String.class, UserInfo.class);
		dispatch.setAccessible(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// getActionType gives the int action type the servlet assigns to the flag; user info
			// is fetched only when a token is given, otherwise null is passed.
			dispatch.invoke(csapi, request(), response(out), mgr, doc, error, action, csapi.getActionType(action), token,
					token == null ? null : new CcmApi().GetUserInfo(token));
		} catch (InvocationTargetException e) {
			// Reflection wraps any exception performAction throws in InvocationTargetException;
			// its cause's message becomes a faultcode 1000 reply, and a null message would read
			// null.
			return fault(1000, e.getCause().getMessage());
		}
		// Decoded as UTF-8, the encoding the writer uses and getCharacterEncoding reports.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** An action posted to the CsAPI servlet. */
	private static String post(String xml) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(app.base + "/CsAPI").openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			// The envelope goes as the URL-encoded form field XML_CONTENT; setDoOutput makes
			// HttpURLConnection send it as a POST.
			out.write(("XML_CONTENT=" + URLEncoder.encode(xml, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		return RunningApp.body(con);
	}

	private static HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(CsApiTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getRemoteAddr") ? "127.0.0.1" : m.getName().equals("getHeader") ? "Java" : null);
	}

	/** A response whose body lands in out, whether written as bytes or as characters. */
	private static HttpServletResponse response(ByteArrayOutputStream out) {
		ServletOutputStream stream = new ServletOutputStream() {
			@Override
			public void write(int b) {
				// Each byte goes straight into out with no buffering.
				out.write(b);
			}
		};
		// Autoflush is on, and characters are encoded as UTF-8 into the same out the stream writes
		// to.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
		// getOutputStream and getWriter hand out the shared stream and writer, boolean methods
		// answer false, and all others null, so void calls have no effect and another primitive
		// return would throw on unboxing.
		return (HttpServletResponse) Proxy.newProxyInstance(CsApiTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(p, m, a) -> m.getName().equals("getOutputStream") ? stream : m.getName().equals("getWriter") ? writer
						: m.getName().equals("getCharacterEncoding") ? "UTF-8" : m.getReturnType() == boolean.class ? false : null);
	}
}
