package com.torlavex.cs;

import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.standin.directory.DirectoryServer;
import com.torlavex.standin.engine.EngineServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * The web app started in Jetty on a free port, from a copy of src/main/webapp, against the CM engine and
 * directory stand-ins, as start.sh starts it, with JSP support. As a test class's {@code @ClassRule} it
 * starts before the class's tests, with alice's CM privileges loaded, and stops after them.
 */
class RunningApp extends ExternalResource {
	final TemporaryFolder tmp;
	EngineServer engine;
	InMemoryDirectoryServer directory;
	int port;
	File webapp;
	Server server;
	WebAppContext context;
	String base;

	RunningApp() {
		this(new TemporaryFolder());
	}

	/** The app in a temporary folder of the caller's, for a test that starts and stops it itself. */
	RunningApp(TemporaryFolder tmp) {
		this.tmp = tmp;
	}

	@Override
	protected void before() throws Throwable {
		tmp.create();
		start();
		awaitPrivilegesOf("alice");
	}

	@Override
	protected void after() {
		try {
			stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			tmp.delete();
		}
	}

	void start() throws Exception {
		final File ccmHome = tmp.newFolder("ccm_home");
		engine = new EngineServer(ccmHome,
				new InputStreamReader(EngineServer.class.getResourceAsStream("/engine/seed.txt"), StandardCharsets.UTF_8));
		engine.start();
		directory = DirectoryServer.start(0);
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		webapp = tmp.newFolder("change");
		FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
		final Path rds = webapp.toPath().resolve("WEB-INF/wsconfig/rds_config.xml");
		Files.write(rds, new String(Files.readAllBytes(rds), StandardCharsets.UTF_8)
				.replace(":10389<", ":" + directory.getListenPort() + "<").getBytes(StandardCharsets.UTF_8));
		final File override = tmp.newFile("override-web.xml");
		Files.write(override.toPath(), ("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
				+ "<context-param><param-name>ccm_home</param-name><param-value>" + ccmHome + "</param-value></context-param>"
				+ "<context-param><param-name>port</param-name><param-value>" + port + "</param-value></context-param>"
				+ "</web-app>").getBytes(StandardCharsets.UTF_8));
		server = new Server(port);
		context = new WebAppContext(webapp.getPath(), "/change");
		context.addOverrideDescriptor(override.getPath());
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		// JSPs (the forwards of the Struts actions) compile and render as under jetty-maven-plugin
		context.addBean(new ServletContextHandler.Initializer(context, new JettyJasperInitializer()));
		server.setHandler(context);
		base = "http://127.0.0.1:" + port + "/change";
		server.start();
	}

	/** Waits until the directory's users have their CM privileges, which a login needs. */
	void awaitPrivilegesOf(String user) throws InterruptedException {
		for (int i = 0; i < 100 && ServiceLocator.privilegeProvider().getAllPossiblePrivilegesForAUser(user, "/ccmdb/change").isEmpty(); i++)
			Thread.sleep(100);
	}

	void stop() throws Exception {
		try {
			server.stop();
		} finally {
			directory.shutDown(true);
			engine.stop();
		}
	}

	static String body(HttpURLConnection con) throws Exception {
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
