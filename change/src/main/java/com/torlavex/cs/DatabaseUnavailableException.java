/*
 * A LoginException subtype that callers can catch on its own; each constructor hands its message,
 * cause or both to LoginException.
 */
package com.torlavex.cs;

import com.torlavex.cs.util.LoginException;

public class DatabaseUnavailableException extends LoginException {
    public DatabaseUnavailableException(String message) {
        super(message);
    }

    public DatabaseUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseUnavailableException(Throwable cause) {
        super(cause);
    }
}
