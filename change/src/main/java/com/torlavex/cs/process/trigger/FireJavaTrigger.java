package com.torlavex.cs.process.trigger;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.api.JavaTrigger;
import com.torlavex.cs.api.TriggerEventContext;

import org.apache.log4j.Logger;

/**
 * Fires a Java trigger.<br><br>
 * 
 * Note: This trigger is executed in the same JVM as the application.
 * 
 */
@Version("%full_filespec: FireJavaTrigger.java,1:java:W#1 %")
public class FireJavaTrigger implements Runnable
{
    private static final Logger log = Logger.getLogger(FireJavaTrigger.class);
    private volatile TriggerException exception = null;

    private JavaTrigger javaTrigger = null;
    private final TriggerEventContext triggerEventContext;
    private String errorMessage = "";

    /**
     * @param javaClass - class name of the trigger
     * @param triggerEventContext - context passed to the trigger
     */
    public FireJavaTrigger(String javaClass, TriggerEventContext triggerEventContext)
    {
        // Loading failures are stored rather than thrown. In that case javaTrigger stays null and
        // run() does nothing.
        this.triggerEventContext = triggerEventContext;
        try
        {
            Class<?> jTrigger = Class.forName(javaClass);
            // The class needs a no-arg constructor. A class that does not implement JavaTrigger
            // fails the cast and lands in the generic catch.
            Object obj = jTrigger.newInstance();
            javaTrigger = (JavaTrigger) obj;
        }
        catch (ClassNotFoundException e)
        {
            exception = new TriggerException("ClassNotFoundException: " + e.getMessage());
        }
        catch (Exception e)
        {
            exception = new TriggerException(e);
        }
    }

    /**
     * Runs the Java trigger in the current JVM.
     */
    public void run()
    {
        try
        {
            if ((javaTrigger != null) && (triggerEventContext != null))
            {
                javaTrigger.run(triggerEventContext);

                // A null failure means success. errorMessage itself becomes null in that case.
                errorMessage = triggerEventContext.getEvent().getFailure();
                if (errorMessage != null)
                {
                    exception = new TriggerException(errorMessage);
                }
            }
        }
        catch (Throwable t)
        {
            // catch any unexpected errors raised by the trigger
            log.error(t.getMessage(), t);
            // The full stack trace goes only to the log, and callers see a generic message.
            exception = new TriggerException("Unknown java trigger error occured.  Check log for details.", t);
        }

    }

    /**
     * @return failure message from the trigger, if any.
     */
    public String getErrorMessages()
    {
        return errorMessage;
    }

    /**
     * @return thrown exception instance
     */
    public TriggerException getException()
    {
        return exception;
    }

    /**
     * @return true if an exception was thrown when executing trigger
     */
    public boolean getExceptionOccured()
    {
        return (exception != null);
    }

}
