/*
 * Keeps a sliding average of allocation times and a count of allocations in progress. Each
 * startAlloc returns an AllocTimer whose stop records the elapsed time. Old data is dropped only
 * when startAlloc runs after nextPurgeTime.
 */
package com.torlavex.cs.session;

import com.torlavex.cm.annotations.Version;

/**
 * Collects performance metrics about a pool of objects. Metrics are not
 * perfectly accurate as updates are not synchronized.
 */
@Version("@(#) %full_filespec: PoolMetrics.java,1:java:W#1 %")
class PoolMetrics
{
    /**
     * Fifteen minutes in milliseconds, the default purge period.
     */
    private static final long PURGE_EVERY_MILLIS = 15 * 60 * 1000;

    private final long purgeEveryMillis;

    private long recentAllocCount = 0;
    private long recentAllocTimeMillis = 0;
    private long nextPurgeTime = System.currentTimeMillis() + PURGE_EVERY_MILLIS;
    private long oldAllocCounts = 0;
    private long oldAllocTimeMillis = 0;
    private int activeAllocCount = 0;

    PoolMetrics()
    {
	this(PURGE_EVERY_MILLIS);
    }

    PoolMetrics(long purgeEveryMillis)
    {
        this.purgeEveryMillis = purgeEveryMillis;
    }

    public AllocTimer startAlloc()
    {
        long acquired = System.currentTimeMillis();
        purgeOldMetrics(acquired);
        this.activeAllocCount++;
        return new AllocTimer(acquired);
    }

    /**
     * Each purge subtracts the totals saved at the previous purge and saves what remains, so the
     * average covers allocations stopped since the purge before last. For example, 10 allocations
     * totalling 5000 ms before the first purge stay counted after it; if 4 more adding 800 ms
     * follow, the second purge leaves 4 allocations and 800 ms, an average of 200 ms.
     */
    private void purgeOldMetrics(long now)
    {
        if (now > this.nextPurgeTime)
        {
            this.nextPurgeTime = now + this.purgeEveryMillis;
            this.recentAllocCount -= oldAllocCounts;
            this.recentAllocTimeMillis -= oldAllocTimeMillis;
            this.oldAllocCounts = this.recentAllocCount;
            this.oldAllocTimeMillis = this.recentAllocTimeMillis;
        }
        assert this.recentAllocCount >= 0;
        assert this.recentAllocCount >= this.oldAllocCounts;
        assert this.recentAllocTimeMillis >= 0;
        assert this.recentAllocTimeMillis >= this.oldAllocTimeMillis;
    }

    public long getAvgAllocTimeMillis()
    {
        // Integer division truncates, and zero is returned until some allocation has stopped.
        return this.recentAllocCount > 0 ?
                this.recentAllocTimeMillis / this.recentAllocCount :
                0;
    }

    /**
     * The number of allocs that are currently being serviced. This does not
     * indicate how many allocs are outstanding/in use. It represents how many
     * allocs are waiting around for a resource.
     */
    public long getActiveAllocCount()
    {
        return activeAllocCount;
    }

    class AllocTimer
    {
        private final long startTime;

        AllocTimer(long startTime)
        {
            this.startTime = startTime;
        }

        /**
         * Must be called once per timer, since it decrements the active count and adds the elapsed
         * time to the recent totals.
         */
        long stop()
        {
            activeAllocCount--;
            assert activeAllocCount >= 0;
            long released = System.currentTimeMillis();
            long allocTime = released - startTime;
            PoolMetrics.this.recentAllocTimeMillis += allocTime;
            PoolMetrics.this.recentAllocCount++;
            return allocTime;
        }
    }
}
