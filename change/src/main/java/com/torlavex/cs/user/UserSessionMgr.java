package com.torlavex.cs.user;

import com.torlavex.cs.util.PTUtility;

import org.apache.log4j.Logger;

/**
 * This class implements the thread for finding inactive users and expiring
 * their sessions.
 */
public class UserSessionMgr extends Thread {

	static final Logger log = Logger.getLogger(UserSessionMgr.class);

	private volatile boolean stopState = false;

	/** a flag used to suspend the mgr */
	private volatile boolean pauseThread = false;

	/**
	 * Sets up the thread.
	 */
	public UserSessionMgr() {
		setName("User Session Expirer");
	}

	/**
	 * A thread goes to sleep, and periodically seeks out idle sessions to
	 * expire.
	 */
	public void run() {
		// Each pass sleeps five minutes, and while paused it does nothing else.
		while (!getStopState()) {
			try {

				if (getPauseThread())
					sleep(300000); // 5min
				else {
					sleep(300000); // 5min
					// The pause flag is read again after the sleep, so a pause set during the wait
					// skips this run.
					if (!getPauseThread()) { // still
						PTUtility.getSessionTable().getUserTable().expireInactiveUsers();
					}
				}
			} catch (InterruptedException i) {
				// Reaching here means setStopState woke the sleep. The interrupt status, which
				// sleep cleared, is set again before the loop is left.
				log.info("Stopping the thread '" + getName() + "'." );
				interrupt();
				break;
			} 
			catch(Exception e) {
				// Any other failure is logged and the loop goes on, so one bad pass does not end
				// expiry.
				log.error("Exception in UserSessionMgr: ", e);
			}
		}
	}

	/**
	 * Sets/Resets the flag to suspend the check for expired users.
	 * While the thread is suspended, it expires no sessions.
	 *
	 * @param pauseThread flag to set or reset the mgr periodic check
	 */
	public void setPauseThread(boolean pauseThread) {
		this.pauseThread = pauseThread;
		if ( log.isDebugEnabled() )
			log.info(pauseThread ? "Pausing the User Session Manager" : "Resuming User Session Manager");
	}

	/**
	 * Whether the UserSessionManager is suspended.
	 *
	 * @return flag setting
	 */
	private boolean getPauseThread() {
		return pauseThread;
	}

	private boolean getStopState() {
		return stopState;
	}

	/**
	 * Used to stop the thread
	 */
	public void setStopState(boolean stopstate) {
		stopState = stopstate;
		// The interrupt wakes the thread from its sleep, so a stop takes effect without waiting up
		// to five minutes.
		if (stopstate)
			interrupt();
	}

}
