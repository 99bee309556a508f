package com.torlavex.cs;

import static org.junit.Assert.assertTrue;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.standin.directory.DirectoryServer;
import com.torlavex.standin.engine.EngineServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The login page's calls through DWR (DwrServlet on /dwr/*, WEB-INF/dwr.xml) to LoginUtilsAjax, in the app
 * started in Jetty on a free port with a minimal CR process installed, as WebEntryTest starts it.
 */
public class DwrLoginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The pre-login offers alice the database and the web role her CM roles give; the login with her password
	 * meets the licence check, which the licence stand-in refuses; a wrong password is refused before that.
	 */
	@Test
	public void loginThroughDwr() throws Exception {
		final File ccmHome = tmp.newFolder("ccm_home");
		final EngineServer engine = new EngineServer(ccmHome,
				new InputStreamReader(EngineServer.class.getResourceAsStream("/engine/seed.txt"), StandardCharsets.UTF_8));
		engine.start();
		final InMemoryDirectoryServer directory = DirectoryServer.start(0);
		final int port = WebEntryTest.freePort();
		final File webapp = WebEntryTest.copyOf(Paths.get("src/main/webapp"), tmp.newFolder("change").toPath());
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
		final String dwr = "http://127.0.0.1:" + port + "/change/dwr/call/plaincall/";
		try {
			server.start();
			for (int i = 0; i < 100 && ServiceLocator.privilegeProvider().getAllPossiblePrivilegesForAUser("alice", "/ccmdb/change").isEmpty(); i++)
				Thread.sleep(100);

			String reply = call(dwr, "preLogin", "alice", "alice123");
			assertTrue(reply, reply.contains("authSuccess:true") && reply.contains("databaseName=\"/ccmdb/change\"")
					&& reply.contains("[0]=\"User\";"));
			reply = call(dwr, "login", "alice", "alice123", "User", "/ccmdb/change");
			assertTrue(reply, reply.contains("{authSuccess:false,") && reply.contains("errorMessage:\""
					+ PTUtility.getSystemData().getResourceString("licenseNotFound") + "\","));
			reply = call(dwr, "login", "alice", "bob123", "User", "/ccmdb/change");
			assertTrue(reply, reply.contains("{authSuccess:false,") && reply.contains("errorMessage:\""
					+ PTUtility.getSystemData().getResourceString("authenticationFailed") + "\","));
		} finally {
			server.stop();
			directory.shutDown(true);
			engine.stop();
		}
	}

	/** A DWR 2 plain call of LoginUtilsAjax in the text batch format the pages' engine.js sends. */
	private static String call(String dwr, String method, String... params) throws Exception {
		final StringBuilder batch = new StringBuilder("callCount=1\npage=/change/\nhttpSessionId=\nscriptSessionId=0\n"
				+ "c0-scriptName=LoginUtilsAjax\nc0-methodName=" + method + "\nc0-id=0\n");
		for (int i = 0; i < params.length; i++)
			batch.append("c0-param").append(i).append("=string:").append(params[i]).append('\n');
		batch.append("batchId=0\n");
		final HttpURLConnection con = (HttpURLConnection) new URL(dwr + "LoginUtilsAjax." + method + ".dwr").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/plain");
		try (OutputStream out = con.getOutputStream()) {
			out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
		}
		return WebEntryTest.body(con);
	}
}
