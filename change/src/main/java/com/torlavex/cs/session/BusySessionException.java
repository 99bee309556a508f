/*
 * A SessionException subtype whose three constructors pass a message, a cause, or both straight to
 * SessionException, so callers can catch this case separately.
 */
package com.torlavex.cs.session;

public class BusySessionException
extends SessionException {

	public static final String SCCS_ID2 = "@(#) %full_filespec: BusySessionException.java-3:java:W#1 %";

	private static final long serialVersionUID = 1L;

	public BusySessionException(String message, Throwable cause) {
		super(message, cause);
	}

	public BusySessionException(String message) {
		super(message);
	}

	public BusySessionException(Throwable cause) {
		super(cause);
	}

}
