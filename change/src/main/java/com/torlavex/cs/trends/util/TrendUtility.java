package com.torlavex.cs.trends.util;

import com.torlavex.cs.session.UnknownDatabaseException;
import com.torlavex.cs.trends.AdminTrendsConstants;
import com.torlavex.cs.trends.CachedAdminTrendData;
import com.torlavex.cs.trends.Datapoint;
import com.torlavex.cs.trends.LastTransactionInfo;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ReverseLineReader;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.TrendsCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * This class provides utility methods for generating, updating and persisting Trends information.
 */
public class TrendUtility {


	// log4j logger
	private static Logger log = Logger.getLogger(TrendUtility.class);

	/**
	 * This method stores the information related to Active Users, Sessions, Database Sessions to the cache. 
	 *  Delegates functionality to the TrendUtility.updateData() method.
	 */
	public static void updateTrendInfo(int activeUserCount, int sessionCount, Map<String,Integer> sessions,
			Date createdTime) {
		long time = createdTime.getTime();
		AdminTrendsConstants.TrendChartKey[] trendKeys = AdminTrendsConstants.TrendChartKey.values();
		//Loop through all the available different type of charts, and add the datapoint information to all the charts
		for (int inCount = 0; inCount < trendKeys.length; inCount++) {
			// Each chart gets its own copy of the sessions map, because that map ends up in the
			// chart's LastTransactionInfo and can later become a datapoint's database map that is
			// changed in place.
			updateData(trendKeys[inCount], activeUserCount, sessionCount, new HashMap<String,Integer>(sessions), time);
		}
		// The whole cache is written to disk after every update, after first padding all charts up
		// to the current time.
		persistsTrendsData();
	}

	/**
	 * This method populates all the Trends data in the datapoint collection. For the data holes in between
	 *  datapoints, it extrapolates the data information and populates it in the collection. 
	 */
	private static void updateData(							
			AdminTrendsConstants.TrendChartKey chartKey,
			int userCount, 
			int sessionCount,
			Map<String,Integer> sessions,
			long time) {
		CachedAdminTrendData cachedChartData = TrendsCache.getInstance().getChartDataset(chartKey);
		if (cachedChartData == null) {
			cachedChartData = new CachedAdminTrendData(chartKey);
			Datapoint datapoint = new Datapoint();
			cachedChartData.addDatapoint(datapoint);
			
			TrendsCache.getInstance().addChartDataset(chartKey, cachedChartData);
		}
		List<Datapoint> datapoints = cachedChartData.getDatapointList();
		Datapoint prevDP = datapoints.get(cachedChartData.getDatapointSize() -1);
		Datapoint currentDP = null;
		long timeDiff = time - prevDP.getCreated().getTime();
		// Number of whole intervals since the last datapoint. Example: interval 60000 ms and
		// 150000 ms elapsed give 2, so one copy is added at last+60000 and the new datapoint at
		// last+120000.
		int actualBuckets = (int)(timeDiff / cachedChartData.getChartBucketInterval());
		// Less than one interval since the last datapoint, so the sample is merged into it,
		// keeping maximum values.
		if (timeDiff < cachedChartData.getChartBucketInterval()) {
			// Trend chart is currently updated at this time interval
			currentDP = prevDP;
		} else {
			currentDP = null;
			// Trend chart is currently not updated
			// So, create statically extrapolated datapoints
			createExtrapolatedDatapoints(prevDP, cachedChartData, actualBuckets);
			// Adding new datapoint to the cache
			prevDP = datapoints.get(cachedChartData.getDatapointSize() -1);
			currentDP = new Datapoint();
			// Last datapoint time + one bucket interval
			currentDP.setCreated(new Date(prevDP.getCreated().getTime()
					+ cachedChartData.getChartBucketInterval()));
			cachedChartData.addDatapoint(currentDP);
			// An empty map rather than null, so the later database update merges and pads names
			// instead of copying the sample wholesale.
			currentDP.setDatabaseMap(new HashMap<String, Integer>());
			// Exactly one interval elapsed, so no copies were made. The new datapoint is seeded
			// from the last sample if that sample is less than one interval older than the new
			// datapoint's start time.
			if (actualBuckets == 1) {
				// No extrapolated datapoints were created in between
				LastTransactionInfo prevTransaction = cachedChartData.getLastTransactionInfo();
				if (prevTransaction != null) {									
					// adding last transaction information to the new datapoint without extrapolating
					timeDiff =currentDP.getCreated().getTime()
							- prevTransaction.getTransactionTime(); 
					if (timeDiff < cachedChartData.getChartBucketInterval()) {
						// update only if the last transaction update is within one bucket interval
						currentDP.setActiveUserCount(new Integer(prevTransaction.getActiveUserCount()));
						currentDP.setSessionCount(prevTransaction.getSessionCount());
						// The datapoint now holds the same map as the LastTransactionInfo, so
						// later maximum updates change both.
						currentDP.setDatabaseMap(prevTransaction.getDatabaseMap());
						updateDatabaseSessionCount(prevTransaction.getDatabaseMap(), currentDP, cachedChartData);
					}
				}
			}
		}		

		updateActiveUserCount(userCount, currentDP);
		updateSessionCount(sessionCount, sessions, currentDP, cachedChartData);

		// Replacing the information of the last user action information in the cached
		cachedChartData.setLastTransactionInfo(
				new LastTransactionInfo(userCount, sessionCount, sessions, time));
		if (log.isTraceEnabled()) {
			log.trace("Details of the TrendsLog " + chartKey + " chart data " + cachedChartData);
		}

	}

	/**
	 * This method updates the active usercount in the datapoint object, keeping the maximum.
	 */
	private static void updateActiveUserCount (int userCount, Datapoint currentDP) {
		// A null count means nothing has been recorded in this bucket yet, so the first sample
		// always sets it and later samples only raise it.
		if (currentDP.getActiveUserCount() == null ||
				userCount > currentDP.getActiveUserCount().intValue()) {
			currentDP.setActiveUserCount(new Integer(userCount));
		}
	}
	/**
	 * This method updates the session and database related information in the datapoint object.
	 */
	private static void updateSessionCount (int sessionCount, Map<String,Integer> sessions, Datapoint currentDP, CachedAdminTrendData cachedChartData) {
		// Same maximum rule as the active user count.
		if (currentDP.getSessionCount() == null ||
				sessionCount > currentDP.getSessionCount().intValue()) {
			currentDP.setSessionCount(sessionCount);
		}
		updateDatabaseSessionCount(sessions, currentDP, cachedChartData);
	}

	/**
	 * This method updates the maximum number of sessions opened in a database.
	 */
	private static void updateDatabaseSessionCount (Map<String,Integer> sessions, Datapoint currentDP, CachedAdminTrendData cachedChartData) {
		// A null sessions map leaves the datapoint's databases, and the padding of earlier
		// datapoints, untouched.
		if (sessions == null) {
			// if not sessions exists, no update is required, returns
			return;
		}
		Map<String, Integer> databases = currentDP.getDatabaseMap();
		// A datapoint without a map takes a copy of the sample and returns early. This skips both
		// the padding of earlier datapoints and the carry-over of names from the previous
		// datapoint.
		if (databases == null) {
			databases = new HashMap<String, Integer> ();
			currentDP.setDatabaseMap(databases);
			databases.putAll(sessions);
			return;
		}
		// There are sessions, just update them accordingly
		for (String databaseName : sessions.keySet()) {
			// For each database the larger count wins. A non-null count replaces a null one, and a
			// null sample count never overwrites a stored one.
			Integer numberOfSessions = sessions.get(databaseName);
			if (databases.containsKey(databaseName)) {
				// a valid previous entry with session count
				if (databases.get(databaseName) != null) {
					if (numberOfSessions != null) {
						if (numberOfSessions.intValue() > databases.get(databaseName).intValue()) {
							// There are more sessions in the new update value
							databases.put(databaseName, numberOfSessions);
						}
					}					
				} else {
					// a previous entry exists, with session count empty
					if (numberOfSessions != null) {
						// update the session, with the passed in value
						databases.put(databaseName, numberOfSessions);						
					}
				}					
			} else {
				// new database is openned, add the hole for the previous datapoints
				databases.put(databaseName, numberOfSessions);
				// A database seen for the first time gets a null entry in every earlier datapoint,
				// so all datapoints share the same set of names.
				padPrevoiusDatabaseSession(cachedChartData, databaseName);
			}
		}
		// For those databases that exists previously and there is no
		//  session currently, add the empty holes in the cache
		if (cachedChartData.getDatapointSize() > 1) {
			// Names in the previous datapoint that are missing from this one are added with null,
			// keeping the key sets aligned. Relies on the previous datapoint having a non-null
			// database map.
			Datapoint prevDP = cachedChartData.getDatapointList().get(cachedChartData.getDatapointSize() -2);			
			for (String databaseName : prevDP.getDatabaseMap().keySet()) {
				if (!databases.containsKey(databaseName)) {
					// a previous entry doesn't exists, add an empty entry with the database name
					databases.put(databaseName, null);
					// add empty entries to all the datapoints with in the current timewindow
					padPrevoiusDatabaseSession(cachedChartData, databaseName);					
				}
			}
		}
	}

	/**
	 * @param cachedChartData
	 * @param databaseName
	 */
	private static void padPrevoiusDatabaseSession(
			CachedAdminTrendData cachedChartData, String databaseName) {
		// Stops before the last datapoint, which is the current one and is filled by the caller.
		// Every earlier datapoint is expected to have a database map.
		for (int inCount = 0; inCount < ((cachedChartData.getDatapointSize() -1)); inCount++) {
			// Add if the last entry information is available in all the datapoints
			Datapoint updateDP = cachedChartData.getDatapointList().get(inCount);
			Map<String, Integer> updateDBMap = updateDP.getDatabaseMap();
			if (!updateDBMap.containsKey(databaseName)) {
				// a previous entry doesn't exists, add an empty entry
				updateDBMap.put(databaseName, null);
			}
		}
	}


	/**
	 * Copies the user count, session count and database sessions of one datapoint into another.  
	 */
	public static void copyDatapoint(Datapoint toDP, Datapoint fromDP) {
		toDP.setActiveUserCount(fromDP.getActiveUserCount());
		toDP.setSessionCount(fromDP.getSessionCount());
		// The target always gets a fresh map, never the source's. It stays empty when the source
		// has none.
		Map<String, Integer> databases = new HashMap<String, Integer> ();
		toDP.setDatabaseMap(databases);
		if (fromDP.getDatabaseMap() == null) {			
			return;
		}
		databases.putAll(fromDP.getDatabaseMap());		
	}

	/**
	 * This method extrapolates the datapoint information with respect to previous entry or the last applicaiton shut down datapoint.
	 * The methods extrapolates every bucket interval and added to the cached object. 
	 */
	private static void createExtrapolatedDatapoints(
			Datapoint prevDP,
			CachedAdminTrendData cachedChartData, int actualBuckets) {					
		// do nothing, if there no buckets to fill in
		if (actualBuckets == 1) {
			// One elapsed interval needs no filler, because the caller adds the single new
			// datapoint itself.
			return;
		}		
		long time = prevDP.getCreated().getTime();
		Datapoint newDP = null;
		int chartBucketInterval = cachedChartData.getChartBucketInterval();
		// Example: 4 elapsed intervals add 3 copies, leaving the last slot for a datapoint added
		// by the caller or by the next sample.
		int totalBuckets = actualBuckets - 1; // as one datapoint is always current time stamp
		// A gap longer than the chart holds is not filled from the old time. Instead the copies
		// restart bucketSize intervals before now. With size 60 and interval 60000 they run from
		// now-3540000 to now.
		if (actualBuckets > cachedChartData.getChartBucketSize()) {
			// If the bucket size is more than what can be accomdated into the chart,
			//  just fill the old one
			int origActualBuckets = actualBuckets;
			if (log.isDebugEnabled()) {
				log.debug("Number of buckets: " + origActualBuckets);
			}			
			totalBuckets = cachedChartData.getChartBucketSize();
			time = calculateInitialDatapointTime(cachedChartData.getChartBucketSize(), chartBucketInterval, System.currentTimeMillis());
			if (log.isDebugEnabled()) {
				log.debug("Final number of buckets: " + totalBuckets);
			}			
		}
		for (int inCount = 0; inCount < totalBuckets; inCount++) {
			time = time + chartBucketInterval;
			// Every copy repeats prevDP's values; only the created time differs.
			newDP = new Datapoint(prevDP);
			newDP.setCreated(new Date(time));				
			cachedChartData.addDatapoint(newDP);
		}
	}

	/**
	 * This method extrapolates the datapionts with respect to the current time and added to the end of the chart.
	 */
	private static void updateCompleteData(							
			AdminTrendsConstants.TrendChartKey chartKey, 
			long time) {
		updateCompleteData(chartKey, time, false);
	}
	/**
	 * This method extrapolates the datapionts with respect to the current time and added to the end of the chart.
	 */
	private static void updateCompleteData(							
			AdminTrendsConstants.TrendChartKey chartKey, 
			long time, boolean updateClearData) {
		CachedAdminTrendData cachedChartData = TrendsCache.getInstance().getChartDataset(chartKey);
		// chart data is null, so no action can be taken.
		if (cachedChartData == null) {
			return;
		}
		List<Datapoint> datapoints = cachedChartData.getDatapointList();
		Datapoint prevDP = datapoints.get(cachedChartData.getDatapointSize() -1);
		// Used after a restart. The gap is filled from a blank datapoint with the same time and
		// the same database names mapped to null, so it shows no activity instead of repeating the
		// last counts. The real last datapoint stays unchanged and must have a database map.
		if (updateClearData) {
			Date created = prevDP.getCreated();
			Map<String, Integer> databases = prevDP.getDatabaseMap();
			prevDP = new Datapoint();
			prevDP.setCreated(created);
			Map<String, Integer> dbList = new HashMap<String, Integer>();
			for (Object key : databases.keySet()) {
				dbList.put((String)key, null);
			}
			prevDP.setDatabaseMap(dbList);
		}
		
		long timeDiff = time - prevDP.getCreated().getTime();
		if (timeDiff >= cachedChartData.getChartBucketInterval()) {
			// Trend chart is currently not updated, hence update it now
			//get the actual number of datapoints needed
			int actualBuckets = (int)(timeDiff / cachedChartData.getChartBucketInterval());
			createExtrapolatedDatapoints(prevDP, cachedChartData, actualBuckets);
		}
	}
	/**
	 * This method extrapolates the datapionts with respect to the current time
	 */
	public static void syncTrendsData(							
			AdminTrendsConstants.TrendChartKey chartKey) {
		long time = System.currentTimeMillis();
		syncTrendsData(chartKey, time);		
	}
	/**
	 * This method extrapolates the datapionts with respect to the passed time 
	 */
	public static void syncTrendsData(							
			AdminTrendsConstants.TrendChartKey chartKey,
			long time) {
		updateCompleteData(chartKey, time);
	}
	/**
	 * This method extrapolates the datapionts with respect to the current time and added to the end of the chart.
	 */
	public static void syncAllTrendsData() {
		syncAllTrendsData(false);
	}
	/**
	 * This method extrapolates the datapionts with respect to the current time and added to the end of the chart.
	 */
	public static void syncAllTrendsData(boolean clearData) {
		long time = System.currentTimeMillis();
		AdminTrendsConstants.TrendChartKey[] trendKeys = AdminTrendsConstants.TrendChartKey.values();
		//Loop through all the available different type of charts
		for (int inCount = 0; inCount < trendKeys.length; inCount++) {
			updateCompleteData(trendKeys[inCount], time, clearData);
		}
	}

	/**
	 * This method is a utility method to populate the initial data set to the cache.
	 */
	public static ConcurrentMap<AdminTrendsConstants.TrendChartKey, CachedAdminTrendData> createInitialDatapoints() {
		ConcurrentMap<AdminTrendsConstants.TrendChartKey, CachedAdminTrendData> trendsInfo = new ConcurrentHashMap<AdminTrendsConstants.TrendChartKey, CachedAdminTrendData>();
		long time = System.currentTimeMillis();
		AdminTrendsConstants.TrendChartKey[] trendKeys = AdminTrendsConstants.TrendChartKey.values();
		//Loop through all the available different type of charts
		for (int inCount = 0; inCount < trendKeys.length; inCount++) {
			// Database info is fetched inside the loop so each chart gets its own map.
			trendsInfo.put(trendKeys[inCount], createInitialChartDataSet(trendKeys[inCount], time, getDatabaseInfo()));			
		}
		return trendsInfo;
	}
	
	/**
	 * This method is utility method to get the available local database locations, if any available
	 */
	private static Map<String, Integer> getDatabaseInfo() {
		Map<String, Integer> databaseMap = new HashMap<String, Integer> ();
		Collection<String> databases = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
		for (String dbPath : databases) {
			try {
				// Keeps only the part after the last separator; a name without a separator is kept
				// whole. Values stay null until a session count arrives.
				dbPath = dbPath.substring(dbPath.lastIndexOf(File.separator)+1);
				databaseMap.put(dbPath, null);
			} catch (UnknownDatabaseException e) {
				// won't come here, ignore
			}
		}
		return databaseMap;
	}

	/**
	 * This method is utility method to create an empty Datapoint object and add it to the cache.
	 */
	private static CachedAdminTrendData createInitialChartDataSet(
			AdminTrendsConstants.TrendChartKey chartKey,
			long time, Map<String, Integer> databases) {
		CachedAdminTrendData cachedChartData = new CachedAdminTrendData(chartKey);
		Datapoint datapoint = new Datapoint();
		datapoint.setDatabaseMap(databases);
		// The first datapoint lies bucketSize intervals before now and bucketSize-1 copies follow,
		// so the chart starts full. Example: size 60 and interval 60000 give points from
		// now-3600000 to now-60000.
		datapoint.setCreated(new Date(calculateInitialDatapointTime(chartKey.getChartBucketSize(), cachedChartData.getChartBucketInterval(), time)));
		cachedChartData.addDatapoint(datapoint);
		createExtrapolatedDatapoints(datapoint, cachedChartData, chartKey.getChartBucketSize());
		return cachedChartData;
	}
	

	/**
	 * This method serializes the current in memory cache to a file. Deleting the old one if any available.
	 */
	private static void persistsTrendsData() {
		ObjectOutputStream out = null;
		try {
			// Padding first makes the file reflect the charts up to the current time.
			syncAllTrendsData();
			ConcurrentMap<AdminTrendsConstants.TrendChartKey, CachedAdminTrendData>  trendsInfo = TrendsCache.getInstance().getTrendMap();
			File trendDataFile = new File(PTUtility.getSystemDir() + "trendsDatafile");
			// One previous copy is kept as trendsDatafile.old. It is deleted first because
			// File.renameTo may fail when the target already exists.
			if (trendDataFile.exists()) {
				// previous data file exists, rename it to old
				String fileName = PTUtility.getSystemDir() + "trendsDatafile.old";
				File oldFile = new File(fileName);
				if (oldFile.exists()) {
					// delete the old one, if the old one already exists
					oldFile.delete();
				}				
				trendDataFile.renameTo(oldFile);
			}
			FileOutputStream fOut = new FileOutputStream(trendDataFile);
			try {
				out = new ObjectOutputStream(fOut);
			} catch (IOException e) {
				IoUtils.closeQuietly(fOut);
				throw e;
			}
			out.writeObject(trendsInfo);
		} catch (Exception e) {
			e.printStackTrace();
			log.fatal("error ocuured " + e.getMessage());
		} finally {
			IoUtils.closeQuietly(out);
		}
	}

	public static long calculateInitialDatapointTime (int buckets, int interval, long currentTime) {
		long origTime = currentTime;
		// Returns currentTime minus buckets*interval; for example, 60 and 60000 give
		// currentTime-3600000. Zero or negative buckets return currentTime unchanged.
		for (int inCount=0; inCount < buckets; inCount++) {
			origTime = origTime - interval;
		}
		return origTime;
	}

	/**
	 * This method extrapolates the data with respect to the last logged DataPoint and System shut down time. 
	 * This method reads the last two entries of the upTime.log file, gets the shut down time and extrapolates the 
	 *   data up to that time. 
	 */
	public static void updateServerShutDownTimeTrendsInfo(ConcurrentMap<AdminTrendsConstants.TrendChartKey,CachedAdminTrendData> trendsInfo) {
		String latestShutDown = null;
		long shutDownTime = 0;
		ReverseLineReader reader = null;
		try {
			reader = new ReverseLineReader(new File(PTUtility.getSystemDir() + "upTime.log"), Charset.forName("UTF-8"), 2048);
			// Only the last two lines of the log are examined. If both are shutdown entries, the
			// older one, which is read second, is kept.
			int loopCount = 2;
			while (true) {
				String line = reader.readLine(); // reading from the end of the file from the latest entry

				if (line == null)
					break;
				if (line.startsWith("SERVER_SHUTDOWN")) {
					latestShutDown = line;
				}
				loopCount--;
				if (loopCount <= 0) {
					break;
				}
			}
		} catch (Exception e) {
			log.error("Exception occurred while reading the upTime.log file " + e.getMessage(), e);
		} finally {
			IoUtils.closeQuietly(reader);
		}
		if (latestShutDown != null) {
			try {
				StringTokenizer stringTokenizer = new StringTokenizer(latestShutDown, "|");
				// Only a line with exactly three '|'-separated fields is used, and its second
				// field is the time in milliseconds. Read or parse failures leave the time at 0,
				// which skips extrapolation.
				if (stringTokenizer.countTokens() == 3) {				
					stringTokenizer.nextToken();
					String nextToken = stringTokenizer.nextToken();
					shutDownTime = Long.parseLong(nextToken);	
				}
			} catch (Exception e) {
				log.error("Exception occurred while reading the upTime.log file " + e.getMessage(), e);
			}					
			if (shutDownTime > 0) {
				AdminTrendsConstants.TrendChartKey[] trendKeys = AdminTrendsConstants.TrendChartKey.values();
				//Loop through all the available different type of charts, and add the datapoint information to all the charts
				for (int inCount = 0; inCount < trendKeys.length; inCount++) {					
					// extrapolate the datapoints to match the last shutdown time
					extrapolateServerShutdownDatapoints(trendsInfo.get(trendKeys[inCount]), shutDownTime);
					}
			}
		}
	}

	private static void extrapolateServerShutdownDatapoints(
			CachedAdminTrendData cachedChartData, long shutDownTime) {
		if (cachedChartData == null) {
			return;
		}
		List<Datapoint> datapointList = cachedChartData.getDatapointList();
		Datapoint prevDP = datapointList.get(cachedChartData.getDatapointSize() -1);
		long timeDiff = shutDownTime - prevDP.getCreated().getTime();
		// Pads with copies of the last datapoint up to the shutdown time, carrying its values
		// forward. The last bucket before shutdown stays unfilled.
		if (timeDiff >= cachedChartData.getChartBucketInterval()) {
			// Trend chart is currently not updated, hence update it now
			//get the actual number of datapoints needed
			int actualBuckets = (int)(timeDiff / cachedChartData.getChartBucketInterval());				
			createExtrapolatedDatapoints(prevDP, cachedChartData, actualBuckets);
		}		
	}
}
