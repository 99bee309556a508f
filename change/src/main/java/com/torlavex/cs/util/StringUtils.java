package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * String helpers used throughout the server: reading tagged values such as
 * "[NAME]x[/NAME]" from configuration entries, encoding values for the report formats, and
 * writing values into Javascript.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Returns the text between the first begin tag and the end tag after it, or "" when the
	 * source is null or either tag is missing.
	 */
	public static String extract(String source, String begin, String end) {
		return extract(source, begin, end, 0);
	}

	/**
	 * Like {@link #extract(String, String, String)}, but looks for the begin tag from the given
	 * index on.
	 */
	public static String extract(String source, String begin, String end, int fromIndex) {
		if (source == null) {
			return "";
		}
		int start = source.indexOf(begin, fromIndex);
		if (start < 0) {
			return "";
		}
		start += begin.length();
		int stop = source.indexOf(end, start);
		if (stop < 0) {
			return "";
		}
		return source.substring(start, stop);
	}

	/**
	 * Replaces the text between the first begin tag (looked for from the given index on) and
	 * the end tag after it with the value; the tags stay. The source is returned unchanged when a
	 * tag is missing.
	 */
	public static String replace(String source, String begin, String end, int fromIndex, String value) {
		int start = source.indexOf(begin, fromIndex);
		if (start < 0) {
			return source;
		}
		start += begin.length();
		int stop = source.indexOf(end, start);
		if (stop < 0) {
			return source;
		}
		return source.substring(0, start) + value + source.substring(stop);
	}

	/**
	 * Encodes a value for a report format. The replacements come from the [REPORT_ENCODING]
	 * entries of pt.cfg with this name: each listed character (or CRLF for a line break, TAB, and
	 * NULL for the character 0) is replaced by its text. A name without entries leaves the value
	 * as it is.
	 */
	public static String encodeString(String value, String encoding) {
		if (value == null || value.length() == 0 || encoding == null) {
			return value;
		}
		return encodeString(value, PTUtility.getSystemData().GetReportEncodeTable(encoding));
	}

	/**
	 * Encodes a value with a table of replacements as described above.
	 */
	@SuppressWarnings("rawtypes")
	public static String encodeString(String value, Map table) {
		if (value == null || table == null || table.isEmpty()) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			String key;
			if (c == '\r' || c == '\n') {
				key = "CRLF";
			} else if (c == '\t') {
				key = "TAB";
			} else if (c == 0) {
				key = "NULL";
			} else {
				key = String.valueOf(c);
			}
			String replacement = (String) table.get(key);
			if (replacement == null) {
				sb.append(c);
			} else {
				sb.append(replacement);
				// "\r\n" is one line break
				if (c == '\r' && i + 1 < value.length() && value.charAt(i + 1) == '\n') {
					i++;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the value as a Javascript string literal in double quotes, or null for null.
	 */
	public static String valueToJSString(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '<':
				// keeps "</script>" in a value from ending the script block
				sb.append("\\x3C");
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", Integer.valueOf(c)));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
		return sb.toString();
	}

	/**
	 * True for null and for a value that is only white space.
	 */
	public static boolean valueIsEmty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Replaces each match of the regular expression with the replacement (in the syntax of
	 * {@link String#replaceAll}); null stays null.
	 */
	public static String convertChar(String value, String regex, String replacement) {
		if (value == null) {
			return null;
		}
		return value.replaceAll(regex, replacement);
	}

	/**
	 * Splits at any of the delimiter characters and drops empty parts; "" gives an empty list.
	 */
	public static List<String> split(String value, String delimiters) {
		List<String> parts = new ArrayList<String>();
		if (value == null) {
			return parts;
		}
		StringTokenizer tokens = new StringTokenizer(value, delimiters);
		while (tokens.hasMoreTokens()) {
			parts.add(tokens.nextToken());
		}
		return parts;
	}

	/**
	 * Joins the values' text with the separator between them.
	 */
	@SuppressWarnings("rawtypes")
	public static String join(Collection values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Iterator i = values.iterator(); i.hasNext();) {
			sb.append(i.next());
			if (i.hasNext()) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * Removes the control characters that XML cannot carry; tab, line feed and carriage return
	 * stay.
	 */
	public static String stripControlCharacters(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A copy of the value that shares no storage with it.
	 */
	public static String copyString(String value) {
		return value == null ? null : new String(value.toCharArray());
	}

	/**
	 * Returns what follows in the second text after the part it shares with the end of the
	 * first: ("http://h/change/rest/query/", "/rest/query/a/b") gives "a/b". Without an overlap
	 * the second text is returned whole.
	 */
	public static String getUniqueTail(String prefix, String text) {
		for (int i = 0; i < prefix.length(); i++) {
			String tail = prefix.substring(i);
			if (text.startsWith(tail)) {
				return text.substring(tail.length());
			}
		}
		return text;
	}
}
