/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.errorapi;

public class CcmInvalidDatabaseException extends CcmException {
	private static final long serialVersionUID = 1L;

	public CcmInvalidDatabaseException() {
		super();
	}

	public CcmInvalidDatabaseException(String message) {
		super(message);
	}

	public CcmInvalidDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
