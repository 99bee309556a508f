/*
 * Runs one named background thread that asks DatabaseChangeListener to check database modes about
 * once a minute until it is stopped. setStopState sets the volatile flag read by the loop and
 * interrupts the thread so that a sleep ends at once. An interrupt at any point makes run exit
 * after restoring the interrupt status.
 */
package com.torlavex.cs.session;

import com.torlavex.cm.annotations.Version;

import org.apache.log4j.Logger;

@Version("%full_filespec: PeriodicDBEventPoller.java,1:java:W#1 %")
public class PeriodicDBEventPoller extends Thread
{
    private static final Logger log = Logger.getLogger(PeriodicDBEventPoller.class);
    private volatile boolean stopState = false;
    private static PeriodicDBEventPoller periodicDBEventPoller = null;

    private PeriodicDBEventPoller()
    {
        this.setName("Periodic database event poller");
    }

    public static PeriodicDBEventPoller getInstance()
    {
        if (periodicDBEventPoller == null)
        {
            periodicDBEventPoller = new PeriodicDBEventPoller();
        }
        return periodicDBEventPoller;
    }

    public void run()
    {
        while (!isStopped())
        {
            try
            {
                DatabaseChangeListener.checkModeToManageSessions();
                sleep(60 * 1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                break;
            }
            catch (Throwable e)
            {
                log.error("Failed to check the database modes: " + e.getMessage(), e);
                try
                {
                    sleep(60 * 1000);
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    public boolean isStopped()
    {
        return stopState;
    }

    public void setStopState(boolean stopState)
    {
        this.stopState = stopState;
        interrupt();
    }

}
