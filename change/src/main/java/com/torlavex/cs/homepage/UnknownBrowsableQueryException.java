/*
 * Checked exception that carries only a caller-supplied message, with no cause or extra fields.
 */
package com.torlavex.cs.homepage;

@SuppressWarnings("serial")
public class UnknownBrowsableQueryException extends Exception {
	/** The serialVersion. */
	private static final long serialVersionUID = 15L;
	public UnknownBrowsableQueryException(String message) {
		super(message);
	}
}
