/*
 * Adapts CcmApi to the session-manager interface: acquireSession looks up the UserInfo for the
 * context's user and database, reserves that user's backend session and wraps it in a CcmSession.
 * The CcmSession carries a CSSessionReleaser holding the same UserInfo, so releasing it frees the
 * reservation made here. Any CcmApiException or SessionException along the way reaches callers as
 * a CcmResourceException, with the original kept as its cause.
 */
package com.torlavex.cs.session.cmfacade;

import com.torlavex.cm.errorapi.CcmInvalidDatabaseException;
import com.torlavex.cm.errorapi.CcmInvalidLoginException;
import com.torlavex.cm.errorapi.CcmResourceException;
import com.torlavex.cm.jrfc.AccentCallSpec;
import com.torlavex.cm.jrfc.utils.AccentUserInterface;
import com.torlavex.cm.sessionmgr.CcmSession;
import com.torlavex.cm.sessionmgr.CcmSessionStartException;
import com.torlavex.cm.sessionmgr.SessionContext;
import com.torlavex.cm.sessionmgr.SessionManager;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

import org.apache.log4j.Logger;

public class CSSessionManager implements SessionManager {

	private final CcmApi ccmApi;
	private static final Logger log = Logger.getLogger(CcmApiException.class);
	
	public CSSessionManager(CcmApi ccmApi) {
		this.ccmApi = ccmApi;
	}
	
	public CcmSession acquireSession(SessionContext ctxt)
			throws CcmInvalidLoginException, CcmInvalidDatabaseException,
			CcmResourceException, CcmSessionStartException {
		try {
			String db = ctxt.getCredential().getDatabase();
			
			UserInfo userInfo;
			
			try {
				userInfo = ccmApi.GetUserInfo(ctxt.getCredential().getUser(), db, null);
			} catch (CcmApiException e) {
				// If we failed to contact a replica database, but it was a central CR database,
				// just connect to the real one.
				String crdb = PTUtility.getSystemData().getCentralCrDatabase();
				// Only the central CR database gets a second try, and that retry passes it as both
				// database arguments. If the retry also fails, or the database was any other one,
				// the exception goes to the outer handler below.
				if (db.equals(crdb)) {
					userInfo = ccmApi.GetUserInfo(ctxt.getCredential().getUser(), crdb, crdb);
				} else {
					throw e;
				}
			}
			
			// A failed reservation throws SessionException, which the second handler turns into a
			// CcmResourceException.
			CmSession cmSession = userInfo.reserveMySession();
			CSSessionReleaser releaser = new CSSessionReleaser(userInfo);
			return new CcmSession(cmSession.getBackendSessionUI(), userInfo.getUser(), "", releaser);
		} catch (CcmApiException e) {
			log.info("Failed to get a session: " + e.getMessage());
			CcmResourceException res = new CcmResourceException();
			res.initCause(e);
			throw res;
		} catch (SessionException e) {
			CcmResourceException res = new CcmResourceException();
			res.initCause(e);
			throw res;
		}
	}

	public void terminateAllSessions() {
	}

	public static class CSSessionReleaser implements SessionReleaser {
		private final UserInfo userInfo;
		
		public CSSessionReleaser(UserInfo userInfo) {
			this.userInfo = userInfo;
		}
		
		/**
		 * The session argument is not used. The reservation is freed through the UserInfo captured
		 * when the session was acquired, and any failure is only logged, so releasing never throws
		 * to the caller.
		 */
		public void releaseSession(CcmSession session) {
			try {
				userInfo.freeMySession();
			} catch (Exception e) {
				log.info("Failed to free the session for user '" + userInfo.getUser() + "'.");
				log.info(e.getMessage(), e);
			}
		}

		public AccentUserInterface replaceBackend(CcmSession session)
				throws CcmInvalidLoginException,
				CcmInvalidDatabaseException, CcmSessionStartException,
				CcmResourceException {
			return null;
		}
	}

	public void accentBroadcast(AccentCallSpec<?> spec) {
		// With assertions enabled this throws AssertionError; otherwise the broadcast is dropped
		// after a debug log line.
		assert false: "Accent broadcasts are not implemented in Change.";
		log.debug("Ignoring unsupported ACcent broadcast to " + spec);
	}
}
