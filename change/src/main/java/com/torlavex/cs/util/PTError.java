package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors of one request. It is passed by reference through the API calls; each
 * call may set a kind of error, an error code and messages, and the caller reads them when the
 * call returns. Error code 0 means no error.
 *
 * <p>The kinds: a general (fatal) error, code 1 unless a more precise code is set after it; empty
 * results of a query (code 2); a query that found more items than allowed (code 10); a query
 * the engine could not parse (code 11).</p>
 */
public class PTError {
	public static final int NO_ERROR = 0;
	public static final int GENERAL_ERROR = 1;
	public static final int EMPTY_RESULTS = 2;
	public static final int MAX_QUERY_ERROR = 10;
	public static final int SYNTAX_ERROR = 11;

	private int errorCode = NO_ERROR;
	private boolean fatal = false;
	private boolean emptyResults = false;
	private final List<String> messages = new ArrayList<String>();
	private final List<String> offlineDatabases = new ArrayList<String>();

	public PTError() {
	}

	/**
	 * Marks a fatal error without a message.
	 */
	public void setGeneralError() {
		fatal = true;
		errorCode = GENERAL_ERROR;
	}

	/**
	 * Marks a fatal error and adds its message.
	 */
	public void setGeneralError(String message) {
		setGeneralError();
		appendMessage(message);
	}

	/**
	 * Marks a fatal error of a report run and adds its message. An error code already set is
	 * kept.
	 */
	public void setReportError(String message) {
		fatal = true;
		if (errorCode == NO_ERROR) {
			errorCode = GENERAL_ERROR;
		}
		appendMessage(message);
	}

	/**
	 * The query succeeded but found nothing. This is not fatal.
	 */
	public void setEmptyResultsError(String message) {
		emptyResults = true;
		errorCode = EMPTY_RESULTS;
		appendMessage(message);
	}

	public boolean isEmptyResults() {
		return emptyResults;
	}

	/**
	 * The query found more items than the configured maximum.
	 */
	public void setMaxQueryError(int maxQueryResults, int found) {
		errorCode = MAX_QUERY_ERROR;
		appendMessage(PTUtility.getSystemData().getResourceString("maxQueryResultsXY",
				Integer.valueOf(found), Integer.valueOf(maxQueryResults)));
	}

	public boolean isMaxQueryError() {
		return errorCode == MAX_QUERY_ERROR;
	}

	/**
	 * The engine could not parse the query.
	 */
	public void setSyntaxError() {
		errorCode = SYNTAX_ERROR;
	}

	public boolean isSyntaxError() {
		return errorCode == SYNTAX_ERROR;
	}

	public boolean isFatalError() {
		return fatal;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Adds a message after those already collected; null and empty messages are skipped.
	 */
	public void appendMessage(String message) {
		if (message != null && message.length() > 0) {
			messages.add(message);
		}
	}

	/**
	 * Replaces the messages collected so far with this one.
	 */
	public void setMessage(String message) {
		messages.clear();
		appendMessage(message);
	}

	/**
	 * All messages, in the order they were added, separated by a space; "" when there are none.
	 */
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		for (String message : messages) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(message);
		}
		return sb.toString();
	}

	/**
	 * The first message added, or "" when there is none.
	 */
	public String getFirstMessage() {
		return messages.isEmpty() ? "" : messages.get(0);
	}

	/**
	 * The message shown for a report whose query failed: a syntax error names the query, any
	 * other error gives its messages.
	 */
	public String getReportErrorMessage(String query) {
		if (isSyntaxError()) {
			return PTUtility.getSystemData().getResourceString("malformedCmQueryX", query);
		}
		return getMessage();
	}

	/**
	 * Notes a database that could not be queried because it is offline; each is listed once.
	 */
	public void addOfflineDatabase(String database) {
		if (!offlineDatabases.contains(database)) {
			offlineDatabases.add(database);
		}
	}

	public List<String> getOfflineDatabases() {
		return offlineDatabases;
	}

	/**
	 * Forgets the error, its code and its messages. The offline databases stay listed, since
	 * they are collected across the queries of one report.
	 */
	public void ClearError() {
		errorCode = NO_ERROR;
		fatal = false;
		emptyResults = false;
		messages.clear();
	}

	@Override
	public String toString() {
		return "PTError(" + errorCode + (fatal ? ", fatal" : "") + "): " + getMessage();
	}
}
