/*
 * Stand-in for the directory (TDS/RDS) client library's single sign-on manager (the type that
 * TDSManager.getTDSSSOManager returns). The stand-in directory keeps a user's current sign-on token in the
 * attribute tdsSSOToken of the user's entry; a token is valid when a user entry holds it.
 */
package com.torlavex.tds.engine.ldap.jndi.sso;

import com.torlavex.tds.common.TDSSSOException;
import com.torlavex.tds.engine.ldap.jndi.TDSManager;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

public class TDSSSOManager {

	private final TDSManager manager;

	public TDSSSOManager(TDSManager manager) {
		this.manager = manager;
	}

	/** The user that holds one of the tokens. */
	public TDSUser validateSSOToken(LdapContext ctx, TDSSSOToken[] tokens) throws TDSSSOException, NamingException {
		for (TDSSSOToken token : tokens) {
			if (token.getTokenValue() != null && token.getTokenValue().length() > 0) {
				TDSUser user = manager.findUserByAttribute(ctx, "tdsSSOToken", token.getTokenValue());
				if (user != null) {
					return user;
				}
			}
		}
		throw new TDSSSOException("The single sign-on token is not valid.");
	}
}
