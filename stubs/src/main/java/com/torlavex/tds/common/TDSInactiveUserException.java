/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.common.TDSInactiveUserException:
 * the user's account is inactive.
 */
package com.torlavex.tds.common;

public class TDSInactiveUserException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSInactiveUserException(String message) {
		super(message);
	}
}
