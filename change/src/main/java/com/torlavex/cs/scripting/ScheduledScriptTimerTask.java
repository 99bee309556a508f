package com.torlavex.cs.scripting;

import com.torlavex.cs.process.trigger.Trigger;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * @description This class executes a scheduled script. A new instance of this class is created for each script.
 */
public class ScheduledScriptTimerTask extends TimerTask {

    private final static Logger log = Logger.getLogger(ScheduledScriptTimerTask.class);
    private ScheduledScript scheduledScript;

    /**
     * The task keeps its own copy, so it does not share the caller's instance.
     */
    ScheduledScriptTimerTask(ScheduledScript scheduledScript) {
        this.scheduledScript = new ScheduledScript(scheduledScript);
    }

    /**
     * @description Method that runs the script when launched from the timer.
     */
    @Override
    public void run() {
        Trigger trigger = new Trigger();

        // Catching here keeps the Timer thread alive. An uncaught exception in a TimerTask would
        // stop the thread and cancel every scheduled script.
        try {
            trigger.scheduledTrigger(scheduledScript.getScriptCommand(), scheduledScript.isBSF());
        } catch (Exception ex) {
            log.error("Failed to execute scheduled script '" + scheduledScript.getScriptCommand() + "'.", ex);
        }
    }
}
