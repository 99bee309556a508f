/*
 * Builds an HTML fragment in which each log section is a clickable header that calls toggleLogText
 * to show or hide the text below it. Every fragment goes through LineFeedStringBuilder, so each
 * appended piece ends on its own line. The constructor opens an outer DIV that finish closes. Each
 * header opens a DIV that endLogText closes together with the DIV from beginLogText, so a section
 * needs the header, then beginLogText, the text calls and endLogText, in that order. Font
 * attributes and the encoding passed to StringUtils.encodeString come from the constructor, and no
 * factory is provided.
 */
package com.torlavex.cs.util.logbuilder;

import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

public class LogBuilderInteractiveHtml implements LogBuilder {
	public static final String SCCS_ID = "@(#) %full_filespec: LogBuilderInteractiveHtml.java,13.2.2:java:W#1 %";

	private final String modificationFontAttributes;
	private final String noteFontAttributes;
	private final String transitionFontAttributes;
	private final String encoding;

	/**
	 * Wraps StringBuilder so that every append adds the platform line separator after the given
	 * string.
	 */
	private static class LineFeedStringBuilder {
		private final StringBuilder buffer;

		public LineFeedStringBuilder(int size) {
			buffer = new StringBuilder(size);
		}

		public void append(String str) {
			buffer.append(str);
			buffer.append(PTUtility.Line_Separator);
		}

		@Override
		public String toString() {
			return buffer.toString();
		}
	}

	private final LineFeedStringBuilder buffer = new LineFeedStringBuilder(256);
	private final StringBuffer extendedTextBuffer = new StringBuffer(256);

	public LogBuilderInteractiveHtml(String modificationFontAttributes,
			String noteFontAttributes, String transitionFontAttributes,
			String encoding) {
		this.modificationFontAttributes = modificationFontAttributes;
		this.noteFontAttributes = noteFontAttributes;
		this.transitionFontAttributes = transitionFontAttributes;
		this.encoding = encoding;

		// Opened here and closed only in finish; each further call to finish appends another
		// closing tag.
		buffer.append("<DIV ID=\"transition-log\">");
	}

	public void addNewline() {
		buffer.append("<BR>");
	}

	private void addAnyHeader(String header, String className,
			String fontAttrs) {
		// PTUtility.getPTImages is joined directly to the file name, with nothing inserted between
		// them.
		final String gifPath = PTUtility.getPTImages() + "up_chevron.gif";

		// Clickable header that toggles the visibility of the log text below it.
		buffer.append("\t<DIV CLASS=\"" + className + "\">");
		buffer.append("\t\t<A HREF=\"javascript:void(0);\" CLASS=\"log-header\"" //
				+ " STYLE=\"text-decoration: none;\"" //
				+ " ONCLICK=\"toggleLogText(this); return false;\">");
		// fontAttrs goes into the tag as given; only the header text is encoded.
		buffer.append("\t\t\t<FONT " + fontAttrs + ">");
		buffer.append("\t\t\t\t" + StringUtils.encodeString(header, encoding));
		buffer.append("\t\t\t</FONT>");
		buffer.append("\t\t\t<IMG SRC=\"" + gifPath + "\">");
		// The header DIV is left open here for endLogText to close.
		buffer.append("\t\t</A>");
	}

	public void addModificationHeader(String header) {
		addAnyHeader(header, "log-modification", modificationFontAttributes);
	}

	public void addNoteHeader(String header) {
		addAnyHeader(header, "log-note", noteFontAttributes);
	}

	public void addTransitionHeader(String header) {
		addAnyHeader(header, "log-transition", transitionFontAttributes);
	}

	public void beginLogText() {
		buffer.append("\t\t<DIV STYLE=\"padding-bottom: 1em;\">");
	}

	public void addLogText(String logText) {
		buffer.append(StringUtils.encodeString(logText, encoding) + "<BR>");
	}

	public void addExtendedLogText(String logText) {
		String html = ExtendedTextMgr.fromDatabaseString(logText).toHtml();
		// When the converted HTML already ends with a <br /> tag, no extra <BR> is added.
		if (!html.endsWith("<br />")) {
			html += "<BR>";
		}
		buffer.append(html);
	}

	public void endLogText() {
		// Closes the padding DIV from beginLogText first, then the header DIV opened in
		// addAnyHeader.
		buffer.append("\t\t</DIV>");
		buffer.append("\t</DIV>");
	}

	public void addToExtendedTextBuffer(String logText) {
		if (logText.equals(LogBuilder.delimiter)) {
			extendedTextBuffer.append(PTUtility.Line_Separator + logText
					+ PTUtility.Line_Separator);
		} else {
			// text containing character code 2 is already formatted and gets no line separator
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
			addExtendedLogText(extendedTextBuffer.toString());
			// Reset after emitting so the same extended text is not added twice.
			extendedTextBuffer.setLength(0);
		}
	}

	public String finish() {
		buffer.append("</DIV>");
		return buffer.toString();
	}
}
