/*
 * Starts the web app through RunningApp, checks the services and servlet-context flags it sets up
 * and its answer on the root, then stops it and reads the up-time log it leaves. Separately, it
 * hands Connections a data-source file with a clear-text password and reads back what Connections
 * writes.
 */
package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the web app in Jetty on a free port, from a copy of src/main/webapp, against the CM engine
 * and directory stand-ins, as start.sh does.
 */
public class StartTest {
	/**
	 * Each test gets a fresh folder: the first gives it to RunningApp for the app's copy, the
	 * second writes the data-source file in it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theAppStartsWithItsServicesAndStops() throws Exception {
		// This app is started and stopped by hand rather than by a class rule, so that its up-time
		// log can be read after the stop.
		final RunningApp app = new RunningApp(tmp);
		app.start();
		try {
			assertTrue(app.context.isAvailable());
			assertTrue(ServiceLocator.getServerTypeService().isStandAloneServer());
			assertEquals(Boolean.TRUE, app.context.getServletContext().getAttribute("isStandAloneServer"));
			assertNotNull(ServiceLocator.licenseManager());
			assertNotNull(ServiceLocator.processService());
			// the shipped CR process loads, without which no user logs in
			assertTrue(PackageInstaller.isCRProcessInstalled());
			assertNotNull(ServiceLocator.esdStarter());
			assertTrue(ServiceLocator.sessionPool().getPoolFor("/ccmdb/change").size() > 0);
			// The expected URL holds the free port RunningApp picked, so it only matches after
			// start().
			assertEquals("http://" + PTUtility.getServerName() + ":" + app.port + "/change", PTUtility.getBaseUrl());
			final HttpURLConnection get = (HttpURLConnection) new URL(app.base + "/").openConnection();
			assertEquals(200, get.getResponseCode());
		} finally {
			// Stopping in finally keeps Jetty from staying up on the port when an assertion fails.
			app.stop();
		}
		// Read after stop(): the shutdown must have written SERVER_SHUTDOWN to this log.
		assertTrue(new String(Files.readAllBytes(app.webapp.toPath().resolve("WEB-INF/wsconfig/system/upTime.log")),
				StandardCharsets.UTF_8).contains("SERVER_SHUTDOWN"));
	}

	/**
	 * The start's jdbc_datasources.xml (Connections, as Bootstrap makes it): a clear-text password is
	 * written back encrypted, and the source's pool settings are kept in the file.
	 */
	@Test
	public void dataSourcesFileKeepsItsPoolSettingsWhenThePasswordIsEncrypted() throws Exception {
		final File file = tmp.newFile(Connections.DATASOURCE_FILENAME);
		Files.write(file.toPath(), ("<datasources><enable_for_reporting>true</enable_for_reporting><datasource><user-id>informix</user-id>"
				+ "<password-unencrypted>db1-password</password-unencrypted><hostname>127.0.0.1</hostname><port>1526</port>"
				+ "<informix-server-name>srv</informix-server-name><informix-database-name>db1</informix-database-name>"
				+ "<change-database-path>/ccmdb/change</change-database-path><max-idle-connections>2</max-idle-connections>"
				+ "<max-active-connections>4</max-active-connections><session-wait-time-ms>100</session-wait-time-ms>"
				+ "</datasource></datasources>").getBytes(StandardCharsets.UTF_8));
		// The constructor alone reads the file and writes it back; the object itself is not kept.
		new Connections(file.getPath());
		final String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertFalse(saved, saved.contains("db1-password"));
		// The three pool values match those written above (2, 4, 100).
		assertTrue(saved, saved.contains("<max-idle-connections>2</max-idle-connections>")
				&& saved.contains("<max-active-connections>4</max-active-connections>")
				&& saved.contains("<session-wait-time-ms>100</session-wait-time-ms>"));
	}
}
