/*
 * Wraps the two CcmApi user lookups, one that activates the user and one that only fetches user
 * info, and turns a checked CcmApiException into an unchecked TokenException that keeps the
 * original message and cause.
 */
package com.torlavex.cs.internal.api;

import com.torlavex.cs.api.TokenException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;

public class ApiUtils {
    public static final String SCCS_ID = "@(#) %full_filespec: ApiUtils.java,5:java:W#1 %";
    
    public static UserInfo activateUser(String user) {
        try {
            return new CcmApi().GetActiveUserInfo(user);
        } catch (CcmApiException e) {
            throw new TokenException(e.getMessage(), e);
        }
    }

    public static UserInfo getUserInfo(String user) {
        try {
            return new CcmApi().GetUserInfo(user);
        } catch (CcmApiException e) {
            throw new TokenException(e.getMessage(), e);
        }
    }
}
