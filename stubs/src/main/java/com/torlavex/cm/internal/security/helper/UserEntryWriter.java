/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.security.helper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes lines of the users attribute in the form {@link UserEntryReader} reads, one a line.
 */
public class UserEntryWriter {
	private final Writer writer;

	public UserEntryWriter(Writer writer) {
		this.writer = writer;
	}

	public void writeEntries(List<LineEntry> entries) {
		try {
			for (LineEntry entry : entries) {
				writer.write(entry.toString());
				writer.write('\n');
			}
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
