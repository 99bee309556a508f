/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.errorapi;

public class CcmIllegalFormatException extends CcmIOException {
	private static final long serialVersionUID = 1L;

	public CcmIllegalFormatException() {
		super();
	}

	public CcmIllegalFormatException(String message) {
		super(message);
	}

	public CcmIllegalFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
