/*
 * Checked exception carrying just a message, thrown by HomePages when no page name matches
 * case-insensitively.
 */
package com.torlavex.cs.homepage;

@SuppressWarnings("serial")
public class UnknownHomePageException extends Exception {
	/** The serialVersion. */
	private static final long serialVersionUID = 15L;
	public UnknownHomePageException(String message) {
		super(message);
	}
}
