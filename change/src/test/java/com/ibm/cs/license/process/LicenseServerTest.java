/*
 * Checks the licence process over its line protocol: a request line such as "checkOut:alice" sent
 * to a loopback port gets one answer line back. The first test starts LicenseServer in a child JVM
 * with a port, a licence server address and a flag, waits for its start line on stdout, then asks
 * it. The second configures the change server for a separate licence process, so the server starts
 * that JVM itself; both a direct checkOut and a full login then see the refusal.
 */
package com.ibm.cs.license.process;

import static com.torlavex.cs.ldap.DirectoryJobsTest.DB;
import static com.torlavex.cs.ldap.DirectoryJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.ldap.DirectoryJobsTest;
import com.torlavex.cs.util.LoginUtilsAjax;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.licenseprocess.LicenseManagerProcessImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The licence process: LicenseServer started as its own JVM answers the line protocol with the licence stand-in's
 * refusal; the change server set up for a separate licence process (pt.cfg, license_port.txt) starts that JVM
 * itself (LicenseManagerProcessImpl), checks licences there, and the refusal reaches the login.
 */
public class LicenseServerTest {
	@Test
	public void theLicenceProcessRefusesEveryLicence() throws Exception {
		int port = freePort();
		// The child JVM uses this JVM's java binary and class path, and redirectErrorStream merges
		// stderr so the first line read is whatever it prints first.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=src/main/webapp/WEB-INF/lib", "-cp", System.getProperty("java.class.path"),
				LicenseServer.class.getName(), Integer.toString(port), "27000@licences.invalid", "true")
				.redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
			// Reading the start line also waits until the server listens, so ask cannot connect
			// before it is ready.
			assertEquals("Success:Licensing process is started successfully at port " + port, out.readLine());
			assertEquals("LicenseNotFoundException:No licence server grants the product for alice.", ask(port, "checkOut:alice"));
		} finally {
			// destroy in finally stops the child even when an assertion fails, which frees the
			// port.
			server.destroy();
		}
	}

	@Test
	public void theServerStartsItsLicenceProcessWhichRefusesTheLogin() throws Exception {
		int port = freePort();
		Map<String, String> separateProcess = new HashMap<String, String>();
		// These two files are handed to startChangeServer; the port written to license_port.txt is
		// the one ask then connects to.
		separateProcess.put("pt.cfg", "[CCM_SYSTEM][SEPARATE_LICENSE_PROCESS]true[/SEPARATE_LICENSE_PROCESS][/CCM_SYSTEM]\n");
		separateProcess.put("license_port.txt", Integer.toString(port));
		DirectoryJobsTest.startChangeServer(separateProcess);
		try {
			assertTrue(ServiceLocator.licenseManager() instanceof LicenseManagerProcessImpl);
			assertEquals("LicenseNotFoundException:No licence server grants the product for bob.", ask(port, "checkOut:bob"));
			assertEquals(text("licenseNotFound"), new LoginUtilsAjax().login("alice", "alice123", "User", DB).getErrorMessage());
		} finally {
			DirectoryJobsTest.stopChangeServer();
		}
	}

	private static int freePort() throws Exception {
		// Binding port 0 picks a free port, and closing the socket releases it for the server to
		// take.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String ask(int port, String request) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// Autoflush makes println send the request at once; the answer is the first line read
			// back.
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.println(request);
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}
}
