/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.common.TDSPasswordExpiredException:
 * the user's password has expired.
 */
package com.torlavex.tds.common;

public class TDSPasswordExpiredException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSPasswordExpiredException(String message) {
		super(message);
	}
}
