/*
 * Runs JarPatcher as a separate java process with this JVM's class path and checks its exit code
 * and its effects on disk. A jar with a sibling ".master" file takes the master's content and is
 * logged in logs/patch.log, while a jar without one keeps its content; doJarsNeedToBePatched
 * reports true before the run and false after. Run without a root argument the process exits with
 * 1 and prints its message, and with a path that is no directory it prints another.
 */
package com.ibm.cs.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JarPatcher ends with System.exit, so it runs in its own JVM as from a shell. */
public class JarPatcherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process run(String... args) throws Exception {
		String[] cmd = new String[4 + args.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = JarPatcher.class.getName();
		// Arguments after the class name become JarPatcher's main arguments.
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// waitFor blocks until the process ends, so exitValue and the merged output can be read
		// afterwards.
		p.waitFor();
		return p;
	}

	@Test
	public void replacesEachJarThatHasAMasterAndLogsIt() throws Exception {
		File root = tmp.newFolder("change");
		File lib = new File(root, "WEB-INF/lib");
		lib.mkdirs();
		new File(root, "logs").mkdirs();
		FileUtils.writeStringToFile(new File(lib, "a.jar"), "old a", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(lib, "a.jar.master"), "new a", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(lib, "b.jar"), "plain b", StandardCharsets.UTF_8);
		assertTrue(JarPatcher.doJarsNeedToBePatched(lib));

		// Exit value 0 means the patch ran; the file contents below then show a.jar replaced and
		// b.jar untouched.
		assertEquals(0, run(root.getPath()).exitValue());

		assertEquals("new a", FileUtils.readFileToString(new File(lib, "a.jar"), StandardCharsets.UTF_8));
		assertEquals("plain b", FileUtils.readFileToString(new File(lib, "b.jar"), StandardCharsets.UTF_8));
		// After the run nothing is left for doJarsNeedToBePatched to report.
		assertFalse(JarPatcher.doJarsNeedToBePatched(lib));
		String log = FileUtils.readFileToString(new File(root, "logs/patch.log"), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("Successfully updated a.jar."));
	}

	@Test
	public void aMissingRootIsRefusedWithItsMessage() throws Exception {
		Process p = run();
		assertEquals(1, p.exitValue());
		assertTrue(IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8)
				.contains("JarPatcher must be invoked with the path to a Change installation"));
		p = run(new File(tmp.getRoot(), "none").getPath());
		assertTrue(IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8)
				.contains("The given path to Change was not to a directory"));
	}
}
