/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.common.TDSPasswordInHistoryException:
 * the new password was used before.
 */
package com.torlavex.tds.common;

public class TDSPasswordInHistoryException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSPasswordInHistoryException(String message) {
		super(message);
	}
}
