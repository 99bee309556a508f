package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.util.ForgotPasswordUtils;
import com.torlavex.cs.util.LicenseManager;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.TDSUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.servlet.ServletHolder;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The directory's pages in the app started in Jetty (RunningApp): the forgotten-password mail and its link,
 * the change-password and user-export pages up to the licence check.
 */
public class DirectoryPagesTest {
	@ClassRule
	public static RunningApp app = new RunningApp();

	@BeforeClass
	public static void startTheApp() throws Exception {
		app.context.addServlet(new ServletHolder(new ShellPagesTest.Forward()), "/test-forward");
	}

	/**
	 * bob forgets his password: the forgot-password page's request (ForgotPasswordUtilsAjax over DWR, with the
	 * SMTP server set as the admin's e-mail settings set it) mails his reset link through the forgot-password
	 * trigger to a mail receiver on loopback; the link's page (resetPwdRequest.do) asks for the new password,
	 * which resetUserPassword sets, and his login takes it (up to the licence refusal); the used link has expired.
	 */
	@Test
	public void bobResetsAForgottenPasswordFromTheMailedLink() throws Exception {
		try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			PTUtility.getSystemData().setSMTPServer("127.0.0.1:" + smtp.getLocalPort());
			PTUtility.getSystemData().setFromEmailAddr("change@localhost");
			PTUtility.getSystemData().setForgotPasswordLinkStatus("true");
			ForgotPasswordUtils.managePasswordLink();
			smtp.setSoTimeout(30000);

			assertTrue(page("/forgotPassword.do").contains("ForgotPasswordUtilsAjax.forgotPasswordRequest("));
			String reply = dwr("ForgotPasswordUtilsAjax", "forgotPasswordRequest", "string:bob@localhost", "boolean:false");
			assertTrue(reply, reply.contains("'0',true);"));
			String mail = receiveMail(smtp);
			assertTrue(mail, mail.contains("RCPT TO:<bob@localhost>") && mail.contains("Subject: Change: resetting your password"));
			Matcher link = Pattern.compile(Pattern.quote(PTUtility.getBaseUrl()) + "(/resetPwdRequest\\.do\\?id=(\\w+)&user=bob)").matcher(mail);
			assertTrue(mail, link.find());

			String page = page(link.group(1));
			assertTrue(page, page.contains("<form id=\"resetPasswordForm\"") && page.contains("<p>bob</p>"));
			// bob's key is no key for alice's password
			reply = dwr("ForgotPasswordUtilsAjax", "resetUserPassword", "string:alice", "string:alice789", "string:" + link.group(2));
			assertTrue(reply, reply.contains(string("resetPasswordLinkExpired")));
			reply = dwr("ForgotPasswordUtilsAjax", "resetUserPassword", "string:bob", "string:bob789", "string:" + link.group(2));
			assertTrue(reply, reply.contains("'0',\"null\");"));
			reply = dwr("LoginUtilsAjax", "login", "string:bob", "string:bob789", "string:User", "string:/ccmdb/change");
			assertTrue(reply, reply.contains("errorMessage:\"" + string("licenseNotFound") + "\""));
			page = page(link.group(1));
			assertTrue(page, page.contains("<p id=\"linkExpired\">" + string("resetPasswordLinkExpired") + "</p>"));
		}
	}

	/** alice's change-password page and the Admin's user-export page answer the licence refusal. */
	@Test
	public void passwordAndExportPagesMeetTheLicenceCheck() throws Exception {
		CcmApi ccm = new CcmApi();
		String page = page("/changePasswordAction.do?token=" + ccm.activateUser("alice", "/ccmdb/change", null, "User"));
		assertTrue(page, page.contains("<div id=\"confirmMessage\" class=\"errorMessage\">" + string("licenseNotFound") + "</div>"));
		String admin = ccm.activateDatabaseAdmin("/ccmdb/change");
		page = page("/exportUsersAction.do?token=" + admin);
		LicenseManager licences = ServiceLocator.licenseManager();
		assertTrue(page, page.contains("<div id=\"confirmMessage\" class=\"errorMessage\">"
				+ PTUtility.getSystemData().getResourceString("licenseNotFoundAdmin", licences.getLicensePath(), licences.getLicenseFile()) + "</div>"));
		// the export page's call (ExportDBUserUtilsAjax over DWR) answers downloadDBUsers.jsp with the refusal
		String reply = dwr("ExportDBUserUtilsAjax", "exportDBUsers", "Object_UserMigration:{token:reference:c0-e1, user:reference:c0-e2}",
				"c0-e1=string:" + admin, "c0-e2=string:_change_admin");
		assertTrue(reply, reply.contains("exportMessage") && reply.contains(PTUtility.getSystemData().getResourceString("ActivateUserX", "_change_admin")));
	}

	/**
	 * An application's login through CsAPI (app_login, LoginUtils.appLogin, no password): with its key alice's
	 * login reaches the licence check, which refuses it (code 7); a key that is not the application's is refused
	 * as such (code 2).
	 */
	@Test
	public void anApplicationsLoginWithItsKeyMeetsTheLicenceCheck() throws Exception {
		String reply = appLogin("{F3CA5737-C5DA-11CF-8F28-00AA0060FD48}");
		assertTrue(reply, reply.contains("<faultcode>7</faultcode>\n<faultstring>" + string("licenseNotFound") + "</faultstring>"));
		reply = appLogin("{00000000-0000-0000-0000-000000000000}");
		assertTrue(reply, reply.contains("<faultcode>2</faultcode>\n<faultstring>" + string("java0570") + "</faultstring>"));
	}

	private static String appLogin(String key) throws Exception {
		return post("/CsAPI", "application/x-www-form-urlencoded", "XML_CONTENT=" + URLEncoder.encode("<SOAP-ENV:Envelope><SOAP-ENV:Body>"
				+ "<SOAP-ENV:Request><csapi_action_flag>app_login</csapi_action_flag><csapi_user>alice</csapi_user><csapi_role>User</csapi_role>"
				+ "<csapi_database>/ccmdb/change</csapi_database><csapi_app_id>" + key + "</csapi_app_id><csapi_key_id>0</csapi_key_id>"
				+ "</SOAP-ENV:Request></SOAP-ENV:Body></SOAP-ENV:Envelope>", "UTF-8"));
	}

	/**
	 * The pages behind the licence check, as their actions leave them (ShellPagesTest.Forward sets the request
	 * attributes): alice's change-password page with the directory's policy, the Admin's export page with the
	 * databases to export from, and downloadDBUsers.jsp, which the export answers with.
	 */
	@Test
	public void thePagesBehindTheCheckRender() throws Exception {
		CcmApi ccm = new CcmApi();
		String alice = ccm.activateUser("alice", "/ccmdb/change", null, "User");
		ShellPagesTest.attributes.put("canChangePassword", true);
		ShellPagesTest.attributes.put("passwordPolicy", TDSUtils.getPasswordPolicy());
		String page = page("/test-forward?jsp=change_password.jsp&token=" + alice);
		assertTrue(page, page.contains("<li>" + string("passwordPolicyMinLength") + " 6</li>")
				&& page.contains("authenticateAndChangeUserPassword('" + alice + "'"));

		String admin = ccm.activateDatabaseAdmin("/ccmdb/change");
		ShellPagesTest.attributes.clear();
		ShellPagesTest.attributes.put("exportUsersForm", Collections.singletonMap("databaseList",
				ServiceLocator.databaseInfoProvider().getAllDatabases()));
		page = page("/test-forward?jsp=admin_framework/export_users.jsp&token=" + admin);
		assertTrue(page, page.contains("<input type=\"checkbox\" name=\"database\" value=\"/ccmdb/change\" checked=\"checked\"/>change<br/>"));

		ShellPagesTest.attributes.clear();
		ShellPagesTest.attributes.put("usersStatus", true);
		ShellPagesTest.attributes.put("message", "3 users exported");
		page = page("/test-forward?jsp=admin_framework/downloadDBUsers.jsp&token=" + admin);
		assertTrue(page, page.contains("<div id=\"exportMessage\">3 users exported</div>") && page.contains("id=\"downloadUsers\""));
	}

	private static String string(String key) {
		return PTUtility.getSystemData().getResourceString(key);
	}

	private static String page(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(app.base + path).openConnection();
		String body = RunningApp.body(con);
		assertEquals(body, 200, con.getResponseCode());
		return body;
	}

	/**
	 * A DWR 2 plain call (the text batch format engine.js sends) of a method with typed parameters ("string:x");
	 * a parameter that starts with "c0-" is a line of its own (an object's member).
	 */
	private static String dwr(String script, String method, String... params) throws Exception {
		StringBuilder batch = new StringBuilder("callCount=1\npage=/change/\nhttpSessionId=\nscriptSessionId=0\nc0-scriptName="
				+ script + "\nc0-methodName=" + method + "\nc0-id=0\n");
		for (int i = 0; i < params.length; i++)
			batch.append(params[i].startsWith("c0-") ? "" : "c0-param" + i + "=").append(params[i]).append('\n');
		return post("/dwr/call/plaincall/" + script + "." + method + ".dwr", "text/plain", batch.append("batchId=0\n").toString());
	}

	private static String post(String path, String contentType, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(app.base + path).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return RunningApp.body(con);
	}

	/** Takes one mail over SMTP on the socket: the whole dialogue the client sent. */
	static String receiveMail(ServerSocket smtp) throws Exception {
		StringBuilder dialogue = new StringBuilder();
		try (Socket s = smtp.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			out.write("220 localhost\r\n");
			out.flush();
			boolean data = false;
			for (String line; (line = in.readLine()) != null;) {
				dialogue.append(line).append('\n');
				String reply = data ? (line.equals(".") ? "250 queued" : null)
						: line.startsWith("DATA") ? "354 go on" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
				data = data ? reply == null : line.startsWith("DATA");
				if (reply != null) {
					out.write(reply + "\r\n");
					out.flush();
				}
				if (line.startsWith("QUIT"))
					break;
			}
		}
		return dialogue.toString();
	}
}
