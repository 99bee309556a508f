/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.sessionmgr;

import com.torlavex.cm.errorapi.CcmInvalidDatabaseException;
import com.torlavex.cm.errorapi.CcmInvalidLoginException;
import com.torlavex.cm.errorapi.CcmResourceException;
import com.torlavex.cm.jrfc.AccentCallSpec;
import com.torlavex.cm.jrfc.utils.AccentUserInterface;

/**
 * Hands out engine sessions to clients.
 */
public interface SessionManager {

	/**
	 * Takes a session back from a client.
	 */
	interface SessionReleaser {
		void releaseSession(CcmSession session);

		AccentUserInterface replaceBackend(CcmSession session) throws CcmInvalidLoginException,
				CcmInvalidDatabaseException, CcmSessionStartException, CcmResourceException;
	}

	CcmSession acquireSession(SessionContext context) throws CcmInvalidLoginException, CcmInvalidDatabaseException,
			CcmResourceException, CcmSessionStartException;

	void terminateAllSessions();

	void accentBroadcast(AccentCallSpec<?> spec);
}
