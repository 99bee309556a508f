/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.errorapi;

public class CcmInvalidLoginException extends CcmException {
	private static final long serialVersionUID = 1L;

	public CcmInvalidLoginException() {
		super();
	}

	public CcmInvalidLoginException(String message) {
		super(message);
	}

	public CcmInvalidLoginException(String message, Throwable cause) {
		super(message, cause);
	}
}
