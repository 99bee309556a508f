package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * ChangeService's operations sent over HTTP as a SOAP client sends them, to AxisServlet in the app
 * started in Jetty on a free port, one test a group. The users' logins end at the licence check,
 * which the licence stand-in refuses; the other jobs run with a token the project's own code
 * activates (CcmApi.activateUser), the database admin's in the internal role, for which the licence
 * manager's own rule checks out no licence.
 */
public class ChangeServiceSoapTest {
	private static final String DB = "/ccmdb/change";

	@ClassRule
	public static RunningApp app = new RunningApp();
	private static String token;

	@BeforeClass
	public static void startTheApp() throws Exception {
		token = new CcmApi().activateUser(ServiceLocator.getLocalAdminService().getDatabaseAdmin(), DB, null,
				PTUtility.LOGIN_ROLE_INTERNAL_USER);
	}

	/** login and ssoLogin end at the licence check; a wrong password or SSO token is refused before it; logout ends a token. */
	@Test
	public void session() throws Exception {
		final String licence = text("licenseNotFound");
		assertFault(send("login", "<t:username>alice</t:username><t:password>alice123</t:password>"
				+ "<t:database>" + DB + "</t:database><t:role>User</t:role>"), "LoginFault", licence);
		assertFault(send("login", "<t:username>alice</t:username><t:password>wrong</t:password>"
				+ "<t:database>" + DB + "</t:database><t:role>User</t:role>"), "LoginFault", text("authenticationFailed"));

		// alice's SSO token, as the directory holds it
		app.directory.modify("uid=alice,ou=People,dc=torlavex,dc=com",
				new Modification(ModificationType.REPLACE, "tdsSSOToken", "sso-alice-1"));
		final String sso = send("ssoLogin", "<t:ssoToken>sso-alice-1</t:ssoToken><t:database>" + DB + "</t:database><t:role>User</t:role>");
		assertFault(sso, "LoginFault", null);
		assertTrue(sso, sso.contains(licence + "</faultstring>"));
		assertFault(send("ssoLogin", "<t:ssoToken>forged</t:ssoToken><t:database>" + DB + "</t:database><t:role>User</t:role>"),
				"SsoTokenFault", text("invalidSsoToken"));

		// logout takes the token's user out of the active users (a later call with the token revives it)
		final String admin = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
		assertNotNull(PTUtility.getSessionTable().getUserTable().getActiveUserInfo(admin, DB, null, PTUtility.LOGIN_ROLE_INTERNAL_USER));
		assertTrue(call("logout", "").contains("<ns1:logoutResponse"));
		assertNull(PTUtility.getSessionTable().getUserTable().getActiveUserInfo(admin, DB, null, PTUtility.LOGIN_ROLE_INTERNAL_USER));
	}

	/** The shipped process as the twelve metadata operations give it; an unknown lifecycle, state or listbox is NoMatchFault. */
	@Test
	public void processMetadata() throws Exception {
		assertEquals(Arrays.asList("main"), values(call("getLifecycles", ""), "string"));
		assertEquals(Arrays.asList("entered"), values(call("getAllSubmitStates", ""), "string"));
		assertEquals(Arrays.asList("entered"), values(call("getSubmitStatesForLifecycle", "<t:lifecycle>main</t:lifecycle>"), "string"));
		final String submits = call("getAllSubmitDetails", "");
		assertEquals(Arrays.asList("Submit"), values(submits, "label"));
		assertEquals(Arrays.asList("entered"), values(submits, "value"));
		assertFault(call("getSubmitStatesForLifecycle", "<t:lifecycle>nowhere</t:lifecycle>"), "NoMatchFault",
				PTUtility.getStringProvider().getResourceString("unknownLifecycleNameX", "nowhere"));
		assertFault(call("getStateDefsForLifecycle", "<t:lifecycle>nowhere</t:lifecycle>"), "NoMatchFault",
				PTUtility.getStringProvider().getResourceString("unknownLifecycleNameX", "nowhere"));
		final String states = call("getStateDefsForLifecycle", "<t:lifecycle>main</t:lifecycle>");
		assertEquals(Arrays.asList("START_HERE", "entered", "assigned", "resolved", "concluded"), values(states, "name"));
		assertEquals(Arrays.asList("ignore", "open", "open", "open", "closed"), values(states, "stateType"));
		assertEquals(values(states, "name"), values(call("getAllStateDefs", ""), "name"));
		final String attributes = call("getAttributeDefs", "");
		assertEquals(Arrays.asList("cvid", "relatedChangeRequest", "problem_synopsis", "severity", "problem_number", "crstatus"),
				values(attributes, "name"));
		assertEquals(Arrays.asList("Object id", "Related change requests", "Synopsis", "Severity", "CR", "Status"), values(attributes, "label"));
		assertEquals(Arrays.asList("problem_synopsis"), values(call("getRequiredAttributesForSubmit", "<t:toState>entered</t:toState>"), "string"));
		assertEquals(Collections.emptyList(), values(call("getRequiredAttributesForTransition",
				"<t:fromState>entered</t:fromState><t:toState>assigned</t:toState>"), "string"));
		assertTrue(call("getRequiredAttributesForTransition", "<t:fromState>entered</t:fromState><t:toState>concluded</t:toState>")
				.contains("NoMatchFault"));
		assertEquals(Arrays.asList(PTUtility.getSystemData().GetListboxDefault()),
				values(call("getListboxDefaultValue", ""), "listboxDefaultValue"));
		assertFault(call("getListboxEntries", "<t:listboxName>nolist</t:listboxName>"), "NoMatchFault",
				PTUtility.getSystemData().getResourceString("unknownListbox", "nolist"));
		assertFault(call("getValueListboxEntries", "<t:valueListboxName>nolist</t:valueListboxName>"), "NoMatchFault",
				PTUtility.getStringProvider().getResourceString("unknownValueListboxX", "nolist"));
	}

	/** A CR submitted, modified, transitioned, related and unrelated, and given an admin note, each read back. */
	@Test
	public void changeRequestWrite() throws Exception {
		final String cr = submit("Written over SOAP");
		final String undefined = call("submit", "<t:toState>nowhere</t:toState><t:initialAttributes/>");
		assertFault(undefined, "CreateFault", null);
		assertTrue(undefined, undefined.contains(PTUtility.getStringProvider().getResourceString("cannotSubmitToUndefinedStateX", "nowhere") + "</faultstring>"));
		assertEquals(Arrays.asList("Written over SOAP", "entered"), attributes(cr, "problem_synopsis", "crstatus"));

		assertTrue(call("setAttributes", "<t:crid>" + cr + "</t:crid>" + attrs("severity", "Minor")).contains("<ns1:setAttributesResponse"));
		assertEquals(Arrays.asList("Minor"), attributes(cr, "severity"));
		assertTrue(call("transition", "<t:crid>" + cr + "</t:crid><t:toState>assigned</t:toState>" + attrs("severity", "Major"))
				.contains("<ns1:transitionResponse"));
		assertEquals(Arrays.asList("Major", "assigned"), attributes(cr, "severity", "crstatus"));

		final String other = submit("Related over SOAP");
		assertTrue(call("relate", relation(cr, other)).contains("<ns1:relateResponse"));
		assertEquals(Arrays.asList(other), related("getRelatedFrom", cr));
		assertTrue(call("unrelate", relation(cr, other)).contains("<ns1:unrelateResponse"));
		assertEquals(Collections.emptyList(), related("getRelatedFrom", cr));

		assertTrue(call("addAdminNotes", "<t:crid>" + cr + "</t:crid><t:adminNotes><t:adminNote><t:userDisplayName>Ann Admin"
				+ "</t:userDisplayName><t:timestamp>2026-01-02T03:04:05Z</t:timestamp><t:text>Checked by hand</t:text></t:adminNote>"
				+ "</t:adminNotes>").contains("<ns1:addAdminNotesResponse"));
		final String log = call("getTransitionLog", "<t:crid>" + cr + "</t:crid>");
		assertEquals(Arrays.asList("note"), values(log, "type"));
		assertEquals(Arrays.asList("Ann Admin"), values(log, "userDisplayName"));
		assertEquals(Arrays.asList("Checked by hand"), values(log, "text"));
		assertFault(call("addAdminNotes", "<t:crid>99999</t:crid><t:adminNotes/>"), null,
				PTUtility.getSystemData().getResourceString("changeRequestXNotFound", "99999"));
		assertFault(call("transition", "<t:crid>" + cr + "</t:crid><t:toState>closed</t:toState><t:attributes/>"), "ModifyFault",
				PTUtility.getStringProvider().getResourceString("unknownTransitionFromXToY", "assigned", "closed"));
	}

	/** A CR read, queried (a bad query is SyntaxFault) and found from both sides of a relation. */
	@Test
	public void changeRequestRead() throws Exception {
		final String cr = submit("Read over SOAP");
		final String other = submit("Read beside it");
		call("relate", relation(cr, other));
		assertEquals(Arrays.asList("Read over SOAP", "entered"), attributes(cr, "problem_synopsis", "crstatus"));

		final String found = call("query", "<t:queryString>problem_synopsis='Read over SOAP'</t:queryString>" + names("crstatus"));
		assertEquals(Arrays.asList(cr), values(found, "crid"));
		assertEquals(Arrays.asList("entered"), values(found, "stringValue"));
		assertFault(call("query", "<t:queryString>crstatus=='</t:queryString>" + names("crstatus")), "SyntaxFault",
				PTUtility.getSystemData().getResourceString("malformedCmQueryX", "crstatus=='"));

		assertEquals(Arrays.asList(other), related("getRelatedFrom", cr));
		assertEquals(Arrays.asList(cr), related("getRelatedTo", other));
		assertEquals(Arrays.asList("assigned"), values(call("getNextStates", "<t:crid>" + cr + "</t:crid>"), "string"));
		assertTrue(call("getTransitionLog", "<t:crid>" + cr + "</t:crid>").contains("<ns1:logEntries/>"));
	}

	/** A transition log entry of rich text with a linked image keeps the image and its link in the entry's text. */
	@Test
	public void transitionLogKeepsALinkedImage() throws Exception {
		final String cr = submit("Linked image over SOAP");
		final FormData log = new FormData();
		log.addAttribute(new FormAttribute("problem_number", cr, true));
		log.addAttribute(new FormAttribute("transition_log", "\u001cAssigned by alice on Thu, 17 Dec 2026 03:00:00 GMT\n"
				+ "See \u0002a href=\"http://example.com/\"\u0003\u0002img src=\"shot.png\"\u0003\u0002/a\u0003\n", true));
		new ChangeApi(new PTError()).ccmModifyProblem(new CcmApi().activateDatabaseAdmin("/ccmdb/change"), log);
		assertEquals(Arrays.asList("See [shot.png]  [http://example.com/]"), values(call("getTransitionLog", "<t:crid>" + cr + "</t:crid>"), "text"));
	}

	/** A task made for a CR, modified, listed, taken off and associated with another CR. */
	@Test
	public void tasks() throws Exception {
		final String cr = submit("Task holder");
		final String other = submit("Second task holder");
		final String task = value(call("createAssociatedTask", "<t:crid>" + cr + "</t:crid>" + attrs("task_synopsis", "Fix it")),
				"newTaskId");
		assertTrue(call("setTaskAttributes", "<t:taskId>" + task + "</t:taskId>" + attrs("task_synopsis", "Fixed it"))
				.contains("<ns1:setTaskAttributesResponse"));
		String tasks = call("getAssociatedTasks", "<t:crid>" + cr + "</t:crid>" + names("task_synopsis"));
		assertEquals(Arrays.asList(task), values(tasks, "taskId"));
		assertEquals(Arrays.asList("Fixed it"), values(tasks, "stringValue"));

		assertTrue(call("disassociateTask", "<t:crid>" + cr + "</t:crid><t:taskId>" + task + "</t:taskId>")
				.contains("<ns1:disassociateTaskResponse"));
		assertEquals(Collections.emptyList(), values(call("getAssociatedTasks", "<t:crid>" + cr + "</t:crid>" + names("task_synopsis")),
				"taskId"));
		assertTrue(call("associateTask", "<t:crid>" + other + "</t:crid><t:taskId>" + task + "</t:taskId>")
				.contains("<ns1:associateTaskResponse"));
		assertEquals(Arrays.asList(task), values(call("getAssociatedTasks", "<t:crid>" + other + "</t:crid>" + names("task_synopsis")),
				"taskId"));
		assertFault(call("createAssociatedTask", "<t:crid>99999</t:crid>" + attrs("task_synopsis", "Orphan")), "CreateFault",
				PTUtility.getSystemData().getResourceString("changeRequestXNotFound", "99999"));
		assertFault(call("associateTask", "<t:crid>" + cr + "</t:crid><t:taskId>99999</t:taskId>"), "ModifyFault",
				PTUtility.getSystemData().getResourceString("taskXNotFound", "99999"));
	}

	/** A file attached to a CR, listed, linked, downloaded with the same bytes and deleted. */
	@Test
	public void attachments() throws Exception {
		final String cr = submit("Attachment holder");
		final byte[] content = "line one\nline two \u00e9\n\u0000\u00ff".getBytes(StandardCharsets.UTF_8);
		assertTrue(call("uploadAttachment", "<t:toCrid>" + cr + "</t:toCrid><t:attachment>" + Base64.getEncoder().encodeToString(content)
				+ "</t:attachment><t:attachmentName>notes.txt</t:attachmentName><t:description>the notes</t:description>")
				.contains("<ns1:uploadAttachmentResponse"));
		final String listed = call("listAttachments", "<t:crid>" + cr + "</t:crid>");
		assertEquals(Arrays.asList("notes.txt"), values(listed, "label"));
		assertEquals(Arrays.asList("the notes"), values(listed, "description"));
		assertEquals(1, values(listed, "relateTime").size());
		final String id = value(listed, "id");

		final String downloaded = value(call("downloadAttachment", "<t:attachmentId>" + id + "</t:attachmentId>"), "attachmentContents");
		assertTrue(Arrays.equals(content, Base64.getMimeDecoder().decode(downloaded)));
		assertTrue(value(call("getAttachmentLink", "<t:attachmentId>" + id + "</t:attachmentId>"), "attachmentLink")
				.endsWith("/change/PTaction?ACTION_FLAG=view_attachment&amp;cvid=" + id + "&amp;role=_InternalUser&amp;token=" + token));

		assertTrue(call("deleteAttachment", "<t:attachmentId>" + id + "</t:attachmentId>").contains("<ns1:deleteAttachmentResponse"));
		assertEquals(Collections.emptyList(), values(call("listAttachments", "<t:crid>" + cr + "</t:crid>"), "id"));
	}

	/** The shipped system query and report listed and run; a personal query deleted; a system one may not be. */
	@Test
	public void savedQueriesAndReports() throws Exception {
		final String cr = submit("Found by the saved query");
		FolderMgr.getInstance(new CcmApi().GetActiveUserInfo(token)).createQueryMember(1, "CRQUERYUSERDEFINED", null, "Mine",
				"Entered CRs", 3, "problem_synopsis='Found by the saved query'", "", "", null);

		final String queries = call("getQueryDefs", "");
		assertEquals(Arrays.asList("Entered CRs", "Mine"), values(queries, "name"));
		assertEquals(Arrays.asList("system", "personal"), values(queries, "type"));
		assertEquals(Arrays.asList("Entered CRs report"), values(call("getReportDefs", ""), "name"));
		assertTrue(values(call("runQuery", "<t:type>system</t:type><t:name>Entered CRs</t:name>" + names("crstatus")), "crid")
				.contains(cr));
		assertEquals(Arrays.asList(cr), values(call("runQuery", "<t:type>personal</t:type><t:name>Mine</t:name>" + names("crstatus")),
				"crid"));
		assertTrue(value(call("getReportUrl", "<t:type>system</t:type><t:name>Entered CRs report</t:name><t:optionalTitle>Open"
				+ "</t:optionalTitle>"), "url").endsWith("&amp;SUPP_REPORT_CONFIG_TYPE=3&amp;SUPP_ACTION_FLAG=report"
				+ "&amp;SUPP_CHOSEN_REPORT=Entered+CRs+report&amp;SUPP_REPORT_TITLE=Open"));

		assertTrue(call("deleteQuery", "<t:type>personal</t:type><t:name>Mine</t:name>").contains("<ns1:deleteQueryResponse"));
		assertEquals(Arrays.asList("Entered CRs"), values(call("getQueryDefs", ""), "name"));
		assertFault(call("deleteQuery", "<t:type>system</t:type><t:name>Entered CRs</t:name>"), "ModifyFault",
				text("cantDeleteSystemFolderMembers"));
	}

	/** The six URL builders point at the app's pages with the CR, state and token. */
	@Test
	public void urlBuilders() throws Exception {
		final String cr = submit("Linked");
		final String pages = "/change/PTweb?";
		assertEquals(pages + "ACTION_FLAG=frameset_form&amp;TEMPLATE_FLAG=ProblemReportView&amp;token=" + token
				+ "&amp;role=_InternalUser&amp;problem_number=" + cr,
				page(value(send("getShowUrl", "<t:crUrn>urn:cs:change:" + cr + "</t:crUrn><t:token>" + token + "</t:token>"), "changeUrl")));
		assertEquals(pages + "ACTION_FLAG=frameset_form&amp;TEMPLATE_FLAG=DialogSubmit&amp;CCM_SUBMIT_FORM=START_HERE2entered"
				+ "&amp;role=_InternalUser&amp;token=" + token,
				page(value(send("getSubmitUrl", "<t:submitState>entered</t:submitState><t:token>" + token + "</t:token>"), "changeUrl")));
		assertEquals(pages + "token=" + token + "&amp;role=_InternalUser&amp;ACTION_FLAG=frameset_form&amp;TEMPLATE_FLAG="
				+ "ProblemTransitionView&amp;problem_number=" + cr + "&amp;FRAME_TEMPLATE_FLAG=entered2assigned",
				page(value(call("getTransitionUrl", "<t:crUrn>urn:cs:change:" + cr + "</t:crUrn><t:toState>assigned</t:toState>"), "url")));
		assertEquals(pages + "ACTION_FLAG=frameset_form&amp;TEMPLATE_FLAG=ProblemReportView&amp;database=%2Fccmdb%2Fchange"
				+ "&amp;role=_InternalUser&amp;problem_number=" + cr + "&amp;user=_change_admin",
				page(value(call("getTokenlessShowFormUrl", "<t:crid>" + cr + "</t:crid>"), "showUrl")));
		assertTrue(page(value(call("getQueryBuilderUrl", ""), "url")).startsWith(pages + "TEMPLATE_FLAG=DialogQueriesLite&amp;"));
		assertTrue(page(value(call("getReportUrl", "<t:type>system</t:type><t:name>Entered CRs report</t:name>"), "url"))
				.startsWith(pages + "token=" + token + "&amp;role=_InternalUser&amp;ACTION_FLAG=admin_form&amp;"));
		assertFault(send("getShowUrl", "<t:crUrn>" + cr + "</t:crUrn><t:token>" + token + "</t:token>"), null, text("invalidCrFormat"));
	}

	/** The query builder's URL hands the user's role on in its role parameter. */
	@Test
	public void queryBuilderUrlCarriesTheRole() throws Exception {
		final String url = page(value(call("getQueryBuilderUrl", ""), "url"));
		assertTrue(url, url.startsWith("/change/PTweb?TEMPLATE_FLAG=DialogQueriesLite&amp;ACTION_FLAG=frameset_form&amp;role=_InternalUser&amp;SUPP_TITLE="));
	}

	/** Without a DCM database id, DCM is off and its id and delimiter are DcmNotEnabledFault. */
	@Test
	public void dcm() throws Exception {
		assertEquals("false", value(call("isDcmEnabled", ""), "dcmEnabled"));
		assertFault(call("getDcmId", ""), "DcmNotEnabledFault", null);
		assertFault(call("getDcmDelimiter", ""), "DcmNotEnabledFault", null);
	}

	@Test
	public void syncDatabase() throws Exception {
		assertTrue(call("syncDatabase", "<t:database>" + DB + "</t:database>").contains("<ns1:syncDatabaseResponse"));
	}

	private static String submit(String synopsis) throws Exception {
		final String crid = value(call("submit", "<t:toState>entered</t:toState>" + attrs("problem_synopsis", synopsis)
				.replace("t:attributes>", "t:initialAttributes>")), "newCrid");
		assertTrue(crid, crid.matches("[0-9]+"));
		return crid;
	}

	private static List<String> attributes(String cr, String... names) throws Exception {
		return values(call("getAttributes", "<t:crid>" + cr + "</t:crid>" + names(names)), "stringValue");
	}

	private static List<String> related(String op, String cr) throws Exception {
		return values(call(op, "<t:crid>" + cr + "</t:crid><t:relationship>related_cr</t:relationship>" + names("problem_synopsis")),
				"crid");
	}

	/** The URL from the app's path on, the host and port being the server's. */
	private static String page(String url) {
		return url.substring(url.indexOf("/change/"));
	}

	private static String relation(String from, String to) {
		return "<t:fromCrid>" + from + "</t:fromCrid><t:toCrid>" + to + "</t:toCrid><t:relationship>related_cr</t:relationship>";
	}

	private static String names(String... names) {
		final StringBuilder sb = new StringBuilder("<t:attributeNames>");
		for (String name : names)
			sb.append("<t:string>").append(name).append("</t:string>");
		return sb.append("</t:attributeNames>").toString();
	}

	private static String attrs(String name, String value) {
		return "<t:attributes><t:attribute><t:name>" + name + "</t:name><t:stringValue>" + value + "</t:stringValue></t:attribute></t:attributes>";
	}

	private static String text(String key) {
		return PTUtility.getSystemData().getResourceString(key);
	}

	/** The fault's message and, unless null, the fault element in its detail. */
	private static void assertFault(String reply, String element, String message) {
		assertTrue(reply, reply.contains("<faultcode>"));
		if (element != null)
			assertTrue(reply, reply.contains("<detail><ns1:" + element + " "));
		if (message != null)
			assertTrue(reply, reply.contains("<faultstring>" + message + "</faultstring>"));
	}

	private static String value(String reply, String element) {
		final List<String> all = values(reply, element);
		assertEquals(reply, 1, all.size());
		return all.get(0);
	}

	private static List<String> values(String reply, String element) {
		final List<String> found = new ArrayList<String>();
		final Matcher m = Pattern.compile("<ns1:" + element + ">([^<]*)</ns1:" + element + ">").matcher(reply);
		while (m.find())
			found.add(m.group(1));
		return found;
	}

	/** An operation with the token first, as all but five take it. */
	private static String call(String operation, String fields) throws Exception {
		return send(operation, "<t:token>" + token + "</t:token>" + fields);
	}

	private static String send(String operation, String fields) throws Exception {
		final HttpURLConnection con = (HttpURLConnection) new URL(app.base + "/webservices/ChangeService").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		con.setRequestProperty("SOAPAction", "\"urn:" + operation + "\"");
		try (OutputStream out = con.getOutputStream()) {
			out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"urn:change-rebuild:webservices:types\">"
					+ "<s:Body><t:" + operation + ">" + fields + "</t:" + operation + "></s:Body></s:Envelope>")
					.getBytes(StandardCharsets.UTF_8));
		}
		return RunningApp.body(con);
	}
}
