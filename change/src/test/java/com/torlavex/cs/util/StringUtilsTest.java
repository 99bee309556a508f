package com.torlavex.cs.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void extractReadsTheTextBetweenTagsOrGivesEmpty() {
		String entry = "[CCM_QUERY][NAME]Open[/NAME][QUERY]status='open'[/QUERY][NAME]x[/NAME][/CCM_QUERY]";
		assertEquals("Open", StringUtils.extract(entry, "[NAME]", "[/NAME]"));
		assertEquals("status='open'", StringUtils.extract(entry, "[QUERY]", "[/QUERY]"));
		// from an index on, the next occurrence is read
		assertEquals("x", StringUtils.extract(entry, "[NAME]", "[/NAME]", 20));
		// a missing tag, a missing end tag and no source all give ""
		assertEquals("", StringUtils.extract(entry, "[TEMPLATE]", "[/TEMPLATE]"));
		assertEquals("", StringUtils.extract("[NAME]Open", "[NAME]", "[/NAME]"));
		assertEquals("", StringUtils.extract(null, "[NAME]", "[/NAME]"));
		assertEquals("[LOCALE]en_US[/LOCALE]", StringUtils.replace("[LOCALE]de_DE[/LOCALE]", "[LOCALE]", "[/LOCALE]", 0, "en_US"));
	}

	@Test
	public void encodeStringReplacesTheTableCharacters() {
		// the table of a [REPORT_ENCODING] name: single characters, CRLF and TAB
		Map<String, String> html = new HashMap<String, String>();
		html.put("<", "&lt;");
		html.put(">", "&gt;");
		html.put("&", "&amp;");
		html.put("CRLF", "<BR>");
		html.put("TAB", "&nbsp;");
		// "\r\n" is one line break
		assertEquals("a &lt;b&gt; &amp;amp;<BR>c<BR>d&nbsp;e", StringUtils.encodeString("a <b> &amp;\r\nc\nd\te", html));
		assertEquals("plain", StringUtils.encodeString("plain", html));
		// without a table the value stays as it is
		assertEquals("a <b>", StringUtils.encodeString("a <b>", (Map<String, String>) null));
	}
}
