/*
 * Authenticates a REST call against one database and role, then makes the resulting user available
 * to subclass handlers. validCredentials reads the database and role from the call and checks that
 * the database is known. It then tries each login strategy in order until one yields a token, and
 * turns that token into a licence-checked UserInfo stored as a request attribute. Every failure
 * path goes through unauthorized, which adds a challenge header from each strategy and sends 401.
 * getUserInfo reads the stored user and only re-runs validation when the attribute is missing.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A Rest Uri handler mixin that validates credentials and provides access GETting
 * user information.
 */
@Version("%full_filespec: MultiAuthHandler.java,11:java:W#1 %")
public abstract class MultiAuthHandler extends RestUriHandler {
    
    private static final Logger log = Logger.getLogger(MultiAuthHandler.class);
    /**
     * Request attribute under which validCredentials leaves the authenticated UserInfo, so
     * getUserInfo can read it later in the same request without logging in again.
     */
    private static final String CHANGE_REST_USERINFO = "com.ibm.rational.change.rest.userinfo";

    /**
     * Order matters: validCredentials stops at the first strategy that returns a token, so a
     * request carrying a token is never checked by the OAuth or basic strategies. unauthorized
     * adds the challenge headers in this same order. PreLoginMultiAuthHandler also uses this
     * shared list.
     */
    public static final List<AuthenticatedLoginStrategy> STRATEGIES = Generic.arrayList(new AuthenticatedLoginStrategy[] {
    	new TokenLoginStrategy(),
    	new OAuthLoginStrategy(),
    	new BasicAuthLoginStrategy()
    });
    
    /**
     * Final, so no subclass can skip the credential check that fills the user attribute.
     */
    @Override
	public final boolean requiresAuthentication() {
		return true;
	}

    static boolean unauthorized(RestCall call, List<AuthenticatedLoginStrategy> strategies) throws IOException {
    	// Uses the localized "authenticationFailed" text when the caller has no more specific
    	// reason.
    	return unauthorized(call, strategies, PTUtility.getStringProvider().getResourceString("authenticationFailed"));
    }
    
    /**
     * Always returns false so callers can end with return unauthorized(...). The headers are added
     * before sendError because sendError commits the response, after which headers can no longer
     * be set.
     */
    static boolean unauthorized(RestCall call, List<AuthenticatedLoginStrategy> strategies, String message) throws IOException {
    	// The dump runs only at trace level because it walks every header and parameter of the
    	// request.
    	if (log.isTraceEnabled()) {
			log.trace("Unauthorized Request");
    		traceHeadersAndParams(call);
    	}
    	for (AuthenticatedLoginStrategy strategy:strategies) {
    		strategy.addWwwAuthenticateHeader(call);
    	}
		call.getServletResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED, message);
		return false;
	}

	private static void traceHeadersAndParams(RestCall call) {
		log.trace("{");
		
		log.trace("Request URL: " + call.getServletRequest().getRequestURI());
		log.trace("-- Headers --");
		// Header names are compared to "Authorization" without regard to case, so any spelling of
		// that header is masked.
		for (Object key:Collections.list(call.getServletRequest().getHeaderNames())) {
			// Credentials are not written to the log.
			String value = "Authorization".equalsIgnoreCase((String)key) ? "****" : call.getServletRequest().getHeader((String)key);
			log.trace(key + ": " + value);
		}
		log.trace("-- Params --");
		for (Object key:Collections.list(call.getServletRequest().getParameterNames())) {
			log.trace(key + ": " + call.getServletRequest().getParameter((String)key));
		}
		
		log.trace("}");
	}

    /**
     * A RestException from the database or role lookup already carries its status and is sent as
     * is. An unknown database throws IOException instead of producing a 401.
     */
    @Override
    public boolean validCredentials(RestCall call) throws IOException {
        // The database and role are required.
		String database;
		String role;
		try {
			database = DatabaseHandler.findDatabase(call, this);
			role = RoleHandler.findRole(call, this);
		} catch (RestException e) {
			call.sendError(e);
			return false;
		}
		
		// Lookup the database
        if (ServiceLocator.databaseInfoProvider().getDatabase(database) == null) {
			throw new IOException(
					PTUtility.getStringProvider().getResourceString("loginUnknownDatabaseX", database));
        }
        
        // Try logging in with the available strategies
        String changeToken = null;
        LoginStrategy:for (AuthenticatedLoginStrategy strategy:STRATEGIES) {
        	try {
        		// A null result means the strategy found none of its own credentials, so the next
        		// one is tried. A LoginException means credentials were presented and refused,
        		// which ends the loop with that message.
        		changeToken = strategy.logIn(call, database, role);
        		if (changeToken != null) {
        			break LoginStrategy;
        		}
        	} catch (DatabaseUnavailableException e) {
        		// Don't try any other strategies if the database isn't available.
        		call.sendError(HttpServletResponse.SC_CONFLICT, e);
        		return false;
        	} catch (LoginException e) {
        		return unauthorized(call, STRATEGIES, e.getMessage());
        	}
        }
        
        // Reached when no strategy recognised any credentials, for example a request with no auth
        // header; the generic message is sent.
        if (changeToken == null) {
        	unauthorized(call, STRATEGIES);
        	return false;
        }
        
        UserInfo userInfo = activateUser(changeToken);
        // A token that no longer resolves, or whose user the licence check refuses, leaves no user.
        if (userInfo == null) {
        	return unauthorized(call, STRATEGIES);
        }
        // Stored only after the user passes the licence check, so getUserInfo never sees an
        // unlicensed user.
        saveUserUserInfo(call, userInfo);
		return true;
    }

    private void saveUserUserInfo(RestCall call, UserInfo userInfo) {
        call.getServletRequest().setAttribute(CHANGE_REST_USERINFO, userInfo);    
    }

    /** Gets the user authenticated for this request. */
    protected UserInfo getUserInfo(RestCall call) throws RestException {
    	UserInfo userInfo = (UserInfo) call.getServletRequest().getAttribute(CHANGE_REST_USERINFO);
    	if (userInfo != null) {
    		return userInfo;
    	}
    	
    	//This should only happen if we are not using the RestUriHandler call sequence.
    	assert false : "RestUriHandler failed to validate user credentials";
		// Fallback validation: if it fails, validCredentials has already written the error
		// response, and the RestException below still stops the handler.
		try {
			if (validCredentials(call)) {
				return (UserInfo) call.getServletRequest().getAttribute(CHANGE_REST_USERINFO);
			}
		} catch (IOException e) {
			// Ignore - we'll rethrow an auth exception below.
		}
		throw new RestException(HttpServletResponse.SC_UNAUTHORIZED);
    }

	/**
	 * API failures and licensing failures both become null, so validCredentials answers both with
	 * the same 401.
	 */
	private static UserInfo activateUser(String changeToken) {
		try {
			CcmApi ccmapi = new CcmApi();
			UserInfo userInfo = ccmapi.GetActiveUserInfo(changeToken);
			userInfo.performLicenseCheck();
			return userInfo;
		} catch (CcmApiException e) {
			return null;
		} catch (LicensingException e) {
			return null;
		}
	}

}
