/*
 * Signals a failure reported by the Accent layer; AccentResult throws it when a decoded result's
 * error flag is set.
 */
package com.torlavex.cs.accent;

import com.torlavex.cs.ChangeRuntimeException;

/**
 * Holds any specific Accent-specific problems.
 * 
 */
public class AccentException extends ChangeRuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public static final String SCCS_ID = "@(#) %full_filespec: AccentException.java,4:java:W#1 %";

	public AccentException(final String theMessage) {
		super(theMessage);
	}

}
