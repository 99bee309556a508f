/*
 * Stand-in for com.ibm.rational.oauth.OAuthAuthorizationException: the user could not authorize a request token.
 */
package com.ibm.rational.oauth;

import net.oauth.OAuthException;

public class OAuthAuthorizationException extends OAuthException {

	private static final long serialVersionUID = 1L;

	public OAuthAuthorizationException(String message) {
		super(message);
	}
}
