package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.LoginException;

/**
 * return a usable token after user credentials have been validated. Used as a
 * strategy for {@link UserSessionManager}.
 * 
 * @version %full_filespec: AuthenticatedLoginStrategy.java,4:java:W#2 %
 */
@Version ("%full_filespec: AuthenticatedLoginStrategy.java,4:java:W#2 %")
public interface AuthenticatedLoginStrategy {

	/**
	 * Return a usable token after credentials have been validated
	 * 
	 * @param call
	 * @param database
	 * @return a usable token, or null
	 * @throws LoginException
	 *             if new credentials are used and are invalid.
	 */
	String logIn (RestCall call, String database, String role)
			throws LoginException;

	/**
	 * Add the HTTP "WWW-Authenticate" response header
	 * 
	 * @param call
	 *            current REST call
	 */
	void addWwwAuthenticateHeader (RestCall call);
}
