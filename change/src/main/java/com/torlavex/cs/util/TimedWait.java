/*
 * Fixes a deadline at construction and lets callers wait on a monitor until that deadline; a
 * negative timeout counts as zero.
 */
package com.torlavex.cs.util;

import com.torlavex.cm.annotations.Version;

@Version("@(#) %full_filespec: TimedWait.java,5:java:W#1 %")
public class TimedWait
{
    private final long    timeoutTime;
    
    public TimedWait(final long timeoutInMillis)
    { timeoutTime = System.currentTimeMillis() + Math.max(0, timeoutInMillis); }
    
    /**
     * The caller must hold objectToWait's monitor. Returns false once less than 1 ms remains, so
     * calling loops end.
     */
    public boolean waitFor(final Object objectToWait) throws InterruptedException
    {
        final long waitTime = timeoutTime - System.currentTimeMillis();
        if (waitTime < 1)
            return false;
        else
        {
            objectToWait.wait(waitTime);
            return System.currentTimeMillis() < timeoutTime;
        }
    }
}
