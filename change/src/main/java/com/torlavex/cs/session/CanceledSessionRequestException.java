/*
 * A SessionException subtype built only from a message; getMessage returns the superclass message
 * unchanged.
 */
package com.torlavex.cs.session;

/**
 * Thrown when a session request is canceled.
 */
public class CanceledSessionRequestException extends SessionException {

	public static final String SCCS_ID2 = "@(#) %full_filespec: CanceledSessionRequestException.java,3:java:W#1 %";

	private static final long serialVersionUID = 1L;

	public CanceledSessionRequestException(String message) {
		super(message);
	}

	public String getMessage() {
		return super.getMessage();
	}

}
