package com.torlavex.cs.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Reads a UTF-8 .properties file as the ISO-8859-1 text that Properties and ResourceBundle
 * expect: every character outside ASCII is turned into its backslash-u escape.
 */
public class Utf8TranslationInputStream extends InputStream {
	private final Reader reader;
	/** Bytes of an escape still to be returned. */
	private final byte[] pending = new byte[6];
	private int pendingPos = 0;
	private int pendingLen = 0;

	public Utf8TranslationInputStream(InputStream in) throws UnsupportedEncodingException {
		this.reader = new InputStreamReader(in, "UTF-8");
	}

	@Override
	public int read() throws IOException {
		if (pendingPos < pendingLen) {
			return pending[pendingPos++];
		}
		int c = reader.read();
		if (c < 0x80) {
			// ASCII, or -1 at the end
			return c;
		}
		String escape = String.format("\\u%04x", Integer.valueOf(c));
		for (int i = 0; i < 6; i++) {
			pending[i] = (byte) escape.charAt(i);
		}
		pendingPos = 1;
		pendingLen = 6;
		return pending[0];
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
