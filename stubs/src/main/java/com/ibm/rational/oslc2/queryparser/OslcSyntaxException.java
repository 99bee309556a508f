/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.queryparser;

/**
 * A malformed OSLC query, selection or date.
 */
public class OslcSyntaxException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OslcSyntaxException(String message) {
		super(message);
	}
}
