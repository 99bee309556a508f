/*
 * Stand-in for com.ibm.rational.oauth.OAuthService: an OAuth 1.0a provider handing on to net.oauth. It hands out
 * request tokens to consumers known to its OAuthConsumers, lets a user authorize them through its
 * OAuthAuthorizationStrategy (which marks the accessor "authorized"), exchanges authorized request tokens for access
 * tokens and checks signed messages (net.oauth's SimpleOAuthValidator). Tokens are kept in memory.
 */
package com.ibm.rational.oauth;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthValidator;
import net.oauth.SimpleOAuthValidator;

public class OAuthService {

	public static final String AUTHORIZED = "authorized";
	public static final String CALLBACK = "oauth_callback";
	public static final String CALLBACK_CONFIRMED = "oauth_callback_confirmed";

	private static final SecureRandom RANDOM = new SecureRandom();

	private final OAuthConsumers consumers;
	private final OAuthAuthorizationStrategy authorizationStrategy;
	private final OAuthValidator validator = new SimpleOAuthValidator();
	private final Map<String, OAuthAccessor> requestTokens = new ConcurrentHashMap<String, OAuthAccessor>();
	private final Map<String, OAuthAccessor> accessTokens = new ConcurrentHashMap<String, OAuthAccessor>();

	public OAuthService(OAuthConsumers consumers, OAuthAuthorizationStrategy authorizationStrategy) {
		this.consumers = consumers;
		this.authorizationStrategy = authorizationStrategy;
	}

	/** A new random token or secret (32 hex digits). */
	public static String generateTokenOrSecret() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(32);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** Checks the consumer's signed request and gives it a new request token. */
	public OAuthAccessor newRequestToken(OAuthMessage message) throws OAuthException, IOException {
		OAuthAccessor accessor = new OAuthAccessor(consumers.getConsumer(message));
		validateMessage(message, accessor);
		accessor.requestToken = generateTokenOrSecret();
		accessor.tokenSecret = generateTokenOrSecret();
		String callback = message.getParameter(OAuth.OAUTH_CALLBACK);
		if (callback != null) {
			accessor.setProperty(CALLBACK, callback);
			accessor.setProperty(CALLBACK_CONFIRMED, "true");
		}
		requestTokens.put(accessor.requestToken, accessor);
		return accessor;
	}

	public OAuthAccessor getAccessorForRequestToken(String requestToken) {
		return requestToken == null ? null : requestTokens.get(requestToken);
	}

	/** Lets the authorization strategy log the user in for the request token, and marks it authorized. */
	public OAuthAccessor authorizeRequestToken(String requestToken, Map<String, ?> loginAttributes) throws OAuthException {
		OAuthAccessor accessor = getAccessorForRequestToken(requestToken);
		if (accessor == null) {
			throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
		}
		authorizationStrategy.authorize(accessor, loginAttributes);
		accessor.setProperty(AUTHORIZED, Boolean.TRUE);
		return accessor;
	}

	/** Exchanges the authorized request token of the signed message for an access token. */
	public OAuthAccessor exchangeForAccessToken(OAuthMessage message) throws OAuthException, IOException {
		OAuthAccessor accessor = getAccessorForRequestToken(message.getToken());
		if (accessor == null) {
			throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
		}
		validateMessage(message, accessor);
		if (!Boolean.TRUE.equals(accessor.getProperty(AUTHORIZED))) {
			throw new OAuthProblemException(OAuth.Problems.PERMISSION_UNKNOWN);
		}
		requestTokens.remove(accessor.requestToken);
		accessor.requestToken = null;
		accessor.accessToken = generateTokenOrSecret();
		accessor.tokenSecret = generateTokenOrSecret();
		accessTokens.put(accessor.accessToken, accessor);
		return accessor;
	}

	public OAuthAccessor getAccessorForAccessToken(String accessToken) {
		return accessToken == null ? null : accessTokens.get(accessToken);
	}

	/** Checks the message's version, timestamp, nonce and signature against the accessor's secrets. */
	public void validateMessage(OAuthMessage message, OAuthAccessor accessor) throws OAuthException {
		try {
			validator.validateMessage(message, accessor);
		}
		catch (IOException e) {
			throw new OAuthException(e);
		}
		catch (URISyntaxException e) {
			throw new OAuthException(e);
		}
	}

	public Object getAccessorProperty(OAuthAccessor accessor, String name) {
		return accessor.getProperty(name);
	}

	public void setAccessorProperty(OAuthAccessor accessor, String name, Object value) {
		accessor.setProperty(name, value);
	}

	public void revokeRequestToken(String requestToken) {
		if (requestToken != null) {
			requestTokens.remove(requestToken);
		}
	}

	public void revokeAccessToken(String accessToken) {
		if (accessToken != null) {
			accessTokens.remove(accessToken);
		}
	}

	/** Revokes every token given to the consumer. */
	public void revokeTokensForConsumer(OAuthConsumer consumer) {
		revoke(requestTokens, consumer);
		revoke(accessTokens, consumer);
	}

	private static void revoke(Map<String, OAuthAccessor> tokens, OAuthConsumer consumer) {
		for (Iterator<OAuthAccessor> it = tokens.values().iterator(); it.hasNext();) {
			if (it.next().consumer.consumerKey.equals(consumer.consumerKey)) {
				it.remove();
			}
		}
	}
}
