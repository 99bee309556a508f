package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caucho.hessian.client.HessianConnectionException;
import com.torlavex.cs.internal.services.AdHocCentralServerServiceFactory;
import com.torlavex.cs.internal.services.CentralServerException;
import com.torlavex.cs.internal.services.CentralServerService;
import com.torlavex.cs.internal.services.RemoteServerServiceFactory;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.standin.directory.DirectoryServer;
import com.torlavex.standin.engine.EngineServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls the entry points that web.xml registers without pages, in the app started in Jetty on a free
 * port (as StartTest does, with a minimal CR process installed): SOAP through AxisServlet and
 * ChangeService, REST through ChangeRestServlet, CsAPI, Hessian through HessianServlet and
 * RemoteServiceFilter.
 */
public class WebEntryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void soapRestAndHessianAnswer() throws Exception {
		final File ccmHome = tmp.newFolder("ccm_home");
		final EngineServer engine = new EngineServer(ccmHome,
				new InputStreamReader(EngineServer.class.getResourceAsStream("/engine/seed.txt"), StandardCharsets.UTF_8));
		engine.start();
		final InMemoryDirectoryServer directory = DirectoryServer.start(0);
		final int port = freePort();
		final File webapp = copyOf(Paths.get("src/main/webapp"), tmp.newFolder("change").toPath());
		final Path rds = webapp.toPath().resolve("WEB-INF/wsconfig/rds_config.xml");
		Files.write(rds, new String(Files.readAllBytes(rds), StandardCharsets.UTF_8)
				.replace(":10389<", ":" + directory.getListenPort() + "<").getBytes(StandardCharsets.UTF_8));
		// A user logs in only once the admin has installed a CR process.
		Files.write(webapp.toPath().resolve("WEB-INF/wsconfig/system/cr_process.xml"), (
				"<CR_PROCESS><NAME>web</NAME><CRPROC_ID>web</CRPROC_ID><ADMIN_ROLE>ccm_admin</ADMIN_ROLE><CR_PROCESS_REQ_FIELD/>"
				+ "<WEB_ROLES><ROLE><NAME>User</NAME></ROLE></WEB_ROLES>"
				+ "<LIFE_CYCLE><NAME>main</NAME><ADMIN_ROLE>ccm_admin</ADMIN_ROLE><LIFE_CYCLE_REQ_FIELD/><LIFE_CYCLE_SOURCE_ATTRS/><STATE><NAME>entered</NAME>"
				+ "<LABEL>Entered</LABEL><DESCRIPTION/><ASSOCIATE_TASK/><DISASSOCIATE_TASK/><META_STATE>OPEN</META_STATE>"
				+ "<PT_DATE_ATTR/><PT_USER_ATTR/></STATE></LIFE_CYCLE></CR_PROCESS>").getBytes(StandardCharsets.UTF_8));
		final File override = tmp.newFile("override-web.xml");
		Files.write(override.toPath(), ("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
				+ "<context-param><param-name>ccm_home</param-name><param-value>" + ccmHome + "</param-value></context-param>"
				+ "<context-param><param-name>port</param-name><param-value>" + port + "</param-value></context-param>"
				+ "</web-app>").getBytes(StandardCharsets.UTF_8));
		final Server server = new Server(port);
		final WebAppContext context = new WebAppContext(webapp.getPath(), "/change");
		context.addOverrideDescriptor(override.getPath());
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		final String base = "http://127.0.0.1:" + port + "/change";
		try {
			server.start();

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
			assertTrue(oslc.getHeaderFields().get("WWW-Authenticate").contains("Basic realm=\"Product name\""));
			for (int i = 0; i < 100 && ServiceLocator.privilegeProvider().getAllPossiblePrivilegesForAUser("alice", "/ccmdb/change").isEmpty(); i++)
				Thread.sleep(100);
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
		} finally {
			server.stop();
			directory.shutDown(true);
			engine.stop();
		}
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

	static String body(HttpURLConnection con) throws Exception {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			if (in == null)
				return "";
			final byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
		}
		return buf.toString("UTF-8");
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static File copyOf(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				final Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(target);
				else
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return to.toFile();
	}
}
