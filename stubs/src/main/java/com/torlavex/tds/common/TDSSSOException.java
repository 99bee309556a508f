/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.common.TDSSSOException:
 * a single sign-on token is not valid.
 */
package com.torlavex.tds.common;

public class TDSSSOException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSSSOException(String message) {
		super(message);
	}
}
