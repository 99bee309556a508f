/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.common.TDSPasswordResetException:
 * the password was reset and must be changed.
 */
package com.torlavex.tds.common;

public class TDSPasswordResetException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSPasswordResetException(String message) {
		super(message);
	}
}
