package com.torlavex.cs.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only DataSource over an open stream, used to send an attachment without copying it.
 * The stream can be read once.
 */
public class InputStreamDataSource implements DataSource {
	private final InputStream in;
	private final String name;

	public InputStreamDataSource(InputStream in, String name) {
		this.in = in;
		this.name = name;
	}

	public String getContentType() {
		return "application/octet-stream";
	}

	public InputStream getInputStream() throws IOException {
		return in;
	}

	public String getName() {
		return name;
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("read-only data source: " + name);
	}
}
