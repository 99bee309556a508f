/*
 * Builds XML-escaped plain text, in which headers and lines each end with the platform line
 * separator and a blank line comes before every header but the first. Extended text collected by
 * addToExtendedTextBuffer is trimmed on flush, converted to plain text by ExtendedTextMgr, and
 * then escaped with "XML". finish trims the whole result, which drops the separator left after the
 * last line.
 */
package com.torlavex.cs.util.logbuilder;

import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

public class LogBuilderXml implements LogBuilder {
	public static final String SCCS_ID = "@(#) %full_filespec: LogBuilderXml.java,11:java:W#1 %";

	public static final LogBuilder.Factory FACTORY = new LogBuilder.Factory() {
		public LogBuilder createBuilder() {
			return new LogBuilderXml();
		}
	};

	private final StringBuilder buffer = new StringBuilder(256);
	private final StringBuilder extendedTextBuffer = new StringBuilder(256);

	public void addNewline() {
		buffer.append(PTUtility.Line_Separator);
	}

	public void addAnyHeader(String header) {
		if (buffer.length() > 0) {
			addNewline();
		}
		buffer.append(StringUtils.encodeString(header, "XML")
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
		buffer.append(StringUtils.encodeString(logText, "XML")
			+ PTUtility.Line_Separator);
	}

	public void addExtendedLogText(String logText) {
		// Escaping is applied after toText, so any markup characters that the conversion produces
		// are escaped as well.
		buffer.append(StringUtils.encodeString(
			ExtendedTextMgr.fromDatabaseString(logText).toText(), "XML")
			+ PTUtility.Line_Separator);
	}

	public void endLogText() {
	}

	public void addToExtendedTextBuffer(String logText) {
		if (logText.equals(LogBuilder.delimiter)) {
			extendedTextBuffer.append(PTUtility.Line_Separator + logText
				+ PTUtility.Line_Separator);
		} else {
			//text containing character code 2 is already formatted and gets no line separator
			char[] chars = logText.toCharArray();
			for (char c : chars) {
				// A single char with code 2 appends the text as it is, with no line separator.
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
			// trim removes every char at or below a space, so it drops the separators a leading
			// delimiter or the last piece adds, and also any code 2 marker at either end.
			addExtendedLogText(extendedTextBuffer.toString().trim());
			extendedTextBuffer.setLength(0);
		}
	}

	public String finish() {
		// Removes the final line separator along with any leading whitespace.
		return buffer.toString().trim();
	}
}
