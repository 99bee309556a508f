package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caucho.hessian.client.HessianConnectionException;
import com.torlavex.cs.internal.services.AdHocCentralServerServiceFactory;
import com.torlavex.cs.internal.services.CentralServerException;
import com.torlavex.cs.internal.services.CentralServerService;
import com.torlavex.cs.internal.services.RemoteServerServiceFactory;
import com.torlavex.cs.util.PTUtility;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Calls the entry points that web.xml registers without pages, in the app started in Jetty on a free
 * port (as StartTest does, with the shipped CR process installed): SOAP through AxisServlet and
 * ChangeService, REST through ChangeRestServlet, CsAPI, Hessian through HessianServlet and
 * RemoteServiceFilter, DWR through DwrServlet.
 */
public class WebEntryTest {
	@ClassRule
	public static RunningApp app = new RunningApp();

	@Test
	public void soapRestAndHessianAnswer() throws Exception {
		final String base = app.base;
		// SOAP: the databases and roles of the engine, then a wrong password's LoginFault
		final String soap = base + "/webservices/ChangeService";
		String reply = soap(soap, "getLoginInfo", "<t:getLoginInfo/>");
		assertTrue(reply, reply.contains("<ns1:databaseInfo><ns1:name>/ccmdb/change</ns1:name><ns1:label>change</ns1:label>"));
		assertTrue(reply, reply.contains("<ns1:loginRoles><ns1:string>Admin</ns1:string><ns1:string>User</ns1:string></ns1:loginRoles>"));
		reply = soap(soap, "login", "<t:login><t:username>alice</t:username><t:password>wrong</t:password>"
				+ "<t:database>/ccmdb/change</t:database><t:role>User</t:role></t:login>");
		assertTrue(reply, reply.contains("<faultstring>" + PTUtility.getSystemData().getResourceString("authenticationFailed")
				+ "</faultstring>") && reply.contains("LoginFault"));

		// REST: the catalog asks for credentials with each login strategy's challenge
		final HttpURLConnection oslc = (HttpURLConnection) new URL(base + "/oslc").openConnection();
		assertEquals(401, oslc.getResponseCode());
		assertTrue(oslc.getHeaderFields().get("WWW-Authenticate").contains("Basic realm=\"" + PTUtility.getStringProvider().getResourceString("productName") + "\""));
		// with a directory user's password, the database catalog: OSLC 1 by default, OSLC 2 on request
		final String v1 = catalog(base, null);
		assertTrue(v1, v1.contains("<dc:title>change</dc:title>") && v1.contains("/change/oslc/db/"));
		final String v2 = catalog(base, "2.0");
		assertTrue(v2, v2.contains("<oslc:serviceProviderCatalog>") && v2.contains("/change/oslc/db/"));

		// CsAPI: a login through the servlet meets the licence check, which the licence stand-in refuses
		final HttpURLConnection csapi = (HttpURLConnection) new URL(base + "/CsAPI").openConnection();
		csapi.setDoOutput(true);
		try (OutputStream out = csapi.getOutputStream()) {
			out.write(("XML_CONTENT=" + URLEncoder.encode("<SOAP-ENV:Envelope><SOAP-ENV:Body><SOAP-ENV:Request>"
					+ "<csapi_action_flag>login</csapi_action_flag><csapi_user>alice</csapi_user><csapi_password>alice123</csapi_password>"
					+ "<csapi_role>User</csapi_role><csapi_database>/ccmdb/change</csapi_database>"
					+ "</SOAP-ENV:Request></SOAP-ENV:Body></SOAP-ENV:Envelope>", "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		reply = body(csapi);
		assertTrue(reply, reply.contains("<faultcode>7</faultcode>\n<faultstring>"
				+ PTUtility.getSystemData().getResourceString("licenseNotFound") + "</faultstring>"));

		// Hessian: a stand-alone server refuses remote-server calls, and answers central-server ones, its
		// refusals as the exceptions they are
		try {
			new RemoteServerServiceFactory().connectToUnregistered(base).pingRemoteServer("guid", 350);
			fail("a stand-alone server answered as a remote server");
		} catch (HessianConnectionException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("501"));
		}
		final CentralServerService central = new AdHocCentralServerServiceFactory().connectTo(base);
		assertEquals(350, central.getReleaseLevel());
		assertFalse(central.isRemoteServerRegistered("nowhere"));
		try {
			central.registerRemoteServer(new HashMap<String, Object>());
			fail("a stand-alone server registered a remote server");
		} catch (CentralServerException e) {
			assertEquals(PTUtility.getSystemData().getResourceString("centralServerMustHaveCentralCrDb"), e.getMessage());
		}
	}

	/**
	 * The login page's calls through DWR (DwrServlet on /dwr/*, WEB-INF/dwr.xml) to LoginUtilsAjax: the
	 * pre-login offers alice the database and the web role her CM roles give; the login with her password meets
	 * the licence check, which the licence stand-in refuses; a wrong password is refused before that.
	 */
	@Test
	public void loginThroughDwr() throws Exception {
		String reply = dwr("preLogin", "alice", "alice123");
		assertTrue(reply, reply.contains("authSuccess:true") && reply.contains("databaseName=\"/ccmdb/change\"")
				&& reply.contains("[0]=\"User\";"));
		reply = dwr("login", "alice", "alice123", "User", "/ccmdb/change");
		assertTrue(reply, reply.contains("{authSuccess:false,") && reply.contains("errorMessage:\""
				+ PTUtility.getSystemData().getResourceString("licenseNotFound") + "\","));
		// the refused user keeps no session
		assertNull(PTUtility.getSessionTable().getUserTable().getActiveUserInfo("alice", "/ccmdb/change", null, "User"));
		reply = dwr("login", "alice", "bob123", "User", "/ccmdb/change");
		assertTrue(reply, reply.contains("{authSuccess:false,") && reply.contains("errorMessage:\""
				+ PTUtility.getSystemData().getResourceString("authenticationFailed") + "\","));
	}

	/** A DWR 2 plain call of LoginUtilsAjax in the text batch format the pages' engine.js sends. */
	private static String dwr(String method, String... params) throws Exception {
		final StringBuilder batch = new StringBuilder("callCount=1\npage=/change/\nhttpSessionId=\nscriptSessionId=0\n"
				+ "c0-scriptName=LoginUtilsAjax\nc0-methodName=" + method + "\nc0-id=0\n");
		for (int i = 0; i < params.length; i++)
			batch.append("c0-param").append(i).append("=string:").append(params[i]).append('\n');
		batch.append("batchId=0\n");
		final HttpURLConnection con = (HttpURLConnection) new URL(app.base + "/dwr/call/plaincall/LoginUtilsAjax." + method + ".dwr")
				.openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/plain");
		try (OutputStream out = con.getOutputStream()) {
			out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
		}
		return body(con);
	}

	private static String soap(String endpoint, String operation, String body) throws Exception {
		final HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		con.setRequestProperty("SOAPAction", "\"urn:" + operation + "\"");
		try (OutputStream out = con.getOutputStream()) {
			out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"urn:change-rebuild:webservices:types\">"
					+ "<s:Body>" + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		return body(con);
	}

	private static String catalog(String base, String oslcVersion) throws Exception {
		final HttpURLConnection con = (HttpURLConnection) new URL(base + "/oslc").openConnection();
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice123".getBytes(StandardCharsets.UTF_8)));
		if (oslcVersion != null) {
			con.setRequestProperty("OSLC-Core-Version", oslcVersion);
			con.setRequestProperty("Accept", "application/rdf+xml");
		}
		assertEquals(200, con.getResponseCode());
		return body(con);
	}

	private static String body(HttpURLConnection con) throws Exception {
		return RunningApp.body(con);
	}
}
