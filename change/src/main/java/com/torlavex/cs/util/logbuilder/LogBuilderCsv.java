/*
 * Builds a plain-text log of CSV-encoded lines. Headers and log lines go through
 * StringUtils.encodeString with "CSV" into buffer, and each is followed by the platform line
 * separator. Extended text is gathered in extendedTextBuffer by addToExtendedTextBuffer and
 * emitted as one block by flushExtendedTextBuffer. Callers must flush before finish, or the
 * gathered text is left out. beginLogText and endLogText add nothing here.
 */
package com.torlavex.cs.util.logbuilder;

import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

public class LogBuilderCsv implements LogBuilder {
	public static final String SCCS_ID = "@(#) %full_filespec: LogBuilderCsv.java,10:java:W#1 %";

	final StringBuilder buffer = new StringBuilder();
	final StringBuilder extendedTextBuffer = new StringBuilder(256);

	/**
	 * Shared factory that returns a fresh builder on each call, since every instance holds its own
	 * buffers.
	 */
	public static final LogBuilder.Factory FACTORY = new LogBuilder.Factory() {
		public LogBuilder createBuilder() {
			return new LogBuilderCsv();
		}
	};

	public void addNewline() {
		buffer.append(PTUtility.Line_Separator);
	}

	private void addAnyHeader(String header) {
		// Puts a blank line between sections; the first header goes at the very start of the
		// buffer.
		if (buffer.length() > 0) {
			addNewline();
		}
		buffer.append(StringUtils.encodeString(header, "CSV")
			+ PTUtility.Line_Separator);
	}

	public void addModificationHeader(String header) {
		addAnyHeader(header);
	}

	public void addNoteHeader(String header) {
		addAnyHeader(header);
	}

	public void addTransitionHeader(String header) {
		addAnyHeader(header);
	}

	public void beginLogText() {
	}

	public void addLogText(String logText) {
		buffer.append(StringUtils.encodeString(logText, "CSV")
			+ PTUtility.Line_Separator);
	}

	public void addExtendedLogText(String logText) {
		// Converted to plain text through ExtendedTextMgr and appended without CSV encoding.
		buffer.append(ExtendedTextMgr.fromDatabaseString(logText).toText()
			+ PTUtility.Line_Separator);
	}

	public void endLogText() {
	}

	public void addToExtendedTextBuffer(String logText) {
		// The delimiter is framed by line separators on both sides.
		if (logText.equals(delimiter)) {
			extendedTextBuffer.append(PTUtility.Line_Separator + logText
				+ PTUtility.Line_Separator);
		} else {
			//text containing character code 2 is already formatted and gets no line separator
			char[] chars = logText.toCharArray();
			for (char c : chars) {
				// A single char with code 2 anywhere appends the whole text unchanged and skips
				// the trailing separator.
				if (c == 2) {
					extendedTextBuffer.append(logText);
					return;
				}
			}
			extendedTextBuffer.append(logText + PTUtility.Line_Separator);

		}
	}

	public void flushExtendedTextBuffer() {
		if (extendedTextBuffer.length() > 0) {
			addExtendedLogText(extendedTextBuffer.toString());
			// Clearing prevents a later flush from emitting the same text again; an empty buffer
			// is left untouched.
			extendedTextBuffer.setLength(0);
		}
	}

	public String finish() {
		return buffer.toString();
	}
}
