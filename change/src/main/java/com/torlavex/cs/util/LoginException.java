package com.torlavex.cs.util;

/**
 * Thrown when a user cannot be logged in: bad credentials, an unavailable database or
 * directory, or a refused licence.
 */
public class LoginException extends Exception {
	private static final long serialVersionUID = 1L;

	public LoginException(String message) {
		super(message);
	}

	public LoginException(Throwable cause) {
		super(cause);
	}

	public LoginException(String message, Throwable cause) {
		super(message, cause);
	}
}
