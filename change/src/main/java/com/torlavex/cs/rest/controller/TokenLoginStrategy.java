/*
 * Logs a REST call in using the "token" request parameter. The token is resolved to active user
 * info through ChangeApi, and login succeeds only when that user's role and context database equal
 * the requested ones.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTError;

@Version("%full_filespec: TokenLoginStrategy.java,1:java:W#1 %")
public class TokenLoginStrategy implements AuthenticatedLoginStrategy {

	/**
	 * This strategy adds no WWW-Authenticate challenge to the response.
	 */
	@Override
	public void addWwwAuthenticateHeader(RestCall call) {
		// do nothing for this 'authentication mechanism'
	}

	/**
	 * Returns the user's token on success. It returns null when the parameter is absent, when
	 * resolving it throws CcmApiException, or when the role or database does not match.
	 */
	@Override
	public String logIn(RestCall call, String database, String role) throws LoginException {

		final String password;

		//  No password: deny login
		if((password = call.getServletRequest().getParameter("token")) == null)
			return null;

		try {
			ChangeApi changeApi = new ChangeApi(new PTError());
			final UserInfo userInfo = changeApi.getActiveUserInfo(password);

			if (role.equals(userInfo.getRole()) && database.equals(userInfo.getContextDatabase()))
				return userInfo.getToken();
		} catch (CcmApiException e) {
			// just return null if unable to validate the token
		}

		//  Default: login fails
		return null;
	}

}
