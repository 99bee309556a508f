/*
 * Signals a ModifyException built from a message only, with no state or behaviour of its own.
 */
package com.torlavex.cs.scripting;

import com.torlavex.cs.api.ModifyException;

public class AclModifyException extends ModifyException {
	public static final String SCCS_ID = "@(#) %full_filespec: AclModifyException.java,1:java:W#1 %";
	public AclModifyException(String message) {
		super(message);
	}
}
