/*
 * Measures what share of recent time a session has spent busy. busy and unbusy bracket each busy
 * period, and closed periods are kept as blocks. getBusyPercentage sums block time, plus any open
 * period, inside a window that ends now. All state is guarded by the instance lock.
 */
package com.torlavex.cs.session;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.StopWatch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contains the busy/wait times for a CCM session
 */
@Version("@(#) %full_filespec: BusyTime.java,5:java:W#1 %")
class BusyTime {

	private final String forSessionId;
	private final long birthTime;

	/**
	 * Start of the open busy period, or 0 when idle. An unbusy without a prior busy is ignored.
	 */
	private long beginBusyTime;

	private final List<BusyBlock> busyBlocks = new ArrayList<BusyBlock>();

	BusyTime(String forSessionId) {
		this.forSessionId = forSessionId;

		birthTime = System.currentTimeMillis();
	}

	synchronized void busy() {
		assert (beginBusyTime == 0) :
			"session was 'busied' twice without an 'unbusy'";
		beginBusyTime = System.currentTimeMillis();
	}

	synchronized void unbusy() {
		long end = System.currentTimeMillis();
		if ( beginBusyTime == 0 )
			return;

		busyBlocks.add(new BusyBlock(beginBusyTime, end));
		beginBusyTime = 0;
	}

	public synchronized float getBusyPercentage(long timeWindowMs) {
		long now = System.currentTimeMillis();
		long windowBegin = now - timeWindowMs;

		// Clamp the window at the session birth time
		windowBegin = Math.max(windowBegin, birthTime);

		// Example: for a session born 4 s ago, a 10 s window shrinks to 4 s, and 1 s of busy time
		// gives 0.25.
		long busyTime = sumBusyMillis(windowBegin, now);
		long totalTime = now - windowBegin;

		// Account for the nonzero possibility of precision issues that might
		// cause a result over 100%
		float pct = (float) busyTime / totalTime;
		pct = Math.min(pct, 1.0f);
		return pct;
	}

	private long sumBusyMillis(long since, long now) {
		assert Thread.holdsLock(this);

		long total = 0;
		Iterator<BusyBlock> it = this.busyBlocks.iterator();
		while ( it.hasNext() ) {
			BusyBlock block = it.next();
			// Blocks ending at or before the window start are removed for good, so a later call
			// with a wider window no longer counts them.
			if ( block.isBefore(since) ) {
				// If the block ended before our window, drop it.
				it.remove();
				continue;
			}
			total += block.getBusyMillisSince(since);
		}
		total += getCurrentBusyMillis(now);
		return total;
	}

	private long getCurrentBusyMillis(long now) {
		assert Thread.holdsLock(this);
		// An open period counts from its start up to now; the result is 0 when idle.
		return (beginBusyTime == 0 || beginBusyTime > now) ?
		0 :
			now - beginBusyTime;
	}

	public String toString() {
		// Reports over a fixed 10-second window, scaled to percent.
		long window = 10 * 1000;
		float pct = getBusyPercentage(window);
		pct *= 100;
		return String.format("Session %s: %3.2f%% busy", forSessionId, pct,
				StopWatch.formatTime(window));
	}

	private static class BusyBlock {
		private final long startTime, endTime;

		public BusyBlock(long startTime, long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public boolean isBefore(long time) {
			return endTime <= time;
		}

		public long getBusyMillisSince(long since) {
			if ( since >= endTime )
				return 0;
			// Example: a block from 1000 to 3000 with since at 2000 counts 1000 ms.
			long adjustedStart = Math.max(since, startTime);
			return endTime - adjustedStart;
		}

		public String toString() {
			return (endTime - startTime) + " ms";
		}
	}
}
