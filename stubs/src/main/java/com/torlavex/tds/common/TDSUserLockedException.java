/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.common.TDSUserLockedException:
 * the user's account is locked.
 */
package com.torlavex.tds.common;

public class TDSUserLockedException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSUserLockedException(String message) {
		super(message);
	}
}
