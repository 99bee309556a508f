package com.torlavex.cs.config;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringBundleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Swaps System.out for a UTF-8 stream and restores it in finally, so a main that throws cannot
	 * leave later tests printing into this buffer.
	 */
	private String main(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			StringBundle.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void printsTheSortedMessagesOfAllFilesAndStopsAtABadOne() throws Exception {
		File first = tmp.newFile("first.properties");
		FileUtils.writeStringToFile(first, "b=CRCH0002E Not found.\nplain=Plain text\n", StandardCharsets.UTF_8);
		File second = new File(tmp.newFolder("de"), "second_de.properties");
		FileUtils.writeStringToFile(second, "a=CRCH0001E Gr\u00fc\u00dfe.\n", StandardCharsets.UTF_8);

		String out = main(first.getPath(), second.getPath());
		assertTrue(out, out.contains("bundleName = second_de"));
		// Of the three properties, only the two with a message code are counted, which gives "2
		// messages total"; CRCH0001E is listed first although its file was given second.
		assertTrue(out, out.contains("CRCH0001E Gr\u00fc\u00dfe.\nCRCH0002E Not found.\n\n2 messages total"));

		FileUtils.writeStringToFile(second, "bad=CRCH0003E \\u00G1\n", StandardCharsets.UTF_8, true);
		out = main(first.getPath(), second.getPath());
		assertTrue(out, out.contains("Error extracting messages:"));

		assertTrue(main().contains("Usage: StringBundle propertiesFile1 ..."));
		assertTrue(main(first.getPath(), "none.properties").contains("Invalid properties file: none.properties"));
	}
}
