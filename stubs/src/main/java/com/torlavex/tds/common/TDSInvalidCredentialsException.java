/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.common.TDSInvalidCredentialsException:
 * the user id and password do not match.
 */
package com.torlavex.tds.common;

public class TDSInvalidCredentialsException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSInvalidCredentialsException(String message) {
		super(message);
	}
}
