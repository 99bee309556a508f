package com.torlavex.cs.util;

/**
 * The answer to a password change sent back through DWR: a message for the user (none on
 * success) and whether the user's current password was accepted.
 */
public class ChangePasswordResult {
	private final String message;
	private final boolean authenticated;

	public ChangePasswordResult(boolean authenticated) {
		this(null, authenticated);
	}

	public ChangePasswordResult(String message, boolean authenticated) {
		this.message = message;
		this.authenticated = authenticated;
	}

	public String getMessage() {
		return message;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}
}
