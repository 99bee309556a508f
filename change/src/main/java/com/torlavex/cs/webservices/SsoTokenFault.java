/*
 * Checked exception for SSO token failures that can carry the generated SsoTokenFault payload; the
 * payload is null until setFaultMessage is called, and the no-argument constructor uses
 * "SsoTokenFault" as its message.
 */
package com.torlavex.cs.webservices;

/**
 * Custom Exception class for SSO token fault
 */
public class SsoTokenFault extends Exception {

	public SsoTokenFault() {
		super("SsoTokenFault");
	}

	public SsoTokenFault(String message) {
		super(message);
	}

	public SsoTokenFault(String message, Throwable cause) {
		super(message, cause);
	}

	private com.torlavex.cs.webservices.types.SsoTokenFault faultMessage;

	public void setFaultMessage(
			com.torlavex.cs.webservices.types.SsoTokenFault faultMessage) {
		this.faultMessage = faultMessage;
	}

	public com.torlavex.cs.webservices.types.SsoTokenFault getFaultMessage() {
		return faultMessage;
	}
}
