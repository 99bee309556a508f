/*
 * Runs one BSF script trigger as a Runnable and records the outcome instead of throwing. The
 * constructor binds the parsed TriggerEntry to a new ScriptLauncher; registerTriggerObject adds
 * beans to that same launcher. run registers "args" and "api", executes the script from the given
 * directory, and then reads the "event" and "errorMessage" beans the script may have set. Callers
 * inspect the result afterwards through the getters.
 */
package com.torlavex.cs.process.trigger;

import com.torlavex.cs.api.TriggerEvent;
import com.torlavex.cs.scripting.ScriptLauncher;
import com.torlavex.cs.scripting.UnsupportedLanguageException;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.List;

import org.apache.bsf.BSFException;

/**
 * Fires a BSF script trigger.
 */
class FireBsfTrigger implements Runnable
{
    private final TriggerEntry trigger;

    private final String scriptDirectory;
    private final ScriptLauncher launcher;

    /**
     * Set by one of the catch blocks or by readErrors; it stays null when the script succeeds and
     * reports no failure.
     */
    private volatile TriggerException exception;
    private String errorMessage = "";

    public FireBsfTrigger(TriggerEntry trigger, String scriptStartDirectory)
    {
        this.trigger = trigger;
        scriptDirectory = scriptStartDirectory;
        launcher = new ScriptLauncher();
    }

    public void run()
    {
        try
        {
            List<String> args = trigger.getBsfArgs();
            // The script sees its trigger arguments as a String array named "args".
            launcher.registerBean("args", args.toArray(new String[args.size()]));
            launcher.registerBean("api", ServiceLocator.changeTriggerApi());
            launcher.executeScript(scriptDirectory, trigger.getBsfScript());
            readErrors();
        }
        catch (BSFException e)
        {
            // Shortens the message by removing a leading "JavaScript Error: " and then a
            // "JavaException: <class>: " prefix. For example, "JavaScript Error: JavaException:
            // java.lang.IllegalStateException: bad state" becomes "bad state".
            final String prefix = "JavaScript Error: ";
            final String javaException = "^JavaException: [^:]+: ";
            String message = e.getMessage().replaceFirst("^" + prefix, "").replaceFirst(javaException, "");
            exception = new TriggerFileException(message, trigger.getBsfScript(), e);
        }
        catch (IOException e)
        {
            exception = new TriggerException(e);
        }
        catch (UnsupportedLanguageException e)
        {
            exception = new TriggerException(e);
        }
    }

    /**
     * Runs only after the script finishes without throwing. A non-empty script errorMessage is
     * checked second, so it overwrites both fields set from the event failure.
     */
    private void readErrors()
    {
        Object eventObject = launcher.lookupBean("event");
        if (eventObject instanceof TriggerEvent)
        {
            TriggerEvent event = (TriggerEvent) eventObject;
            String failure = event.getFailure();
            if (failure != null)
            {
                exception = new TriggerException(failure);
                errorMessage = failure;
            }
        }

        String scriptErrorMessage = (String) launcher.lookupBean("errorMessage");
        if ((scriptErrorMessage != null) && (scriptErrorMessage.length() > 0))
        {
            errorMessage = scriptErrorMessage;
            exception = new TriggerException(errorMessage);
        }
    }

    /**
     * Registers the bean on the same launcher that run uses to execute the script.
     */
    public void registerTriggerObject(String name, Object object)
    {
        launcher.registerBean(name, object);
    }

    public String getErrorMessages()
    {
        return errorMessage;
    }

    public TriggerException getException()
    {
        return exception;
    }

    public String getExceptionMessage()
    {
        // Returns an empty string rather than null when nothing failed.
        return getExceptionOccured() ? exception.getMessage() : "";
    }

    public boolean getExceptionOccured()
    {
        return (exception != null);
    }

}
