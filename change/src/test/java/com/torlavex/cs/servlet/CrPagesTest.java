package com.torlavex.cs.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeServerFixture;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.CrUtilsAjax;
import com.torlavex.cs.ListboxUtilsAjax;
import com.torlavex.cs.bulk.BulkModifyAjax;
import com.torlavex.cs.caching.ListBoxValuesCache;
import com.torlavex.cs.scripting.ExternalListboxFetcher;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.ESignatureMgr;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.actions.BulkRelateAction;
import com.torlavex.cs.bulk.BulkRelateSummary;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.oauth.OAuthFriend;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.user.UserPreferenceMgr;

/**
 * The change request pages behind the licence check: a token from CcmApi.activateUser, then the
 * handlers PTweb and PTaction run for a flag, against the engine stand-in and a copy of WEB-INF.
 */
public class CrPagesTest {

	private static final String DB = "/ccmdb/change";
	private static final String COPY = "/ccmdb/change_copy";

	private static String token;

	@BeforeClass
	public static void start() throws Exception {
		File webInf = ChangeServerFixture.copyWebInf("change-crpages");
		// a list box whose values an external script gives, and one of values (the priority attribute's below)
		Path wsconfig = webInf.toPath().resolve("wsconfig");
		Files.write(wsconfig.resolve("pt.cfg"), ("[CCM_LISTBOX][NAME]platform[/NAME][EXTERNAL]platforms.js[/EXTERNAL][/CCM_LISTBOX]\n"
				+ "[CCM_LISTBOX][NAME]priority[/NAME][VALUES]Low|Medium|High[/VALUES][/CCM_LISTBOX]\n").getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.APPEND);
		Files.createDirectories(wsconfig.resolve("scripts/listbox"));
		Files.write(wsconfig.resolve("scripts/listbox/platforms.js"), ("var results = bsf.lookupBean('results');\n"
				+ "results.add('Linux');\nresults.add(bsf.lookupBean('userName'));\n").getBytes(StandardCharsets.UTF_8));
		// a second database to switch to: a copy holding a CR of its own
		edit(wsconfig.resolve("pt.cfg"), "[/TRANS_SERVER_CONFIG]",
				"[CCM_SYSTEM][CCM_DATABASE][NAME]" + COPY + "[/NAME][ALIAS]copy[/ALIAS][MAX_SESSIONS]2[/MAX_SESSIONS][/CCM_DATABASE][/CCM_SYSTEM]\n"
				+ "[/TRANS_SERVER_CONFIG]");
		// a list box, a date and a text attribute of the process, on the submit and show pages (attr_controls/base.CCM_*)
		String attributes = "", rows = "", entries = "";
		for (String[] a : new String[][] { { "priority", "string", "CCM_LISTBOX" }, { "due_date", "time", "CCM_DATE" },
				{ "problem_description", "text", "CCM_TEXT" } }) {
			attributes += "<ATTRIBUTE><NAME>" + a[0] + "</NAME><TYPE>" + a[1] + "</TYPE><WEB_TYPE>" + a[2] + "</WEB_TYPE><ALIAS/><DESCRIPTION/>"
					+ "<DEPENDENT_ATTRS/><POST_TRIGGER/><POST_MODIFY_ONLY_TRIGGER/><POST_RELATION_TRIGGER_TYPE/><QUERY_ATTRIBUTE>true</QUERY_ATTRIBUTE>"
					+ "<REPORT_ATTRIBUTE>true</REPORT_ATTRIBUTE></ATTRIBUTE>";
			entries += "[CCM_ATTRIBUTE][NAME]" + a[0] + "[/NAME][TYPE]" + a[2] + "[/TYPE][/CCM_ATTRIBUTE]\n";
			rows += "<!-- WSLET CODE=PTInclude --><!-- PARAM NAME=attr_controls/base." + a[2] + " --><!-- PARAM NAME=SUB_ATTR VALUE=" + a[0]
					+ " --><!-- PARAM NAME=SUB_SIZE VALUE=20 --><!-- PARAM NAME=SUB_ROWS VALUE=4 --><!-- PARAM NAME=SUB_COLS VALUE=60 --> /WSLET -->\n";
		}
		Files.write(wsconfig.resolve("pt.cfg"), entries.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
		edit(wsconfig.resolve("system/cr_process.xml"), "</SOURCE_ATTRIBUTES>", attributes + "</SOURCE_ATTRIBUTES>");
		edit(wsconfig.resolve("system/cr_process.xml"), "</REQ_FIELD><OPT_FIELD>", "</REQ_FIELD><OPT_FIELD>"
				+ attributes.replaceAll("<TYPE>.*?</REPORT_ATTRIBUTE>", ""));
		edit(wsconfig.resolve("templates/pt/include/cr_submit.html"), "</table>", rows + "</table>");
		edit(wsconfig.resolve("templates/pt/include/cr_show.html"), "</table>", rows + "</table>");
		edit(wsconfig.resolve("templates/pt/include/cr_show.html"), "<!-- PARAM NAME=crstatus -->",
				"<!-- PARAM NAME=priority --><!-- PARAM NAME=due_date --><!-- PARAM NAME=problem_description --><!-- PARAM NAME=crstatus -->");
		ChangeServerFixture.start("database " + COPY + "\ninstance probtrac\nuser ccm_root password=ccm_root: ccm_admin\n"
				+ "user alice: developer User\ncr crstatus=entered|problem_synopsis=Only in the copy|severity=Minor\n");
		// what the login runs before UserInfo.performLicenseCheck
		token = new CcmApi().activateUser("alice", DB, null, "User");
	}

	/** Replaces text in a file of the copied WEB-INF. */
	private static void edit(Path file, String from, String to) throws IOException {
		Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void stop() throws IOException {
		ChangeServerFixture.stop();
	}

	/** A request as the page's form or link sends it. */
	private static RequestParameters request(String... namesAndValues) {
		RequestParameters p = new RequestParameters();
		p.addParameter("token", token);
		p.addParameter("role", "User");
		p.addParameter("user", "alice");
		p.addParameter("database", DB);
		p.addParameter("timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime());
		for (int i = 0; i < namesAndValues.length; i += 2)
			p.addParameter(namesAndValues[i], namesAndValues[i + 1]);
		return p;
	}

	/** Runs PTweb's private handler for a form, as PerformAction does once the request is checked. */
	private static String page(String handler, RequestParameters p, PTError error) throws Exception {
		Method m = PTweb.class.getDeclaredMethod(handler, RequestParameters.class, PTError.class);
		m.setAccessible(true);
		return (String) m.invoke(new PTweb(), p, error);
	}

	private static String crAttribute(String crid, String name) {
		return new ChangeApi(new PTError()).ccmGetCRAttributeValue(token, crid, name);
	}

	/** The value the named input or cell of a page holds. */
	private static String field(String html, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\"[^>]*value=\"([^\"]*)\"|<td id=\"" + name + "\">([^<]*)<").matcher(html);
		assertTrue(name + " in " + html, m.find());
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	/** The CR with the given synopsis, as a query finds it. */
	private static String crWithSynopsis(String synopsis) throws Exception {
		UserInfo user = new CcmApi().GetActiveUserInfo(token);
		JApiCSQuery found = new ChangeApi(new PTError()).ccmCRCVQuery(RequestTracker.instance().beginRequest(user, "pages"),
				DB, "problem_synopsis='" + synopsis + "'", "%problem_number", "");
		assertEquals(1, found.ret_num_found.getValue());
		return found.ret_str.getValue()[0];
	}

	@Test
	public void submitShowModifyAndTransition() throws Exception {
		PTError error = new PTError();
		String form = page("ProblemSubmitForm", request("ACTION_FLAG", "problem_submit_form",
				"TEMPLATE_FLAG", "START_HERE2entered"), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertTrue(form, form.contains("name=\"problem_synopsis\" size=\"60\" data-required=\"true\""));
		assertEquals("submit_problem", field(form, "ACTION_FLAG"));
		assertEquals("entered", field(form, "crstatus"));

		// the form posted: the status page the form names tells the new CR
		String status = new PTaction().SubmitAction(request("ACTION_FLAG", field(form, "ACTION_FLAG"), "TEMPLATE_FLAG",
				field(form, "TEMPLATE_FLAG"), "crstatus", "entered", "problem_synopsis", "Pages round trip", "severity", "Major"), error);
		String crid = crWithSynopsis("Pages round trip");
		assertTrue(status, status.contains("<div id=\"statusMessage\">" + PTUtility.getSystemData().getResourceString("java0159",
				PTUtility.getSystemData().getResourceString("Problem_Identifier_Abbr"), crid) + "</div>"));

		error = new PTError();
		String show = page("ProblemShowForm", request("ACTION_FLAG", "problem_show_form",
				"TEMPLATE_FLAG", "DefaultCRShow", "problem_number", crid), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertEquals("Pages round trip", field(show, "problem_synopsis"));
		assertEquals("Major", field(show, "severity"));
		assertEquals("entered", field(show, "crstatus"));
		assertTrue(show, show.contains("TEMPLATE_FLAG=entered2assigned&problem_number=" + crid + "&"));
		// the page named by the CR's state (problem_attr_show_form), which has none of its own: DefaultCRShow
		error = new PTError();
		assertEquals(show.replaceAll("token = \"[0-9]+\"", ""), page("ProblemShowForm", request("ACTION_FLAG", "problem_attr_show_form",
				"TEMPLATE_FLAG", "crstatus", "problem_number", crid), error).replaceAll("token = \"[0-9]+\"", ""));

		// modify from the show page
		error = new PTError();
		new PTaction().ModifyAction(request("ACTION_FLAG", field(show, "ACTION_FLAG"), "problem_number", field(show, "problem_number"),
				"severity", "Minor"), error);
		assertEquals("Minor", crAttribute(crid, "severity"));

		// on through the lifecycle, each time from the transition form the show page links to
		for (String[] step : new String[][] { { "entered2assigned", "assigned" }, { "assigned2resolved", "resolved" },
				{ "resolved2concluded", "concluded" } }) {
			error = new PTError();
			String transition = page("ProblemShowForm", request("ACTION_FLAG", "problem_show_form",
					"TEMPLATE_FLAG", step[0], "problem_number", crid), error);
			assertEquals(error.getMessage(), 0, error.getErrorCode());
			assertEquals("Minor", field(transition, "severity"));
			new PTaction().TransitionAction(request("ACTION_FLAG", field(transition, "ACTION_FLAG"), "problem_number",
					field(transition, "problem_number"), "crstatus", field(transition, "crstatus")), error);
			assertEquals(step[1], crAttribute(crid, "crstatus"));
		}
		assertEquals("Pages round trip", crAttribute(crid, "problem_synopsis"));
	}

	/** The show page's primary transition link (PTCRProcessInfo): its label in bold, closed once. */
	@Test
	public void primaryTransitionLinkIsBoldOnce() throws Exception {
		String show = showPage(submitted("Bold primary transition"));
		assertTrue(show, show.contains("<B>" + PTUtility.getCRProcessSecurity().getTransitionLabel("entered2assigned") + "</B></A>"));
	}

	@Test
	public void submitWithoutRequiredAttributeAnswersItsError() throws Exception {
		PTError error = new PTError();
		assertEquals(null, new PTaction().SubmitAction(request("ACTION_FLAG", "submit_problem", "TEMPLATE_FLAG", "BlockStatus",
				"crstatus", "entered", "severity", "Major"), error));
		// PerformAction's answer to a failed action: the first message on the status page the form names
		String page = new PTaction().LoadStatusErrorTemplate(error.getFirstMessage(), "BlockStatus", "User", token, DB, error, "false");
		assertTrue(page, page.contains("<div id=\"statusMessage\">"
				+ PTUtility.getSystemData().getResourceString("missingRequiredFieldSubmit", "problem_synopsis") + "</div>"));
		assertTrue(page, page.contains("var action_status = false;"));
	}

	/** A CR submitted through PTaction as the submit form posts it; its problem number. */
	private static String submitted(String synopsis) throws Exception {
		new PTaction().SubmitAction(request("ACTION_FLAG", "submit_problem", "crstatus", "entered",
				"problem_synopsis", synopsis), new PTError());
		return crWithSynopsis(synopsis);
	}

	private static String showPage(String crid) throws Exception {
		PTError error = new PTError();
		String show = page("ProblemShowForm", request("ACTION_FLAG", "problem_show_form",
				"TEMPLATE_FLAG", "DefaultCRShow", "problem_number", crid), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		return show;
	}

	/** The values of one attribute of the objects a PTRelation script lists for a relation. */
	private static List<String> related(String page, String relation, String attribute) {
		List<String> values = new ArrayList<String>();
		Matcher m = Pattern.compile("Relation_" + relation + "\\.objects\\[\\d+\\]\\." + attribute + " = unescape\\(\"([^\"]*)\"\\)").matcher(page);
		while (m.find())
			values.add(PTUtility.unescape16(m.group(1)));
		return values;
	}

	@Test
	public void taskSubmitShowModifyAndTransition() throws Exception {
		String crid = submitted("With a task");
		String show = showPage(crid);
		assertEquals(Collections.emptyList(), related(show, "associated_task", "task_number"));

		// a new task from the CR's page
		PTError error = new PTError();
		new PTaction().SubmitAction(request("ACTION_FLAG", "submit_task_and_associate_with_problem", "problem_number", crid,
				"RELATION_NAME", field(show, "RELATION_NAME"), "task_synopsis", "Fix the pages"), error);
		show = showPage(crid);
		assertEquals(Arrays.asList("Fix the pages"), related(show, "associated_task", "task_synopsis"));
		String task = related(show, "associated_task", "task_number").get(0);

		error = new PTError();
		String taskPage = page("TaskShowForm", request("ACTION_FLAG", "task_show_form", "TEMPLATE_FLAG", "TaskShow",
				"task_number", task, "from_db_path", DB), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertEquals("Fix the pages", field(taskPage, "task_synopsis"));
		assertEquals(task, field(taskPage, "task_number"));

		new PTaction().ModifyAction(request("ACTION_FLAG", "modify_task", "task_number", task, "from_db_path", DB,
				"resolver", "bob"), new PTError());
		new PTaction().TransitionAction(request("ACTION_FLAG", "transition_task", "task_number", task, "from_db_path", DB,
				"status", "completed"), new PTError());
		error = new PTError();
		taskPage = page("TaskShowForm", request("ACTION_FLAG", "task_show_form", "TEMPLATE_FLAG", "TaskShow",
				"task_number", task, "from_db_path", DB), error);
		assertEquals("bob", field(taskPage, "resolver"));
		assertEquals("completed", field(taskPage, "status"));
		// the page named by the task's status
		assertEquals(taskPage.replaceAll("token = \"[0-9]+\"", ""), page("TaskShowForm", request("ACTION_FLAG", "task_attr_show_form",
				"TEMPLATE_FLAG", "status", "task_number", task, "from_db_path", DB), error).replaceAll("token = \"[0-9]+\"", ""));

		// the task submit form renders for a task of its own
		error = new PTError();
		String form = page("TaskSubmitForm", request("ACTION_FLAG", "task_submit_form", "TEMPLATE_FLAG", "TaskSubmit"), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertEquals("submit_task", field(form, "ACTION_FLAG"));
		assertEquals("", field(form, "task_synopsis"));
		assertEquals("A task of its own", field(page("TaskShowForm", request("ACTION_FLAG", "task_show_form", "TEMPLATE_FLAG", "TaskShow",
				"task_number", task("A task of its own"), "from_db_path", DB), error), "task_synopsis"));
	}

	@Test
	public void relateUnrelateAndDelete() throws Exception {
		String first = submitted("First related");
		String second = submitted("Second related");
		String show = showPage(first);
		assertEquals(first, field(show, "FROM_OBJECT"));

		new PTaction().CreateRelationAction(request("ACTION_FLAG", "problem_problem", "RELATION_NAME", "related_cr",
				"FROM_OBJECT", first, "TO_OBJECT", second), new PTError());
		assertEquals(Arrays.asList(second), related(showPage(first), "related_cr", "problem_number"));
		// PTDBReport's modify links without REPORT_LINK_SHOW: the related CR's link shows its number
		Hashtable<String, Object> globals = new Hashtable<String, Object>();
		globals.put("PT_ERROR", new PTError());
		globals.put("token", token);
		globals.put("role", "User");
		globals.put("database", DB);
		globals.put("problem_number", first);
		String links = new TemplateParser().evaluate(globals, "<!-- WSLET CODE=PTDBReport --><!-- PARAM NAME=CCM_PROBLEM_PROBLEM VALUE=related_cr -->"
				+ "<!-- PARAM NAME=REPORT_ALLOW_MODIFY --><!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=DefaultCRShow --><!-- /WSLET -->");
		assertTrue(links, links.contains("&problem_number=" + second + "','") && links.contains(">" + second + "</A>"));
		// and without REPORT_MODIFY_POPUP: the values without a link
		globals.put("PT_ERROR", new PTError());
		String plain = new TemplateParser().evaluate(globals, "<!-- WSLET CODE=PTDBReport --><!-- PARAM NAME=CCM_PROBLEM_PROBLEM VALUE=related_cr -->"
				+ "<!-- PARAM NAME=REPORT_ALLOW_MODIFY --><!-- PARAM NAME=REPORT_LINK_SHOW VALUE=problem_number --><!-- /WSLET -->");
		assertTrue(plain, plain.startsWith(second) && !plain.contains("<A "));
		new PTaction().DeleteRelationAction(request("ACTION_FLAG", "problem_problem", "RELATION_NAME", "related_cr",
				"FROM_OBJECT", first, "TO_OBJECT", second, "DISASSOCIATE", "true"), new PTError());
		assertEquals(Collections.emptyList(), related(showPage(first), "related_cr", "problem_number"));

		// a task taken off its CR and put back, then deleted
		new PTaction().SubmitAction(request("ACTION_FLAG", "submit_task_and_associate_with_problem", "problem_number", first,
				"RELATION_NAME", "associated_task", "task_synopsis", "Moved about"), new PTError());
		String task = related(showPage(first), "associated_task", "task_number").get(0);
		new PTaction().DeleteRelationAction(request("ACTION_FLAG", "problem_task", "RELATION_NAME", "associated_task",
				"FROM_OBJECT", first, "TO_OBJECT", task, "DISASSOCIATE", "true"), new PTError());
		assertEquals(Collections.emptyList(), related(showPage(first), "associated_task", "task_number"));
		new PTaction().CreateRelationAction(request("ACTION_FLAG", "problem_task", "RELATION_NAME", "associated_task",
				"FROM_OBJECT", first, "TO_OBJECT", task), new PTError());
		assertEquals(Arrays.asList(task), related(showPage(first), "associated_task", "task_number"));
		new PTaction().DeleteTask(request("ACTION_FLAG", "delete_task", "task_number", task), new PTError());
		assertEquals(Collections.emptyList(), related(showPage(first), "associated_task", "task_number"));

		// only a process administrator deletes a CR
		PTError error = new PTError();
		new PTaction().DeleteCR(request("ACTION_FLAG", "delete_cr", "problem_number", second), error);
		assertEquals(PTUtility.getSystemData().getResourceString("java0186"), error.getMessage());
		assertEquals("Second related", crAttribute(second, "problem_synopsis"));
		RequestParameters asAdmin = request("ACTION_FLAG", "delete_cr", "problem_number", second);
		asAdmin.addParameter("token", new CcmApi().activateDatabaseAdmin(DB));
		asAdmin.addParameter("role", "Admin");
		new PTaction().DeleteCR(asAdmin, new PTError());
		error = new PTError();
		assertEquals(null, page("ProblemShowForm", request("ACTION_FLAG", "problem_show_form",
				"TEMPLATE_FLAG", "DefaultCRShow", "problem_number", second), error));
		assertTrue(error.getMessage(), error.getMessage().endsWith(PTUtility.getSystemData().getResourceString("java0236")));
	}

	@Test
	public void attachViewAndDeleteAnAttachment() throws Exception {
		String crid = submitted("With an attachment");
		byte[] content = "attached text\n".getBytes(StandardCharsets.UTF_8);
		// as RequestParameters keeps an uploaded file: in the temp directory, under a random name
		Files.write(new File(PTUtility.getTempDir(), "upload1").toPath(), content);
		new PTaction().ModifyAction(request("ACTION_FLAG", "modify_problem_new_attachment", "problem_number", crid,
				"ATTACHMENT_RELATION", "attachment", "_ATTACHMENT_NAME1", "notes.txt", "_ATTACHMENT_NAME1_TEMP_FILE", "upload1",
				"_ATTACHMENT_COMMENT1", "the notes"), new PTError());
		String show = showPage(crid);
		assertEquals(Arrays.asList("notes.txt"), related(show, "attachment", "attachment_name"));
		assertEquals(Arrays.asList("the notes"), related(show, "attachment", "comment"));
		String cvid = related(show, "attachment", "cvid").get(0);

		PTError error = new PTError();
		CachedDownload download = new PTaction().viewAttachment(request("ACTION_FLAG", "view_attachment", "cvid", cvid), error);
		assertEquals("notes.txt", download.getDisplayName());
		assertArrayEquals(content, Files.readAllBytes(download.getTempFile().toPath()));

		// the attachment's own page, and its source as view_object_source sends it
		error = new PTError();
		String object = page("ObjectShowForm", request("ACTION_FLAG", "object_show_form", "TEMPLATE_FLAG", "ObjectShow",
				"cvid", cvid, "from_db_path", DB), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertEquals("notes.txt", field(object, "attachment_name"));
		assertEquals("view_object_source", field(object, "ACTION_FLAG"));
		// the page named by the object's type (object_attr_show_form)
		assertEquals(object.replaceAll("token = \"[0-9]+\"", ""), page("ObjectShowForm", request("ACTION_FLAG", "object_attr_show_form",
				"TEMPLATE_FLAG", "cvtype", "cvid", cvid, "from_db_path", DB), error).replaceAll("token = \"[0-9]+\"", ""));
		assertArrayEquals(content, Files.readAllBytes(new PTaction().viewObject(request("ACTION_FLAG", "view_object_source",
				"cvid", field(object, "cvid"), "from_db_path", DB)).getTempFile().toPath()));

		Method delete = PTaction.class.getDeclaredMethod("deleteAttachment", String.class, RequestParameters.class, PTError.class);
		delete.setAccessible(true);
		delete.invoke(new PTaction(), token, request("ACTION_FLAG", "delete_attachment", "attachment_cvid", cvid), new PTError());
		assertEquals(Collections.emptyList(), related(showPage(crid), "attachment", "attachment_name"));
	}

	@Test
	public void bulkModifyOfTwoCrs() throws Exception {
		String first = submitted("First of a bulk");
		String second = submitted("Second of a bulk");
		String cvids = crAttribute(first, "cvid") + "|" + crAttribute(second, "cvid");

		PTError error = new PTError();
		String form = page("handleBulkModifyForm", request("ACTION_FLAG", "bulk_modify_form", "TEMPLATE_FLAG", "BulkModify",
				"attributeNames", "severity", "CVID_LIST", cvids), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertEquals("modify_problem_async", field(form, "ACTION_FLAG"));
		assertEquals("", field(form, "severity"));
		assertTrue(form, form.contains("var CVID_LIST = \"" + cvids + "\";"));

		String summary = new PTaction().ModifyActionAsync(request("ACTION_FLAG", "modify_problem_async", "CVID_LIST", cvids,
				"severity", "Critical"), error);
		assertTrue(summary, summary.contains("<p id=\"bulk_modified\">2</p>"));
		assertEquals("Critical", crAttribute(first, "severity"));
		assertEquals("Critical", crAttribute(second, "severity"));
		assertEquals("Critical", field(showPage(second), "severity"));

		// a modify with attachments given the bulk list modifies the listed CRs and answers with their summary
		error = new PTError();
		assertNotNull(new PTaction().ModifyAction(request("ACTION_FLAG", "modify_problem_new_attachment", "CVID_LIST", cvids,
				"severity", "Minor"), error));
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertEquals("Minor", crAttribute(second, "severity"));
	}

	/** A request carrying one uploaded file, as RequestParameters keeps it: in the temp directory, under a random name. */
	private static RequestParameters withUpload(RequestParameters p, String name, String content) throws IOException {
		String temp = "upload" + System.nanoTime();
		Files.write(new File(PTUtility.getTempDir(), temp).toPath(), content.getBytes(StandardCharsets.UTF_8));
		p.addParameter("ATTACHMENT_RELATION", "attachment");
		p.addParameter("_ATTACHMENT_NAME1", name);
		p.addParameter("_ATTACHMENT_NAME1_TEMP_FILE", temp);
		return p;
	}

	@Test
	public void submitAndTransitionWithAnAttachment() throws Exception {
		new PTaction().SubmitAction(withUpload(request("ACTION_FLAG", "submit_problem_and_attachment", "crstatus", "entered",
				"problem_synopsis", "Sent with a file"), "first.txt", "one"), new PTError());
		String crid = crWithSynopsis("Sent with a file");
		assertEquals(Arrays.asList("first.txt"), related(showPage(crid), "attachment", "attachment_name"));

		new PTaction().TransitionAction(withUpload(request("ACTION_FLAG", "transition_problem_new_attachment", "problem_number", crid,
				"crstatus", "assigned"), "second.txt", "two"), new PTError());
		assertEquals("assigned", crAttribute(crid, "crstatus"));
		List<String> names = related(showPage(crid), "attachment", "attachment_name");
		Collections.sort(names);
		assertEquals(Arrays.asList("first.txt", "second.txt"), names);
	}

	@Test
	public void registeredTaskOnACr() throws Exception {
		String crid = submitted("With a registered task");
		new PTaction().SubmitAction(request("ACTION_FLAG", "submit_registered_task", "problem_number", crid,
				"RELATION_NAME", "associated_task", "task_synopsis", "Registered on the CR"), new PTError());
		assertEquals(Arrays.asList("Registered on the CR"), related(showPage(crid), "associated_task", "task_synopsis"));
	}

	/** BulkRelateAction's work once ActionUtils.activateUser has let the user in: relate, then unrelate, two CRs to a third. */
	@Test
	public void bulkRelateOfTwoCrs() throws Exception {
		String target = submitted("Bulk relate target");
		String first = submitted("First bulk related");
		String second = submitted("Second bulk related");
		String cvids = crAttribute(first, "cvid") + "|" + crAttribute(second, "cvid");
		Method relate = BulkRelateAction.class.getDeclaredMethod("doBulkRelate", UserInfo.class, String.class, String.class,
				String.class, String.class);
		relate.setAccessible(true);
		UserInfo user = new CcmApi().GetActiveUserInfo(token);

		BulkRelateSummary summary = (BulkRelateSummary) relate.invoke(new BulkRelateAction(), user, "has_related_cr", "create", target, cvids);
		assertEquals(2, summary.getNumberSuccessful());
		List<String> related = related(showPage(target), "related_cr", "problem_number");
		Collections.sort(related);
		assertEquals(Arrays.asList(first, second), related);

		summary = (BulkRelateSummary) relate.invoke(new BulkRelateAction(), user, "has_related_cr", "delete", target, cvids);
		assertEquals(2, summary.getNumberSuccessful());
		assertEquals(Collections.emptyList(), related(showPage(target), "related_cr", "problem_number"));
	}

	@Test
	public void placeholderTableOfAQuery() throws Exception {
		PTError error = new PTError();
		String table = page("handlePlaceholderForm", request("ACTION_FLAG", "placeholder_form", "TEMPLATE_FLAG", "QueryPlaceholders",
				"QUERY_STRING", "severity='%1' and problem_synopsis='%2'", "ATTRIBUTE_DATA", "QUERIABLE_ATTRIBUTES"), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertTrue(table, table.contains("name=\"label_%1\""));
		assertTrue(table, table.contains("name=\"type_%2\""));
		assertTrue(table, table.contains("<option value=\"severity\">Severity</option>"));
		String none = page("handlePlaceholderForm", request("ACTION_FLAG", "placeholder_form", "TEMPLATE_FLAG", "QueryPlaceholders",
				"QUERY_STRING", "severity='Major'"), error);
		assertTrue(none, none.contains("id=\"noPlaceholders\""));
	}

	@Test
	public void submitDialogFramesTheSubmitForm() throws Exception {
		PTError error = new PTError();
		String frames = page("FramesetForm", request("ACTION_FLAG", "frameset_form", "TEMPLATE_FLAG", "DialogSubmit",
				"CCM_SUBMIT_FORM", "START_HERE2entered"), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertTrue(frames, frames.contains("src=\"PTweb?ACTION_FLAG=problem_submit_form&amp;TEMPLATE_FLAG=START_HERE2entered&amp;token=" + token));
	}

	@Test
	public void dependentListboxAndAnonymousForms() throws Exception {
		PTError error = new PTError();
		String controls = page("handleDependentListboxForm", request("ACTION_FLAG", "dependent_listbox_form",
				"TEMPLATE_FLAG", "DependentListbox", "attributeName", "severity"), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertEquals("", field(controls, "severity"));
		assertEquals(null, page("handleDependentListboxForm", request("ACTION_FLAG", "dependent_listbox_form",
				"TEMPLATE_FLAG", "DependentListbox"), error));
		assertEquals(PTUtility.getSystemData().getResourceString("attributeNameNull"), error.getMessage());

		// any other flag names the form file itself
		error = new PTError();
		String anonymous = page("AnonymousForm", request("ACTION_FLAG", "user_framework/query_no_placeholders.html",
				"TEMPLATE_FLAG", "none"), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertTrue(anonymous, anonymous.contains("id=\"noPlaceholders\""));
	}

	/** The CR pages' DWR calls stop at the licence check; what isViewStale asks behind it. */
	@Test
	public void dwrCallsAnswerTheLicenceRefusal() throws Exception {
		String crid = submitted("Viewed while changed");
		for (Callable<?> call : Arrays.<Callable<?>>asList(
				() -> new CrUtilsAjax().isViewStale(token, crid, "2026-01-01"),
				() -> ListboxUtilsAjax.getListboxValues(token, "severity", null, new ArrayList<NameValueBean>()),
				() -> BulkModifyAjax.calculateRemove(token, Arrays.asList("severity")),
				() -> BulkModifyAjax.calculateAdd(token, Arrays.asList("severity"), new ArrayList<String>()))) {
			try {
				call.call();
				fail("a DWR call passed the licence check");
			} catch (AjaxException e) {
				assertTrue(e.getCause() instanceof LicensingException);
			}
		}

		UserInfo alice = new CcmApi().GetActiveUserInfo(token);
		Date loaded = new Date(System.currentTimeMillis() - 60000);
		assertFalse(ServiceLocator.modifyService().isViewStale(alice, crid, loaded));
		RequestParameters asAdmin = request("ACTION_FLAG", "modify_problem", "problem_number", crid, "severity", "Minor");
		asAdmin.addParameter("token", new CcmApi().activateDatabaseAdmin(DB));
		asAdmin.addParameter("role", "Admin");
		new PTaction().ModifyAction(asAdmin, new PTError());
		assertTrue(ServiceLocator.modifyService().isViewStale(alice, crid, loaded));
	}

	/** pt_cancel stops a running request; the completion check of a request no longer running says so on BlockStatus. */
	@Test
	public void cancelAndCompletionCheckOfARequest() throws Exception {
		UserInfo user = new CcmApi().GetActiveUserInfo(token);
		LongRequest running = RequestTracker.instance().beginValueRequest(user, "a bulk modify");
		Method cancel = PTaction.class.getDeclaredMethod("doCancel", String.class, PTError.class, boolean.class);
		cancel.setAccessible(true);
		String page = (String) cancel.invoke(new PTaction(), running.getId(), new PTError(), true);
		assertTrue(running.isCanceled());
		assertTrue(page, page.contains("<div id=\"statusMessage\">" + PTUtility.getSystemData().getResourceString("java0132") + "</div>"));

		page = new PTaction().handleBulkModifyCompletionCheck(request("ACTION_FLAG", "bulk_modify_completion_check",
				"long_request_id", "none"), new PTError());
		assertTrue(page, page.contains("<div id=\"statusMessage\">" + PTUtility.getSystemData().getResourceString("operationNotRunning") + "</div>"));
	}

	/** A CR made from another and related to it: the process administrator's copy (submit_problem_and_associate_with_problem). */
	@Test
	public void submitAssociatedWithACr() throws Exception {
		String parent = submitted("Parent of a copy");
		RequestParameters asAdmin = request("ACTION_FLAG", "submit_problem_and_associate_with_problem", "problem_number", parent,
				"RELATION_NAME", "related_cr", "crstatus", "entered", "problem_synopsis", "Copy of the parent");
		asAdmin.addParameter("token", new CcmApi().activateDatabaseAdmin(DB));
		asAdmin.addParameter("role", "Admin");
		new PTaction().SubmitAction(asAdmin, new PTError());
		assertEquals(Arrays.asList(crWithSynopsis("Copy of the parent")), related(showPage(parent), "related_cr", "problem_number"));
	}

	/** update_user_profile (and its XML answer) keeps a setting of the user's profile in the directory. */
	@Test
	public void updateUserProfile() throws Exception {
		PTError error = new PTError();
		String page = new PTAdminActions().UpdateUserProfileAction(request("ACTION_FLAG", "update_user_profile",
				"TEMPLATE_FLAG", "BlockStatus", "user_report_link_target", "_blank"), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertTrue(page, page.contains(PTUtility.getSystemData().getResourceString("userPreferencesSaved")));
		UserInfo alice = new CcmApi().GetActiveUserInfo(token);
		assertEquals("_blank", UserPreferenceMgr.getUserProfileValue(alice, "user_report_link_target", "", false));

		// update_user_profile_xml: the settings as the preferences XML names them, an unknown one left out
		error = new PTError();
		page = new PTAdminActions().UpdateUserProfileActionXML(request("ACTION_FLAG", "update_user_profile_xml",
				"TEMPLATE_FLAG", "BlockStatus", "preferencesXML", "<USER_PREFERENCES><ATTRIBUTE><NAME>user_report_link_target</NAME>"
				+ "<VALUE>_self</VALUE><TYPE>name-value</TYPE></ATTRIBUTE><ATTRIBUTE><NAME>no_such_setting</NAME><VALUE>x</VALUE>"
				+ "<TYPE>name-value</TYPE></ATTRIBUTE></USER_PREFERENCES>"), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertTrue(page, page.contains(PTUtility.getSystemData().getResourceString("userPreferencesSaved")));
		assertEquals("_self", UserPreferenceMgr.getUserProfileValue(alice, "user_report_link_target", "", false));
		assertEquals("none", UserPreferenceMgr.getUserProfileValue(alice, "no_such_setting", "none", false));
	}

	/** A task submitted on its own (submit_task); its number, from the status page. */
	private static String task(String synopsis) throws Exception {
		String status = new PTaction().SubmitAction(request("ACTION_FLAG", "submit_task", "TEMPLATE_FLAG", "BlockStatus",
				"task_synopsis", synopsis), new PTError());
		Matcher made = Pattern.compile(Pattern.quote(PTUtility.getSystemData().getResourceString("submitMessageXidY", "Task", "@"))
				.replace("@", "\\E([0-9]+)\\Q")).matcher(status);
		assertTrue(status, made.find());
		return made.group(1);
	}

	/** One attribute of what is related to an object, as RelationApi's lookup for that pair of types reads it for PTRelation. */
	private static List<String> relatedBy(String lookup, String relation, String from, String attribute) throws Exception {
		FormData found = new FormData();
		found.addAttribute(new FormAttribute(attribute));
		UserInfo user = new CcmApi().GetActiveUserInfo(token);
		for (Method m : RelationApi.class.getMethods()) // the token's form; a task's lookup also takes the task's database
			if (m.getName().equals(lookup) && m.getParameterTypes()[0] == String.class)
				m.invoke(new RelationApi(new PTError()), m.getParameterCount() == 6 ? new Object[] { token, user, found, relation, from, 0 }
						: new Object[] { token, user, found, relation, from, DB, 0 });
		List<String> values = new ArrayList<String>();
		for (Object item : Collections.list(found.enumValues()))
			values.add(((FormItem) item).getAttribute(attribute).getValue());
		return values;
	}

	/** The task_task flag relates two tasks and, with DISASSOCIATE, unrelates them. */
	@Test
	public void relateAndUnrelateTwoTasks() throws Exception {
		String first = task("First of two tasks");
		String second = task("Second of two tasks");
		PTError error = new PTError();
		new PTaction().CreateRelationAction(request("ACTION_FLAG", "task_task", "RELATION_NAME", "related_task",
				"FROM_OBJECT", first, "TO_OBJECT", second), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertEquals(Arrays.asList(second), relatedBy("lookupTaskToTaskRelationship", "related_task", first, "task_number"));
		new PTaction().DeleteRelationAction(request("ACTION_FLAG", "task_task", "RELATION_NAME", "related_task",
				"FROM_OBJECT", first, "TO_OBJECT", second, "DISASSOCIATE", "true"), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertEquals(Collections.emptyList(), relatedBy("lookupTaskToTaskRelationship", "related_task", first, "task_number"));
	}

	/**
	 * getListboxValues behind the check: the values the list box's external script gave, as the periodic thread caches them;
	 * and as XML from a fetcher without a user, whose script sees an empty user name.
	 */
	@Test
	public void externalListboxValues() throws Exception {
		ListBoxValuesCache.getInstance().cacheExternalListBoxValues();
		UserInfo alice = new CcmApi().GetActiveUserInfo(token);
		assertEquals(Arrays.asList("Linux", ""), ListBoxValuesCache.getInstance().getListboxValues("platform", alice, null,
				new ArrayList<NameValueBean>()));
		assertEquals("<csapi_listbox_value>0</csapi_listbox_value><csapi_listbox_label>Linux</csapi_listbox_label>"
				+ "<csapi_listbox_value>1</csapi_listbox_value><csapi_listbox_label></csapi_listbox_label>",
				new ExternalListboxFetcher().getListboxValuesAsXml("platform", new HashMap<String, String>()));
	}

	/** generate_electronic_signature: the signer's password, in the encoding RequestParameters reads, re-authenticates in the directory. */
	@Test
	public void electronicSignature() throws Exception {
		String cvid = crAttribute(submitted("Signed off"), "cvid");
		String xml = "<e_signatures><e_signature><digest/><digest_algorithm/><version/><message><fullname/><username>alice</username>"
				+ "<date/><purpose>Approval</purpose><comment>Looks right</comment><attribute>signature</attribute><cvid>" + cvid
				+ "</cvid><create_time/></message></e_signature></e_signatures>";
		PTError error = new PTError();
		String page = new PTaction().GenerateElectronicSignature(request("ACTION_FLAG", "generate_electronic_signature",
				"generic_data", encoded("alice123"), "XML_CONTENT", xml), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		Matcher signed = Pattern.compile("var GENERATED_SIGNATURE = unescape\\('([^']*)'\\)").matcher(page);
		assertTrue(page, signed.find());
		ESignatureMgr signature = new ESignatureMgr(error);
		signature.LoadESignature(PTUtility.unescape16(signed.group(1)));
		assertTrue(signature.verifySignatures());
		assertEquals("Alice Archer", signature.getMessageAttribute(signature.getESigMessage(signature.GetFirstESignature()), "fullname"));

		error = new PTError();
		assertEquals(null, new PTaction().GenerateElectronicSignature(request("ACTION_FLAG", "generate_electronic_signature",
				"generic_data", encoded("wrong"), "XML_CONTENT", xml), error));
		assertTrue(error.getMessage(), error.getMessage().startsWith(PTUtility.getSystemData().getResourceString("authenticationFailed")));
	}

	/** A password as the login page sends it: factor:n1,n2,... with each character's code times the factor. */
	private static String encoded(String password) {
		StringBuilder encoded = new StringBuilder("7:");
		for (char c : password.toCharArray())
			encoded.append(encoded.length() > 2 ? "," : "").append(c * 7);
		return encoded.toString();
	}
	/** switch_database logs the user in on the other database, so it ends at the licence check; behind it, the copy's own CR. */
	@Test
	public void switchDatabase() throws Exception {
		// the user's roles on the copy, as the periodic thread caches them after the start
		for (int i = 0; i < 100 && ServiceLocator.privilegeProvider().getAllPossiblePrivilegesForAUser("alice", COPY).isEmpty(); i++)
			Thread.sleep(100);
		PTError error = new PTError();
		assertEquals(null, new PTAdminActions().switchDatabase(null, null, request("ACTION_FLAG", "switch_database",
				"TEMPLATE_FLAG", "BlockStatus", "new_database", COPY), error));
		assertEquals(LicensingException.class.getName() + ": " + PTUtility.getSystemData().getResourceString("licenseNotFound"),
				error.getMessage());
		error = new PTError();
		assertEquals(null, new PTAdminActions().switchDatabase(null, null, request("ACTION_FLAG", "switch_database",
				"TEMPLATE_FLAG", "BlockStatus", "new_database", "/ccmdb/none"), error));
		assertEquals(PTUtility.getSystemData().getResourceString("invalidDbAndRole"), error.getMessage());

		// behind the check: a token on the copy, as the switch's login makes it
		RequestParameters onCopy = request("ACTION_FLAG", "problem_show_form", "TEMPLATE_FLAG", "DefaultCRShow", "problem_number", "1");
		onCopy.addParameter("token", new CcmApi().activateUser("alice", COPY, null, "User"));
		onCopy.addParameter("database", COPY);
		error = new PTError();
		String copyShow = page("ProblemShowForm", onCopy, error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertEquals("Only in the copy", field(copyShow, "problem_synopsis"));
		assertEquals("Sample change request", field(showPage("1"), "problem_synopsis"));
	}
	/** The six relate flags with a task or an object on a side relate, and with DISASSOCIATE unrelate, misc objects made in the engine. */
	@Test
	public void relateAndUnrelateWithObjects() throws Exception {
		String crid = submitted("Related to objects");
		String task = task("Related to objects");
		// the reply names the new object's cvid: <csapi_cvid>N</csapi_cvid>
		String object = new RelationApi(new PTError()).ccmCreateMiscObject(token, "first object").replaceAll("\\D", "");
		String other = new RelationApi(new PTError()).ccmCreateMiscObject(token, "second object").replaceAll("\\D", "");
		// the flag, the relation, from, to, the lookup from the from side, the attribute that names the to side
		for (String[] f : new String[][] { { "problem_object", "related_object", crid, object, "lookupProblemToObjectRelationship", "cvid" },
				{ "task_problem", "related_cr", task, crid, "lookupTaskToProblemRelationship", "problem_number" },
				{ "task_object", "associated_cv", task, object, "lookupTaskToObjectRelationship", "cvid" },
				{ "object_problem", "related_cr", object, crid, "lookupObjectToProblemRelationship", "problem_number" },
				{ "object_task", "related_task", object, task, "lookupObjectToTaskRelationship", "task_number" },
				{ "object_object", "related_object", object, other, "lookupObjectToObjectRelationship", "cvid" } }) {
			PTError error = new PTError();
			new PTaction().CreateRelationAction(request("ACTION_FLAG", f[0], "RELATION_NAME", f[1], "FROM_OBJECT", f[2], "TO_OBJECT", f[3]), error);
			assertEquals(f[0] + ": " + error.getMessage(), 0, error.getErrorCode());
			assertEquals(f[0], Arrays.asList(f[3]), relatedBy(f[4], f[1], f[2], f[5]));
			new PTaction().DeleteRelationAction(request("ACTION_FLAG", f[0], "RELATION_NAME", f[1], "FROM_OBJECT", f[2], "TO_OBJECT", f[3],
					"DISASSOCIATE", "true"), error);
			assertEquals(f[0] + ": " + error.getMessage(), 0, error.getErrorCode());
			assertEquals(f[0], Collections.emptyList(), relatedBy(f[4], f[1], f[2], f[5]));
		}
	}
	/**
	 * CrUtilsAjax.getUiPreview for a link to a friend server's CR (a small OSLC server on loopback): nothing without a
	 * friend; once it is a friend, the authorization to ask alice for; once she has allowed it, the CR's compact preview.
	 */
	@Test
	public void uiPreviewOfAFriendsCr() throws Exception {
		HttpServer friend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + friend.getAddress().getPort() + "/ccm";
		friend.createContext("/ccm/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring("/ccm".length()), reply;
			if (path.equals("/rootservices"))
				reply = "<rdf:Description xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:jfs=\"http://jazz.net/xmlns/prod/jazz/jfs/1.0/\">"
						+ "<jfs:oauthRequestTokenUrl rdf:resource=\"" + base + "/request_token\"/><jfs:oauthUserAuthorizationUrl rdf:resource=\""
						+ base + "/authorize\"/><jfs:oauthAccessTokenUrl rdf:resource=\"" + base + "/access_token\"/></rdf:Description>";
			else if (path.equals("/request_token"))
				reply = "oauth_token=rt9&oauth_token_secret=rs9&oauth_callback_confirmed=true";
			else if (path.equals("/access_token"))
				reply = "oauth_token=at9&oauth_token_secret=as9";
			else
				reply = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:oslc="
						+ "\"http://open-services.net/ns/core#\"><oslc:Compact><dcterms:title>Friend CR 9</dcterms:title><oslc:smallPreview><oslc:Preview>"
						+ "<oslc:document rdf:resource=\"" + base + "/cr/9?hover=small\"/></oslc:Preview></oslc:smallPreview></oslc:Compact></rdf:RDF>";
			exchange.getResponseHeaders().add("Content-Type", path.startsWith("/cr/") ? "application/x-oslc-compact+xml"
					: path.endsWith("token") ? "text/plain" : "application/rdf+xml");
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		friend.start();
		try {
			assertEquals(false, new CrUtilsAjax().getUiPreview(token, base + "/cr/9").get("showPreview"));
			ServiceLocator.oauthFriendService().addFriend(new OAuthFriend(base + "/rootservices", "Friend", "change", "secret"));
			Map<String, Object> preview = new CrUtilsAjax().getUiPreview(token, base + "/cr/9");
			assertEquals(PTUtility.getStringProvider().getResourceString("enablePreviewsForX", "Friend"), preview.get("allowLink"));
			assertTrue(String.valueOf(preview.get("authorizationUrl")).startsWith(base + "/authorize?oauth_token=rt9"));
			// what /friend_callback.do does once she has allowed it
			ServiceLocator.oauthHttpRequester().exchangeRequestToken(new CcmApi().GetActiveUserInfo(token), "rt9",
					URI.create(base + "/rootservices"), "v9");
			preview = new CrUtilsAjax().getUiPreview(token, base + "/cr/9");
			assertEquals(true, preview.get("showPreview"));
			assertEquals("Friend CR 9", preview.get("title"));
			assertEquals(base + "/cr/9?hover=small", ((Map<?, ?>) preview.get("smallPreview")).get("document"));
		} finally {
			friend.stop(0);
		}
	}
	/** The list box, date and text controls (include/attr_controls) on the submit form (attributes set up in start), and the values on the show page. */
	@Test
	public void listBoxDateAndTextControls() throws Exception {
		PTError error = new PTError();
		String form = page("ProblemSubmitForm", request("ACTION_FLAG", "problem_submit_form", "TEMPLATE_FLAG", "START_HERE2entered"), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		assertTrue(form, form.contains("<select id=\"priority\" name=\"priority\" data-required=\"false\" data-readonly=\"false\"><OPTION VALUE='0'>Low"
				+ "</OPTION><OPTION VALUE='1'>Medium</OPTION><OPTION VALUE='2'>High</OPTION></select>"));
		assertEquals("", field(form, "due_date"));
		assertTrue(form, form.contains("name=\"problem_description\" rows=\"4\" cols=\"60\" data-required=\"false\" data-readonly=\"false\"></textarea>"));
		// posted as the page's script sends it: the chosen option's text, the date in the submit date format
		new PTaction().SubmitAction(request("ACTION_FLAG", "submit_problem", "crstatus", "entered", "problem_synopsis", "With controls",
				"priority", "High", "due_date", "12/24/2026", "problem_description", "Two <lines>\nof text"), error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		String show = showPage(crWithSynopsis("With controls"));
		assertTrue(show, show.contains("<OPTION SELECTED VALUE='2'>High</OPTION>"));
		assertEquals("12/24/2026 0:00:0", field(show, "due_date"));
		assertTrue(show, show.contains("data-readonly=\"false\">Two &lt;lines&gt;\nof text</textarea>"));
	}
	/** buffered_admin_form: the admin page the TEMPLATE_FLAG names, written to a file and streamed back. */
	@Test
	public void bufferedAdminForm() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletResponse.class }, (proxy, method, args) -> !method.getName().equals("getOutputStream") ? null
						: new ServletOutputStream() {
							public void write(int b) {
								body.write(b);
							}
						});
		RequestParameters asAdmin = request("ACTION_FLAG", "buffered_admin_form", "TEMPLATE_FLAG", "AdminAccess");
		asAdmin.addParameter("token", new CcmApi().activateDatabaseAdmin(DB));
		asAdmin.addParameter("role", "Admin");
		PTError error = new PTError();
		Method buffered = PTweb.class.getDeclaredMethod("BufferedAdminForm", HttpServletResponse.class, RequestParameters.class, PTError.class);
		buffered.setAccessible(true);
		buffered.invoke(new PTweb(), response, asAdmin, error);
		assertEquals(error.getMessage(), 0, error.getErrorCode());
		String page = body.toString("UTF-8");
		assertTrue(page, page.contains("<TITLE>Administration</TITLE>") && page.contains("var role = \"Admin\";")
				&& page.contains("admin_form('acl_form', 'AclAdmin')"));
	}
}
