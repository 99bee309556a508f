/*
 * Supplies the session manager: the constructor builds one CSSessionManager from the given CcmApi,
 * and getManager returns that same instance whatever host, port or site is asked for, so every
 * caller shares it.
 */
package com.torlavex.cs.session.cmfacade;

import com.torlavex.cm.errorapi.CcmResourceException;
import com.torlavex.cm.sessionmgr.CcmSessionStartException;
import com.torlavex.cm.sessionmgr.SessionManager;
import com.torlavex.cm.sessionmgr.SessionManagerFactory;
import com.torlavex.cs.cmapi.CcmApi;

public class CSSessionManagerFactory implements SessionManagerFactory {

	private CSSessionManager sessionManager;
	
	public CSSessionManagerFactory(CcmApi ccmApi) {
		this.sessionManager = new CSSessionManager(ccmApi);
	}
	
	public SessionManager getManager(
			@SuppressWarnings("unused") String hostName, @SuppressWarnings("unused") String port, @SuppressWarnings("unused") String site)
			throws CcmResourceException, CcmSessionStartException {
		return this.sessionManager;
	}

}
