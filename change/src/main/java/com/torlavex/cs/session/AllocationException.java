/*
 * A SessionException subtype whose three constructors pass a message, a cause, or both straight to
 * SessionException, so callers can catch this case on its own.
 */
package com.torlavex.cs.session;

public class AllocationException extends SessionException {

	public static final String SCCS_ID2 = "@(#) %full_filespec: AllocationException.java-3:java:W#1 %";

	private static final long serialVersionUID = 1L;

	public AllocationException(String message, Throwable cause) {
		super(message, cause);
	}

	public AllocationException(String message) {
		super(message);
	}

	public AllocationException(Throwable cause) {
		super(cause);
	}

}
