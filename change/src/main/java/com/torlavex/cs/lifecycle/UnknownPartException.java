/*
 * Process exception that only carries a message, passed unchanged to ProcessException.
 */
package com.torlavex.cs.lifecycle;

public class UnknownPartException extends ProcessException {
	public static final String SCCS_ID = "@(#) %full_filespec: UnknownPartException.java,1:java:W#1 %";
        
	public UnknownPartException(String message) {
		super(message);
	}
}
