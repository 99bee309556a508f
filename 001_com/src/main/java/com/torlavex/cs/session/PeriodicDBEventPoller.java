package com.torlavex.cs.session;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: PeriodicDBEventPoller.java,1:java:W#1 %")
public class PeriodicDBEventPoller extends Thread
{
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
