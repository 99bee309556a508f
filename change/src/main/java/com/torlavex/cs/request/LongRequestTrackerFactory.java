package com.torlavex.cs.request;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

/**
 * Factory class returns the LongRequestTracker that will be used during the
 * Load/Refresh.
 */
@Version("%full_filespec: LongRequestTrackerFactory.java,1:java:W#1 %")
public class LongRequestTrackerFactory {
	/**
	 * Returns either the ReportFeedBackTracker (progress reporting) or the
	 * RequestTracker (simple cancelable requests). The feedback tracker is
	 * used only when Report Progress Information is enabled and genData is
	 * false.
	 * 
	 * @param genData
	 *            True if data will be returned at the completion of the request
	 * @return The requestTracker object for the refresh
	 */
	public static LongRequestTracker getRequestTracker(boolean genData) {
		// The setting must be exactly the string "true". The two trackers keep separate request
		// maps, so a request begun in one is not found by the other.
		if ("true".equals(PTUtility.getSystemData().getReportProgressInfo()) && !genData) {
			return ReportFeedBackTracker.instance();
		} else {
			return RequestTracker.instance();
		}
	}
}
