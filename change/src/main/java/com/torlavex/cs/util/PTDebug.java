package com.torlavex.cs.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * A plain text log that rolls over: when the file grows past MAX_SIZE it is renamed to the old
 * name (replacing the previous old file) and a new one is started. Used for event.log, search.log
 * and ts_data.xml. Callers synchronize.
 */
public class PTDebug {
	private static final Logger log = Logger.getLogger(PTDebug.class);

	/** The size at which the log rolls over. */
	static final long MAX_SIZE = 5L * 1024 * 1024;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File file;
	private final File oldFile;
	private PrintWriter out;

	/**
	 * @param fileName the name of the log file
	 * @param oldFileName the name the file gets when it rolls over
	 * @param dir the directory of both
	 */
	public PTDebug(String fileName, String oldFileName, String dir) {
		this.file = new File(dir, fileName);
		this.oldFile = new File(dir, oldFileName);
	}

	private PrintWriter getWriter() throws IOException {
		if (out == null) {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), UTF8));
		}
		return out;
	}

	private void rollOverIfFull() {
		if (file.length() > MAX_SIZE) {
			close();
			oldFile.delete();
			if (!file.renameTo(oldFile)) {
				log.warn("Could not roll over " + file);
			}
		}
	}

	/**
	 * Writes the message as a line of its own.
	 */
	public void logMessage(String message) {
		try {
			rollOverIfFull();
			PrintWriter w = getWriter();
			w.println(message);
			w.flush();
		} catch (IOException e) {
			log.error("Could not write to " + file, e);
		}
	}

	/**
	 * Writes the stack trace of the error.
	 */
	public void logError(Throwable error) {
		try {
			rollOverIfFull();
			PrintWriter w = getWriter();
			error.printStackTrace(w);
			w.flush();
		} catch (IOException e) {
			log.error("Could not write to " + file, e);
		}
	}

	public void close() {
		if (out != null) {
			out.close();
			out = null;
		}
	}

	/**
	 * Empties the log by deleting its file; the next message starts a new one.
	 *
	 * @return whether the file is gone
	 */
	public boolean deleteDebug() {
		close();
		return !file.exists() || file.delete();
	}

	/**
	 * The whole log, or "" when there is none yet.
	 */
	public String readDebug() {
		if (out != null) {
			out.flush();
		}
		if (!file.exists()) {
			return "";
		}
		try {
			return FileUtils.readFileToString(file, UTF8);
		} catch (IOException e) {
			log.error("Could not read " + file, e);
			return "";
		}
	}

	/**
	 * The last lines of the log, oldest first, each ending with a line break.
	 */
	public String readLogTail(int lines) {
		if (out != null) {
			out.flush();
		}
		if (!file.exists()) {
			return "";
		}
		LinkedList<String> tail = new LinkedList<String>();
		ReverseLineReader reader = null;
		try {
			reader = new ReverseLineReader(file, UTF8, 8192);
			String line;
			while (tail.size() < lines && (line = reader.readLine()) != null) {
				tail.addFirst(line);
			}
		} catch (IOException e) {
			log.error("Could not read " + file, e);
		} finally {
			IoUtils.closeQuietly(reader);
		}
		StringBuilder sb = new StringBuilder();
		for (String line : tail) {
			sb.append(line).append(PTUtility.Line_Separator);
		}
		return sb.toString();
	}
}
