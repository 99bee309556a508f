/*
 * Holds admin trend chart data keyed by TrendChartKey in one process-wide instance, created lazily
 * on the first getInstance call under the class lock. The constructor restores the map from the
 * serialized trendsDatafile in the system directory, falling back to trendsDatafile.old. If
 * neither file yields a map, it keeps an empty concurrent map. Readers and writers share the map
 * directly, and setTrendMap swaps the whole reference.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.trends.AdminTrendsConstants.TrendChartKey;
import com.torlavex.cs.trends.CachedAdminTrendData;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Singleton cache of the admin trend chart data, loaded from the serialized trends file.
 */
public class TrendsCache {
	
	private Logger log = Logger.getLogger(TrendsCache.class);

	private ConcurrentMap<TrendChartKey,  CachedAdminTrendData> trendMap = new ConcurrentHashMap<TrendChartKey, CachedAdminTrendData>();
	
	private static TrendsCache trendsCache;
	
	private TrendsCache() {
		ConcurrentMap<TrendChartKey, CachedAdminTrendData> loaded = loadSerializedInformation();
		// keep the empty map when no trends file could be read
		if (loaded != null)
			trendMap = loaded;
	}
	
	public synchronized static TrendsCache getInstance() {
		if (trendsCache == null)
			trendsCache = new TrendsCache();
		return trendsCache;
	}

	public ConcurrentMap<TrendChartKey, CachedAdminTrendData> getTrendMap() {
		return trendMap;
	}

	public void setTrendMap(
			ConcurrentMap<TrendChartKey, CachedAdminTrendData> trendMap) {
		this.trendMap = trendMap;
	}

	public CachedAdminTrendData getChartDataset(TrendChartKey key) {
		return trendMap.get(key);
	}
	
	public void addChartDataset(TrendChartKey key, CachedAdminTrendData data) {
		trendMap.put(key, data);
	}
	
	/**
	 * The backup is read only when reading the primary file throws. A primary file holding a
	 * non-map object yields null without trying the backup. A failure while reading the backup is
	 * caught by the outer handler and also yields null.
	 */
	private ConcurrentMap<TrendChartKey, CachedAdminTrendData> loadSerializedInformation() {		
		ConcurrentMap<TrendChartKey, CachedAdminTrendData> retVal = null;
		try {
			File trendDataFile = new File(PTUtility.getSystemDir() + "trendsDatafile");
			if(trendDataFile.exists()) {
				try {
					retVal = readTrendMap(trendDataFile);
				} catch (Exception e) {
					log.fatal("Error while realing the trendsDatafile, reading from the backup", e);
					File trendDataFileold = new File(PTUtility.getSystemDir() + "trendsDatafile.old");
					if(trendDataFileold.exists()) {
						retVal = readTrendMap(trendDataFileold);
					}
				}
			}
		} catch (Exception e) {
			log.fatal("error occurred " + e.getMessage(), e);
		} 
		
		return retVal;
	}

	@SuppressWarnings("unchecked")
	private static ConcurrentMap<TrendChartKey, CachedAdminTrendData> readTrendMap(File file) throws Exception {
		FileInputStream fis = new FileInputStream(file);
		try {
			Object obj = new ObjectInputStream(fis).readObject();
			// Any object that is not a ConcurrentMap gives null; the cast does not check key and
			// value types.
			if(obj instanceof ConcurrentMap)
				return (ConcurrentMap<TrendChartKey, CachedAdminTrendData>) obj;
			return null;
		} finally {
			// Closing the stream in finally releases the file even when deserialization throws.
			fis.close();
		}
	}
}
