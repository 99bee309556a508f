/*
 * Unchecked exception built from either a message or a wrapped cause, so callers need not declare
 * it.
 */
package com.torlavex.cs.util;

public class SignatureException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public static final String SCCS_ID = "@(#) %full_filespec: SignatureException.java,1:java:W#1 %";

	public SignatureException( final String msg ) {
		super( msg );
	}
	
	public SignatureException( final Throwable cause ) {
		super( cause );
	}
}
