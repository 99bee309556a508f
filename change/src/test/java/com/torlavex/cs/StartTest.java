package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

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
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theAppStartsWithItsServicesAndStops() throws Exception {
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
			assertEquals("http://" + PTUtility.getServerName() + ":" + app.port + "/change", PTUtility.getBaseUrl());
			final HttpURLConnection get = (HttpURLConnection) new URL(app.base + "/").openConnection();
			assertEquals(200, get.getResponseCode());
		} finally {
			app.stop();
		}
		assertTrue(new String(Files.readAllBytes(app.webapp.toPath().resolve("WEB-INF/wsconfig/system/upTime.log")),
				StandardCharsets.UTF_8).contains("SERVER_SHUTDOWN"));
	}
}
