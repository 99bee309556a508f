/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.security.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the lines of the users attribute: "user=role,role,..." lines, and comment or blank lines,
 * which are kept as they are.
 */
public class UserEntryReader {
	private final Reader reader;

	public UserEntryReader(Reader reader) {
		this.reader = reader;
	}

	public List<LineEntry> readEntries() throws IOException {
		List<LineEntry> entries = new ArrayList<LineEntry>();
		BufferedReader lines = new BufferedReader(reader);
		for (String line = lines.readLine(); line != null; line = lines.readLine()) {
			String text = line.trim();
			int eq = text.indexOf('=');
			if (text.length() == 0 || text.startsWith("#") || eq <= 0) {
				entries.add(new CommentEntry(line));
				continue;
			}
			List<String> values = new ArrayList<String>();
			for (String value : text.substring(eq + 1).split(",")) {
				if (value.trim().length() > 0) {
					values.add(value.trim());
				}
			}
			entries.add(new KeyListEntry(text.substring(0, eq).trim(), values));
		}
		return entries;
	}
}
