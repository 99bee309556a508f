/*
 * Checks a username and password for OAuth authorization through the application's pre-login. On
 * success it records the user name that login resolved as an accessor property under USERNAME_KEY
 * and logs which consumer it logged in with. A failed login becomes an OAuthAuthorizationException
 * carrying the login's error message.
 */
package com.torlavex.cs.oauth;

import com.ibm.rational.oauth.OAuthAuthorizationException;
import com.ibm.rational.oauth.OAuthAuthorizationStrategy;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.LoginResult;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Map;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;

import org.apache.log4j.Logger;

@Version("%full_filespec: ChangeAuthorizer.java,9:java:W#1 %")
public class ChangeAuthorizer implements OAuthAuthorizationStrategy {

    private static final Logger log = Logger.getLogger(ChangeAuthorizer.class);
    /**
     * Accessor property key that holds the authorized user's name.
     */
    public static final String USERNAME_KEY = "change.username";

    @Override
    public void authorize(OAuthAccessor accessor, Map<String, ?> loginAttributes)
            throws OAuthException {
        String username = (String)loginAttributes.get("username");
        String password = (String)loginAttributes.get("password");
        if (username == null || password == null) {
            // This is a NullPointerException rather than an authorization exception, so callers
            // that catch only OAuthAuthorizationException do not handle it.
            throw new NullPointerException("Missing required attribute 'username' or 'password'.");
        }
        LoginResult result = LoginUtils.preLogin(username, password);
        if (! result.isAuthSuccess()) {
            throw new OAuthAuthorizationException(result.getErrorMessage());
        }
        // The name the login result reports is preferred, and the typed username is used only when
        // that is null.
        String loggedInUser = (result.getSynergyUserName() == null) 
                ? username 
                : result.getSynergyUserName();
        ServiceLocator.oauthService().setAccessorProperty(accessor, USERNAME_KEY, loggedInUser);
        Object displayName = accessor.consumer.getProperty("xoauth_displayname");
        if (displayName == null) {
            // Without a display name, the log line names the consumer key instead.
            displayName = accessor.consumer.consumerKey;
        }
        log.info("'" + loggedInUser + "' logged in with OAuth consumer '" + displayName + "'.");
    }
}
