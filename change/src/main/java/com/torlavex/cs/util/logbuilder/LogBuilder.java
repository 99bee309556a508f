package com.torlavex.cs.util.logbuilder;

/**
 * Builds one formatted transition log; calls go header, beginLogText, text lines, endLogText,
 * repeated per entry, then finish.
 */
public interface LogBuilder {
	/** Identifier string returned by {@code what(1)}. */
	String SCCS_ID = "@(#) %full_filespec: LogBuilder.java,6:java:W#1 %";

	/** Delimiter used in transfer data between log builders. */
	String delimiter = " ---------- ";

	/**
	 * Each call is meant to give a new builder, since builders keep state.
	 */
	interface Factory {
		LogBuilder createBuilder();
	}

	void addNoteHeader(String header);

	void addModificationHeader(String header);

	void addTransitionHeader(String header);

	void beginLogText();

	void addLogText(String logText);

	void addExtendedLogText(String logText);

	void endLogText();

	void addToExtendedTextBuffer(String logText);

	void flushExtendedTextBuffer();

	String finish();
}
