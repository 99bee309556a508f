/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.objectapi;

import com.torlavex.cm.sessionmgr.SessionContext;

/**
 * The session a client asks for: a user of a database.
 */
public class ClientSessionContextImpl implements SessionContext, SessionContext.Credential {
	private final String database;
	private final String user;

	private ClientSessionContextImpl(String database, String user) {
		this.database = database;
		this.user = user;
	}

	public static ClientSessionContextImpl forWindowsClient(String database, String host, String user,
			String password, String role) {
		return new ClientSessionContextImpl(database, user);
	}

	public Credential getCredential() {
		return this;
	}

	public String getDatabase() {
		return database;
	}

	public String getUser() {
		return user;
	}
}
