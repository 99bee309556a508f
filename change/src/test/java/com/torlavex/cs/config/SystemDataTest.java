/*
 * Builds pt.cfg, locale.cfg and a German resource strings file under a temporary web-app root,
 * points PTUtility at that root and loads SystemData from pt.cfg. The test then reads the query
 * limit, the locale, the HTML encoding table through StringUtils.encodeString, and a formatted
 * resource string.
 */
package com.torlavex.cs.config;

import static org.junit.Assert.assertEquals;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemDataTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/**
	 * Creates the parent folders first because every path nests under WEB-INF, and writes UTF-8
	 * explicitly rather than in the platform default.
	 */
	private File write(String path, String text) throws IOException {
		File file = new File(root.getRoot(), path);
		file.getParentFile().mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			out.write(text);
		} finally {
			out.close();
		}
		return file;
	}

	@Test
	public void readsThePtCfgSet() throws IOException {
		File ptCfg = write("WEB-INF/wsconfig/pt.cfg",
				"# system settings\n"
				+ "[CCM_SYSTEM][MAX_QUERY]250[/MAX_QUERY][/CCM_SYSTEM]\n"
				+ "[CCM_SYSTEM][REPORT_ENCODING][NAME]HTML[/NAME][FIND_CHAR]<[/FIND_CHAR][REPLACEMENT_TEXT]&lt;[/REPLACEMENT_TEXT][/REPORT_ENCODING][/CCM_SYSTEM]\n"
				+ "[CCM_SYSTEM][REPORT_ENCODING][NAME]HTML[/NAME][FIND_CHAR]&[/FIND_CHAR][REPLACEMENT_TEXT]&amp;[/REPLACEMENT_TEXT][/REPORT_ENCODING][/CCM_SYSTEM]\n");
		// the sister file locale.cfg is read after pt.cfg
		write("WEB-INF/wsconfig/locale.cfg", "[CCM_SYSTEM][LOCALE]de_DE[/LOCALE][/CCM_SYSTEM]\n");
		write("WEB-INF/wsconfig/system/resource_strings_de.properties", "foundXofY={0} von {1} gefunden\n");
		PTUtility.setRootDir(root.getRoot().getPath());

		SystemData systemData = new SystemData(ptCfg);
		// Registered globally because StringUtils.encodeString takes no SystemData and reads its
		// table from the one PTUtility holds; only < and & have entries, so in "a <b> & c" the >
		// stays as it is.
		PTUtility.setSystemData(systemData);

		assertEquals("250", systemData.GetMaxQuery());
		assertEquals("de_DE", systemData.getLocale());
		// the encoding entries are the table encodeString uses
		assertEquals("a &lt;b> &amp; c", StringUtils.encodeString("a <b> & c", "HTML"));
		// resource strings come from the locale's properties file
		assertEquals("3 von 5 gefunden", systemData.getResourceString("foundXofY", "3", "5"));
	}
}
