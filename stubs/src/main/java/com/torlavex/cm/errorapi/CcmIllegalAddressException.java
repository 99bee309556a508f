/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.errorapi;

public class CcmIllegalAddressException extends CcmException {
	private static final long serialVersionUID = 1L;

	public CcmIllegalAddressException() {
		super();
	}

	public CcmIllegalAddressException(String message) {
		super(message);
	}

	public CcmIllegalAddressException(String message, Throwable cause) {
		super(message, cause);
	}
}
