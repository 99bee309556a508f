package com.torlavex.cs.request;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.user.UserInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Keeps the running requests by id under one lock. Subclasses create the requests and register
 * them through addRequest.
 */
@Version("%full_filespec: AbstarctLongRequestTracker.java,2:java:W#1 %")
public abstract class AbstarctLongRequestTracker implements LongRequestTracker
{
    static final Logger log = Logger.getLogger(AbstarctLongRequestTracker.class);
    // Default is how often we should purge requests which are stale.
    private static final long DEFAULT_PURGE_FREQUENCY_SECONDS = 6 * 3600;  // 6 hours

    private final Object requestLock = new Object();
    private final Map runningRequests = new HashMap();
    /**
     * The first purge can happen only one full period, six hours, after the tracker is built.
     */
    private final PurgeFrequency purgeFrequency = new PurgeFrequency(DEFAULT_PURGE_FREQUENCY_SECONDS, TimeUnit.SECONDS);

    /*
     BEGIN 
     Methods implemented in sub classes
    */
    public abstract LongRequest beginRequest(UserInfo user, String name);
    public abstract LongRequest beginRequest(UserInfo user, String name, String requestId);
    public abstract ValueRequest beginValueRequest(UserInfo user, String name);
    /*
    END
    Methods implemented in sub classes
    */

    public void endRequest(LongRequest longRequest)
    {
        // A null request is ignored. Otherwise it is removed under the lock and then canceled
        // outside it, even if it was no longer tracked.
        if (null == longRequest)
            return;

        log.debug("end long request: " + longRequest.getId());
        synchronized (requestLock)
            { runningRequests.remove(longRequest.getId()); }

        longRequest.cancel();
    }

    /**
     * An unknown or already ended id does nothing.
     */
    public void endRequest(String id)
    {
        LongRequest request = getActiveRequest(id);
        if (null != request)
            endRequest(request);
    }

    public LongRequest getActiveRequest(String requestId)
        {  return getActiveRequest0(requestId); }

    public ValueRequest getActiveValueRequest(String requestId)
    {
        LongRequest request = getActiveRequest0(requestId);
        // Returns null both when the id is unknown and when the request is not a ValueRequest.
        return (request instanceof ValueRequest) ? (ValueRequest) request : null;
    }

    private LongRequest getActiveRequest0(String requestId)
    {
        synchronized (requestLock)
            { return (LongRequest) runningRequests.get(requestId); }
    }

    /**
     * Returns false when the id is not tracked. If cancel throws, the request is still removed,
     * and endRequest calls cancel a second time, so cancel must tolerate being called twice.
     */
    public boolean cancelRequest(String requestId)
    {
        LongRequest request = getActiveRequest(requestId);
        if (null == request) {
            log.debug("cancel long request (already ended");
            return false;
        }

        try {
            log.debug("cancel long request: " + requestId);
            request.cancel();
        }
        finally
        {
            // Always remove the canceled request from the tracker.
            endRequest(request);
        }
        return true;
    }

    protected void addRequest(LongRequest request) {
        synchronized (requestLock) {
            // Purge stale requests which were never explicitly ended.
            purgeOldRequestsUnsynched();
            // A request with an id that is already present replaces the earlier entry without
            // canceling it.
            runningRequests.put(request.getId(), request);
        }
    }

    /**
     * The caller must hold requestLock, because the map and PurgeFrequency have no locking of
     * their own.
     */
    private void purgeOldRequestsUnsynched() {
        // Purge long requests older than one day, so that requests which are
        // never ended don't pile up in memory.

        if (!purgeFrequency.shouldPurge()) return;  // Purge at most once per purge period.

        // Define the cutoff date that we'll make a request for.
        Calendar cal = Calendar.getInstance();
        // Stale requests are dropped from the map but not canceled. With a six hour purge period,
        // a request may stay up to about 30 hours before it is removed.
        cal.add(Calendar.DATE, -1);  // Long requests older than this will be expired.
        Date cutoffDate = cal.getTime();

        // The copy is needed because entries are removed from the map inside the loop.
        ArrayList requests = new ArrayList(runningRequests.values());  // Protect from concurrent modification.

        for (Iterator it = requests.iterator(); it.hasNext();) {
            LongRequest request = (LongRequest) it.next();
            Date creationDate = request.getCreationTime();

            if (creationDate.before(cutoffDate)) {
                log.info("Removing stale request: " + request);
                runningRequests.remove(request.getId());
            }

        }
    }

    /**
     * Limits the frequency at which something is allowed to be done.
     */
    private static class PurgeFrequency {
        private final long frequencyMillis;
        private long nextPurgeTimeMillis;

        /***
         * @param duration length of the period between purges
         * @param unit unit of the duration
         */
        public PurgeFrequency(long duration, TimeUnit unit) {
            this.frequencyMillis = unit.toMillis(duration);
            this.nextPurgeTimeMillis = System.currentTimeMillis() + frequencyMillis;
        }

        /***
         * @return If true caller should perform the allowed action -  if false, nothing is allowed yet.
         */
        public boolean shouldPurge() {
            long now = System.currentTimeMillis();
            if (now < nextPurgeTimeMillis) return false;  // Not allowed
            // The next period starts from the actual purge time. With a six hour period, a check
            // seven hours after start allows the next purge at thirteen hours.
            nextPurgeTimeMillis = now + frequencyMillis;  // Allowed! Set the next time one is allowed.
            return true;
        }
    }

}
