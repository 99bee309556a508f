package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Runs the balancing chores on one background thread, one cycle at a time. Other threads can pause
 * it, wake it early or stop it for good.
 */
public class SessionBalancer {
	
    static final Logger log = Logger.getLogger(SessionBalancer.class);
    /**
     * Read once when the class loads, with a default of 3. Later changes to the setting are not
     * seen until restart.
     */
    private static final int MAX_SESSIONS_TO_EXPIRE_PER_CYCLE = (int)ServiceLocator.appSettings().getAbsLong("session.balancer.max_sessions_to_replace", 3);

    private volatile boolean stopState;
    private Lock pauseLock;
    private Condition pausedIsFalse;
    private boolean paused;
    private ExecutorService sessionBalancerThread;

    public SessionBalancer() {
        stopState = false;
        pauseLock = new ReentrantLock();
        pausedIsFalse = pauseLock.newCondition();
        paused = false;
        sessionBalancerThread =  Executors.newSingleThreadExecutor();
    }
    
    private void sleepIfPaused() throws InterruptedException {
    	// Checks for interruption first, so a shutdown is noticed even when the balancer is not
    	// paused.
    	if (Thread.currentThread().isInterrupted())
    		throw new InterruptedException();
    	
    	pauseLock.lock();
    	try {
    		// The 60-second timed wait re-checks the flag in a loop, so a missed signal delays
    		// resuming by at most 60 seconds.
    		while (paused)
    			pausedIsFalse.await(60, TimeUnit.SECONDS);
    	} finally {
    		pauseLock.unlock();
    	}
    }
    
    public void pause() {
    	pauseLock.lock();
    	try {
    		paused = true;
    	} finally {
    		pauseLock.unlock();
    	}
    }
    
    public void unpause() {
    	pauseLock.lock();
    	try {
    		paused = false;
    		pausedIsFalse.signalAll();
    	} finally {
    		pauseLock.unlock();
    	}
    }

	private void doChores() throws InterruptedException {
    	sleepIfPaused();
    	// Failures here are logged and swallowed, so the expired-session replacement below still
    	// runs every cycle.
    	try {
    		CcmApi ccmApi = new CcmApi();
    		ccmApi.BalanceTransactionServer();
    		
    		List<DatabaseEntry> databases = ServiceLocator.databaseInfoProvider().getAllDatabases();
    		
        	for (DatabaseEntry databaseEntry : databases) {
        		// Each database is validated against the whole list, and any database that fails
        		// is stopped.
        		DatabaseError error = ServiceUtils.validateDbIdAndDcmDelimiterForADatabase(databaseEntry, databases);
        		if (error != null) {
         			 ccmApi.stopDatabase(error.getPath(), true, ErrorConstants.ErrorCode.valueOf(error.getErrorCode()), error.getErrorParameters());
        		}
        	}
        	
	        if (ServiceLocator.getServerTypeService().isRemoteServer()
	        		&& !RemoteServerConfiguration.getInstance().isEmpty()) {
        		ServiceUtils.updateCentralServer(ccmApi);
        	}
    	} catch (Exception ex) {
			log.error(ex.getMessage());
			log.debug(ex);
		}
    	
    	// The pause flag is checked between stages, so a pause takes effect before the next stage
    	// rather than only at cycle end.
    	sleepIfPaused();
    	
		PTUtility.getSessionTable().replaceSomeExpiredSessions(MAX_SESSIONS_TO_EXPIRE_PER_CYCLE);

		sleepIfPaused();
    }
    
    private final Object sleepLock = new Object();
    
    public void startSessionBalancingThread() {
    	sessionBalancerThread.execute(new Runnable() {
    		@Override
    		public void run() {
    			while (!isStopped()) {
    				try {
    					doChores();
                        // A failure other than interruption sleeps in its catch below, so the
                        // next cycle still waits.
                        sleep();
                    } catch (InterruptedException e) {
                        // exit if we have been interrupted
                        log.info(Thread.currentThread().getName() + " has been shutdown");
                        // Restores the interrupt flag that was cleared when the exception was
                        // thrown, so the executor sees it.
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Throwable t) {
                        log.error(t.getMessage());
                        try {
                            sleep();
                        } catch (InterruptedException e) {
                            log.info(Thread.currentThread().getName() + " has been shutdown");
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Guarded by sleepLock. It records a wakeUp() that arrived while the thread was not waiting.
     */
    private boolean skipNextSleep = false;
    
	/**
	 * This method should be called in the session balancer thread when
	 * sleeping. This is different from Thread.sleep() because wakeUp()
	 * can be called on another thread and will wake this thread up so
	 * it can start its work immediately and then go back to sleep. 
	 * @throws InterruptedException 
	 */
    private void sleep() throws InterruptedException {
		synchronized(sleepLock) {
			try {
				// A wake-up requested while chores were running returns at once instead of being
				// lost.
				if (skipNextSleep)
					return;
				
				sleepLock.wait(getSleepTimeMillis());
			} catch(InterruptedException ex) {
				throw ex;
			} finally {
				// Cleared on every path, so one wakeUp() skips at most one sleep.
				skipNextSleep = false;
			}
		}
    }
    
    /**
     * This method will wake up the Session Balancer thread and force
     * it to run. After that, when it goes to sleep again, it will sleep
     * for the normal amount of time. 
     */
    public void wakeUp() {
    	synchronized(sleepLock) {
    		sleepLock.notifyAll();
    		// The flag is needed as well as notify, because notifyAll() has no effect if the
    		// thread is not waiting yet.
    		skipNextSleep = true;
    	}
	}
	
    private boolean isStopped() {
        return this.stopState;
    }

    /**
     * Sets the stop flag and shuts the balancer thread down immediately.
     * This method is not synchronized.
     */
    public void setStopState(boolean flag) {
        this.stopState = flag;
        // Shuts the executor down for any flag value and interrupts the running task. A later
        // startSessionBalancingThread() is then rejected by the executor.
        sessionBalancerThread.shutdownNow();
    }
	
    private long getSleepTimeMillis() {
    	try {
    		return PTUtility.getSystemData().GetSessionManagerTimer();
    	} 
    	catch (NullPointerException e) {
    		log.warn("Failed to get the resize interval from SystemData. Defaulting to 5 minutes");
    		return 1000 * 60 * 5;
    	}
    }
}
