/*
 * Authenticates a REST call before any database or role is chosen. It finds which databases and
 * roles the caller may use, and who the caller is. An OAuth access token is used when the request
 * carries one; otherwise the basic-auth header is used. validCredentials runs both lookups and,
 * only when both succeed, stores the list and the username as request attributes.
 * getAuthorizedDatabases and getAuthorizedUsername read those attributes, re-running validation if
 * they are missing. Error responses go through MultiAuthHandler.unauthorized, so the challenge
 * headers match the logged-in handlers.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oauth.OAuthService;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.user.UserUtils;
import com.torlavex.cs.util.LoginResult;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.server.OAuthServlet;

@Version("%full_filespec: PreLoginMultiAuthHandler.java,8:java:W#1 %")
abstract class PreLoginMultiAuthHandler extends RestUriHandler {

	private static final String CHANGE_REST_AUTHORIZED_DATABASES = "com.ibm.rational.change.rest.authorized_databases";
	private static final String CHANGE_REST_AUTHORIZED_USERNAME = "com.ibm.rational.change.rest.authorized_username";

	@Override
	public final boolean validCredentials(RestCall call) throws IOException {
		// Passed as sendErrors, so a failed database lookup has already sent a 401 by the time
		// false is returned. A failed username lookup sends nothing.
		boolean unauthorized = true;
		// Runs first because, for basic auth, this is the step that checks the password; the
		// username lookup only reads the header or the accessor.
		List<DatabaseAndRole> authorizeDatabases = lookupAuthorizedDatases(call, unauthorized);
		String authorizedUsername = lookupAuthorizedUsername(call);
		if (authorizeDatabases != null && authorizedUsername != null) {
			saveAuthorizedInfo(call, authorizedUsername, authorizeDatabases);
			return true;
		}
		return false;
	}

	private String lookupAuthorizedUsername(RestCall call) {
		OAuthMessage oAuthMessage = OAuthServlet.getMessage(call.getServletRequest(), null);
		String token = null;
		try {
			// An IOException leaves the token null, so the header path below is used instead.
			token = oAuthMessage.getToken();
		} catch (IOException e) {
			// Handled below
		}
		if (token == null) {
			String[] authHeader = call.readAuthHeaders();
			if (authHeader == null) {
				return null;
			}
			// Element 0 is the user name; getDatabasesForBasicAuth passes element 1 as the
			// password.
			return authHeader[0];
		} 
		
		OAuthService oAuthService = ServiceLocator.oauthService();
		OAuthAccessor accessor = oAuthService.getAccessorForAccessToken(token);
		if (accessor == null) {
			return null;
		} else {
			return (String) accessor.getProperty("change.username");
		}
	}
	
	/**
	 * The presence of an OAuth token alone picks the path, so a request with both a token and a
	 * basic header is judged only by OAuth.
	 */
	List<DatabaseAndRole> lookupAuthorizedDatases(RestCall call, boolean sendErrors) throws IOException {
		OAuthMessage oAuthMessage = OAuthServlet.getMessage(call.getServletRequest(), null);
		if (oAuthMessage.getToken() == null) {
			return getDatabasesForBasicAuth(call, sendErrors);
		} else {
			return getDatabasesForOAuth(call, oAuthMessage, sendErrors);
		}
	}

	private List<DatabaseAndRole> getDatabasesForBasicAuth(RestCall call, boolean sendErrors) throws IOException {
		String[] authHeader = call.readAuthHeaders();
		if (authHeader == null) {
			if (sendErrors) {
				MultiAuthHandler.unauthorized(call, MultiAuthHandler.STRATEGIES);
			}
			return null;
		}
		
		// preLogin both checks the credentials and returns the databases and roles open to that
		// user.
		LoginResult result = LoginUtils.preLogin(authHeader[0], authHeader[1]);
		if (!result.isAuthSuccess()) {
			if (sendErrors) {
				MultiAuthHandler.unauthorized(call, MultiAuthHandler.STRATEGIES, result.getErrorMessage());
			}
			return null;
		} else {
			return result.getDatabaseAndRole();
		}
	}

	private List<DatabaseAndRole> getDatabasesForOAuth(RestCall call, OAuthMessage oAuthMessage, boolean sendErrors)
			throws IOException {
		//Find the accessor for the token
		OAuthService oAuthService = ServiceLocator.oauthService();
		OAuthAccessor accessor = oAuthService.getAccessorForAccessToken(oAuthMessage.getToken());
		// A token whose "authorized" property is anything other than Boolean.TRUE, including null,
		// is refused before its signature is checked.
		if (accessor == null || !Boolean.TRUE.equals(oAuthService.getAccessorProperty(accessor, "authorized"))) {
			//This isn't an authorized access token.
			if (sendErrors) {
				MultiAuthHandler.unauthorized(call, MultiAuthHandler.STRATEGIES, 
						"You client is not authorized to connect to Rational Change.");
			}
			return null;
		}
		//Validate the OAuth consumer / nonce / signature.
		try {
			oAuthService.validateMessage(oAuthMessage, accessor);
		} catch (OAuthException e) {
			if (sendErrors) {
				MultiAuthHandler.unauthorized(call, MultiAuthHandler.STRATEGIES, 
						"You client is not authorized to connect to Rational Change.");
			}
			return null;
		}
		String username = (String) oAuthService.getAccessorProperty(accessor, "change.username");
		// The list comes from the user name stored on the accessor, not from anything in the
		// request itself.
		return UserUtils.getValidDatabasesWithWebRolesByUser(username);
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}

	/**
	 * Both attributes are written together, so either getter finds both after one successful
	 * validation.
	 */
	private void saveAuthorizedInfo(RestCall call, String authorizedUsername, List<DatabaseAndRole> autorizedDatabases) {
		call.getServletRequest().setAttribute(CHANGE_REST_AUTHORIZED_DATABASES, autorizedDatabases);    
		call.getServletRequest().setAttribute(CHANGE_REST_AUTHORIZED_USERNAME, authorizedUsername);
	}

	/** Gets the databases authorized for the credentials used for this request. */
	@SuppressWarnings("unchecked")
	protected List<DatabaseAndRole> getAuthorizedDatabases(RestCall call) throws RestException {
		// The cast is unchecked because request attributes are stored as Object.
		List<DatabaseAndRole> authorizedDatabases = (List<DatabaseAndRole>) call.getServletRequest().getAttribute(CHANGE_REST_AUTHORIZED_DATABASES);
		if (authorizedDatabases != null) {
			return authorizedDatabases;
		}
		
		try {
			// If this fails, a 401 may already have been written by the database lookup, and the
			// RestException below is thrown as well.
			if (validCredentials(call)) {
				return (List<DatabaseAndRole>) call.getServletRequest().getAttribute(CHANGE_REST_AUTHORIZED_DATABASES);
			}
		} catch (IOException e) {
			// Ignore - we'll rethrow an auth exception below.
		}
		throw new RestException(HttpServletResponse.SC_UNAUTHORIZED);
	}
	
	/** Gets the username of the person who has been authorized. */
	protected String getAuthorizedUsername(RestCall call) throws RestException {
		String authorizedUsername = (String) call.getServletRequest().getAttribute(CHANGE_REST_AUTHORIZED_USERNAME);
		if (authorizedUsername != null) {
			return authorizedUsername;
		}
		
		try {
			// Same fallback as getAuthorizedDatabases: one re-validation, and otherwise a 401
			// RestException.
			if (validCredentials(call)) {
				return (String) call.getServletRequest().getAttribute(CHANGE_REST_AUTHORIZED_USERNAME);
			}
		} catch (IOException e) {
			// Ignore - we'll rethrow an auth exception below.
		}
		throw new RestException(HttpServletResponse.SC_UNAUTHORIZED);
	}

}
