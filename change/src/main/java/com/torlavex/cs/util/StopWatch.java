package com.torlavex.cs.util;

import org.apache.log4j.Logger;

/**
 * Utility class that keeps track of time.
 */
public class StopWatch {
	//
	// Instance data
	//
	private long startTime;
	
	/**
	 * Unit sizes in milliseconds, used by breakTime.
	 */
	private static final long HOUR   = 1000 * 60 * 60;
	private static final long MINUTE = 1000 * 60;
	private static final long SECOND = 1000;

	/**
	 * Create a new stop watch.
	 */
	public StopWatch() {
		reset();
	}
	
	/**
	 * Reset the stop watch's start time to the current time.
	 */
	public void reset() {
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Return current elapsed time as a formatted string
	 * @return   formatted elapsed time string
	 */
	public String read() {
		return formatTime( readMillis() );
	}

	/**
	 * Read the level of any logger, and if it is TRACE , trace the message
	 * appended to the elapsed time.
	 */
	public void trace( String message, Logger logger ) {
		
		if (logger.isTraceEnabled()) {
			logger.trace( message + read() );
		}
	}
		/**
	 * Format a time into a string for message output.
	 * @param tm   time in millis to be formatted
	 * @return     formatted string
	 */
	public static String formatTime( long tm ) {
		
		long[] t = breakTime( tm );
		// Only minutes, seconds and milliseconds are printed; the hour part is not shown.
		return t[2] + " min " + t[1] + " sec " + t[0] + " ms";
	}
	
	/**
	 * Parts come back least significant first: 3,723,004 ms gives {4, 3, 2, 1}, that is ms, sec,
	 * min, hr. A negative input gives negative parts.
	 */
	public static long[] breakTime( long tm ) {
		long hr  = tm / HOUR;
		tm  -= hr * HOUR;
		long min = tm / MINUTE;
		tm  -= min * MINUTE;
		long sec = tm / SECOND;
		long msec = tm % SECOND;
		
		return new long[] {
			msec, sec, min, hr
		};
	}

	/**
	 * Read the elapsed time.
	 * @return   elapsed time in millis 
	 */
	public long readMillis() {
		// Based on the wall clock, so a change to the system time shifts the result.
		return System.currentTimeMillis() - startTime;
	}
}
