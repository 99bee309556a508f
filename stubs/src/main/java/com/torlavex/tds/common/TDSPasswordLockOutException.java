/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.common.TDSPasswordLockOutException:
 * the account is locked after failed passwords.
 */
package com.torlavex.tds.common;

public class TDSPasswordLockOutException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSPasswordLockOutException(String message) {
		super(message);
	}
}
