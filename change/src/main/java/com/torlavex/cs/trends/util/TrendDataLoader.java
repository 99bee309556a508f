package com.torlavex.cs.trends.util;

import com.torlavex.cs.trends.AdminTrendsConstants;
import com.torlavex.cs.trends.CachedAdminTrendData;
import com.torlavex.cs.util.TrendsCache;

import java.util.concurrent.ConcurrentMap;

/**
 * This class provides the methods that are used to restore Trends information.
 */
public class TrendDataLoader {

	public TrendDataLoader() {
		super();
	}

	/**
	 * This method uses the Trend Info held in the Trend Cache, if it exists.
	 * If not, creates new ones and adds them to the Trend Cache. 
	 */
	public static void loadSerializedInformation() {
		TrendsCache trendsCache = TrendsCache.getInstance();
		ConcurrentMap<AdminTrendsConstants.TrendChartKey, CachedAdminTrendData> trendInfo = trendsCache.getTrendMap();
		// A null map means no trend data was restored, so a fresh set is built. Otherwise the data
		// is first padded with repeated values up to the logged shutdown, then padded with blank
		// datapoints up to now.
		if (trendInfo == null) {
			// No trend information is cached, so create the initial datapoints. 
			trendInfo = TrendUtility.createInitialDatapoints();
			// Adding the new Trend Hash to the cache
			trendsCache.setTrendMap(trendInfo);				
		} else {
			// It is the case of server restart
			// extrapolate the datapoints up to the server shut down time
			TrendUtility.updateServerShutDownTimeTrendsInfo(trendInfo);
			// Synchronize the available datapoints with respect to current time
			TrendUtility.syncAllTrendsData(true);
		}
	}	
}
