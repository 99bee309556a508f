/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.errorapi;

/**
 * The supertype of the client library's checked exceptions.
 */
public class CcmException extends Exception {
	private static final long serialVersionUID = 1L;

	public CcmException() {
		super();
	}

	public CcmException(String message) {
		super(message);
	}

	public CcmException(String message, Throwable cause) {
		super(message, cause);
	}

	public CcmException(CcmError error) {
		super(error.toString(), error.getCause());
	}

	/**
	 * The message of this exception and of each cause, one a line, outermost first.
	 */
	public String getErrorStackAsString() {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = this; t != null; t = t.getCause()) {
			if (sb.length() > 0) {
				sb.append(System.getProperty("line.separator"));
			}
			sb.append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
		}
		return sb.toString();
	}
}
