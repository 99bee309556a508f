/*
 * Checked exception for syntax failures that can carry the generated SyntaxFault payload; the
 * payload stays null until setFaultMessage is called, and the default message is "SyntaxFault".
 */
package com.torlavex.cs.webservices;

/**
 * Custom Exception class for Syntax fault
 */
public class SyntaxFault extends Exception {
	public SyntaxFault() {
		super("SyntaxFault");
	}

	public SyntaxFault(String message) {
		super(message);
	}

	public SyntaxFault(String message, Throwable cause) {
		super(message, cause);
	}

	private com.torlavex.cs.webservices.types.SyntaxFault faultMessage;

	public void setFaultMessage(
			com.torlavex.cs.webservices.types.SyntaxFault faultMessage) {
		this.faultMessage = faultMessage;
	}

	public com.torlavex.cs.webservices.types.SyntaxFault getFaultMessage() {
		return faultMessage;
	}
}
