package com.torlavex.cs.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.http.SimpleHTTPServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.torlavex.cs.webservices.types.ArrayOfAttribute;
import com.torlavex.cs.webservices.types.ArrayOfString;
import com.torlavex.cs.webservices.types.SetAttributesResponse;

/**
 * Deploys the web app's Axis2 repository (WEB-INF: conf/axis2.xml, services/ChangeService with its
 * WSDL) and sends SOAP requests through ChangeServiceMessageReceiverInOut. The implementation
 * behind the receiver is this class (Axis2 takes only a public top-level service class), since
 * ChangeService needs the running server: it answers login and setAttributes from the request values.
 */
public class ChangeServiceSoapTest extends ChangeServiceSkeleton {

	private static final String TYPES = "urn:change-rebuild:webservices:types";

	@Override
	public String login(String username, String password, String database, String role) throws LoginFault {
		if (!"secret".equals(password)) {
			LoginFault fault = new LoginFault("login refused");
			fault.setFaultMessage(new com.torlavex.cs.webservices.types.LoginFault());
			throw fault;
		}
		return username + "/" + database + "/" + role;
	}

	@Override
	public SetAttributesResponse setAttributes(String token, String crid, ArrayOfAttribute attributes) throws PartialModifyFault {
		ArrayOfString failed = new ArrayOfString();
		failed.addString(attributes.getAttribute()[1].getName());
		com.torlavex.cs.webservices.types.PartialModifyFault message = new com.torlavex.cs.webservices.types.PartialModifyFault();
		message.setFailedAttributes(failed);
		PartialModifyFault fault = new PartialModifyFault("not all attributes set on " + crid);
		fault.setFaultMessage(message);
		throw fault;
	}

	private ConfigurationContext context;
	private SimpleHTTPServer server;
	private String endpoint;

	@Before
	public void deploy() throws Exception {
		context = ConfigurationContextFactory.createConfigurationContextFromFileSystem(
				"src/main/webapp/WEB-INF", "src/main/webapp/WEB-INF/conf/axis2.xml");
		AxisService service = context.getAxisConfiguration().getService("ChangeService");
		assertEquals(52, countOperations(service));
		service.addParameter("ServiceClass", ChangeServiceSoapTest.class.getName());
		int port;
		ServerSocket socket = new ServerSocket(0);
		try {
			port = socket.getLocalPort();
		} finally {
			socket.close();
		}
		server = new SimpleHTTPServer(context, port);
		server.start();
		// SimpleHTTPServer has no servlet context, so Axis2's default context root stands in for /change
		endpoint = "http://localhost:" + port + "/axis2/webservices/ChangeService";
	}

	@After
	public void undeploy() throws Exception {
		server.stop();
		context.terminate();
	}

	@Test
	public void loginAndFaults() throws Exception {
		String reply = call("login", "<t:login><t:username>ann</t:username><t:password>secret</t:password>"
				+ "<t:database>/db/one</t:database><t:role>User</t:role></t:login>");
		assertTrue(reply, reply.contains("<ns1:token>ann//db/one/User</ns1:token>"));

		reply = call("login", "<t:login><t:username>ann</t:username><t:password>wrong</t:password>"
				+ "<t:database>/db/one</t:database><t:role>User</t:role></t:login>");
		assertTrue(reply, reply.contains("<faultstring>login refused</faultstring>"));
		assertTrue(reply, reply.contains("LoginFault"));

		reply = call("setAttributes", "<t:setAttributes><t:token>tok</t:token><t:crid>db#7</t:crid><t:attributes>"
				+ "<t:attribute><t:name>severity</t:name><t:stringValue>high</t:stringValue></t:attribute>"
				+ "<t:attribute><t:name>closed</t:name><t:booleanValue>true</t:booleanValue></t:attribute>"
				+ "</t:attributes></t:setAttributes>");
		assertTrue(reply, reply.contains("<faultstring>not all attributes set on db#7</faultstring>"));
		assertTrue(reply, reply.contains("<ns1:failedAttributes><ns1:string>closed</ns1:string></ns1:failedAttributes>"));
	}

	private static int countOperations(AxisService service) {
		int n = 0;
		for (java.util.Iterator<?> i = service.getOperations(); i.hasNext(); i.next()) {
			n++;
		}
		return n;
	}

	private String call(String operation, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		con.setRequestProperty("SOAPAction", "\"urn:" + operation + "\"");
		OutputStream out = con.getOutputStream();
		out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"" + TYPES + "\">"
				+ "<s:Body>" + body + "</s:Body></s:Envelope>").getBytes("UTF-8"));
		out.close();
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}
}
