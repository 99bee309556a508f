/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.common.TDSAccountExpiredException:
 * the user's account has expired.
 */
package com.torlavex.tds.common;

public class TDSAccountExpiredException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSAccountExpiredException(String message) {
		super(message);
	}
}
