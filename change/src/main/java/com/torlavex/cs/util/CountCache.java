package com.torlavex.cs.util;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.SizeLimitExceededException;

/**
 * A value-caching strategy that returns the previous value immediately and runs
 * the calculation in background. If no value has been cached yet, the caller waits
 * for the first background count.
 * There fore the main purpose of the <tt>CountCache</tt> is to unlock the current thread 
 * as fast as possible from potentially long running count operation. 
 */
public class CountCache {

	public static final String SCCS_ID	= "@(#) %full_filespec: CountCache.java,2:java:W#1 %";

	/** Default time to wait, if no previous count was calculated. */
	private static final int DEFAULT_WAIT_TIME_IF_NOT_CACHED_SECS	= 10;
	
	/** Lock for updating the count from different threads. */
	private final ReentrantLock countLock		= new ReentrantLock();
	/** A condition variable that signals cache update has been called from another thread. */
	private final Condition cacheUpdated		= countLock.newCondition();
	/** Last cached count. */
	private int lastCount;	
	/** At least one count has been done already. */
	private boolean cachedAtLeastOnce;
	
	/**
	 * Lock guarding the update-in-progress flag, so that no update is queued
	 * while one is running.
	 */
	private final Object updateLock				= new Object();
	/** Whether a cache update is currently running. */
	private boolean updateInProgress;
		
	/** The executor to run on. */
	private final Executor executor;
	/** The counting strategy. */
	private final CountStrategy countingStrategy;		
	/** Max time to wait for the first count actually cached from another thread. */
	private final long waitTimeIfNotCachedMs;

	/**
	 * Constructor.
	 * @param countingStrategy the counting strategy object
	 * @param waitTimeIfNotCachedMs max time for waiting for the background thread to produce the count
	 * @param executor the executor to run the updates on
	 */
	public CountCache(CountStrategy countingStrategy, long waitTimeIfNotCachedMs, Executor executor) {		
		this.countingStrategy = countingStrategy;
		this.waitTimeIfNotCachedMs = waitTimeIfNotCachedMs;
		this.executor = executor;
	}
		
	/**
	 * Constructor.
	 * @param countingStrategy the counting strategy object
	 * @param executor the executor to run the updates on
	 */
	public CountCache(CountStrategy countingStrategy, Executor executor) {
		// The default wait is 10 s, which is 10,000 ms.
		this(countingStrategy, TimeUnit.SECONDS.toMillis(DEFAULT_WAIT_TIME_IF_NOT_CACHED_SECS), executor);
	}
		
	/**
	 * Returns the last cached count and runs the async update if necessary.
	 * In some cases it can return the current count, but it does not guarantee that.
	 * @return the cached item count
	 * @throws TimeoutException if no count has been cached yet and timeout occurred
	 */
	public int getCountAndUpdate() throws TimeoutException {
		// The update is only queued here, so the value read below is usually the previous count.
		updateCache();		
		
		// await releases countLock while waiting, so runUpdateCache can still take it and signal.
		countLock.lock();
		try {
			return getCountNoLock();
		} finally {
			countLock.unlock();
		}
	}
	
	/** Returns cached count or the one that is currently calculated from another thread. */
	private int getCountNoLock() throws TimeoutException {
		// The loop rechecks after every wakeup. An interrupt ends the wait with the interrupt
		// status restored.
		while (!cachedAtLeastOnce) {
			try {
				// The timeout only applies before the first count exists. After that the cached
				// value is returned at once.
				if (!cacheUpdated.await(waitTimeIfNotCachedMs, TimeUnit.MILLISECONDS)) {
					throw new TimeoutException("timed out waiting for count");
				}
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new TimeoutException("interrupted while waiting for count");
			}
		}		
		return lastCount;
	}
	
	/**
	 * Increments the cached count plus the specified delta and calls cache update in background.
	 * Expected usage would be right after a new element was added.
	 * @param delta optional positive delta (negative delta will be ignored).
	 */
	public void incrementCountAndRefresh(final int delta) {
		countLock.lock();
		try {
			// A negative delta counts as 0. For example, 5 plus delta 2 gives 7 until the
			// background count overwrites it.
			this.lastCount	+= (delta >= 0 ? delta : 0);
		} finally {
			countLock.unlock();
		}
		
		updateCache();		
	}

	/**
	 * Executes the update asynchronously.
	 * If an update is already running, does not add one more request to the queue.
	 */
	public void updateCache() {
		synchronized (updateLock) {
			if (updateInProgress) return;
			updateInProgress = true;
		}		
		
		try {
			executor.execute(new Runnable() {
				public void run() { runUpdateCache(); }
			});		
		} catch (RuntimeException ex) {
			synchronized (updateLock) {
				updateInProgress = false;
			}
			throw ex;
		}
	}	
	
	
	/** Executes the update operation. */
	private void runUpdateCache() {

		synchronized (updateLock) {
			this.updateInProgress = true;
		}
		try {
			int count;
			try {
				count = countingStrategy.getCount();
			} catch (SizeLimitExceededException ex) {
				// overflow, instead of interrupting and not displaying the count at all, we return the max int value.
				count = Integer.MAX_VALUE;
			}
					
			countLock.lock();
			try {
				this.lastCount				= count;
				// Set even when the count is the Integer.MAX_VALUE fallback.
				this.cachedAtLeastOnce		= true;
				// wake up threads waiting for the first count
				cacheUpdated.signalAll();
			} finally {
				countLock.unlock();
			}				
			
		} finally {
			// The flag is cleared even if getCount throws a runtime exception. In that case the
			// cache is not marked, and first-time waiters time out.
			synchronized (updateLock) {
				this.updateInProgress = false;
			}
		}		
	}
	
	/** Count delegate. */
	public interface CountStrategy  {
		/**
		 * May be slow; it is called on an executor thread, never on the thread calling
		 * getCountAndUpdate.
		 */
		int getCount() throws SizeLimitExceededException;
	}

}
