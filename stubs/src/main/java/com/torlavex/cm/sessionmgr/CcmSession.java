/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.sessionmgr;

import com.torlavex.cm.jrfc.utils.AccentUserInterface;

/**
 * An engine session lent to a user; the releaser takes it back.
 */
public class CcmSession {
	private final AccentUserInterface ui;
	private final String user;
	private final String role;
	private final SessionManager.SessionReleaser releaser;

	public CcmSession(AccentUserInterface ui, String user, String role, SessionManager.SessionReleaser releaser) {
		this.ui = ui;
		this.user = user;
		this.role = role;
		this.releaser = releaser;
	}

	public String toString() {
		return "session of " + user + (ui == null ? "" : " at " + ui.getRemoteAddress());
	}
}
