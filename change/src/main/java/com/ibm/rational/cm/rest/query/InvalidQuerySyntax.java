/*
 * Signals malformed query text with just a message; because it extends IllegalArgumentException,
 * it is unchecked.
 */
package com.ibm.rational.cm.rest.query;

public class InvalidQuerySyntax extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public InvalidQuerySyntax(String msg) {
		super(msg);
	}
}
