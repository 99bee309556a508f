/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.common.TDSPasswordPolicyException:
 * a password or the password policy is not valid.
 */
package com.torlavex.tds.common;

public class TDSPasswordPolicyException extends TDSException {

	private static final long serialVersionUID = 1L;

	public TDSPasswordPolicyException(String message) {
		super(message);
	}
}
