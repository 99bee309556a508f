/*
 * Builds a flat HTML fragment. Each header is wrapped in a FONT tag carrying the attributes given
 * to the constructor, and log lines and extended text follow, each ended by <BR>. Header and line
 * text are escaped by StringUtils.encodeString with the constructor's encoding. Extended text is
 * collected in extendedTextBuffer and converted with ExtendedTextMgr's toHtml only when
 * flushExtendedTextBuffer runs, so a flush must come before finish. Nothing here is collapsible,
 * and beginLogText and endLogText add no markup.
 */
package com.torlavex.cs.util.logbuilder;

import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

public class LogBuilderStaticHtml implements LogBuilder {
	public static final String SCCS_ID = "@(#) %full_filespec: LogBuilderStaticHtml.java,9:java:W#1 %";

	private final String modificationFontAttributes;
	private final String noteFontAttributes;
	private final String transitionFontAttributes;
	private final String encoding;

	private final StringBuilder buffer = new StringBuilder(256);
	private final StringBuilder extendedTextBuffer = new StringBuilder(256);

	public LogBuilderStaticHtml(String modificationFontAttributes,
			String noteFontAttributes, String transitionFontAttributes,
			String encoding) {
		this.modificationFontAttributes = modificationFontAttributes;
		this.noteFontAttributes = noteFontAttributes;
		this.transitionFontAttributes = transitionFontAttributes;
		this.encoding = encoding;
	}

	public void addNewline() {
		buffer.append("<BR>");
	}

	/**
	 * Adds a <BR> before every header except the first, so sections are separated while the output
	 * never opens with a break.
	 */
	private void addPreHeader() {
		if (buffer.length() > 0) {
			addNewline();
		}
	}

	public void addModificationHeader(String header) {
		addPreHeader();
		// The attribute string goes into the tag as given; only the header text is encoded.
		buffer.append("<FONT " + modificationFontAttributes + ">"
				+ StringUtils.encodeString(header, encoding) + "</FONT><BR>");
	}

	public void addNoteHeader(String header) {
		addPreHeader();
		buffer.append("<FONT " + noteFontAttributes + ">"
				+ StringUtils.encodeString(header, encoding) + "</FONT><BR>");
	}

	public void addTransitionHeader(String header) {
		addPreHeader();
		buffer.append("<FONT " + transitionFontAttributes + ">"
				+ StringUtils.encodeString(header, encoding) + "</FONT><BR>");
	}

	public void beginLogText() {
	}

	public void addLogText(String logText) {
		buffer.append(StringUtils.encodeString(logText, encoding) + "<BR>");
	}

	public void addExtendedLogText(String logText) {
		// The <BR> is always appended, even when the converted HTML already ends with a break.
		buffer.append(ExtendedTextMgr.fromDatabaseString(logText).toHtml()
				+ "<BR>");
	}

	public void endLogText() {
	}

	public void addToExtendedTextBuffer(String logText) {
		// The delimiter is framed by line separators on both sides.
		if (logText.equals(LogBuilder.delimiter)) {
			extendedTextBuffer.append(PTUtility.Line_Separator + logText
					+ PTUtility.Line_Separator);
		} else {
			//text containing character code 2 is already formatted and gets no line separator
			char[] chars = logText.toCharArray();
			for (char c : chars) {
				// A single char with code 2 appends the whole text with no trailing separator.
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
			// Cleared so the same text is not emitted on a later flush.
			extendedTextBuffer.setLength(0);
		}
	}

	public String finish() {
		return buffer.toString();
	}
}
