/*
 * Builds an RTF fragment in which each header is a bold group and each log line its own group,
 * every one ending in \par. Headers and plain lines are escaped with StringUtils.encodeString
 * using "RTF". Extended text is gathered by addToExtendedTextBuffer and turned into RTF by
 * ExtendedTextMgr only when flushExtendedTextBuffer runs, so that call must come before finish.
 * finish returns just these groups, with no enclosing document braces.
 */
package com.torlavex.cs.util.logbuilder;

import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

public class LogBuilderRtf implements LogBuilder {
	public static final String SCCS_ID = "@(#) %full_filespec: LogBuilderRtf.java,9:java:W#1 %";

	public static final LogBuilder.Factory FACTORY = new LogBuilder.Factory() {
		public LogBuilder createBuilder() {
			return new LogBuilderRtf();
		}
	};

	final StringBuilder buffer = new StringBuilder(256);
	final StringBuilder extendedTextBuffer = new StringBuilder(256);

	public void addNewline() {
		buffer.append("\\par");
	}

	private void addHeader(String header) {
		// Puts a \par before every header except the first; an empty buffer gets none.
		if (buffer.length() > 0) {
			addNewline();
		}
		buffer.append("{\\b " + StringUtils.encodeString(header, "RTF")
			+ " \\par }");
	}

	public void addModificationHeader(String header) {
		addHeader(header);
	}

	public void addNoteHeader(String header) {
		addHeader(header);
	}

	public void addTransitionHeader(String header) {
		addHeader(header);
	}

	public void beginLogText() {
	}

	public void addLogText(String logText) {
		buffer.append("{" + StringUtils.encodeString(logText, "RTF")
			+ " \\par }");
	}

	public void addExtendedLogText(String logText) {
		// The toRtf output is inserted without going through encodeString.
		buffer.append("{" + ExtendedTextMgr.fromDatabaseString(logText).toRtf()
			+ " \\par }");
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
				// A single char with code 2 appends the text unchanged, with no line separator.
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
			// Emptied after use so a second flush adds nothing.
			extendedTextBuffer.setLength(0);
		}
	}

	public String finish() {
		return buffer.toString();
	}
}
