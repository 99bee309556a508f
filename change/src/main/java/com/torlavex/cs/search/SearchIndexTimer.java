/*
 * Records how long a search index run takes, overall and for each database's CR and task pass.
 * Callers fetch a DatabaseTimer per database through the two lookup methods, which create one on
 * first use. They bracket the whole run with start and stop, then print toString for a report
 * listing every CR timer, then every task timer, then the total.
 */
package com.torlavex.cs.search;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StopWatch;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Version("%full_filespec: SearchIndexTimer.java,1:java:W#1 %")
class SearchIndexTimer
{
    private static final String endl = PTUtility.Line_Separator;

    long startTime;
    long stopTime;
    /**
     * Keyed by database name, with one map for the CR pass and one for the task pass, so a single
     * database can have two timers.
     */
    final Map<String, DatabaseTimer> crTimers;
    final Map<String, DatabaseTimer> taskTimers;

    SearchIndexTimer()
    {
        this.crTimers = Generic.linkedHashMap();
        this.taskTimers = Generic.linkedHashMap();
    }

    public DatabaseTimer crTimerForDatabase(String aDatabaseName)
    {
        DatabaseTimer timer = this.crTimers.get(aDatabaseName);
        // Created on the first request, so a later call for the same name returns the same timer.
        if (timer == null) {
            timer = new DatabaseTimer();
            this.crTimers.put(aDatabaseName, timer);
        }
        return timer;
    }

    public DatabaseTimer taskTimerForDatabase(String aDatabaseName)
    {
        DatabaseTimer timer = this.taskTimers.get(aDatabaseName);
        if (timer == null) {
            timer = new DatabaseTimer();
            this.taskTimers.put(aDatabaseName, timer);
        }
        return timer;
    }

    public void start()
    {
        this.startTime = System.currentTimeMillis();
    }

    public void stop()
    {
        this.stopTime = System.currentTimeMillis();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder("Search Index Times" + endl + "=======================" + endl);
        for (Map.Entry<String, DatabaseTimer> entry : this.crTimers.entrySet()) {
            String database = entry.getKey();
            DatabaseTimer timer = entry.getValue();
            builder.append("    " + database + " (CRs)" + endl);
            builder.append("    =======================" + endl);
            builder.append(timer.toString() + endl + endl);
        }

        for (Map.Entry<String, DatabaseTimer> entry : this.taskTimers.entrySet()) {
            String database = entry.getKey();
            DatabaseTimer timer = entry.getValue();
            builder.append("    " + database + " (tasks)" + endl);
            builder.append("    =======================" + endl);
            builder.append(timer.toString() + endl + endl);
        }

        builder.append("    ---------------------" + endl);
        // The total is stopTime minus startTime, so both start and stop must have run first; if
        // stop was never called the difference uses zero and comes out negative.
        builder.append("    Total index time: " + StopWatch.formatTime(this.stopTime - this.startTime));

        return builder.toString();
    }

    /**
     * Demonstrates the expected call order on a DatabaseTimer: startTiming, then a query, then
     * paired load and add steps, then stopTiming. The sleeps add up to at least 200 + 2 × (100 + 2
     * × (200 + 100)) = 1600 ms in the printed total.
     */
    public static void main(String[] argv) throws InterruptedException
    {
        SearchIndexTimer timer = new SearchIndexTimer();
        timer.start();
        Thread.sleep(200);
        List<String> databases = Arrays.asList(new String[] {"db1", "db2"});
        for (String databaseName : databases) {
            DatabaseTimer databaseTimer = timer.crTimerForDatabase(databaseName);
            databaseTimer.startTiming();
            {
                databaseTimer.startQuery();
                Thread.sleep(100);
                databaseTimer.stopQuery();

                for (int i = 0; i < 2; ++i) {
                    databaseTimer.startLoadBlock();
                    Thread.sleep(200);
                    databaseTimer.stopLoadBlock();

                    databaseTimer.startAddToIndex();
                    Thread.sleep(100);
                    databaseTimer.stopAddToIndex();
                }
            }
            databaseTimer.stopTiming();
        }
        timer.stop();
        System.out.println(timer);
    }
}
