/*
 * Checked exception for XML failures, offering the four standard Exception constructors.
 */
package com.torlavex.cs;

public class XmlException extends Exception {

	private static final long serialVersionUID = 1L;

	public XmlException() {
	}

	public XmlException(String message) {
		super(message);
	}

	public XmlException(Throwable cause) {
		super(cause);
	}

	public XmlException(String message, Throwable cause) {
		super(message, cause);
	}

}
