/*
 * Unchecked exception for session failures, built from a message, a cause or both, on top of
 * ChangeRuntimeException.
 */
package com.torlavex.cs.session;

import com.torlavex.cs.ChangeRuntimeException;

public class SessionException extends ChangeRuntimeException {
    public static final String SCCS_ID = "@(#) %full_filespec: SessionException.java,7:java:W#1 %";
    
	private static final long serialVersionUID = 1L;

	/**
	 * The message is taken from the cause, so the cause must not be null.
	 */
	public SessionException( Throwable theCause ){
		super( theCause.getMessage(), theCause );
	}
	
	public SessionException( String theMessage ){
		super( theMessage );
	}
	
	public SessionException( String theMessage, Throwable theCause ){
		super( theMessage, theCause );
	}
}
