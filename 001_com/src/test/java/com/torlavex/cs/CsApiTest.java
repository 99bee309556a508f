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
	}

	private static String attr(String name, String value) {
		return "<csapi_cobject_data><csapi_cobject_data_name>" + name + "</csapi_cobject_data_name><csapi_cobject_data_value>"
				+ value + "</csapi_cobject_data_value><csapi_cobject_data_is_modified>true</csapi_cobject_data_is_modified></csapi_cobject_data>";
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
		dispatch.invoke(csapi, request(), response(out), mgr, doc, error, action, csapi.getActionType(action), token,
				token == null ? null : new CcmApi().GetUserInfo(token));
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
