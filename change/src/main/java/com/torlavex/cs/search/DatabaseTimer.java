package com.torlavex.cs.search;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StopWatch;

/**
 * The <code>DatabaseTimer</code> class is a utility class that accumulates the
 * time spent querying the database and adding items to the Lucene index.
 * 
 */
@Version ("%full_filespec: DatabaseTimer.java,1:java:W#1 %")
class DatabaseTimer 
{
  private static final String endl = PTUtility.Line_Separator;
  
  private long  startTime;
  private long  totalMillis;
  
  private long  startQueryTime;
  private long  stopQueryTime;
  
  private long  startLoadBlockTime;
  private long  totalLoadBlockMillis;
  
  private long  startAddToIndexTime;
  private long  totalAddToIndexMillis;

  // Starts at Long.MIN_VALUE so the first completed block always becomes the maximum.
  private long maxBlockLoadMillis = Long.MIN_VALUE;
  
  /**
   * Starts the elapsed time clock for querying the database.
   */
  public void startQuery()
  {
    startQueryTime = System.currentTimeMillis();
  }
  
  /**
   * Stops the elapsed time clock for querying the database.
   */
  public void stopQuery()
  {
    // Query time holds one interval only: each start/stop pair replaces the previous one and is
    // not summed.
    stopQueryTime = System.currentTimeMillis();
  }
  
  /**
   * Starts the elapsed time clock for loading a block of CRs from the database.
   */
  public void startLoadBlock()
  {
    startLoadBlockTime = System.currentTimeMillis();
  }
  
  /**
   * Stops the elapsed time clock for loading a block of CRs from the database. 
   */
  public void stopLoadBlock()
  {
    // Load-block and add-to-index times add up across calls. Each stop must follow its own start.
    long elapsed = System.currentTimeMillis() - startLoadBlockTime;
    totalLoadBlockMillis += elapsed;
    maxBlockLoadMillis = Math.max(maxBlockLoadMillis, elapsed);
  }

  /**
   * Starts the elapsed time clock for adding CRs to the Lucene index.
   */
  public void startAddToIndex()
  {
    startAddToIndexTime = System.currentTimeMillis();
  }

  /**
   * Stops the elapsed time clock for adding CRs to the Lucene index.
   */
  public void stopAddToIndex()
  {
    long now = System.currentTimeMillis();
    totalAddToIndexMillis += now - startAddToIndexTime;
  } 

  /**
   * Starts the main timer for loading the index.
   */
  public void startTiming()
  {
    startTime = System.currentTimeMillis();
  }
  
  /**
   * Stops the main timer for loading the index.
   */
  public void stopTiming()
  {
    // Checked only when assertions are enabled. It catches stopTiming called without startTiming.
    assert startTime != 0;
    
    totalMillis += System.currentTimeMillis() - startTime;
  }
  
  private static String percent(long time, long total) {
	  if (total == 0) {
		  return "";
	  }
	  // Truncates to a whole percent: 333 of 1000 ms gives "  (33%)". Returns an empty string when
	  // the total is 0, which avoids dividing by zero.
	  return "  (" + (int)(((double)time/(double)total) * 100) + "%)";
  }

  public String toString() {
	  
	String overallTiming = StopWatch.formatTime(totalMillis);
    long queryDBTime = (stopQueryTime-startQueryTime);
    // Labels are right-aligned in 25 columns, and the total line has no percentage.
    return String.format("%25s", "Query: ") + 
	       StopWatch.formatTime(queryDBTime) +
	       percent(queryDBTime, totalMillis) + endl +
	       String.format("%25s", "Load attributes: ") +
	       StopWatch.formatTime(totalLoadBlockMillis) + 
	       percent(totalLoadBlockMillis, totalMillis) + endl + 
	       String.format("%25s", "Add to index: ") +
	       StopWatch.formatTime(totalAddToIndexMillis) + 
	       percent(totalAddToIndexMillis, totalMillis) + endl + 
	       String.format("%25s", "-------") + "------------------" + endl + 
	       String.format("%25s", "Total: ") + overallTiming;
  }
}
