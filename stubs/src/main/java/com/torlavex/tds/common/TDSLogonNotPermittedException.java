/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.common.TDSLogonNotPermittedException:
 * the user may not log on.
 */
package com.torlavex.tds.common;

public class TDSLogonNotPermittedException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSLogonNotPermittedException(String message) {
		super(message);
	}
}
