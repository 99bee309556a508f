/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.common.TDSNoSuchObjectException:
 * no directory entry has the given name.
 */
package com.torlavex.tds.common;

public class TDSNoSuchObjectException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSNoSuchObjectException(String message) {
		super(message);
	}
}
