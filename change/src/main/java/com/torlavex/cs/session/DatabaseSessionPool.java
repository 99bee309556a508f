/*
 * Declares the operations on the sessions of one database: allocating and freeing sessions for
 * users, adding, stopping, killing, dropping, validating and replacing them, and reporting size,
 * busy sessions and descriptions. CmSessionTable obtains one through getPoolFor or addDatabase on
 * the SessionPool.
 */
package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;

import java.util.Map;

public interface DatabaseSessionPool {

	public abstract String getLastStartupError();

	public abstract String getDcmId();

	public abstract String GetDCMDelimiter();

	public abstract String GetDatabase();

	public abstract void reinitializeDatabase();

	public abstract boolean dropWorstSession();

	public abstract boolean hasBusySessions();

	public abstract void reinitializeSessions(int newSize);

	public abstract void validateSessions();

	public abstract void shutdown();

	public abstract CmSession allocateSession(final UserInfo user) throws CcmApiException,
			DatabaseDisabledException, PortResolutionException, InterruptedException;

	/**
	 * CmSessionTable.SessionCheck calls this with checked false, and only when size() returns
	 * zero.
	 */
	public abstract CmSession Add2SessionPool(String roles, boolean checked) throws CcmApiException, DatabaseDisabledException, PortResolutionException;

	public abstract void replaceSomeExpiredSessions(int specifiedTimeout);

	public abstract void dropSessionsForHost(String ccmHome);

	public abstract void dropSessions();

	/**
	 * A zero result is what makes CmSessionTable.SessionCheck add the first session.
	 */
	public abstract int size();

	public abstract String sessionDescriptions();

	public abstract void stopSession(CmSession sess) throws BusySessionException;

	public abstract void clearBusySessions();

	public abstract void freeSession(CmSession sess);

	public abstract void killSession(CmSession ccmSession);

	public abstract void stopBusySession(CmSession ccmSession);
	public abstract void killTimedOutSessions();
	public abstract Map getBusySessionIdsToUsers();

	public abstract Map<String, CmSession> getSessions();

	public abstract void installCrProcess(String role);
}
