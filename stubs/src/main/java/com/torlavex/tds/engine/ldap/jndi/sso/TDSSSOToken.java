/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.sso.TDSSSOToken: a
 * named single sign-on token value.
 */
package com.torlavex.tds.engine.ldap.jndi.sso;

public class TDSSSOToken {

	private final String tokenName;
	private final String tokenValue;

	public TDSSSOToken(String tokenName, String tokenValue) {
		this.tokenName = tokenName;
		this.tokenValue = tokenValue;
	}

	public String getTokenName() {
		return tokenName;
	}

	public String getTokenValue() {
		return tokenValue;
	}
}
