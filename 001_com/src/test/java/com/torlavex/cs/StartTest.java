package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.standin.directory.DirectoryServer;
import com.torlavex.standin.engine.EngineServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the web app in Jetty on a free port, from a copy of src/main/webapp, against the CM engine
 * and directory stand-ins, as start.sh does.
 */
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theAppStartsWithItsServicesAndStops() throws Exception {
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
		try {
			server.start();
			assertTrue(context.isAvailable());
			assertTrue(ServiceLocator.getServerTypeService().isStandAloneServer());
			assertEquals(Boolean.TRUE, context.getServletContext().getAttribute("isStandAloneServer"));
			assertNotNull(ServiceLocator.licenseManager());
			assertNotNull(ServiceLocator.processService());
			assertNotNull(ServiceLocator.esdStarter());
			assertTrue(ServiceLocator.sessionPool().getPoolFor("/ccmdb/change").size() > 0);
			assertEquals("http://" + PTUtility.getServerName() + ":" + port + "/change", PTUtility.getBaseUrl());
			final HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/change/").openConnection();
			assertEquals(200, get.getResponseCode());
		} finally {
			server.stop();
			directory.shutDown(true);
			engine.stop();
		}
		assertTrue(new String(Files.readAllBytes(webapp.toPath().resolve("WEB-INF/wsconfig/system/upTime.log")),
				StandardCharsets.UTF_8).contains("SERVER_SHUTDOWN"));
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static File copyOf(Path from, Path to) throws Exception {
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
