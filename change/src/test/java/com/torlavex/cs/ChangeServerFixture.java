package com.torlavex.cs;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.standin.directory.DirectoryServer;
import com.torlavex.standin.engine.EngineServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * The change server of the in-process tests: a copy of the web app's WEB-INF in a temporary change home,
 * the CM engine and directory stand-ins on loopback, and the services Bootstrap starts on the copy
 * (once a class: Bootstrap's threads do not start again in the same JVM after shutdown).
 */
public class ChangeServerFixture {

	public static final String DB = "/ccmdb/change";

	public static Path root;
	public static File webInf;
	public static File ccmHome;
	public static InMemoryDirectoryServer directory;
	private static EngineServer engine;

	/** A copy of the web app's WEB-INF in a temporary change home, for the test to change before the start. */
	public static File copyWebInf(String name) throws IOException {
		root = Files.createTempDirectory(name);
		webInf = new File(root.toFile(), "change/WEB-INF");
		ccmHome = root.resolve("ccm_home").toFile();
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF"), webInf);
		return webInf;
	}

	public static void start() throws Exception {
		start("");
	}

	/** The stand-ins, rds_config.xml naming the directory's port, and Bootstrap on the copy; the engine's seed has the given lines added. */
	public static void start(String seedAdditions) throws Exception {
		directory = DirectoryServer.start(0);
		Path rds = webInf.toPath().resolve("wsconfig/rds_config.xml");
		Files.write(rds, new String(Files.readAllBytes(rds), StandardCharsets.UTF_8)
				.replace(":10389<", ":" + directory.getListenPort() + "<").getBytes(StandardCharsets.UTF_8));
		engine = new EngineServer(ccmHome, new StringReader(IOUtils.toString(EngineServer.class.getResourceAsStream("/engine/seed.txt"),
				StandardCharsets.UTF_8) + seedAdditions));
		engine.start();
		// the strings of this WEB-INF, not those another test of this JVM loaded
		StringBundle.reloadAll();
		// as BootstrapContextListener.contextInitialized
		PTUtility.setChangeHome(webInf.getParent());
		Bootstrap.startup(webInf.getParentFile(), ccmHome, "test", "http", "localhost", 8080, "/change");
	}

	public static void stop() throws IOException {
		try {
			Bootstrap.shutdown();
		} finally {
			StringBundle.reloadAll();
			if (engine != null)
				engine.stop();
			if (directory != null)
				directory.shutDown(true);
			FileUtils.deleteQuietly(root.toFile());
		}
	}
}
