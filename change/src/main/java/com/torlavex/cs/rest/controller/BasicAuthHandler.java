package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * {@link RestUriHandler}-type handler for basic authentication.
 * 
 * @version %full_filespec: BasicAuthHandler.java,15:java:W#1 %
 */
@Version ("%full_filespec: BasicAuthHandler.java,15:java:W#1 %")
public abstract class BasicAuthHandler extends RestUriHandler {

	private static final String CHANGE_REST_USERINFO = "com.ibm.rational.change.rest.userinfo";

	/**
	 * Validates the credentials of the call and stores the resulting user
	 * information in the request.
	 */
	@Override
	public final boolean validCredentials (final RestCall call) throws IOException {
		String[] authHeaders = call.readAuthHeaders();
		if (authHeaders == null) {
			// look for the username and password as url parameters instead.
			HttpServletRequest req = call.getServletRequest();
			authHeaders = new String[] { req.getParameter("user"), req.getParameter("password") };
			if (authHeaders[0] == null || authHeaders[1] == null) {
				return unauthorized(call);
			}
		}

		final String database;
		final String role;
		try {
			database = DatabaseHandler.findDatabase(call, this);
			role = RoleHandler.findRole(call, this);
		} catch (RestException e) {
			call.sendError(e);
			return false;
		}

		if (ServiceLocator.databaseInfoProvider().getDatabase(database) == null) {
			throw new IOException(PTUtility.getStringProvider()
					.getResourceString("loginUnknownDatabaseX", database)); //$NON-NLS-1$
		}

		// check if saved token/database matches
		String tokenString = getDatabaseToken(call, database);
		UserInfo rightUser = null;
		if (tokenString != null) {
			rightUser = activateUser(tokenString);
			if (rightUser == null || !database.equals(rightUser.getContextDatabase()) || !role.equals(rightUser.getRole()) 
					|| !authHeaders[0].equals(rightUser.getUser())) {
				// new credentials (database, role or user used)
				rightUser = null;
			}
		}

		// no saved token/database, login with credentials.
		if (rightUser == null) {
			try {
				tokenString = LoginUtils.login(authHeaders[0], authHeaders[1], role, database);
				rightUser = activateUser(tokenString);
				setDatabaseToken(call, database, tokenString);
			} catch (DatabaseUnavailableException e) {
				// 409 Conflict
				call.sendError(HttpServletResponse.SC_CONFLICT, e);
				return false;
			} catch (LoginException e) {
				// Force user to log in again
				return unauthorized(call, e.getMessage());
			}
		}

		saveUserUserInfo(call, rightUser);

		return true;
	}

	/**
	 * @return always true
	 */
	@Override
	public final boolean requiresAuthentication() {
		return true;
	}

	/**
	 * Sets the authentication request header and the HTTP status in the
	 * response.
	 * 
	 * @param call
	 *            information about the current REST call
	 * @return false -- the REST call should not be allowed to continue.
	 * @throws IOException
	 *             if the error response could not be sent.
	 */
	static boolean unauthorized (final RestCall call) throws IOException {
		return unauthorized(call, PTUtility.getStringProvider().getResourceString("authenticationFailed"));
	}

	static boolean unauthorized(RestCall call, String message) throws IOException {
		call.sendErrorUnauthorized(PTUtility.getStringProvider().getResourceString("productName"), message);
		return false;
	}
	
	private void saveUserUserInfo(RestCall call, UserInfo user) {
		HttpServletRequest req = call.getServletRequest();
		req.setAttribute(CHANGE_REST_USERINFO, user);
	}
	
	protected UserInfo getUserInfo(RestCall call) throws RestException {
		HttpServletRequest req = call.getServletRequest();
		UserInfo userInfo = (UserInfo)req.getAttribute(CHANGE_REST_USERINFO);
				
		if (userInfo != null) {
			return userInfo;
		}
		
		// Credentials should have been validated earlier in the chain; validate them now if not.
		assert false: "RestUriHandler failed to validate user credentials";
		
		try {
			if (validCredentials(call)) {
				userInfo = (UserInfo)req.getAttribute(CHANGE_REST_USERINFO);
			} else {
				throw new RestException(HttpServletResponse.SC_UNAUTHORIZED);
			}
		} catch (IOException e) {
			throw new RestException(HttpServletResponse.SC_UNAUTHORIZED);
		}
		return userInfo;		
	}

	private static String databaseTokenKey(String database) {
		return "com.ibm.rational.change.token." + database;
	}
	
	private static String getDatabaseToken(RestCall call, String database) {
		return (String)call.getServletRequest().getSession().getAttribute(databaseTokenKey(database));
	}

	private static void setDatabaseToken(RestCall call, String database, String token) {
		call.getServletRequest().getSession().setAttribute(databaseTokenKey(database), token);
	}

	/**
	 * Activate an existing token
	 * @param token
	 * @return {@code UserInfo} if valid token, else {@code null}
	 */
	static UserInfo activateUser(String token) {
		try {
			UserInfo info = new CcmApi().GetActiveUserInfo(token);
			info.performLicenseCheck();
			return info;
		} catch (CcmApiException e) {
			return null;
		} catch (LicensingException e) {
			return null;
		}
	}
}
