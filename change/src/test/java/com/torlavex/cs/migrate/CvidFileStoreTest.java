/*
 * Writes three ids through CvidFileStore, checks the file's size, runs main on that file and on a
 * path that does not exist while System.out is captured, and then checks that writing an empty
 * list deletes the file.
 */
package com.torlavex.cs.migrate;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CvidFileStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainPrintsTheIdsAWrittenFileHoldsAndNothingForAMissingOne() throws Exception {
		File ids = new File(tmp.getRoot(), "pending.cvids");
		new CvidFileStore(ids).write(Arrays.asList(7, 300, 65536));
		// Three ids take 12 bytes, four apiece, though 7, 300 and 65536 differ in size.
		assertEquals(12, ids.length());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			CvidFileStore.main(new String[] { ids.getPath(), new File(tmp.getRoot(), "none").getPath() });
		} finally {
			// Restored in finally, so a throwing main leaves later output uncaptured.
			System.setOut(old);
		}
		String nl = System.getProperty("line.separator");
		assertEquals("7" + nl + "300" + nl + "65536" + nl, out.toString("UTF-8"));

		// An empty list leaves no file at all.
		new CvidFileStore(ids).write(Arrays.<Integer> asList());
		assertEquals(false, ids.exists());
	}
}
