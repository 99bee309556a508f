/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.errorapi;

public class CcmInvalidMethodException extends CcmException {
	private static final long serialVersionUID = 1L;

	public CcmInvalidMethodException() {
		super();
	}

	public CcmInvalidMethodException(String message) {
		super(message);
	}

	public CcmInvalidMethodException(String message, Throwable cause) {
		super(message, cause);
	}
}
