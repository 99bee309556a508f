/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.errorapi;

public class CcmResourceException extends CcmException {
	private static final long serialVersionUID = 1L;

	public CcmResourceException() {
		super();
	}

	public CcmResourceException(String message) {
		super(message);
	}

	public CcmResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
