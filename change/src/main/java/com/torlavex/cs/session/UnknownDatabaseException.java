/*
 * A distinct SessionException subtype whose three constructors pass message and cause straight to
 * SessionException, so catch blocks can tell it apart.
 */
package com.torlavex.cs.session;

public class UnknownDatabaseException extends SessionException {
	public static final String SCCS_ID2 = "@(#) %full_filespec: UnknownDatabaseException.java-2:java:W#1 %";
	private static final long serialVersionUID = 1L;

	public UnknownDatabaseException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public UnknownDatabaseException(final String message) {
		super(message);
	}

	public UnknownDatabaseException(final Throwable cause) {
		super(cause);
	}
}
