/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.sessionmgr;

import com.torlavex.cm.errorapi.CcmResourceException;

/**
 * Gives the session manager for an engine host.
 */
public interface SessionManagerFactory {
	SessionManager getManager(String hostName, String port, String site) throws CcmResourceException,
			CcmSessionStartException;
}
