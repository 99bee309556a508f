/*
 * Stand-in for com.ibm.rational.oauth.OAuthAuthorizationStrategy: how OAuthService lets a user authorize a request
 * token, from the log-in attributes the user gave.
 */
package com.ibm.rational.oauth;

import java.util.Map;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;

public interface OAuthAuthorizationStrategy {

	void authorize(OAuthAccessor accessor, Map<String, ?> loginAttributes) throws OAuthException;
}
