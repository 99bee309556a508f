package com.torlavex.cs.rest.controller;

import com.ibm.rational.oauth.OAuthService;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.server.OAuthServlet;

import org.apache.log4j.Logger;

@Version("%full_filespec: OAuthLoginStrategy.java,11:java:W#1 %")
public class OAuthLoginStrategy implements AuthenticatedLoginStrategy {

	private static final String TOKEN_KEY = "change.token";

	private static final Logger log = Logger.getLogger(OAuthLoginStrategy.class);

	@Override
	public void addWwwAuthenticateHeader(RestCall call) {
		OAuthMessage oa = OAuthServlet.getMessage(call.getServletRequest(), null);
		try {
			call.getServletResponse().addHeader("WWW-Authenticate", getAuthorizationHeader(oa, realmName()));
		} catch (IOException e) {
			// We can't add a WWW-Authenticate for some reason.
			log.debug("Could not add OAuth WWW-Authenticate header.", e);
		}
	}

	/** Gets the oauth realm name. */
	public static String realmName() {
		return PTUtility.getStringProvider().getResourceString("productName");
	}

	/** Gets an OAuth WWW-Authenticate header. */
	public String getAuthorizationHeader(OAuthMessage message, String realm) throws IOException {
		StringBuilder into = new StringBuilder();
		if (realm != null) {
			into.append(" realm=\"").append(realm).append('"');
		}
		for (Map.Entry<?, ?> parameter : message.getParameters()) {
			String k = toString(parameter.getKey());
			if (k.startsWith("oauth_")) {
				if (into.length() > 0) {
					into.append(",");
				}
				into.append(" ");
				into.append(OAuth.percentEncode(k)).append("=\"");
				into.append(OAuth.percentEncode(toString(parameter.getValue()))).append('"');
			}
		}
		return "OAuth" + into.toString();
	}

	/**
	 * Keeps null as null instead of producing the string "null".
	 */
	private static final String toString(Object from) {
		return (from == null) ? null : from.toString();
	}

	@Override
	public String logIn(RestCall call, String database, String role) throws LoginException {
		OAuthMessage oAuthMessage = OAuthServlet.getMessage(call.getServletRequest(), null);
		try {
			String token = oAuthMessage.getToken();
			// Returning null lets the next strategy try the request.
			if (token == null) {
				//Not an OAuth request
				return null;
			}
			OAuthService oAuthService = ServiceLocator.oauthService();
			OAuthAccessor accessor = oAuthService.getAccessorForAccessToken(token);
			// An unknown token is a definite rejection, so the client gets a 401 and no other
			// strategy runs.
			if (accessor == null) {
				log.debug("OAuth accessor not found for token.");
				//This auth has been explicitly rejected.
				throw new LoginException(
						PTUtility.getStringProvider().getResourceString("oAuthInvalidAccessToken"));
			}

			//Validate the OAuth consumer / nonce / signature. 
			try {
				oAuthService.validateMessage(oAuthMessage, accessor);
			} catch (OAuthException e) {
				//This auth has been explicitly rejected.
				throw new LoginException(e);
			}

			//Check that the token has been authorized.
			if (!Boolean.TRUE.equals(ServiceLocator.oauthService().getAccessorProperty(accessor, "authorized"))) {
				//The user has not approved this token
				log.debug("OAuth accessor has not been authorized.");
				//This auth has been explicitly rejected.
				throw new LoginException(
						PTUtility.getStringProvider().getResourceString("oAuthNotAuthorized"));
			}

			// The Change token from an earlier login is cached on the accessor. It is reused only
			// while its user is still active and it matches the requested role and database.
			String existingChangeToken = (String) ServiceLocator.oauthService()
					.getAccessorProperty(accessor, TOKEN_KEY);
			if (existingChangeToken != null) {
				UserInfo userInfo = activateUser(existingChangeToken);
				if (userInfo == null) {
					//The user behind this token isn't logged in now.  Invalidate the token - forcing
					//the client to reauthorize.
					oAuthService.revokeAccessToken(token);
					log.debug("Attempted to use stale Change token via OAuth. User was probably timed out.");
					//This auth has been explicitly rejected.
					throw new LoginException(
							PTUtility.getSystemData().getResourceString("oAuthInvalidAccessToken"));
				}
				// A different role or database falls through to a fresh login, which replaces the
				// cached token.
				if (role.equals(userInfo.getRole()) && database.equals(userInfo.getContextDatabase())) {
					//This is the security context being requested
					return existingChangeToken;
				}
			}

			//authorize the token for the desired role and store a new token
			String username = (String) oAuthService.getAccessorProperty(accessor, "change.username");
			String changeToken = LoginUtils.authorize(username, role, database);
			log.debug("OAuth user " + username + " authorized to access " + database);
			oAuthService.setAccessorProperty(accessor, TOKEN_KEY, changeToken);
			
			return changeToken;
		} catch (IOException e) {
			//This auth has been explicitly rejected.
			throw new LoginException(e);
		}
	}

	/**
	 * Unlike MultiAuthHandler.activateUser, this does no license check. It returns null when the
	 * token does not resolve.
	 */
	static UserInfo activateUser(String changeToken) {
		try {
			CcmApi ccmapi = new CcmApi();
			UserInfo userInfo = ccmapi.GetActiveUserInfo(changeToken);
			return userInfo;
		} catch (CcmApiException e) {
			return null;
		} catch (LicensingException e) {
			return null;
		}
	}

}
