/*
 * Gets a token for a REST call from Basic authentication headers. A token stored in the session
 * under the database and role is reused if it still activates and belongs to the same database,
 * role and user. Otherwise the credentials are logged in and the new token is stored in the
 * session. If no headers can be read, the result is null.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;

/**
 * return a token after user credentials have been validated. Used as a strategy
 * for {@link UserSessionManager}.
 * 
 * @version %full_filespec: BasicAuthLoginStrategy.java,4:java:W#1 %
 */
@Version ("%full_filespec: BasicAuthLoginStrategy.java,4:java:W#1 %")
public class BasicAuthLoginStrategy implements AuthenticatedLoginStrategy {

	@Override
	public void addWwwAuthenticateHeader (final RestCall call) {
		// The realm shown in the challenge is the productName resource string.
		final String productName = PTUtility.getStringProvider()
				.getResourceString("productName");
		call.getServletResponse().addHeader("WWW-Authenticate", //$NON-NLS-1$
				"Basic realm=\"" + productName + "\""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String logIn (final RestCall call, final String database, final String role)
			throws LoginException {
		// check credentials
		final String[] authHeaders;
		try {
			authHeaders = call.readAuthHeaders();
		} catch (Exception e) {
			return null;
		}

		if (authHeaders == null) {
			return null;
		}

		// check if saved token/database matches
		String tokenString = getDatabaseToken(call, database, role);
		if (tokenString != null) {
			final UserInfo rightUser = activateUser(tokenString);
			if (rightUser != null && database.equals(rightUser.getContextDatabase()) && role.equals(rightUser.getRole()) && authHeaders[0].equals(rightUser.getUser())) {
				// Returns the token held by the activated user, not the string read from the
				// session.
				return rightUser.getToken();
			}
		}

		// no saved token/database matches, login with credentials.
		tokenString = LoginUtils.login(authHeaders[0], authHeaders[1], role, database);
		// Stores the new token so that the next request in this session with the same database and
		// role can reuse it.
		setDatabaseToken(call, database, role, tokenString);
		return tokenString;
	}

	// The key includes both database and role. For example, "db1" and "dev" give
	// "...token.db.db1.role.dev", so each role gets its own token.
	private static String databaseTokenKey(String database, String role) {
		return "com.ibm.rational.change.token.db." + database + ".role." + role;
	}
	
	private static String getDatabaseToken(RestCall call, String database, String role) {
		return (String)call.getServletRequest().getSession().getAttribute(databaseTokenKey(database, role));
	}

	private static void setDatabaseToken(RestCall call, String database, String role, String token) {
		call.getServletRequest().getSession().setAttribute(databaseTokenKey(database, role), token);
	}
	
	// Returns null on an API or licensing failure, which sends logIn on to a fresh login.
	static UserInfo activateUser(String token) {
		try {
			UserInfo info = new CcmApi().GetActiveUserInfo(token);
			return info;
		} catch (CcmApiException e) {
			return null;
		} catch (LicensingException e) {
			return null;
		}
	}

}
