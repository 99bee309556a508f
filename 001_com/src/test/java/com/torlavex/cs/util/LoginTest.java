package com.torlavex.cs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torlavex.cs.Bootstrap;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.standin.directory.DirectoryServer;
import com.torlavex.standin.engine.EngineServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * A directory user's login through the project's own LoginUtils, as the login jobs call it,
 * against the CM engine and directory stand-ins on loopback and a copy of the web app's WEB-INF
 * started by Bootstrap.
 */
public class LoginTest {

	private static final String DB = "/ccmdb/change";

	private static Path root;
	private static EngineServer engine;
	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void start() throws Exception {
		root = Files.createTempDirectory("change-login");
		File changeHome = root.resolve("change").toFile();
		File ccmHome = root.resolve("ccm_home").toFile();
		copyTree(Paths.get("src/main/webapp/WEB-INF"), changeHome.toPath().resolve("WEB-INF"));
		engine = new EngineServer(ccmHome, new InputStreamReader(
				EngineServer.class.getResourceAsStream("/engine/seed.txt"), StandardCharsets.UTF_8));
		engine.start();
		directory = DirectoryServer.start(0);
		Path rds = changeHome.toPath().resolve("WEB-INF/wsconfig/rds_config.xml");
		Files.write(rds, new String(Files.readAllBytes(rds), StandardCharsets.UTF_8)
				.replace(":10389<", ":" + directory.getListenPort() + "<").getBytes(StandardCharsets.UTF_8));

		// A user logs in only once the admin has installed a CR process.
		Files.write(changeHome.toPath().resolve("WEB-INF/wsconfig/system/cr_process.xml"), (
				"<CR_PROCESS><NAME>login</NAME><CRPROC_ID>login</CRPROC_ID><ADMIN_ROLE>ccm_admin</ADMIN_ROLE><CR_PROCESS_REQ_FIELD/>"
				+ "<WEB_ROLES><ROLE><NAME>User</NAME></ROLE></WEB_ROLES>"
				+ "<LIFE_CYCLE><NAME>main</NAME><ADMIN_ROLE>ccm_admin</ADMIN_ROLE><LIFE_CYCLE_REQ_FIELD/><STATE><NAME>entered</NAME>"
				+ "<LABEL>Entered</LABEL><DESCRIPTION/><ASSOCIATE_TASK/><DISASSOCIATE_TASK/><META_STATE>OPEN</META_STATE>"
				+ "<PT_DATE_ATTR/><PT_USER_ATTR/></STATE></LIFE_CYCLE></CR_PROCESS>").getBytes(StandardCharsets.UTF_8));

		StringBundle.reloadAll();
		PTUtility.setChangeHome(changeHome.getPath());
		Bootstrap.startup(changeHome, ccmHome, "test", "http", "localhost", 8080, "/change");
		// The periodic thread reads the engine's role assignments into the privilege cache after the start.
		for (int i = 0; i < 100 && ServiceLocator.privilegeProvider().getAllPossiblePrivilegesForAUser("alice", DB).isEmpty(); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws IOException {
		Bootstrap.shutdown();
		StringBundle.reloadAll();
		if (directory != null)
			directory.shutDown(true);
		if (engine != null)
			engine.stop();
		try (Stream<Path> files = Files.walk(root)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/**
	 * The directory user alice is a CM user of the database: the pre-login offers the database with
	 * the web role her CM roles give; the login activates her and then meets the licence check,
	 * whose refusal (the licence stand-in refuses every licence) is what she gets, her session
	 * expired. A wrong password is refused before that.
	 */
	@Test
	public void directoryUserLoginReachesTheLicenceCheck() throws Exception {
		LoginResult pre = LoginUtils.preLogin("alice", "alice123");
		assertTrue(pre.getErrorMessage(), pre.isAuthSuccess());
		assertEquals(1, pre.getDatabaseAndRole().size());
		assertEquals(DB, pre.getDatabaseAndRole().get(0).getDatabaseName());
		assertEquals(Arrays.asList("User"), pre.getDatabaseAndRole().get(0).getWebRolesList());

		try {
			LoginUtils.performLogin("alice", "alice123", "User", DB);
			fail("logged in without a licence");
		} catch (LoginException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof LicensingException);
			assertEquals(PTUtility.getSystemData().getResourceString("licenseNotFound"), e.getMessage());
		}
		assertNull(PTUtility.getSessionTable().getUserTable().getActiveUserInfo("alice", DB, null, "User"));

		try {
			LoginUtils.performLogin("alice", "bob123", "User", DB);
			fail("a wrong password logged in");
		} catch (LoginException e) {
			assertEquals(PTUtility.getSystemData().getResourceString("authenticationFailed"), e.getMessage());
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
