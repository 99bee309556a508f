/*
 * Runtime exception that also holds the authorization URL a user must visit to get an access
 * token; its constructor can be called only within this package.
 */
package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;

@Version("%full_filespec: NoAccessTokenException.java,1:java:W#1 %")
public class NoAccessTokenException extends ChangeRuntimeException {
    
    private final String authorizationUrl;

    NoAccessTokenException(String message, String authorizationUrl) {
        super(message);
        this.authorizationUrl = authorizationUrl;
    }
    
    public String getAuthorizationUrl() {
        return authorizationUrl;
    }
}
