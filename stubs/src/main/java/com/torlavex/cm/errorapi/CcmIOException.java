/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.errorapi;

public class CcmIOException extends CcmException {
	private static final long serialVersionUID = 1L;

	public CcmIOException() {
		super();
	}

	public CcmIOException(String message) {
		super(message);
	}

	public CcmIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
