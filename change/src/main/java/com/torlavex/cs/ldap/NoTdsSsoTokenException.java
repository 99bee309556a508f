package com.torlavex.cs.ldap;

import com.torlavex.cs.util.LoginException;

/**
 * Exception indicating that the current TDS user is not associated
 * with a single sign-on token.
 */
public class NoTdsSsoTokenException extends LoginException {
    public NoTdsSsoTokenException(String message) {
        super(message);
    }

    /**
     * Passes both the message and the underlying failure on to LoginException.
     */
    public NoTdsSsoTokenException(String message, Throwable initCause) {
        super(message, initCause);
    }

    public NoTdsSsoTokenException(Throwable initCause) {
        super(initCause);
    }
}
