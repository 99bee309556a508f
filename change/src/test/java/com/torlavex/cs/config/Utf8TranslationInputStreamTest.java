/*
 * Checks that Properties.load through Utf8TranslationInputStream reads UTF-8 bytes as the
 * characters they encode, both two-byte letters and the three-byte euro sign, while a \t escape in
 * the file still loads as a tab.
 */
package com.torlavex.cs.config;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

public class Utf8TranslationInputStreamTest {

	@Test
	public void utf8PropertiesLoadWithTheirCharacters() throws IOException {
		String text = "greeting=Gr\u00fc\u00dfe {0}\nprice=10 \u20ac\nplain=a\\tb\n";
		Properties properties = new Properties();
		properties.load(new Utf8TranslationInputStream(new ByteArrayInputStream(text.getBytes("UTF-8"))));
		assertEquals("Gr\u00fc\u00dfe {0}", properties.getProperty("greeting"));
		assertEquals("10 \u20ac", properties.getProperty("price"));
		// escapes already in the file keep their meaning
		assertEquals("a\tb", properties.getProperty("plain"));
	}
}
