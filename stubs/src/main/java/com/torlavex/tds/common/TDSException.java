/*
 * Stand-in for the directory (TDS/RDS) client library's base exception, com.torlavex.tds.common.TDSException.
 * Only what the project calls; thrown by the stand-in TDSManager when the directory refuses a request.
 */
package com.torlavex.tds.common;

public class TDSException extends Exception {

	private static final long serialVersionUID = 1L;

	public TDSException(String message) {
		super(message);
	}

	public TDSException(String message, Throwable cause) {
		super(message, cause);
	}
}
