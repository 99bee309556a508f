/*
 * Checked exception for URL failures that can carry the generated UrlFault payload; the payload
 * stays null until setFaultMessage is called, and the default message is "UrlFault".
 */
package com.torlavex.cs.webservices;

/**
 * Custom Exception class for URL fault
 */
public class UrlFault extends Exception {

	public UrlFault() {
		super("UrlFault");
	}

	public UrlFault(String message) {
		super(message);
	}

	public UrlFault(String message, Throwable cause) {
		super(message, cause);
	}

	private com.torlavex.cs.webservices.types.UrlFault faultMessage;

	public void setFaultMessage(
			com.torlavex.cs.webservices.types.UrlFault faultMessage) {
		this.faultMessage = faultMessage;
	}

	public com.torlavex.cs.webservices.types.UrlFault getFaultMessage() {
		return faultMessage;
	}
}
