/*
 * Runs a periodic check on one named executor thread. Each pass syncs stale change requests when
 * built for a central server, then syncs stale task relationships in every online local database
 * other than the central CR database, then sleeps for what is left of the configured interval. The
 * sleep goes through a SleepAid, so detectNow can end it early and pause can hold it past its end.
 * start submits the loop, and stop interrupts it through shutdownNow.
 */
package com.torlavex.cs.sync.consume;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: StaleDetector.java,14:java:W#1 %")
public class StaleDetector {

    private static final Logger log = Logger.getLogger(StaleDetector.class);
    /**
     * Read once when the class loads, 30 minutes if unset; later changes to the setting do not
     * affect this value.
     */
    private static final long SLEEP_TIME_MINS =
        ServiceLocator.syncSettings().getAbsLong("stale.run_every_mins", 30);

    private final ExecutorService thread = Executors.newSingleThreadExecutor(
        new NamedThreadFactory("Stale Relationship Detector"));
    private final StaleTasks missedTasks = new StaleTasks();
    private final StaleChangeRequests staleCrs = new StaleChangeRequests();

    private final boolean isCentral;

    StaleDetector(boolean isCentral) {
        this.isCentral = isCentral;
    }

    public static StaleDetector forCentralServer() {
        return new StaleDetector(true);
    }

    public static StaleDetector forRemoteServer() {
        return new StaleDetector(false);
    }

    /**
     * The executor has a single thread, so a second start queues another loop that only runs after
     * the first one ends.
     */
    public void start() {
        thread.execute(new Runnable() {
            public void run() {
                runDetector();
            }
        });
    }

    public void stop() {
        // The interrupt ends the loop through the while check or through an InterruptedException
        // thrown out of the sleep.
        thread.shutdownNow();
    }

    /**
     * Controls the detector's sleep between runs.
     */
    private final SleepAid sleepAid = new SleepAid();

    /**
     * Check for staleness now if the detector is currently asleep. If it is
     * running, this has no effect on the current run.
     */
    public void detectNow() {
        // If the detector is asleep, wake it up, but don't kill another thread's job.
        sleepAid.forceAwake();
    }

    /**
     * While <code>asleep</code> is true, the detector stays asleep once its
     * current sleep ends. Passing false lets it resume.
     */
    public void pause(boolean asleep) {
        sleepAid.stayAsleep(asleep);
    }

    private void runDetector() {

        log.debug("Started check for stale ghost CRs...");

        try {

            while (!Thread.currentThread().isInterrupted()) {
                try {

                    final long startTime = System.currentTimeMillis();
                    detectOnce();
                    final long endTime = System.currentTimeMillis();

                    // Sleep is the interval minus the time the pass took, floored at zero: with 30
                    // minutes and a 5-minute pass it sleeps 25. A zero timeout makes timedWait
                    // return at once, so a pass longer than the interval starts the next pass
                    // immediately.
                    long sleepTime = Math.max(0, startTime + DateUtils.minToMs(SLEEP_TIME_MINS) - endTime);
                    sleepAid.sleepFor(sleepTime, TimeUnit.MILLISECONDS);

                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Throwable t) {
                    log.error("Unexpected error while checking for stale ghost CRs.", t);
                    Thread.sleep(120000);
                }
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log.debug("Stopped check for stale ghost CRs");
    }

    private void detectOnce() {

        if (isCentral) {
            log.debug("Checking stale CRs...");
            staleCrs.syncStaleChangeRequests();
        }

        // Sync missed task relationships in all local TE.NET databases.
        for (String taskDb : getLocalTaskDatabases()) {
            log.debug("Checking stale task relationships in '" + taskDb + "'...");
            missedTasks.syncStaleTasks(taskDb);
        }
    }

    private static List<String> getLocalTaskDatabases() {

        List<String> allLocalTaskDatabases;

        // Reading the local database list can throw ConcurrentModificationException; the whole
        // listing is then rebuilt, with no limit on attempts and no delay between them.
        while (true) {
            try {

                List<DatabaseEntry> allLocalDatabases = ServiceLocator.databaseInfoProvider().getAllLocalDatabases();

                // Keep online databases other than the central CR database.
                allLocalTaskDatabases = Generic.arrayList(allLocalDatabases.size());
                for (DatabaseEntry entry : allLocalDatabases) {
                    if (entry.isOnline() && !entry.getName().equals(PTUtility.getSystemData().getCentralCrDatabase())) {
                        allLocalTaskDatabases.add(entry.getName());
                    }
                }

                return allLocalTaskDatabases;
            } catch (ConcurrentModificationException retryOnConcurrentModification) {
                // Try again.
            }
        }
    }
}
