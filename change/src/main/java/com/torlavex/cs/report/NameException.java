/*
 * A checked exception whose getLocalizedMessage returns the constructor's message. The superclass
 * gets only the cause, so getMessage is the cause's toString, or null with the message-only
 * constructor.
 */
package com.torlavex.cs.report;

/**
 * An exception that provides information on a name violation.
 */
public class NameException extends Exception {

	public static final String SCCS_ID = "@(#) %full_filespec: NameException.java,5:java:W#1 %";
	
    private static final long serialVersionUID = -6095976412278335978L;
    private final String localizedMessage;

	public NameException(Throwable cause, String message) {
		super(cause);
		localizedMessage = message;
	}

	public NameException(String message) {
		this(null, message);
	}

	@Override
	public String getLocalizedMessage() {
		return localizedMessage;
	}

}
