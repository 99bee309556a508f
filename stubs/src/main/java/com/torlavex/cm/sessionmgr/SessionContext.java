/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.sessionmgr;

/**
 * What a client asks a session for: the user and the database.
 */
public interface SessionContext {

	/**
	 * A user of a database.
	 */
	interface Credential {
		String getUser();

		String getDatabase();
	}

	Credential getCredential();
}
